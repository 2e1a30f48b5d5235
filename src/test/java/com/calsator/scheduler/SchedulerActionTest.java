/*
 * Tests the scheduler action end to end through the gateway test harness: saving and showing sync
 * settings, refusing a blank hour, one-time syncs that add, update and delete cloud users from the
 * LDAP directory, listing cloud users that no directory holds, and turning the Quartz job
 * "userSyncJob" on and off. Each test signs in first, and the sync tests save the "corp" directory
 * before running a sync. Sync results are polled with waitFor rather than asserted straight after
 * the call.
 */
package com.calsator.scheduler;

import com.calsator.GatewayTestCase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SchedulerActionTest extends GatewayTestCase {

	/**
	 * Posts a schedule with minutes fixed at 5, interval at 2, and sync and group creation always
	 * on. Only the hour, the delete-sync flag and the comma-separated excluded users vary.
	 * Parameters are cleared afterwards so that a later execute in the same test starts from an
	 * empty request.
	 */
	private void saveSettings(String hours, String deleteSync, String excluded) throws Exception {
		request.setParameter("syncHours", hours);
		request.setParameter("syncMins", "5");
		request.setParameter("syncInterval", "2");
		request.setParameter("isSyncEnabled", "true");
		request.setParameter("syncGroupsCreate", "true");
		request.setParameter("enableDeleteSync", deleteSync);
		request.setParameter("miniorangeUsersList", excluded);
		execute("/saveSyncSchedule");
		request.removeAllParameters();
	}

	@Test
	public void settingsAreSavedAndShownAgain() throws Exception {
		signIn();
		saveSettings("9", "true", "keep.me,cloud.only");
		assertEquals("SUCCESS", execute("/viewSchedules"));
		SchedulerAction view = action();
		assertEquals("9", view.getSyncHours());
		assertEquals("5", view.getSyncMins());
		assertEquals("2", view.getSyncInterval());
		assertTrue(view.isSyncEnabled && view.getEnableDeleteSync() && view.syncGroupsCreate);
		assertFalse(view.getEnableUserRegistration());
		// The saved string "keep.me,cloud.only" comes back as two entries; sorting makes the check
		// independent of the order the list is returned in.
		assertEquals(Arrays.asList("cloud.only", "keep.me"), view.getUsernameEmailList().stream().sorted().toList());
		assertFalse(view.getAddToScheduler());
	}

	@Test
	public void blankHourIsRefused() throws Exception {
		signIn();
		request.setParameter("syncHours", "");
		request.setParameter("syncMins", "5");
		request.setParameter("syncInterval", "2");
		// With an empty syncHours the save answers INPUT instead of storing anything.
		assertEquals("INPUT", execute("/saveSyncSchedule"));
		// Nothing was saved, so sync.enable is still empty, and a one-time sync then answers
		// ERROR.
		assertEquals("", com.calsator.util.PropertiesRegistry.getPropertyForKey("sync.enable"));
		assertEquals("ERROR", execute("/runOneTimeSyncType"));
	}

	@Test
	public void oneTimeSyncCreatesUpdatesAndDeletesCloudUsers() throws Exception {
		signIn();
		saveDirectory("corp");
		saveSettings("9", "false", "");
		assertEquals("SUCCESS", execute("/runOneTimeSyncType"));
		// First run with delete sync off: the four directory users are added, and the cloud-only
		// account is left alone.
		waitFor(() -> cloudUsers().keySet().containsAll(Arrays.asList("alice", "bob", "carol", "dave")));
		assertEquals("ADD", cloudUsers().get("alice").getString("userAction"));
		// Reads groups straight from the cloud service with customer 100001's headers to check
		// that the directory's groups exist next to Everyone.
		List<String> groups = ldapSyncHandler.getGroupListFromMiniorange(ldapSyncHandler.getRequestHeaders("100001", "apikey100001"));
		assertTrue(groups.containsAll(Arrays.asList("Everyone", "Engineering", "Sales")));
		assertTrue(cloudUsers().containsKey("cloud.only"));

		ldap.delete("cn=Dave Davis,ou=Staff,dc=example,dc=com");
		saveSettings("9", "true", "keep.me");
		assertEquals("SUCCESS", execute("/runOneTimeSyncType"));
		waitFor(() -> !cloudUsers().containsKey("dave"));
		waitFor(() -> "UPDATE".equals(cloudUsers().get("alice").getString("userAction")));
		Map<String, JSONObject> users = cloudUsers();
		assertFalse(users.containsKey("cloud.only"));
		assertTrue(users.containsKey("admin@example.com"));
		assertTrue(users.containsKey("keep.me"));
	}

	@Test
	public void cloudUsersMatchedByEmailOrByNameInAnotherCaseAreUpdatedNotDeleted() throws Exception {
		signIn();
		saveDirectory("corp");
		// robert shares bob's email, and Alice differs from alice only in case. With delete sync
		// on, both must be matched to directory users and updated, not deleted as unknown.
		addCloudUser("robert", "bob@example.com");
		addCloudUser("Alice", "alice.old@example.com");
		saveSettings("9", "true", "");
		assertEquals("SUCCESS", execute("/runOneTimeSyncType"));
		waitFor(() -> cloudUsers().containsKey("alice") && "UPDATE".equals(cloudUsers().get("alice").getString("userAction")));
		assertTrue(cloudUsers().containsKey("robert"));
	}

	@Test
	public void scheduledSyncIsTurnedOnAndOff() throws Exception {
		signIn();
		saveSettings("9", "false", "");
		// The button text marks this call as turning scheduled sync on; the same call without it
		// turns sync off.
		request.setParameter("enable_scheduled_sync_button", "Turn scheduled sync on");
		assertEquals("SUCCESS", execute("/runScheduledSyncType"));
		assertTrue(((SchedulerAction) action()).getEnableScheduledSync());
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		SimpleTrigger trigger = (SimpleTrigger) scheduler.getTriggersOfJob(JobKey.jobKey("userSyncJob")).get(0);
		// syncInterval 2 is read as hours: 2 × 3600 × 1000 = 7,200,000 ms between runs.
		assertEquals(2 * 3600 * 1000L, trigger.getRepeatInterval());
		// The first run is expected today at 09:05:00.000, built from syncHours 9 and syncMins 5.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 9);
		start.set(Calendar.MINUTE, 5);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		assertEquals(start.getTime(), trigger.getStartTime());

		// Without the button parameter, the job is removed from the scheduler.
		request.removeAllParameters();
		assertEquals("SUCCESS", execute("/runScheduledSyncType"));
		assertFalse(scheduler.checkExists(JobKey.jobKey("userSyncJob")));

		// startSync schedules the same job key with a fixed 60,000 ms (one minute) repeat,
		// whatever interval was saved; stopSync removes it again.
		assertEquals("SUCCESS", execute("/startSync"));
		assertEquals(60000L, ((SimpleTrigger) scheduler.getTriggersOfJob(JobKey.jobKey("userSyncJob")).get(0)).getRepeatInterval());
		assertEquals("SUCCESS", execute("/stopSync"));
		assertFalse(scheduler.checkExists(JobKey.jobKey("userSyncJob")));
	}

	@Test
	public void cloudUsersThatNoDirectoryHoldsAreListed() throws Exception {
		signIn();
		saveDirectory("corp");
		// Adds a second directory, "staff", limited to ou=Staff. The listing should then show only
		// cloud users found in neither directory: alice is held by a directory, leaving cloud.only
		// and keep.me.
		setDirectoryParameters("staff");
		request.setParameter("searchBase", "ou=Staff,dc=example,dc=com");
		execute("/saveLdap");
		addCloudUser("alice", "alice@example.com");
		assertEquals("SUCCESS", execute("/showMiniorangeUsers"));
		Map<String, String> users = ((SchedulerAction) action()).getUsernameEmailMap();
		assertEquals(Map.of("cloud.only", "cloud.only@example.com", "keep.me", "keep.me@example.com"), users);
	}
}
