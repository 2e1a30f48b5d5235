/*
 * Struts action behind the LDAP configuration screens, which list, add, edit, update and delete
 * gateway configurations keyed by an identifier, and turn scheduled sync on or off for them. The
 * known identifiers live in the semicolon-separated ldap.identifiers property. Most methods that
 * change data reload that property and check against it before they call
 * GatewayConfigurationHandler to read or store a configuration. edit() puts the chosen identifier
 * into the session under edit_identifier, and update() requires the submitted identifier to match
 * it, so edit must run before update in the same session. After a successful save or update,
 * LdapSyncHandler is asked to reload the connections to sync, and every entry point decrypts the
 * customer username for the view.
 */
package com.calsator.action;

import com.calsator.dto.GatewayConfiguration;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.LdapSyncHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;
import com.calsator.util.PropertiesRegistry;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

public class LdapConfigurationAction extends ActionSupport implements Preparable{

    static final Logger LOGGER = LogManager.getLogger(LdapConfigurationAction.class);

    private GatewayConfigurationHandler gatewayConfigurationHandler;

    private List<GatewayConfiguration> gatewayConfigurationList;

    private GatewayConfiguration configuration;

    private LdapSyncHandler ldapSyncHandler;

    /**
     * Built by edit() for the edit form, mapping each stored profile field name to its paired
     * value.
     */
    private Map<String, String> idpUserProfileFieldsMap;
    /**
     * Dropdown options for profile fields as key to label, rebuilt on every getter call.
     */
    private Map<String, String> idpUserProfileFieldsNameList;

    /**
     * Identifiers split from the ldap.identifiers property, refreshed by the methods that need
     * them.
     */
    List<String> ldapIdentifiers;

    /**
     * Decrypted customer username exposed to the views; each entry point sets it again.
     */
    private String userName;

    /**
     * Pairs the i-th field name with the i-th field value, so the values list must be at least as
     * long as the names list or get(i) throws. A repeated name keeps only its last value, and
     * HashMap does not keep the input order.
     */
    private void initIdpUserProfileFields() {
        idpUserProfileFieldsMap = new HashMap<>();
        for (int i = 0; i < configuration.getIdpUserProfileFieldNames().size(); i++) {
            idpUserProfileFieldsMap.put(configuration.getIdpUserProfileFieldNames().get(i), configuration.getIdpUserProfileFieldValues().get(i));
        }
    }

    /**
     * Trims both lists and keeps only pairs whose name and value are both non-blank, then swaps
     * the filtered lists back in so the indexes stay aligned. For example, names ["a ", " ", "c"]
     * with values ["x", "y", ""] become ["a"] and ["x"].
     */
    private void validateIdpUserProfileFields() {
        List<String> fieldNames=new ArrayList<>();
        List<String> fieldValues=new ArrayList<>();
        for (int i=0;i<configuration.getIdpUserProfileFieldNames().size();i++) {
            String fieldName = configuration.getIdpUserProfileFieldNames().get(i).trim();
            String fieldMap = configuration.getIdpUserProfileFieldValues().get(i).trim();
            if(StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(fieldMap)) {
                fieldNames.add(fieldName);
                fieldValues.add(fieldMap);
            }
        }
        configuration.setIdpUserProfileFieldNames(fieldNames);
        configuration.setIdpUserProfileFieldValues(fieldValues);
    }

    /**
     * LinkedHashMap keeps insertion order, so the empty-key placeholder is listed first, then
     * Alternate Email, then Custom Attribute 1 to 20 in sequence.
     */
    private void populateIdpUserProfileFieldsNameList(){
        idpUserProfileFieldsNameList = new LinkedHashMap<>();

        idpUserProfileFieldsNameList.put("", "Select User Profile Field");
        idpUserProfileFieldsNameList.put("alternateEmail", "Alternate Email");
        idpUserProfileFieldsNameList.put("customAttribute1", "Custom Attribute 1");
        idpUserProfileFieldsNameList.put("customAttribute2", "Custom Attribute 2");
        idpUserProfileFieldsNameList.put("customAttribute3", "Custom Attribute 3");
        idpUserProfileFieldsNameList.put("customAttribute4", "Custom Attribute 4");
        idpUserProfileFieldsNameList.put("customAttribute5", "Custom Attribute 5");
        idpUserProfileFieldsNameList.put("customAttribute6", "Custom Attribute 6");
        idpUserProfileFieldsNameList.put("customAttribute7", "Custom Attribute 7");
        idpUserProfileFieldsNameList.put("customAttribute8", "Custom Attribute 8");
        idpUserProfileFieldsNameList.put("customAttribute9", "Custom Attribute 9");
        idpUserProfileFieldsNameList.put("customAttribute10", "Custom Attribute 10");
        idpUserProfileFieldsNameList.put("customAttribute11", "Custom Attribute 11");
        idpUserProfileFieldsNameList.put("customAttribute12", "Custom Attribute 12");
        idpUserProfileFieldsNameList.put("customAttribute13", "Custom Attribute 13");
        idpUserProfileFieldsNameList.put("customAttribute14", "Custom Attribute 14");
        idpUserProfileFieldsNameList.put("customAttribute15", "Custom Attribute 15");
        idpUserProfileFieldsNameList.put("customAttribute16", "Custom Attribute 16");
        idpUserProfileFieldsNameList.put("customAttribute17", "Custom Attribute 17");
        idpUserProfileFieldsNameList.put("customAttribute18", "Custom Attribute 18");
        idpUserProfileFieldsNameList.put("customAttribute19", "Custom Attribute 19");
        idpUserProfileFieldsNameList.put("customAttribute20", "Custom Attribute 20");
    }

