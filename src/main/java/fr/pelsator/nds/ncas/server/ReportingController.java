/*
 * Runs the reporting jobs on a Quartz scheduler that this controller owns. update discards any
 * previous scheduler and builds a fresh in-memory one with a single worker thread. It then
 * schedules one job per configuration, taking the job class from the configuration type and the
 * trigger from its trigger kind. runNow adds a one-shot job to that same scheduler, so update must
 * have run first, and terminate stops it. Each job receives its configuration through the job data
 * map under AbstractReportingJob.CONFIGURATION.
 */
package fr.pelsator.nds.ncas.server;

import fr.pelsator.nds.ncas.server.cron.reporting.AbstractReportingJob;
import fr.pelsator.nds.ncas.server.cron.reporting.AvailabilityRateJob;
import fr.pelsator.nds.ncas.server.cron.reporting.EnvironmentalReportJob;
import fr.pelsator.nds.ncas.server.cron.reporting.IpsilanLogAvailabiltyRateJob;
import fr.pelsator.nds.ncas.server.cron.reporting.IpsilanLogDbReportJob;
import fr.pelsator.nds.ncas.server.cron.reporting.LogDbReportJob;
import fr.pelsator.nds.ncas.server.cron.reporting.PowerReportJob;
import fr.pelsator.nds.ncas.server.cron.reporting.SaturationJob;
import fr.pelsator.nds.ncas.session.ReportingConfiguration;

