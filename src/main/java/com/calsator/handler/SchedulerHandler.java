package com.calsator.handler;

import com.calsator.scheduler.UserSyncJob;

import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Schedules the user sync on Quartz's default scheduler. The job "userSyncJob" is the scheduled
 * sync; a one-time run has a job of its own, so stopping the scheduled sync leaves it running.
 */
public class SchedulerHandler {

	static final Logger LOGGER = LogManager.getLogger(SchedulerHandler.class);

	private LdapSyncHandler ldapSyncHandler;

	/**
	 * Starts the default scheduler and hands it the Spring-made LdapSyncHandler that UserSyncJob
	 * runs.
	 */
	public void init() throws SchedulerException {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.getContext().put(UserSyncJob.LDAP_SYNC_HANDLER, ldapSyncHandler);
		scheduler.start();
	}

	public void stopSync() {
		try {
			StdSchedulerFactory.getDefaultScheduler().deleteJob(JobKey.jobKey("userSyncJob"));
			LOGGER.debug("Scheduled sync stopped");
		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public void runOneTimeSync(Date time) {
		JobDetail job = JobBuilder.newJob(UserSyncJob.class).withIdentity("oneTimeSyncJob").build();
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity("oneTimeSyncJobTrigger").startAt(today(time)).build();
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.deleteJob(job.getKey());
			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Runs the job at the given time of day, then every given number of hours. A time already past
	 * today misfires, and Quartz moves the first run to the next one due.
	 */
	public void runScheduledSync(Date time, JobDetail job, int hours) {
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(job.getKey().getName() + "Trigger").startAt(today(time))
				.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInHours(hours).repeatForever())
				.build();
		try {
			StdSchedulerFactory.getDefaultScheduler().scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * The given hour and minute on today's date.
	 */
	private Date today(Date time) {
		Calendar hourAndMinute = Calendar.getInstance();
		hourAndMinute.setTime(time);
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, hourAndMinute.get(Calendar.HOUR_OF_DAY));
		today.set(Calendar.MINUTE, hourAndMinute.get(Calendar.MINUTE));
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTime();
	}

	public void setLdapSyncHandler(LdapSyncHandler ldapSyncHandler) {
		this.ldapSyncHandler = ldapSyncHandler;
	}
}