    /**
     * Loads every configuration named in ldap.identifiers. When the property is blank, both
     * ldapIdentifiers and gatewayConfigurationList keep their previous values, which are null on a
     * fresh action.
     */
    private void getAllLdapConfigurations() {
        String allLdapIdentifiers = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers",null);
        if(StringUtils.isNotBlank(allLdapIdentifiers)) {
            // For example, "corp;lab" gives ["corp", "lab"]. Arrays.asList returns a fixed-size
            // list, so callers cannot add to or remove from it.
            ldapIdentifiers = Arrays.asList(allLdapIdentifiers.split(";"));
            gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
            LOGGER.debug("GatewayConfigurationList Size: " + gatewayConfigurationList.size());
            LOGGER.debug("GatewayConfigurataionList Values: " + gatewayConfigurationList.toString());
        }
    }

    /**
     * Only prepares the username for the add form; nothing is stored here.
     */
    public String add() {
        LOGGER.debug("LdapConfigurationAction add");
        userName  = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                EncryptionUtils.loadKey());
        return "SUCCESS";
    }

    /**
     * Rejects an identifier that is already listed, otherwise builds the configuration from the
     * request, drops blank profile field pairs, stores it and refreshes sync. Any exception from
     * decryption, the handlers or the sync refresh is logged and reported as one generic error
     * with ERROR.
     */
    public String save() {
        LOGGER.debug("save");
        try {
            userName  = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                    EncryptionUtils.loadKey());

            HttpServletRequest request = ServletActionContext.getRequest();
            ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers",null).split(";"));

            String identifier = request.getParameter("identifier");
            LOGGER.debug("Identifier in request: {}", identifier);
            // An exact, case-sensitive match against the split list, so "Corp" and "corp" count as
            // different identifiers.
            if (ldapIdentifiers.contains(identifier)) {
                LOGGER.debug("Identifier already exists.");
                addActionError("Identifier already exists. Please add a unique identifier for the configuration.");
                return "ERROR";
            }
            configuration = gatewayConfigurationHandler.getGatewayConfigurationFromRequest(request);
            // Must run before the configuration is stored so that blank or half-filled profile
            // field rows are not saved.
            validateIdpUserProfileFields();
            gatewayConfigurationHandler.addLdapGatewayConfiguration(identifier, configuration);
            // Runs only after the configuration is stored, so the sync reload can see the new
            // entry.
            ldapSyncHandler.getAllLdapConnectionToSync(request);

        } catch (Exception e) {
            addActionError("There was an unexpected error while saving the LDAP configuration.");
            LOGGER.error(e.getMessage(), e);
            return "ERROR";
        }
        addActionMessage("LDAP Configuration Added");
        return "SUCCESS";
    }

    /**
     * Loads one configuration for the edit form. The identifier is put into the session before the
     * blank check, so even a blank value replaces the one that update() will compare against.
     */
    public String edit() {
        LOGGER.debug("edit");

        userName  = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                EncryptionUtils.loadKey());

        HttpServletRequest request = ServletActionContext.getRequest();
        String identifier = request.getParameter("identifier");
        LOGGER.debug("Modifying Ldap: {}" , identifier );
        Map<String, Object> session = ActionContext.getContext().getSession();
        session.put("edit_identifier", identifier);
        // Only blankness is checked here; whether the identifier exists is left to the handler
        // lookup.
        if (StringUtils.isNotBlank(identifier)){
            configuration = gatewayConfigurationHandler.getGatewayConfigurationForIdentifier(identifier);
            initIdpUserProfileFields();
            return "SUCCESS";
        } else {
            LOGGER.debug("Identifier does not exist.");
            addActionError("You are editing unknown ldap identifier. Please edit the already existing ldap configuration.");
            return "ERROR";
        }
    }

    /**
     * Rebuilds the whole configuration from the request and stores it only if its identifier
     * equals the one saved by edit() and is still listed in ldap.identifiers.
     */
    public String update() {
        try {
            LOGGER.debug("update");
            userName  = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                    EncryptionUtils.loadKey());

            HttpServletRequest request = ServletActionContext.getRequest();
            configuration = gatewayConfigurationHandler.getGatewayConfigurationFromRequest(request);
            LOGGER.debug("LDAP: {}" , configuration);
            ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers",null).split(";"));
            Map<String, Object> session = ActionContext.getContext().getSession();
            // This keeps the identifier from being renamed through the form. If edit() has not run
            // in this session, the session lookup gives null, and the exception this raises is
            // caught below as the generic error.
            if(!session.get("edit_identifier").equals(configuration.getIdentifier())){
                LOGGER.debug("Identifier cannot be change");
                addActionError("You can not change the configuration identifier");
                return "ERROR";
            } else if (StringUtils.isNotBlank(configuration.getIdentifier()) && ldapIdentifiers.contains(configuration.getIdentifier())){
                validateIdpUserProfileFields();
                gatewayConfigurationHandler.updateLdapGatewayConfiguration(configuration.getIdentifier(), configuration);
                ldapSyncHandler.getAllLdapConnectionToSync(request);
                return "SUCCESS";
            } else {
                LOGGER.debug("Identifier does not exist.");
                addActionError("You are editing unknown ldap identifier. Please edit the already existing ldap configuration.");
                return "ERROR";
            }
        } catch (Exception e) {
            addActionError("There was an unexpected error while saving the LDAP configuration.");
            LOGGER.error(e.getMessage(), e);
            return "ERROR";
        }
    }


    /**
     * The whole identifier list goes to the handler together with the one to remove. Unlike save
     * and update, this method has no try block, so exceptions from the property lookup or the
     * handler reach Struts.
     */
    public String delete() {

        userName  = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                EncryptionUtils.loadKey());
        LOGGER.debug("LdapConfigurationAction delete");
        HttpServletRequest request = ServletActionContext.getRequest();
        String identifier = request.getParameter("identifier");
        LOGGER.debug("Identifier to be deleted: " + identifier);
        ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers",null).split(";"));
        if (StringUtils.isNotBlank(identifier) &&  ldapIdentifiers.contains(identifier)){
            gatewayConfigurationHandler.deleteLdapConfiguration(ldapIdentifiers, identifier);
            return "SUCCESS";
        } else {
            LOGGER.debug("Error while deleting the Identifier.");
            addActionError("Unable to delete the Ldap Indentifier.");
            return "ERROR";
        }
    }

    /**
     * Flips the addToScheduler flag of one configuration and stores it. It then reloads the full
     * list so the listing view shows the new state. Only blankness of the identifier is checked.
     */
    public String updateConfigSync() {

        LOGGER.debug("Enable/Disable Sync");

        userName  = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
        HttpServletRequest request = ServletActionContext.getRequest();
        String identifier = request.getParameter("identifier");
        LOGGER.debug("Modifying Ldap: {}" , identifier );
        if (StringUtils.isNotBlank(identifier)){
            configuration = gatewayConfigurationHandler.getGatewayConfigurationForIdentifier(identifier);
            if(configuration.getAddToScheduler()){
                configuration.setAddToScheduler(false);
            }else{
                configuration.setAddToScheduler(true);
            }
            gatewayConfigurationHandler.updateLdapGatewayConfiguration(identifier, configuration);
            addActionMessage(Messages.getMessage("ldap.conf.updated"));
            getAllLdapConfigurations();
            return "SUCCESS";
        } else {
            LOGGER.debug("Identifier does not exist.");
            addActionError("You are editing unknown ldap identifier. Please edit the already existing ldap configuration.");
            return "ERROR";
        }
    }

    /**
     * Entry point for the listing page; it fills gatewayConfigurationList and ldapIdentifiers for
     * the view.
     */
    public String execute() {
        LOGGER.debug("LdapConfigurationAction execute");
        ActionContext.getContext().getSession();
        userName  = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                EncryptionUtils.loadKey());
        getAllLdapConfigurations();
        return "SUCCESS";
    }

    public List<String> getLdapIdentifiers() {
        return ldapIdentifiers;
    }

    public void setLdapIdentifiers(List<String> ldapIdentifiers) {
        this.ldapIdentifiers = ldapIdentifiers;
    }

    public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
        this.gatewayConfigurationHandler = gatewayConfigurationHandler;
    }

    public List<GatewayConfiguration> getGatewayConfigurationList() {
        return gatewayConfigurationList;
    }

    public void setGatewayConfigurationList(List<GatewayConfiguration> gatewayConfigurationList) {
        this.gatewayConfigurationList = gatewayConfigurationList;
    }

    public GatewayConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(GatewayConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Runs before each action method under Preparable; it only logs, so no state is prepared here.
     */
    public void prepare() throws Exception {
        LOGGER.debug("LdapConfigurationAction prepare");
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Map<String, String> getIdpUserProfileFieldsMap() {
        return idpUserProfileFieldsMap;
    }

    public void setLdapSyncHandler(LdapSyncHandler ldapSyncHandler) {
        this.ldapSyncHandler = ldapSyncHandler;
    }

    public LdapSyncHandler getLdapSyncHandler() {
        return ldapSyncHandler;
    }

    /**
     * Any map given through the setter is replaced here, because the list is rebuilt each time it
     * is read.
     */
    public Map<String, String> getIdpUserProfileFieldsNameList() {
        populateIdpUserProfileFieldsNameList();
        return idpUserProfileFieldsNameList;
    }

    public void setIdpUserProfileFieldsNameList(
            Map<String, String> idpUserProfileFieldsNameList) {
        this.idpUserProfileFieldsNameList = idpUserProfileFieldsNameList;
    }
}