import java.util.Map;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class ReportingController {
	
	/**
	 * Shared instance handed out by getInstance; setInstance can replace it, and getInstance
	 * creates one lazily when none was set.
	 */
	private static ReportingController instance;
	public static void setInstance(ReportingController sm) {
		instance =sm;
	}
	public static ReportingController getInstance() {
		if (instance==null) instance=new ReportingController();
		return instance;
	}
	@Deprecated	   //Force the singleton pattern
	public ReportingController() {}

	/**
	 * Null until update first runs; runNow uses it without a null check.
	 */
	private Scheduler scheduler=null;
	
	/**
	 * Stops the scheduler without waiting for running jobs to finish; the field keeps the stopped
	 * scheduler until update replaces it.
	 */
	public void terminate() throws SchedulerException {
	    if (scheduler!=null) {
	      scheduler.shutdown(false);
	    }
	 }
	 
 	//PRECONDITION : Scheduler must be running
	//Try Catch inside method dohze on errors
	public void runNow(ReportingConfiguration rce) {
		try {	
			JobDataMap jobDataMap=new JobDataMap();
			jobDataMap.put(AbstractReportingJob.CONFIGURATION,rce);
			JobDetail job=null;
			switch (rce.getType()) { 
				case SaturationJob:
					// The millisecond suffix gives each manual run its own job key, so repeated
					// runs of one configuration don't clash with the job that update scheduled for
					// it.
					job=JobBuilder.newJob(SaturationJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
					break;
				case AvailabilityRateJob:
					job=JobBuilder.newJob(AvailabilityRateJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
					break;
				// This type and IpsilanLogAvailabilityRateJob both run
				// IpsilanLogAvailabiltyRateJob.
				case LogAvailabilityRateJob:
					job=JobBuilder.newJob(IpsilanLogAvailabiltyRateJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
					break;
				case LogDbReport:
					job=JobBuilder.newJob(LogDbReportJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
					break;
				case IpsilanLogDbReport:
					job=JobBuilder.newJob(IpsilanLogDbReportJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
					break;
				case IpsilanLogAvailabilityRateJob:
					job=JobBuilder.newJob(IpsilanLogAvailabiltyRateJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
					break;
				case PowerReportJob:
					job=JobBuilder.newJob(PowerReportJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
					break;
				case EnvironmentaleReportJob:
					job=JobBuilder.newJob(EnvironmentalReportJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
					break;
			}
			// A trigger with no identity gets a generated unique key and fires once, as soon as a
			// worker thread is free.
			Trigger trigger=TriggerBuilder.newTrigger().startNow().build();
			// A type the switch does not cover leaves job null, and the configuration is not run.
			if (job!=null && trigger!=null)
				scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {e.printStackTrace();} //Do nothing, just trace 
	}
	
	/**
	 * Replaces every schedule at once: the old scheduler and all its jobs are discarded, so the
	 * map must hold every configuration that should stay active.
	 */
	public void update(Map<String,ReportingConfiguration> reportings) {
		try  {
	    	//Shutdown and unlink scheduler
			if (scheduler!=null) {
				scheduler.shutdown();
				scheduler=null;	
			}
			
		    //Create scheduler
            Properties props=new Properties();
            props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            // Its own name: Quartz hands out one scheduler per name, and the other controllers'
            // schedulers must not be shut down with this one.
            props.setProperty("org.quartz.scheduler.instanceName", "Reporting");
            // RAMJobStore keeps jobs and triggers only in memory, so nothing survives a restart
            // and update rebuilds everything from the map.
            props.setProperty("org.quartz.jobStore.class","org.quartz.simpl.RAMJobStore");
            props.setProperty("org.quartz.threadPool.class","org.quartz.simpl.SimpleThreadPool");
            // With one worker thread, jobs whose fire times coincide run one after another, never
            // in parallel.
            props.setProperty("org.quartz.threadPool.threadCount","1");
            scheduler=new StdSchedulerFactory(props).getScheduler();

			//Start the scheduler
			scheduler.start();
		
			
			//for each configuration declared
			for (ReportingConfiguration rce:reportings.values()) {
				// This inner catch confines a failure, such as a malformed cron expression or a
				// duplicate job or trigger key, to its own configuration, so the rest are still
				// scheduled.
				try {
					//then we declare a job with the rigth configuration
					JobDataMap jobDataMap=new JobDataMap();
					jobDataMap.put(AbstractReportingJob.CONFIGURATION,rce);
					JobDetail job=null;
					switch (rce.getType()) { 
						case SaturationJob:
							// The fixed keys "<name> Job" and "<name> Trigger" make two
							// configurations with the same name collide: the second scheduleJob
							// throws, and that configuration is only traced.
							job=JobBuilder.newJob(SaturationJob.class).withIdentity(rce.getName()+" Job").usingJobData(jobDataMap).build();
							break;
						case AvailabilityRateJob:
							job=JobBuilder.newJob(AvailabilityRateJob.class).withIdentity(rce.getName()+" Job").usingJobData(jobDataMap).build();
							break;
						case LogAvailabilityRateJob:
							job=JobBuilder.newJob(IpsilanLogAvailabiltyRateJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
							break;
						case LogDbReport:
							job=JobBuilder.newJob(LogDbReportJob.class).withIdentity(rce.getName()+" Job").usingJobData(jobDataMap).build();
							break;
						case IpsilanLogDbReport:
							job=JobBuilder.newJob(IpsilanLogDbReportJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
							break;
						case IpsilanLogAvailabilityRateJob:
							job=JobBuilder.newJob(IpsilanLogAvailabiltyRateJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
							break;
						case PowerReportJob:
							job=JobBuilder.newJob(PowerReportJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
							break;
						case EnvironmentaleReportJob:
							job=JobBuilder.newJob(EnvironmentalReportJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
							break;
					}
					// A trigger kind not listed below leaves trigger null, and the job is skipped.
					Trigger trigger=null;
					switch (rce.getTrigger()) {
						case cronly:
							// The expression is parsed here; a parse failure throws and is caught
							// by the per-configuration catch.
							trigger=TriggerBuilder.newTrigger().withIdentity(rce.getName()+" Trigger").withSchedule(CronScheduleBuilder.cronSchedule(rce.getCronExpression())).build();
							break;
						case daily:
							// Quartz fields are seconds, minutes, hours, day of month, month and
							// day of week, so this fires at 00:00:00 every day.
							trigger=TriggerBuilder.newTrigger().withIdentity(rce.getName()+" Trigger").withSchedule(CronScheduleBuilder.cronSchedule("0 0 0 * * ?")).build();
							break;
						case monthly:
							// Midnight on day 1 of every month; "?" leaves day of week
							// unconstrained.
							trigger=TriggerBuilder.newTrigger().withIdentity(rce.getName()+" Trigger").withSchedule(CronScheduleBuilder.cronSchedule("0 0 0 1 * ?")).build();
							break;
						case weekly:
							// Midnight each Monday, when the French week begins.
							trigger=TriggerBuilder.newTrigger().withIdentity(rce.getName()+" Trigger").withSchedule(CronScheduleBuilder.cronSchedule("0 0 0 ? * MON")).build();
							break;
						case yearly:
							// The seventh field is the optional year, so with day 1 of month 1
							// this fires at midnight every January 1st.
							trigger=TriggerBuilder.newTrigger().withIdentity(rce.getName()+" Trigger").withSchedule(CronScheduleBuilder.cronSchedule("0 0 0 1 1 ? *")).build();
							break;
						case immediately:
							// Fires a single time when scheduled, not on a repeating schedule.
							trigger=TriggerBuilder.newTrigger().startNow().build();
							break;
					}
					if (job!=null && trigger!=null)
						scheduler.scheduleJob(job, trigger);
				} catch (Exception e) {e.printStackTrace();} //Do nothing, just trace 
			}
		} catch (SchedulerException e) {e.printStackTrace();} //Do nothing, just trace		
	 }

}
