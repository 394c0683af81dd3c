/*
 * Runs the configured generic collector jobs on a Quartz scheduler, reached through a static
 * instance that is created lazily or set through setInstance. update rebuilds everything each
 * time. It shuts down any previous scheduler, starts a new in-memory one with four threads, then
 * schedules one job and one cron trigger for each configuration. terminate shuts the scheduler
 * down without waiting for running jobs.
 */
package fr.pelsator.nds.ncas.server;

import fr.pelsator.nds.ncas.server.cron.genericcollector.AbstractGenericCollectorJob;
import fr.pelsator.nds.ncas.server.cron.genericcollector.SQLQueryJob;
import fr.pelsator.nds.ncas.session.AbstractGenericCollectorConfiguration;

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

public class GenericCollectorController {

	private static GenericCollectorController instance;

	public static void setInstance(final GenericCollectorController controller) {
		instance = controller;
	}

	public static GenericCollectorController getInstance() {
		// Creates a default controller on first use when setInstance was never called.
		if (instance == null) {
			instance = new GenericCollectorController();
		}
		return instance;
	}

	@Deprecated
	public GenericCollectorController() {

	}

	private Scheduler scheduler = null;

	/**
	 * End job scheduling
	 * 
	 * @throws SchedulerException
	 */
	public void terminate() throws SchedulerException {
		if (scheduler != null) {
			scheduler.shutdown(false);
		}
	}

	/**
	 * Initialize or update job quartz scheduler
	 */
	public void update(final Map<String, AbstractGenericCollectorConfiguration> configurations) {
		try {

			if (scheduler != null) {
				// All earlier jobs and triggers go away with the old scheduler, so the new map
				// fully replaces them.
				scheduler.shutdown();
				scheduler = null;
			}

			Properties props = new Properties();
			props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
			// Its own name: Quartz hands out one scheduler per name, and the other controllers'
			// schedulers must not be shut down with this one.
			props.setProperty("org.quartz.scheduler.instanceName", "GenericCollector");
			props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
			props.setProperty("org.quartz.threadPool.threadCount", "4");
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();

			for (AbstractGenericCollectorConfiguration rce : configurations.values()) {
				// Job data
				JobDataMap jobDataMap = new JobDataMap();
				// The job reads its configuration back from this key when it fires.
				jobDataMap.put(AbstractGenericCollectorJob.CONFIGURATION, rce);

				// Prepare job
				JobDetail job = null;

				// Only the SQLQuesryJob type builds a job. For any other type job stays null, and
				// the entry is skipped below.
				switch (rce.getType()) {
				case SQLQuesryJob:
					job = JobBuilder.newJob(SQLQueryJob.class).withIdentity(rce.getName() + " Job").usingJobData(jobDataMap).build();
					break;
				}

				// Prepare trigger
				Trigger trigger = null;
				// Only the cronly trigger type is built. Job and trigger identities come from the
				// configuration name, so a repeated name makes scheduleJob throw, and the catch
				// below stops the remaining configurations.
				switch (rce.getTrigger()) {
				case cronly:
					trigger = TriggerBuilder.newTrigger().withIdentity(rce.getName() + " Trigger").withSchedule(CronScheduleBuilder.cronSchedule(rce.getCronExpression())).build();
					break;
				}

				// Schedule job
				if (job != null && trigger != null) {
					scheduler.scheduleJob(job, trigger);
				}
			}

		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

}
