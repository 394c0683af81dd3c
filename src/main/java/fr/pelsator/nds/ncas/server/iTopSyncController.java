package fr.pelsator.nds.ncas.server;

import fr.pelsator.nds.ncas.server.cron.iTopSync.AbstractiTopSyncCollectorJob;
import fr.pelsator.nds.ncas.server.cron.iTopSync.iTopSyncJob;
import fr.pelsator.nds.ncas.session.iTopSyncConfiguration;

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

/**
 * Uses the same scheduler scheme as ReportingController, for iTop synchronization jobs.
 */
public class iTopSyncController {
	
	private static iTopSyncController instance;
	public static void setInstance(iTopSyncController sm) {
		instance =sm;
	}
	public static iTopSyncController getInstance() {
		if (instance==null) instance=new iTopSyncController();
		return instance;
	}
	@Deprecated	   //Force the singleton pattern
	public iTopSyncController() {}

	private Scheduler scheduler=null;
	
	public void terminate() throws SchedulerException {
	    if (scheduler!=null) {
	      	scheduler.shutdown(false);
	    }
	 }
	 
 	//PRECONDITION : Scheduler must be running
	//Try Catch inside method dohze on errors
	public void runNow(iTopSyncConfiguration rce) {
		// The scheduler exists only after update has run. Only SchedulerException is caught.
		try {	
			JobDataMap jobDataMap=new JobDataMap();
			jobDataMap.put(AbstractiTopSyncCollectorJob.CONFIGURATION,rce);
			JobDetail job=null;
			// Both types run iTopSyncJob. Any other type schedules nothing.
			switch (rce.getType()) { 
				case iTopSyncJob:
				case iTopSyncTV5Job:
					// The millisecond suffix keeps a manual run apart from the scheduled " Job"
					// identity.
					job=JobBuilder.newJob(iTopSyncJob.class).withIdentity(rce.getName()+" "+System.currentTimeMillis()).usingJobData(jobDataMap).build();
					break;
			}
			Trigger trigger=TriggerBuilder.newTrigger().startNow().build();
			if (job!=null && trigger!=null)
				scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {e.printStackTrace();} //Do nothing, just trace 
	}
	
	/**
	 * Rebuilds the scheduler from the given map. Jobs live only in memory, so configurations
	 * missing from the map are dropped.
	 */
	public void update(Map<String,iTopSyncConfiguration> iTopSync) {
		try  {
	    	//Shutdown and unlink scheduler
			if (scheduler!=null) {
				// A shut-down scheduler cannot be restarted, so a new one is built. Running jobs
				// are not waited for.
				scheduler.shutdown();
				scheduler=null;	
			}
			
		    //Create scheduler
            Properties props=new Properties();
            props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true"); 
            // Its own name: Quartz hands out one scheduler per name, and the other controllers'
            // schedulers must not be shut down with this one.
            props.setProperty("org.quartz.scheduler.instanceName", "iTopSync");
            props.setProperty("org.quartz.jobStore.class","org.quartz.simpl.RAMJobStore");
            props.setProperty("org.quartz.threadPool.class","org.quartz.simpl.SimpleThreadPool");
            // One worker thread, so synchronizations never run in parallel.
            props.setProperty("org.quartz.threadPool.threadCount","1");
            scheduler=new StdSchedulerFactory(props).getScheduler();

			//Start the scheduler
			scheduler.start();
		
			
			//for each configuration declared
			for (iTopSyncConfiguration rce:iTopSync.values()) {
				//then we declare a job with the rigth configuration
				JobDataMap jobDataMap=new JobDataMap();
				jobDataMap.put(AbstractiTopSyncCollectorJob.CONFIGURATION,rce);
				JobDetail job=null;
				switch (rce.getType()) { 
					case iTopSyncJob:
					case iTopSyncTV5Job:
						job=JobBuilder.newJob(iTopSyncJob.class).withIdentity(rce.getName()+" Job").usingJobData(jobDataMap).build();
						break;
				}
				Trigger trigger=null;
				// Only cronly is scheduled. Any other trigger type leaves trigger null, and the
				// configuration is skipped.
				switch (rce.getTrigger()) {
					case cronly:
						// An invalid expression throws a RuntimeException that nothing here
						// catches. update stops, and later configurations stay unscheduled.
						trigger=TriggerBuilder.newTrigger().withIdentity(rce.getName()+" Trigger").withSchedule(CronScheduleBuilder.cronSchedule(rce.getCronExpression())).build();
						break;
				}
				// A duplicate job or trigger name throws here, and the outer catch ends the loop.
				if (job!=null && trigger!=null)
					scheduler.scheduleJob(job, trigger);
			}
		} catch (SchedulerException e) {e.printStackTrace();} //Do nothing, just trace		
	 }

}
