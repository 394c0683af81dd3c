/*
 * Base for reporting jobs, holding the job-data key for their configuration.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

public abstract class AbstractReportingJob {
	public static final String CONFIGURATION = "Configuration";

}
