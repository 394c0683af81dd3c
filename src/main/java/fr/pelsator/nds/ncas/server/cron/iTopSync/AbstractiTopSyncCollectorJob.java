/*
 * Holds the job data map key under which each iTop sync job finds its configuration object.
 */
package fr.pelsator.nds.ncas.server.cron.iTopSync;

public abstract class AbstractiTopSyncCollectorJob {
    public static final String CONFIGURATION = "Configuration";
}
