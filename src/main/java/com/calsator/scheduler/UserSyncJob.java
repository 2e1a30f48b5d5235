package com.calsator.scheduler;

import com.calsator.handler.LdapSyncHandler;
import com.calsator.util.PropertiesRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

/**
 * The Quartz job of the sync: creates the directories' groups in the cloud service when
 * "sync.groups.create" is on, then syncs their users when "sync.enable" is on.
 */
public class UserSyncJob implements Job {

	static final Logger LOGGER = LogManager.getLogger(UserSyncJob.class);

	/**
	 * The key of the Spring-made LdapSyncHandler in the scheduler's context.
	 */
	public static final String LDAP_SYNC_HANDLER = "ldapSyncHandler";

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		LOGGER.debug("UserSyncJob execute");
		try {
			LdapSyncHandler ldapSyncHandler = (LdapSyncHandler) context.getScheduler().getContext().get(LDAP_SYNC_HANDLER);
			if (Boolean.parseBoolean(PropertiesRegistry.getPropertyForKey("sync.groups.create"))) {
				ldapSyncHandler.getAllGroupsToSync();
			}
			if (Boolean.parseBoolean(PropertiesRegistry.getPropertyForKey("sync.enable"))) {
				ldapSyncHandler.getAllEndUsersToSync();
			}
		} catch (SchedulerException e) {
			throw new JobExecutionException(e);
		}
	}
}
