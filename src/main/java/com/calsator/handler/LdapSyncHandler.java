/*
 * Keeps a remote directory service in step with one or more LDAP servers. Users are read from each
 * gateway flagged for the scheduler, matched against the remote user list, and turned into bulk
 * create, update and delete payloads; groups missing remotely become create requests. These
 * payloads are not posted directly: each is wrapped in a SyncWorkThread and put on syncWorkQueue,
 * which a single scheduled thread drains one item per tick into executorService. The two handlers
 * and the log handler arrive through setters and are needed before the sync methods run, while
 * queued work simply waits until an executor is set. Only the user-store registration posts
 * synchronously, and it records a gateway log entry.
 */
package com.calsator.handler;

import com.calsator.dto.BulkUploadLDAPUser;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GatewayLogs;
import com.calsator.dto.LDAPGroup;
import com.calsator.dto.LDAPUsers;
import com.calsator.scheduler.SyncWorkThread;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.crypto.hash.Sha512Hash;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class LdapSyncHandler {
    static final Logger LOGGER = LogManager.getLogger(LdapSyncHandler.class);

    LDAPAuthHandler ldapAuthHandler;
    GatewayConfigurationHandler gatewayConfigurationHandler;

    /**
     * Shared between the sync methods that add work and the dispatcher thread that polls it, hence
     * a concurrent queue; nothing here bounds its size.
     */
    private Queue<SyncWorkThread> syncWorkQueue = new ConcurrentLinkedQueue<>();

    /**
     * Stays null until setExecutorService is called, and the dispatcher skips its tick while it is
     * null, so queued work accumulates.
     */
    private ExecutorService executorService;

    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    private GatewayLogsHandler gatewayLogsHandler;


    public LdapSyncHandler(){
        // Polls at most one item per tick with no initial delay; 1000/12 is integer division,
        // giving an 83 ms period, so roughly twelve items are handed over per second.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try{
                    if (executorService!=null) {
                        SyncWorkThread thread = syncWorkQueue.poll();
                        if (thread != null) {
                            executorService.execute(thread);
                        }
                    }
                }
                catch (Throwable t){
                    LOGGER.error("An error occurred while scheduling the executor Sync Executor service.", t);
                    LOGGER.error(t.getMessage(),t);
                }
            }
        }, 0, 1000/12, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Reads users from every scheduler-enabled gateway, fetches the remote users, then handles
     * 5000-user pages in order. Each page is split into updates and adds, the last page also
     * queues deletes for remote users no LDAP user matched, and every page is followed by a 15
     * second pause. Any exception ends the run and is only logged, leaving already queued work in
     * place.
     */
    public void getAllEndUsersToSync() {

        LOGGER.debug("getAllEndUsersToSync");

        // get headers
        String customerKey = getCustomerKey();
        String customerApiKey = getCustomerApiKey();
        // Built once, with a timestamp taken now, and reused for every request queued during this
        // run.
        Map headers = getRequestHeaders(customerKey, customerApiKey);

        String createBulkUserUrl = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/users/bulkcreate";
        String updateBulkUserUrl = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/users/bulkupdate";
        String deleteBulkUserUrl = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/users/bulkdelete";

        try{

            // ldap.identifiers is split on semicolons, so "a;b" asks the configuration handler for
            // two gateways.
            List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
            List<GatewayConfiguration> gateways = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
            List<BulkUploadLDAPUser> allBulkUsersList = new ArrayList<BulkUploadLDAPUser>();
            for(GatewayConfiguration gateway: gateways) {
                // Boolean.TRUE.equals treats a null flag as false, so such a gateway is skipped.
                if(Boolean.TRUE.equals(gateway.getAddToScheduler())) {
                    LdapContext ldapContext = (LdapContext) ldapAuthHandler.getConnection(gateway.getBindAccountPassword(), gateway.getBindAccountDN(), gateway.getLdapServer());

                    String searchBase = gateway.getSearchBase();
                    LOGGER.debug("Search Base: " + searchBase);

                    allBulkUsersList.addAll(ldapAuthHandler.getUsers(searchBase, ldapContext, gateway));
                }

                LOGGER.debug("Current Total User List Size: " + allBulkUsersList.size());
            }

            // Returning here also skips the delete step, so an empty LDAP result never removes
            // remote users.
            if(allBulkUsersList.isEmpty()){
                LOGGER.debug("no user to sync from AD");
                return;
            }

            // Maps username to primaryEmail. updateOrCreateUsersList removes matched users, so the
            // entries left afterwards are the delete candidates.
            Map<String,String> usernameEmailMap = getUserListFromMiniorange(headers);
            List<List<BulkUploadLDAPUser>>  listOfLists = partitionListIntoList(allBulkUsersList,5000);

            for(List<BulkUploadLDAPUser> bulkUsersListByPagination:listOfLists){
                List<BulkUploadLDAPUser> newUsersList = new ArrayList<>();
                List<BulkUploadLDAPUser> updateUsersList = new ArrayList<>();
                List<BulkUploadLDAPUser> deleteUsersList = new ArrayList<>();
                // This call removes matched entries from usernameEmailMap, so after the last page
                // only remote users with no LDAP match remain in it.
                updateOrCreateUsersList(updateUsersList,newUsersList,bulkUsersListByPagination,usernameEmailMap);
                // delete only once every page has been matched, so users of later pages are kept
                if(Boolean.parseBoolean(PropertiesRegistry.getPropertyForKey("sync.delete.enable"))
                        && bulkUsersListByPagination == listOfLists.get(listOfLists.size() - 1)) {
                    // The reference comparison above selects the final page from listOfLists. For
                    // 10000 users that is the trailing empty page, which then carries only
                    // deletes. The customer's own account is dropped before the exclusions are
                    // applied.
                    usernameEmailMap = removeCustomerAdminFromUsersList(usernameEmailMap);
                    // users.excluded is decrypted and split on semicolons, and each name is
                    // lowercased to match the lowercased map keys.
                    List<String> usersList = Arrays.asList(EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("users.excluded"), EncryptionUtils.loadKey()).split(";"));
                    for(String users: usersList){
                        usernameEmailMap.remove(users.toLowerCase());
                    }
                    usernameEmailMap.keySet().forEach(username -> {
                        // Delete entries carry only the customer id and the username, and
                        // customerKey must parse as a long here.
                        deleteUsersList.add(new BulkUploadLDAPUser(Long.valueOf(customerKey),username));
                    });
                    LOGGER.debug("Delete Users Creation list size is {}",deleteUsersList.size());
                    // Deletes are queued ahead of this page's creates and updates, so the
                    // dispatcher hands them over first.
                    sendBulkUploadRequestToMiniOrange(deleteBulkUserUrl, customerKey, deleteUsersList, headers);
                }

                LOGGER.debug("New Users Creation list size is {}",newUsersList.size());
                sendBulkUploadRequestToMiniOrange(createBulkUserUrl, customerKey, newUsersList, headers);

                LOGGER.debug("Update Users Creation list size is {}",updateUsersList.size());
                sendBulkUploadRequestToMiniOrange(updateBulkUserUrl, customerKey, updateUsersList, headers);
                // The pause follows every page, the last included, while the scheduler drains the
                // queue. An InterruptedException lands in the catch below and ends the run.
                TimeUnit.SECONDS.sleep(15);
            }
        }
        catch(Exception e){
            LOGGER.error(e.getMessage(),e);
        }
    }

    /**
     * Removes the account named by the decrypted customer.username, first as a username key and
     * otherwise as the first entry whose email equals it. It mutates the map passed in and returns
     * that same map.
     */
    public Map<String,String> removeCustomerAdminFromUsersList(Map<String,String> usernameEmailMap){
        String customerUsername = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey()).toLowerCase();
        if(usernameEmailMap.containsKey(customerUsername))
            usernameEmailMap.remove(customerUsername);
        else
            for(Map.Entry<String,String> entry : usernameEmailMap.entrySet()) {
                if(entry.getValue().equals(customerUsername)) {
                    usernameEmailMap.remove(entry.getKey());
                    // The break is needed: iterating the entry set further after removing from the
                    // HashMap built by getUserListFromMiniorange would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        return usernameEmailMap;
    }

    /**
     * Splits into consecutive subList views of originalList, which must not be structurally changed
     * while the pages are used. It makes size/sublistSize + 1 pages. For 12000 users and size 5000
     * that gives [0,5000), [5000,10000) and [10000,12000). For 10000 users it gives two full pages
     * plus a trailing empty one. An empty input yields one empty page, and sublistSize 0 throws
     * ArithmeticException.
     */
    private List<List<BulkUploadLDAPUser>> partitionListIntoList(List<BulkUploadLDAPUser> originalList, int sublistSize){
        List<List<BulkUploadLDAPUser>> listOfLists = new ArrayList<>();
        int startIndex = 0;
        int endIndex = (sublistSize > originalList.size()) ? originalList.size() : sublistSize;

        for (int i = 0; i <= (originalList.size() / sublistSize);i++) {
            listOfLists.add(originalList.subList(startIndex,endIndex));
            startIndex = endIndex;
            // The end index is clamped to the list size, so the last non-empty page may be shorter
            // than sublistSize.
            endIndex = ((endIndex+sublistSize) >  originalList.size()) ? originalList.size() : endIndex+sublistSize;
        }
        return listOfLists;
    }


    /**
     * Marks a user UPDATE when its lowercased username is a key or its lowercased email is a value
     * of the remote map, and ADD otherwise. containsValue scans the whole map for every user. The
     * match removes the remote entry by username, or else by email.
     */
    private void updateOrCreateUsersList(List<BulkUploadLDAPUser> updateUsersList, List<BulkUploadLDAPUser> newUsersList,List<BulkUploadLDAPUser> bulkUsersListByPagination,  Map<String, String> usernameEmailMap){

        for(BulkUploadLDAPUser ldapUser:bulkUsersListByPagination){
            String username = StringUtils.lowerCase(ldapUser.getUsername());
            String email = StringUtils.lowerCase(ldapUser.getPrimaryEmail());
            // Both sides are lowercased to compare with the lowercased map. A null email stays
            // null through StringUtils.lowerCase and matches only a null value.
            if(usernameEmailMap.containsKey(username) || usernameEmailMap.containsValue(email)){
                // user already exist update the user
                ldapUser.setUserAction("UPDATE");
                // Removing the matched entry keeps one remote user from matching twice and leaves
                // only unmatched users for deletion; values().remove drops just one entry with
                // that email.
                updateUsersList.add(ldapUser);
                // remove the matched remote user, by username or else by email, from the list
                if (usernameEmailMap.remove(username) == null)
                    usernameEmailMap.values().remove(email);
            }
            else{
                // user doesnt exist add the user
                ldapUser.setUserAction("ADD");
                // add the user to user creation list
                newUsersList.add(ldapUser);
            }
        }

    }

    
    /**
     * Collects groups from scheduler-enabled gateways and queues one create request for each name
     * absent remotely. It returns every LDAP group found, existing ones included, or null if
     * reading the gateways throws.
     */
    public LDAPUsers getAllGroupsToSync() {

        LOGGER.debug("LdapSyncHandler getAllGroups");

        // get headers
        String customerKey = getCustomerKey();
        String customerApiKey = getCustomerApiKey();
        HashMap headers = getRequestHeaders(customerKey, customerApiKey);

        // The remote group list is fetched before the try and does not throw here:
        // getGroupListFromMiniorange logs errors and returns the names read so far, so after a
        // failed fetch every unlisted group is queued as new.
        String createGroupUrl = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/groups/create";

        // fetch all groups in miniOrange
        List<String> groupsList = getGroupListFromMiniorange(headers);


        try{

            List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
            List<GatewayConfiguration> gateways = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
            List<LDAPGroup> newGroupsList = new ArrayList<LDAPGroup>();
            List<LDAPGroup> allGroupsList = new ArrayList<LDAPGroup>();

            for(GatewayConfiguration gateway: gateways) {
                if(Boolean.TRUE.equals(gateway.getAddToScheduler())) {
                    LdapContext ldapContext = (LdapContext) ldapAuthHandler.getConnection(gateway.getBindAccountPassword(), gateway.getBindAccountDN(), gateway.getLdapServer());
    
                    String searchBaseForGroups = gateway.getSearchBaseForGroups();
                    LOGGER.debug("Search Base For Groups: " + searchBaseForGroups);

                    LDAPUsers ldapGroups = ldapAuthHandler.getGroups(searchBaseForGroups, ldapContext, gateway);
                    allGroupsList.addAll(ldapGroups.getGroupsList());
                }

                LOGGER.debug("Current Total Group List Size: " + allGroupsList.size());
            }
            
            for(LDAPGroup ldapGroup: allGroupsList) {
                String groupName = ldapGroup.getName();
                // Matched names are removed from the remote list, so each remote name matches one
                // LDAP group. A name listed once remotely but returned by two gateways is matched
                // the first time and queued as new the second time.
                if(groupsList.contains(groupName)) {
                    groupsList.remove(groupName);
                } else {
                    newGroupsList.add(ldapGroup);
                }
            }

            // create the SyncWorkThread Obj and add it to queue
            for (LDAPGroup group : newGroupsList) {   
                LOGGER.debug("Group sync - add: {}", group);   
                JSONObject groupObj = getCreateOrUpdateRequest(customerKey, group);
                // Groups are queued one work item each, unlike users, which go in bulk payloads.
                SyncWorkThread thread = new SyncWorkThread(groupObj, createGroupUrl, headers);
                syncWorkQueue.add(thread);
            }
            
            LOGGER.debug(allGroupsList);
            LDAPUsers listToReturn = new LDAPUsers();
            listToReturn.setGroupsList(allGroupsList);
            return listToReturn;
        }
        catch(Exception e){
            LOGGER.error(e.getMessage(),e);
        }
        return null;
    }


    /**
     * Queues one bulk payload for url, and an empty list queues nothing. The customer id is sent
     * as both customerId and requestCustomerId, and each user passes through
     * getCreateOrUpdateRequest, which also writes the id onto the user object.
     */
    private void sendBulkUploadRequestToMiniOrange(String url, String customerId,List<BulkUploadLDAPUser> usersList,Map<String,String> headers) {
        if(usersList.isEmpty()){
            LOGGER.debug("BulkUpload request failed due to empty list!");
            return;
        }

        JSONObject bulkUserObject = new JSONObject();
        bulkUserObject.put("customerId", customerId);
        bulkUserObject.put("requestCustomerId", customerId);
        JSONArray bulkUploadUserList = new JSONArray();

        for(BulkUploadLDAPUser user:usersList) {
            JSONObject userObj = getCreateOrUpdateRequest(customerId, user);
            bulkUploadUserList.put(userObj);
        }

        bulkUserObject.put("bulkUploadEndUserList", bulkUploadUserList);
        syncWorkQueue.add(new SyncWorkThread(bulkUserObject, url, headers));
    }


    /**
     * Posts the user-store configuration synchronously and records a gateway log entry whether the
     * post succeeds or not. A failure is logged, not rethrown, and an absent session username
     * becomes the text "null" through String.valueOf.
     */
    public void getAllLdapConnectionToSync(HttpServletRequest request) {

        LOGGER.debug("LdapSyncHandler getAllEndUsers");

        // get headers
        String customerKey = getCustomerKey();
        String customerApiKey = getCustomerApiKey();
        HashMap headers = getRequestHeaders(customerKey, customerApiKey);

        GatewayLogs logs = null;

        String createUserStoreUrl = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/ldap/update-config";
        String username = String.valueOf(request.getSession().getAttribute("username"));
        try {
            String response = Utilities.sendPostRequest(createUserStoreUrl, getCreateOrUpdateUserstoreRequest(customerKey, request).toString(),
                    ContentType.APPLICATION_JSON, headers);
            LOGGER.debug("User store response: " + response);
            logs = new GatewayLogs(request.getRemoteAddr(), username, "USER STORE ADDED");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            logs = new GatewayLogs(request.getRemoteAddr(), username, "FAILED ADDING USER STORE");
        }
        gatewayLogsHandler.addLogEntry(logs);
    }

    public String getCustomerKey(){

        LOGGER.debug("LdapSyncHandler getCustomerKey");

        // The key is loaded again on each call, and the decrypted id is later fed to Long.valueOf,
        // so it must be numeric.
        String encryptionKey = EncryptionUtils.loadKey();

        String customerKey = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.id"), encryptionKey);

        LOGGER.debug("Customer ID: " + customerKey);

        return customerKey;
    }

    public String getCustomerApiKey(){

        LOGGER.debug("LdapSyncHandler getCustomerApiKey");

        String encryptionKey = EncryptionUtils.loadKey();

        // Only the fact that the key was loaded is logged, never its value.
        String customerApiKey = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.api.key"), encryptionKey);

        LOGGER.debug("Customer API Key loaded");

        return customerApiKey;
    }


    public Queue<SyncWorkThread> getSyncWorkQueue() {
        return syncWorkQueue;
    }

    /**
     * The dispatcher reads this field on every tick, so a replacement queue is picked up; items
     * left in the old queue stay there.
     */
    public void setSyncWorkQueue(Queue<SyncWorkThread> syncWorkQueue) {
        this.syncWorkQueue = syncWorkQueue;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    /**
     * Replacing it does not move the dispatch task, which stays on the executor created with this
     * object; shutDownExecutorService then stops only the new one.
     */
    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Stamps the numeric customer id onto the user, serializes the user with Jackson, then copies
     * every key of the JSONObject built from its profile fields to the top level, overwriting any
     * serialized field of the same name. Returns null when serialization throws an IOException.
     */
    public JSONObject getCreateOrUpdateRequest(String customerKey, BulkUploadLDAPUser ldapUser) {

        ldapUser.setCustomerId(Long.valueOf(customerKey));
        JSONObject request = null;
        try {
            request = new JSONObject(new ObjectMapper().writeValueAsString(ldapUser));
            JSONObject userProfileFields = new JSONObject(ldapUser.getIdpUserProfileFields());
            for(String key : userProfileFields.keySet())
                request.put(key, userProfileFields.get(key));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return request;
    }


    /**
     * Builds a two-key payload, groupName and customerKey; unlike the user payload, the key stays
     * a string here.
     */
    public JSONObject getCreateOrUpdateRequest(String customerKey, LDAPGroup ldapGroup) {

        JSONObject request = new JSONObject();

        try {

            request.put("groupName", ldapGroup.getName());
            request.put("customerKey", customerKey);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return request;
    }


    /**
     * With an empty decrypted customer.domain, the URL uses the server name resolved to an IP
     * address and ldapName LDAP_GATEWAY. Otherwise it uses the domain with the request's port and
     * context path, and ldapName is the domain's first dot-separated label, so a domain a.b.c
     * gives "a". An exception returns the partly filled object.
     */
    public JSONObject getCreateOrUpdateUserstoreRequest(String customerKey, HttpServletRequest httpServletRequest) {

        LOGGER.debug("getCreateOrUpdateRequest");
        JSONObject request = new JSONObject();

        try {

            request.put("customerId", customerKey);
            String externalGatewayUrl;
            String ldapName;
            String domainUrl = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.domain"), EncryptionUtils.loadKey());
            
            if (domainUrl.isEmpty()) {
                externalGatewayUrl = httpServletRequest.getScheme() + "://" + InetAddress.getByName(httpServletRequest.getServerName()).getHostAddress()
                                + ":" + httpServletRequest.getServerPort() + httpServletRequest.getContextPath();
                ldapName = "LDAP_GATEWAY";
            }
            else {   
                externalGatewayUrl = httpServletRequest.getScheme() + "://" + domainUrl
                                + ":" + httpServletRequest.getServerPort() + httpServletRequest.getContextPath();
                ldapName = StringUtils.split(domainUrl, '.')[0];
            }
            
            request.put("externalGatewayUrl", externalGatewayUrl);
            request.put("isDefault", true);
            request.put("activated", true);
            request.put("requestType", "ldapGateway");
            request.put("ldapName", ldapName);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return request;
    }


    /**
     * Pages through remote users 500 at a time, from batch 1 until the response's nextBatch is -1.
     * Usernames and emails are kept lowercased. A repeated username keeps the last email seen. On
     * any error it returns whatever was collected so far.
     */
    public HashMap<String,String> getUserListFromMiniorange(Map headers){
            LOGGER.debug("getUserListFromMiniorange");
            HashMap<String,String> usernameEmailMap = new HashMap<>();
            Boolean stopFetch = false;
            String batchSize = "500";
            int batchNo = 1;
            String getAllUsers = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/users/getall";

            try{
                do {
                    JSONObject getAllUserRequest = new JSONObject();
                    getAllUserRequest.put("customerKey",headers.get("Customer-Key"));
                    getAllUserRequest.put("batchSize", batchSize);
                    // Batch numbers go out as strings, starting at 1.
                    getAllUserRequest.put("batchNo", String.valueOf(batchNo));
                    String response = Utilities.sendPostRequest(getAllUsers, getAllUserRequest.toString(), ContentType.APPLICATION_JSON, headers);
                    JSONObject responseJson = new JSONObject(response);
                    JSONArray users = (JSONArray) responseJson.get("users");
                    for (int i = 0; i < users.length(); i++)
                    {
                        JSONObject userObject = users.getJSONObject(i);
                        usernameEmailMap.put(userObject.get("username").toString().toLowerCase(), userObject.get("primaryEmail").toString().toLowerCase());
                    }
                    // Any nextBatch other than -1 asks for the following batch; a missing or
                    // non-numeric value throws and ends the loop through the catch.
                    if (Integer.parseInt(responseJson.get("nextBatch").toString()) == -1) {
                        stopFetch = true;
                    }
                    else {
                        batchNo++;
                    }
                }while (stopFetch==false);
            }catch (Exception e){
                LOGGER.error(e.getMessage(),e);
            }
            return usernameEmailMap;
    }


    /**
     * Uses the same paging as getUserListFromMiniorange against the group endpoint, 500 per batch
     * from batch 1 until nextBatch is -1. Names keep their case and duplicates are kept, and an
     * error returns the names read so far.
     */
    public List<String> getGroupListFromMiniorange(HashMap headers){

            LOGGER.debug("getGroupListFromMiniorange");
            List<String> groupList = new ArrayList<String>();
            Boolean stopFetch = false;
            String batchSize = "500";
            int batchNo = 1;
            String getAllGroups = PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/api/admin/groups/getall";

            try{
                do {
                    JSONObject getAllGroupRequest = new JSONObject();
                    getAllGroupRequest.put("customerKey",headers.get("Customer-Key"));
                    getAllGroupRequest.put("batchSize", batchSize);
                    getAllGroupRequest.put("batchNo", String.valueOf(batchNo));
                    String response = Utilities.sendPostRequest(getAllGroups, getAllGroupRequest.toString(), ContentType.APPLICATION_JSON, headers);
                    JSONObject responseJson = new JSONObject(response);
                    JSONArray groups = (JSONArray) responseJson.get("groups");
                    for (int i = 0; i < groups.length(); i++)
                    {
                        JSONObject groupObject = groups.getJSONObject(i);
                        groupList.add(groupObject.get("groupName").toString());
                    }
                    if (Integer.parseInt(responseJson.get("nextBatch").toString()) == -1) {
                        stopFetch = true;
                    }
                    else {
                        batchNo++;
                    }
                }while (stopFetch==false);
            }catch (Exception e){
                LOGGER.error(e.getMessage(),e);
            }
            return groupList;
    }

    /**
     * Returns a raw-typed map with Customer-Key, Timestamp and Authorization, which callers pass
     * on as the request headers.
     */
    public HashMap getRequestHeaders(String customerKey, String apiKey) {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Customer-Key", customerKey);
        headers.put("Timestamp", String.valueOf(new Date().getTime()));
        headers.put("Authorization", getAuthorizationHeader(customerKey, apiKey));

        return headers;
    }

    public String getAuthorizationHeader(String customerKey, String apiKey) {

        // Joins the customer key, the current epoch milliseconds and the API key; key "1", time
        // 1000 and API key "k" give "11000k". That string is hashed with SHA-512 and returned as
        // lowercase hex.
        String stringToHash = customerKey + new Date().getTime() + apiKey;
        return new Sha512Hash(stringToHash).toHex().toLowerCase();
    }
    
    public void setGatewayConfigurationHandler (GatewayConfigurationHandler gatewayConfigurationHandler) {
        this.gatewayConfigurationHandler = gatewayConfigurationHandler;
    }

    public void setLdapAuthHandler (LDAPAuthHandler ldapAuthHandler) {
        this.ldapAuthHandler = ldapAuthHandler;
    }

	/**
	 * Stops the worker executor first and then the dispatcher; after both stop, items still in
	 * syncWorkQueue are no longer handed over.
	 */
	public void shutDownExecutorService() {
		LOGGER.info("LDAPSYncHandler shutDownExecutorService");
		LOGGER.info("shutting down executorService");
        Utilities.shutdownAndAwaitTermination(executorService);
		LOGGER.info("shutting down scheduledExecutorService");
		Utilities.shutdownAndAwaitTermination(scheduledExecutorService);
    }

    public void setGatewayLogsHandler (GatewayLogsHandler gatewayLogsHandler) {
        this.gatewayLogsHandler = gatewayLogsHandler;
    }
    
}
