/*
 * Struts action behind the sync-schedule settings page, which reads and writes sync options in
 * PropertiesRegistry, lists users that can be excluded from sync, and starts, stops or reschedules
 * the Quartz job keyed "userSyncJob". viewSchedules loads the page fields from stored properties
 * and runs at the end of saveSyncSchedule, runOneTimeSyncType and runScheduledSyncType, so the
 * rendered page shows what was just persisted. Those three actions stop the current job through
 * schedulerHandler before building a new one with createJobForScheduledSync, so a new job does not
 * meet an existing one under the same key. Handlers arrive through setters and must be set before
 * any action method runs.
 */
package com.calsator.scheduler;

import com.calsator.dto.BulkUploadLDAPUser;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GatewayLogs;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.GatewayLogsHandler;
import com.calsator.handler.LDAPAuthHandler;
import com.calsator.handler.LdapSyncHandler;
import com.calsator.handler.SchedulerHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;
import com.calsator.util.PropertiesRegistry;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.json.JSONArray;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerAction extends ActionSupport implements Preparable {

    static final Logger LOGGER = LogManager.getLogger(SchedulerAction.class);

    public String syncInterval;
    public String syncHours;
    List<String> ldapIdentifiers;
    private List<GatewayConfiguration> gatewayConfigurationList;
    private GatewayLogsHandler gatewayLogsHandler;
    private LdapSyncHandler ldapSyncHandler;
    public String syncMins;
    private Boolean enableScheduledSync;
    public Boolean isSyncEnabled;
    public Boolean syncGroupsCreate;
    public Boolean isAddToScheduler = false;

    private SchedulerHandler schedulerHandler;

    /**
     * Hour options 0 through 23 for the sync-time hour choice; saveSyncSchedule later reads the
     * chosen value back as the request parameter syncHours.
     */
    public List<Integer> getSyncHoursList() {
        return IntStream.rangeClosed(0, 23).boxed().collect(Collectors.toList());
    }

    /**
     * Minute options 0 through 59, matching the minute part of the "HH:mm" sync.time property.
     */
    public List<Integer> getSyncMinList() {
        return IntStream.rangeClosed(0, 59).boxed().collect(Collectors.toList());
    }

    /**
     * Interval options 1 through 23; the chosen value is stored as sync.interval and later passed
     * through Integer.parseInt to schedulerHandler.runScheduledSync.
     */
    public List<Integer> getSyncIntervalList() {
        return IntStream.rangeClosed(1, 23).boxed().collect(Collectors.toList());
    }

    @Override
    public void prepare() {
        LOGGER.debug("SchedulerAction prepare");
    }


    private GatewayConfigurationHandler gatewayConfigurationHandler;

    private LDAPAuthHandler ldapAuthHandler;

    /**
     * JSON form of the excluded-user list, rebuilt by viewSchedules and showMiniorangeUsers for
     * the page to read.
     */
    private JSONArray usernameEmailListJSON;

    /**
     * Fills the page fields from stored properties; it is also the last step of the other actions,
     * so any field it sets overwrites what the request supplied.
     */
    public String viewSchedules() throws Exception {
        LOGGER.debug("SchedulerAction viewSchedules");
        String syncTime = PropertiesRegistry.getPropertyForKey("sync.time");
        if (StringUtils.isNotBlank(syncTime)) {
            // The time is parsed as a date on the epoch day and only hour and minute are kept,
            // with no leading zero: "07:05" gives syncHours "7" and syncMins "5".
            syncHours = String.valueOf(new SimpleDateFormat("HH:mm").parse(syncTime).getHours());
            LOGGER.debug("Sync Hours: {}", syncHours);
            syncMins = String.valueOf(new SimpleDateFormat("HH:mm").parse(syncTime).getMinutes());
            LOGGER.debug("Sync Mins: {}", syncMins);
        }
        String allLdapIdentifiers = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null);
        if (StringUtils.isNotBlank(allLdapIdentifiers)) {
            // ldap.identifiers holds ";"-separated gateway identifiers, so "a;b" becomes ["a",
            // "b"] for the configuration lookup.
            ldapIdentifiers = Arrays.asList(allLdapIdentifiers.split(";"));
            this.gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
            for (GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
                // isAddToScheduler becomes true as soon as one gateway has addToScheduler set to
                // TRUE, and it stays false when there are no identifiers or no such gateway.
                if (Boolean.TRUE.equals(gatewayConfiguration.getAddToScheduler())) {
                    isAddToScheduler = true;
                    break;
                }
            }
        }

        syncInterval = PropertiesRegistry.getPropertyForKey("sync.interval");
        // Boolean.valueOf yields false for a missing or non-"true" value, so an unset property
        // shows as disabled rather than failing.
        isSyncEnabled = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.enable"));
        syncGroupsCreate = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.groups.create"));
        syncGroupsEnable = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.groups"));
        enableDeleteSync = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.delete.enable"));
        enableScheduledSync = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("enable.scheduled.sync"));
        // The customer username and the excluded-user list are stored encrypted, and both are
        // decrypted with the key from EncryptionUtils.loadKey.
        userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                EncryptionUtils.loadKey());
        enableUserRegistration = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.user.registration.enable"));
        String usersExcludedList = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("users.excluded"),
                EncryptionUtils.loadKey());
        usernameEmailList = new ArrayList<>();
        // An empty decrypted value gives an empty list, not a list holding one empty string;
        // otherwise the ";"-joined entries written by saveSyncSchedule are split back out.
        if (!usersExcludedList.isEmpty()) {
            usernameEmailList = Arrays.asList(usersExcludedList.split(";"));
        }
        LOGGER.debug("sync enabled: {} with interval: {}", isSyncEnabled, syncInterval);
        LOGGER.debug("group create: {} and assign group membership: {}", syncGroupsCreate, syncGroupsEnable);
        usernameEmailListJSON = new JSONArray(usernameEmailList);
        return "SUCCESS";
    }

    /**
     * Excluded usernames or emails as stored in users.excluded, one entry per element.
     */
    private List<String> usernameEmailList;
    /**
     * Users from the remote user list whose username and email pair did not match any LDAP user,
     * filled by showMiniorangeUsers.
     */
    private Map<String, String> usernameEmailMap;

    /**
     * Builds the list of remote users that have no matching LDAP account, across all configured
     * gateways, plus the current exclusion list as JSON.
     */
    public String showMiniorangeUsers() throws NamingException, IOException {
        userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                EncryptionUtils.loadKey());
        String customerKey = ldapSyncHandler.getCustomerKey();
        String customerApiKey = ldapSyncHandler.getCustomerApiKey();
        HashMap headers = ldapSyncHandler.getRequestHeaders(customerKey, customerApiKey);

        LdapContext ldapContext;
        String searchBase;
        List<BulkUploadLDAPUser> ldapUsersList = new ArrayList<>();
        List<String> usernameEmailList = new ArrayList<>();
        usernameEmailMap = new HashMap<>();
        String allLdapIdentifiers = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null);

        if (StringUtils.isNotEmpty(allLdapIdentifiers)) {
            List<String> ldapIdentifiers = Arrays.asList(allLdapIdentifiers.split(";"));
            List<GatewayConfiguration> gateways = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
            // Each gateway gets its own LDAP connection from its bind DN, password and server, and
            // the users under its search base are appended to one combined list.
            for (GatewayConfiguration gateway : gateways) {
                ldapContext = (LdapContext) ldapAuthHandler.getConnection(gateway.getBindAccountPassword(),
                        gateway.getBindAccountDN(), gateway.getLdapServer());
                searchBase = gateway.getSearchBase();
                LOGGER.debug("Search Base: " + searchBase);
                ldapUsersList.addAll(ldapAuthHandler.getUsers(searchBase, ldapContext, gateway));
            }
            // The remote user list is fetched with the customer key headers, and the customer
            // admin is removed from it before the comparison.
            usernameEmailMap = ldapSyncHandler
                    .removeCustomerAdminFromUsersList(ldapSyncHandler.getUserListFromMiniorange(headers));
            // Usernames and emails are compared lowercased on both sides.
            Map<String, String> updateUsersMap = new HashMap<String, String>();
            for (BulkUploadLDAPUser ldapUser : ldapUsersList) {
                // A later LDAP user with the same lowercased username replaces the earlier entry,
                // so only one email per username takes part in the comparison.
                updateUsersMap.put(StringUtils.lowerCase(ldapUser.getUsername()),
                        StringUtils.lowerCase(ldapUser.getPrimaryEmail()));
            }
            String usersExcludedList = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("users.excluded"),
                    EncryptionUtils.loadKey());
            if (!usersExcludedList.isEmpty()) {
                // This fills the local list declared in this method, and that list is what becomes
                // usernameEmailListJSON below.
                usernameEmailList = Arrays.asList(usersExcludedList.split(";"));
            }
            // Entries are removed only when both the key and the value match, so remote
            // "alice"→"alice@x" is dropped when LDAP has alice with "alice@x" but kept when LDAP
            // gives her a different email.
            usernameEmailMap.entrySet().removeAll(updateUsersMap.entrySet());
        }

        // When ldap.identifiers is empty the block above is skipped, so the JSON is an empty array
        // and usernameEmailMap is empty.
        usernameEmailListJSON = new JSONArray(usernameEmailList);

        return "SUCCESS";
    }

    /**
     * Persists the submitted schedule and options, records an audit log entry, reschedules the job
     * when scheduled sync is on, and reloads the page fields.
     */
    public String saveSyncSchedule() {
        LOGGER.debug("SchedulerAction saveSyncSchedule");
        try {
            GatewayLogs logs =null;
            Map<String, Object> session = ActionContext.getContext().getSession();
            HttpServletRequest request = ServletActionContext.getRequest();
            syncMins = request.getParameter("syncMins");
            syncHours = request.getParameter("syncHours");
            syncInterval = request.getParameter("syncInterval");
            // A missing parameter makes getParameter return null, so isEmpty throws and the catch
            // below returns "ERROR" rather than "INPUT".
            if (syncMins.isEmpty()||syncHours.isEmpty()||syncInterval.isEmpty())
            {
                addActionError(Messages.getMessage("sync.config.not.saved"));
                return "INPUT";
            }
            isSyncEnabled = Boolean.valueOf(request.getParameter("isSyncEnabled"));
            syncGroupsCreate = Boolean.valueOf(request.getParameter("syncGroupsCreate"));
            syncGroupsEnable = Boolean.valueOf(request.getParameter("syncGroupsEnable"));
            enableDeleteSync = Boolean.valueOf(request.getParameter("enableDeleteSync"));
            // The scheduled-sync flag comes from the stored property, not the request; only
            // runScheduledSyncType changes it.
            enableScheduledSync = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("enable.scheduled.sync"));
            userName = EncryptionUtils.decrypt2(
                    PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
            enableUserRegistration = Boolean.valueOf(request.getParameter("enableUserRegistration"));
            String miniorangeUsersList = ServletActionContext.getRequest().getParameter("miniorangeUsersList");
            // The comma-separated selection goes into a set, so duplicates collapse and order is
            // not kept, and it is later joined with ";" to match the split in viewSchedules.
            Set<String> usersList = new HashSet<String>(
                    Arrays.asList(StringUtils.split(miniorangeUsersList, ",")));
            LOGGER.debug("Sync Interval: {}", syncInterval);
            LOGGER.debug("Sync Hours: {}", syncHours);
            LOGGER.debug("Sync Mins: {}", syncMins);

            // Hour and minute are joined without padding, so "7" and "5" are stored as "7:5".
            String syncTime = syncHours + ":" + syncMins;
            PropertiesRegistry.updateProperty("sync.time", syncTime);
            PropertiesRegistry.updateProperty("sync.interval", syncInterval);
            PropertiesRegistry.updateProperty("sync.enable", String.valueOf(isSyncEnabled));
            PropertiesRegistry.updateProperty("sync.groups.create", String.valueOf(syncGroupsCreate));
            PropertiesRegistry.updateProperty("sync.groups", String.valueOf(syncGroupsEnable));
            PropertiesRegistry.updateProperty("sync.delete.enable", String.valueOf(enableDeleteSync));
            PropertiesRegistry.updateProperty("users.excluded", String.join(";", usersList));
            String defaultEncryptionKey = EncryptionUtils.loadKey();
            // This second write to the same key leaves the encrypted ";"-joined list as the stored
            // users.excluded value.
            PropertiesRegistry.updateProperty("users.excluded",
                    EncryptionUtils.encrypt2(String.join(";", usersList), defaultEncryptionKey));
            PropertiesRegistry.updateProperty("sync.user.registration.enable", String.valueOf(enableUserRegistration));
            // The audit entry needs "username" in the session, and if it is absent toString throws
            // and the method returns "ERROR".
            logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(),session.get("username").toString(),"UPDATED SCHEDULER SETTINGS");
            
            gatewayLogsHandler.addLogEntry(logs);
            // The job is rebuilt only when scheduled sync is on and either user sync or group sync
            // is enabled; otherwise an existing job keeps its old time and interval.
            if (enableScheduledSync && (isSyncEnabled || syncGroupsEnable)) {
                schedulerHandler.stopSync();
                createJobForScheduledSync(syncTime, syncInterval);
            }
            addActionMessage(Messages.getMessage("sync.config.name.saved"));
            // Reloads the fields from what was just stored, and any exception from it also leads
            // to "ERROR".
            viewSchedules();
        } catch (Exception e) {
            LOGGER.debug("Error occured while saving the configuration");
            LOGGER.error(e.getMessage(), e);
            return "ERROR";
        }
        return "SUCCESS";
    }

    /**
     * Stops the scheduled job, runs one sync now, then recreates the scheduled job from the stored
     * time and interval if scheduled sync is enabled.
     */
    public String runOneTimeSyncType() throws Exception {
        userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                EncryptionUtils.loadKey());
        LOGGER.debug("Stop sync job and run one time sync");
        schedulerHandler.stopSync();
        try {
            LocalTime time = LocalTime.now();
            String currentTime = time.format(DateTimeFormatter.ofPattern("HH:mm"));
            String syncTime = PropertiesRegistry.getPropertyForKey("sync.time");
            // On this early return the job stopped above is not recreated.
            if (PropertiesRegistry.getPropertyForKey("sync.enable").isEmpty()) {
                addActionError(Messages.getMessage("ldap.sync.not.configured"));
                viewSchedules();
                return "ERROR";
            }
            // The current time is formatted to "HH:mm" and parsed back, so the one-time sync gets
            // today's hour and minute on the epoch day with seconds dropped.
            schedulerHandler.runOneTimeSync(new SimpleDateFormat("HH:mm").parse(currentTime));

            if (Boolean.TRUE.equals(Boolean.valueOf(PropertiesRegistry.getPropertyForKey("enable.scheduled.sync")))
                    && StringUtils.isNotEmpty(syncTime)) {
                schedulerHandler.stopSync();
                String syncInterval = PropertiesRegistry.getPropertyForKey("sync.interval");
                JobDetail job = JobBuilder.newJob(UserSyncJob.class).withIdentity("userSyncJob").build();
                // This builds the same "userSyncJob" key as createJobForScheduledSync, so stopSync
                // and schedulerHandler.stopSync target it the same way.
                schedulerHandler.runScheduledSync(new SimpleDateFormat("HH:mm").parse(syncTime), job,

                        Integer.parseInt(syncInterval));
            }
            LOGGER.debug("One-time sync run. Schedule sync");
        } catch (ParseException e) {
            LOGGER.debug("Error occured while parsing date");
            LOGGER.error(e.getMessage(), e);
        }
        addActionMessage(Messages.getMessage("one.time.sync.success"));
        viewSchedules();

        return "SUCCESS";
    }

    private Boolean syncGroupsEnable;
    private Boolean enableDeleteSync;
    private Boolean enableUserRegistration;
    private String userName;

    /**
     * Turns scheduled sync on or off from the page button and stores the choice, always stopping
     * the current job first.
     */
    public String runScheduledSyncType() throws Exception {

        userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                EncryptionUtils.loadKey());

        HttpServletRequest request = ServletActionContext.getRequest();
        String syncTime = PropertiesRegistry.getPropertyForKey("sync.time");
        String syncInterval = PropertiesRegistry.getPropertyForKey("sync.interval");
        // The flag is true only when the button parameter is present and non-empty, so it is never
        // null and the FALSE branch below simply means "not pressed".
        enableScheduledSync = StringUtils.isNotEmpty(request.getParameter("enable_scheduled_sync_button"));
        LOGGER.debug("Run scheduled sync after stopping scheduled job");
        schedulerHandler.stopSync();
        // Enabling needs a stored sync.time; the flag is saved only on the two branches that have
        // one, so an unconfigured schedule leaves enable.scheduled.sync unchanged.
        if (Boolean.TRUE.equals(enableScheduledSync) && StringUtils.isNotEmpty(syncTime)) {
            LOGGER.debug("Sync job stopped. Schedule new job with updated time");
            createJobForScheduledSync(syncTime, syncInterval);
            addActionMessage(Messages.getMessage("scheduled.sync.enabled"));
            PropertiesRegistry.updateProperty("enable.scheduled.sync", String.valueOf(enableScheduledSync));
        } else if (Boolean.FALSE.equals(enableScheduledSync) && StringUtils.isNotEmpty(syncTime)) {
            PropertiesRegistry.updateProperty("enable.scheduled.sync", String.valueOf(enableScheduledSync));
            addActionError(Messages.getMessage("scheduled.sync.disabled"));
        } else {
            addActionError(Messages.getMessage("ldap.sync.not.configured"));
        }
        viewSchedules();
        return "SUCCESS";
    }

    /**
     * Schedules "userSyncJob" from an "HH:mm" time and a numeric interval; a bad time is only
     * logged and leaves no job, while a non-numeric interval throws NumberFormatException to the
     * caller.
     */
    private void createJobForScheduledSync(String syncTime, String syncInterval) {
        JobDetail job = JobBuilder.newJob(UserSyncJob.class).withIdentity("userSyncJob").build();
        try {
            schedulerHandler.runScheduledSync(new SimpleDateFormat("HH:mm").parse(syncTime), job,
                    Integer.parseInt(syncInterval));
        } catch (ParseException e) {
            LOGGER.error(e.getMessage(), e);
            LOGGER.debug("Error occurred while parsing date");
        }
    }

    public String stopSync() {
        LOGGER.debug("SchedulerAction stopSync");
        // The JobDetail is built only to get its key, "userSyncJob" in Quartz's default group.
        JobDetail job = JobBuilder.newJob(UserSyncJob.class).withIdentity("userSyncJob").build();
        try {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            // Quartz deleteJob also removes the job's triggers, and it returns false without an
            // error when no such job exists.
            scheduler.deleteJob(job.getKey());
            LOGGER.debug("Scheduled sync deleted");
        } catch (SchedulerException e) {
            LOGGER.error(e.getMessage(), e);
            return "ERROR";
        }
        return "SUCCESS";
    }


    /**
     * When sync.enable is true, starts the default Quartz scheduler and runs "userSyncJob" now and
     * then every minute forever.
     */
    public String execute() {
        LOGGER.debug("SchedulerAction execute()");
        try {
            isSyncEnabled = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.enable"));
            if (Boolean.TRUE.equals(isSyncEnabled)) {
                Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
                scheduler.start();
                JobDetail job = JobBuilder.newJob(UserSyncJob.class).withIdentity("userSyncJob").build();

                Trigger trigger = TriggerBuilder.newTrigger().withIdentity("userSyncJobTrigger").startNow()
                        .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(1).repeatForever())
                        .build();
                // If a job with this key is already stored, Quartz throws
                // ObjectAlreadyExistsException, which the catch below only logs, and the method
                // still returns "SUCCESS".
                scheduler.scheduleJob(job, trigger);
            } else {
                LOGGER.debug("Sync is not Enabled!");
            }
        } catch (SchedulerException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return "SUCCESS";
    }

    public String getSyncHours() {
        return syncHours;
    }

    public void setSyncHours(String syncHours) {
        this.syncHours = syncHours;
    }

    public String getSyncMins() {
        return syncMins;
    }

    public void setSyncMins(String syncMins) {
        this.syncMins = syncMins;
    }

    public String getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(String syncInterval) {
        this.syncInterval = syncInterval;
    }

    public void setSchedulerHandler(SchedulerHandler schedulerHandler) {
        this.schedulerHandler = schedulerHandler;
    }

    public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
        this.gatewayLogsHandler = gatewayLogsHandler;
    }

    public Boolean getSyncGroupsCreate() {
        return syncGroupsCreate;
    }

    public void setSyncGroupsCreate(Boolean syncGroupsCreate) {
        this.syncGroupsCreate = syncGroupsCreate;
    }

    public Boolean getSyncGroupsEnable() {
        return syncGroupsEnable;
    }

    public void setSyncGroupsEnable(Boolean syncGroupsEnable) {
        this.syncGroupsEnable = syncGroupsEnable;
    }

    public Boolean getEnableDeleteSync() {
        return enableDeleteSync;
    }

    public void setEnableDeleteSync(Boolean enableDeleteSync) {
        this.enableDeleteSync = enableDeleteSync;
    }

    public Boolean getEnableUserRegistration() {
        return enableUserRegistration;
    }

    public void setEnableUserRegistration(Boolean enableUserRegistration) {
        this.enableUserRegistration = enableUserRegistration;
    }

    public String getUserName() {
        return userName;
    }

    public Boolean getEnableScheduledSync() {
        return enableScheduledSync;
    }

    public void setEnableScheduledSync(Boolean enableScheduledSync) {
        this.enableScheduledSync = enableScheduledSync;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<String> getUsernameEmailList() {
        return usernameEmailList;
    }

    public void setUsernameEmailList(List<String> usernameEmailList) {
        this.usernameEmailList = usernameEmailList;
    }

    public LdapSyncHandler getLdapSyncHandler() {
        return ldapSyncHandler;
    }

    public void setLdapSyncHandler(LdapSyncHandler ldapSyncHandler) {
        this.ldapSyncHandler = ldapSyncHandler;
    }

    public GatewayConfigurationHandler getGatewayConfigurationHandler() {
        return gatewayConfigurationHandler;
    }

    public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
        this.gatewayConfigurationHandler = gatewayConfigurationHandler;
    }

    public LDAPAuthHandler getLdapAuthHandler() {
        return ldapAuthHandler;
    }

    public void setLdapAuthHandler(LDAPAuthHandler ldapAuthHandler) {
        this.ldapAuthHandler = ldapAuthHandler;
    }

    public Map<String, String> getUsernameEmailMap() {
        return usernameEmailMap;
    }

    public void setUsernameEmailMap(Map<String, String> usernameEmailMap) {
        this.usernameEmailMap = usernameEmailMap;
    }

    public JSONArray getUsernameEmailListJSON() {
        return usernameEmailListJSON;
    }

    public void setUsernameEmailListJSON(JSONArray usernameEmailListJSON) {
        this.usernameEmailListJSON = usernameEmailListJSON;
    }

    public List<GatewayConfiguration> getGatewayConfigurationList() {
        return gatewayConfigurationList;
    }

    public Boolean getAddToScheduler() {
        return isAddToScheduler;
    }

}
