/*
 * Holds the job data map key under which each SQL collector job finds its configuration object.
 */
package fr.pelsator.nds.ncas.server.cron.genericcollector;

public abstract class AbstractGenericCollectorJob {
    public static final String CONFIGURATION = "Configuration";
}
