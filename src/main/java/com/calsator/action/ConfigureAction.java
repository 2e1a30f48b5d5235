/*
 * Struts action behind the gateway admin pages: it tests LDAP server reachability, bind accounts,
 * user logins and attribute mappings, shows and edits the customer profile, and lists or clears
 * gateway logs. The framework binds request fields onto gatewayConfiguration through getModel,
 * while several test methods overwrite that field from the request or from stored configuration.
 * Customer values come from PropertiesRegistry entries decrypted with the key from
 * EncryptionUtils.loadKey, which prepare also stores in encryptionKey. Handlers arrive through
 * setters, and each public method answers with a result name that the action mapping turns into a
 * page.
 */
package com.calsator.action;

import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GatewayLogs;
import com.calsator.dto.LDAPAuthResponse;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.GatewayLogsHandler;
import com.calsator.handler.LDAPAuthHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;
import com.calsator.util.PropertiesRegistry;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.ModelDriven;
import com.opensymphony.xwork2.Preparable;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;

public class ConfigureAction extends ActionSupport implements Preparable,ModelDriven<GatewayConfiguration>{

	final static Logger LOGGER = LogManager.getLogger(ConfigureAction.class);
	private static final long	serialVersionUID	= 1L;
	/**
	 * Model object shared with the framework: request parameters are bound onto it, and the LDAP
	 * test methods replace it with the configuration they work on.
	 */
	private GatewayConfiguration gatewayConfiguration;
	private GatewayConfigurationHandler gatewayConfigurationHandler;
	private GatewayLogsHandler gatewayLogsHandler;
	private List<GatewayLogs> gatewayLogs;
	private JSONArray gatewayLogsJSON;
	private LDAPAuthHandler ldapAuthHandler;
	private String encryptionKey;
	private String userName;
	private Long customerId;
	private String tokenKey;
	private String apiKey;
	private String password;
	private String confirmpassword;
	private String currentusername;
	private List<String> adminUsernameArray;
	private List<GatewayConfiguration> gatewayConfigurationList;
	/**
	 * Filled by splitting the ldap.identifiers property on semicolons, so a value of a;b yields
	 * the two identifiers a and b; the list from Arrays.asList cannot grow or shrink.
	 */
	List<String> ldapIdentifiers;
    static final Logger logger = LogManager.getLogger(ConfigureAction.class);
	private String	domainName;
   
	

	/**
	 * Tries a bind with the model's bind DN and password against its LDAP server, and returns true
	 * only for a SUCCESS status in any letter case.
	 */
	public Boolean testConnection() throws IOException, URISyntaxException{
		LDAPAuthResponse response = ldapAuthHandler.testLDAPBind(gatewayConfiguration.getBindAccountPassword(), gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
		return StringUtils.equalsIgnoreCase(response.getStatusCode(), "SUCCESS");
	}
	
	/**
	 * Sends users to the CONFIGURE result until the configuration handler reports a stored setup.
	 */
	public String execute(){
		if(!gatewayConfigurationHandler.isConfigured()){
			return "CONFIGURE";
		}
		else{
			return "SUCCESS";
		}
	}
	
	
	public String configureConnection(){
		return "SUCCESS";
	}
	public HttpServletResponse getHttpServletResponse()   {
		return ServletActionContext.getResponse();
	}

	/**
	 * Writes the user's LDAP attributes as JSON straight to the response for the configuration
	 * chosen by testIdentifier, so the returned SUCCESS is only a result name; both request
	 * parameters must be present because trim is called on them.
	 */
	public String testLDAPAttributeConfiguration() throws IOException, NamingException
	{
		String ldapIdentifier = getHttpServletRequest().getParameter("testIdentifier").trim();
		String username = getHttpServletRequest().getParameter("testUsername").trim();
		gatewayConfiguration = this.gatewayConfigurationHandler.getGatewayConfigurationForIdentifier(ldapIdentifier);

		Map<String, String> alluserAttributes = this.ldapAuthHandler.getAttributesForUser(username, gatewayConfiguration);
		// Adds a fixed name/value pair beside the user's real attributes, so it appears in the
		// JSON output as one more entry.
		alluserAttributes.put("Attribute Name", "Attribute Value");

		String[] configuredattributes = this.ldapAuthHandler.getConfiguredAttributesFromGatewayConfiguration(gatewayConfiguration);

		// Removing and re-adding each configured attribute moves it to the end when the map keeps
		// insertion order, so x, y, z, Attribute Name with y configured becomes x, z, Attribute
		// Name, y; in an unordered map the loop leaves the content unchanged.
		for (String attr : configuredattributes)
		{
			if (alluserAttributes.containsKey(attr))
			{
				String value = alluserAttributes.remove(attr);

				alluserAttributes.put(attr, value);
			}
		}

		ObjectMapper mapper = new ObjectMapper();
		HttpServletResponse response = getHttpServletResponse();
		response.setContentType("application/json");
		mapper.writeValue(response.getOutputStream(), alluserAttributes);

		return "SUCCESS";
	}
	
	/**
	 * Handles the two test buttons of the configuration form and builds its result in two parts:
	 * edit when the submitted identifier is already in ldap.identifiers, otherwise save, followed
	 * by success or input. A new configuration whose server ping succeeds thus returns
	 * savesuccess, while an existing one with a blank bind DN returns editinput.
	 */
	public String testBindConnection() throws IOException, URISyntaxException, NamingException {
		String returnString = "";
		try {
			 userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
				/**
				 * Decide what type of Test Button was clicked 
				 */
				String currentLDAPConnectionButton = getHttpServletRequest().getParameter("test_ldap_connection_button");
				
				String currentLDAPBindAccountButton = getHttpServletRequest().getParameter("test_bind_account_button");			
					
					HttpServletRequest request = ServletActionContext.getRequest();
					// Replaces the model with a configuration built from the request, so every
					// check below reads the submitted values.
					gatewayConfiguration = gatewayConfigurationHandler.getGatewayConfigurationFromRequest(request);
					
					String gatewayConfigurationIdentifier = gatewayConfiguration.getIdentifier();
					
					String password = gatewayConfiguration.getBindAccountPassword();
					
					String bindAccountName = gatewayConfiguration.getBindAccountDN();
					
					String ldapServer = gatewayConfiguration.getLdapServer();
					
					ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
					
					if (ldapIdentifiers.contains(gatewayConfigurationIdentifier))
						 returnString = "edit";   
					else
						returnString = "save";
								
						 
					// The connection button is checked first, so if both button parameters arrive
					// only the server check runs.
					if (StringUtils.isNotEmpty(currentLDAPConnectionButton)) {
						
						 	if(StringUtils.isBlank(ldapServer)) {
						 		addActionError(Messages.getMessage("ldap.server.invalid.url"));
						 		returnString += "input";
						 		return returnString;
						 	}
							// Only the server address is passed, so no bind account values take
							// part in this check, and its status must match SUCCESS with exact
							// case.
							LDAPAuthResponse response = ldapAuthHandler.pingServer(ldapServer);
							if(StringUtils.equals(response.getStatusCode(), "SUCCESS")) {
								addActionMessage(Messages.getMessage("ldap.connection.success"));
								returnString += "success";
								return returnString;
							}
							else {
								addActionError(Messages.getMessage("ldap.server.connection.error"));
								returnString += "input";
								return returnString;
							}
					}
					else if (StringUtils.isNotEmpty(currentLDAPBindAccountButton)) {
								// DN and password are checked in that order, so when both are
								// blank only the DN error is reported.
								if (StringUtils.isBlank(bindAccountName)){
									addActionError(Messages.getMessage("error.bind.account.name.blank"));
									returnString += "input";
									return returnString;
								}
								if (StringUtils.isBlank(password)) {
									addActionError(Messages.getMessage("error.bind.account.password.blank"));
									returnString += "input";
									return returnString;
								}
								LDAPAuthResponse response = ldapAuthHandler.testLDAPBind(password, bindAccountName, ldapServer);
								if(StringUtils.equalsIgnoreCase(response.getStatusCode(), "SUCCESS")){
									addActionMessage(Messages.getMessage("ldap.bind.connection.success"));
									returnString += "success";
									return returnString;
								}
								else{
									addActionError(Messages.getMessage("ldap.bind.connection.error"));
									returnString += "input";
									return returnString;
								}
						
					}
			
			// Reached when neither button parameter is non-empty; the result is then just edit or
			// save.
			return returnString;
		} catch (Exception e) {

			returnString += "input";
			addActionError(getText("Exception : " + e.getMessage()));
			return returnString;
		}
	}
	

	/**
	 * Checks a test login against the configuration named by testIdentifier and returns SUCCESS or
	 * INPUT; all three request parameters must be present because each is trimmed.
	 */
	public String testLDAPConfig() throws IOException, URISyntaxException {
		userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		logger.debug("in test config");

		String gatewayConfigurationIdentifier = getHttpServletRequest().getParameter("testIdentifier").trim();
		String testUsername = getHttpServletRequest().getParameter("testUsername").trim();
		String testPassword = getHttpServletRequest().getParameter("testPassword").trim();
		ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
		// The configuration list is loaded before the blank-field check, so it is set on the
		// action whichever result is returned.
		gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
		
		if(StringUtils.isBlank(testUsername) || StringUtils.isBlank(testPassword)) {
			addActionError(Messages.getMessage("error.username.password.blank"));
			return "INPUT";
		}
		LDAPAuthResponse response = ldapAuthHandler.testLDAPConnection(testUsername, testPassword, gatewayConfigurationIdentifier);
		// On failure the handler's own status message becomes the action error instead of a fixed
		// message key.
		if(StringUtils.equals(response.getStatusCode(), "SUCCESS")) {
			addActionMessage(Messages.getMessage("ldap.connection.success"));
			return "SUCCESS";
		} else {
			addActionError(response.getStatusMessage());
			return "INPUT";
		}
	}
	public HttpServletRequest getHttpServletRequest() {
		return ServletActionContext.getRequest();
	}
	
	public String showUserMapping() {
		logger.info("Show User Mapping");
		return "SUCCESS";
	}
	/**
	 * Decrypts five customer properties with the loaded key into the fields the profile page
	 * reads; customer.id must decrypt to a decimal number or Long.parseLong throws
	 * NumberFormatException.
	 */
	public String showUserProfile() {
		LOGGER.info("Show User Profile");
		userName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		apiKey = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.api.key"), EncryptionUtils.loadKey());
		customerId = Long.parseLong(EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.id"), EncryptionUtils.loadKey()));
		tokenKey = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.token.key"), EncryptionUtils.loadKey());
		domainName = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.domain"), EncryptionUtils.loadKey());
		return "SUCCESS";
	}
	

	
	/**
	 * Stores the trimmed domainName parameter encrypted under the loaded key, then reloads every
	 * profile field through showUserProfile so the result carries the full profile with the new
	 * domain.
	 */
	public String saveProfileDomain() throws UnknownHostException {
		String defaultEncryptionKey = EncryptionUtils.loadKey();
		HttpServletRequest httpServletRequest = ServletActionContext.getRequest();
		domainName = httpServletRequest.getParameter("domainName").trim();
		PropertiesRegistry.updateProperty("customer.domain", EncryptionUtils.encrypt2(domainName, defaultEncryptionKey));
		showUserProfile();
		addActionMessage(Messages.getMessage("domain.name.saved"));
		return "SUCCESS";
	}
	
	public String configureEncryptionkey(){
		return "SUCCESS";
	}
	
	/**
	 * Runs before the action method when the prepare interceptor is in the stack, making the
	 * current key available through getEncryptionKey.
	 */
	public void prepare() throws Exception {
		encryptionKey = EncryptionUtils.loadKey();
	}
	
	
	public String showChangePassword(){
		return "SUCCESS";
	}
	
	/**
	 * Reads every log entry through the handler and also wraps the list in a JSONArray, so both
	 * the list and its JSON form are exposed to the view.
	 */
	public String showAllLogs(){
		userName =	EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		gatewayLogs = gatewayLogsHandler.getAllEntriesFromLogFile();
		gatewayLogsJSON  = new JSONArray(gatewayLogs);
		return "SUCCESS";
	}
	
	
	/**
	 * Clears the log file through the handler; the username is decrypted into userName as in the
	 * other page methods.
	 */
	public String deleteAllLogs(){
		userName =	EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"), EncryptionUtils.loadKey());
		gatewayLogsHandler.deleteAllEntriesFromLogFile();
		return "SUCCESS";
	}
	
	public String showUserAttributes(){
		return "SUCCESS";
	}
	
	public String viewLdapUserMapping()
	{
		return "SUCCESS";
	}
	
	public GatewayConfigurationHandler getGatewayConfigurationHandler() {
		return gatewayConfigurationHandler;
	}

	public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
		this.gatewayConfigurationHandler = gatewayConfigurationHandler;
	}
	
	/**
	 * The framework binds request parameters onto whatever object this returns, which is the same
	 * field that testBindConnection and testLDAPAttributeConfiguration replace.
	 */
	public GatewayConfiguration getModel() {
		return this.gatewayConfiguration;
	}
	
	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
	
	public void setLdapAuthHandler(LDAPAuthHandler ldapAuthHandler) {
		this.ldapAuthHandler = ldapAuthHandler;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConfirmpassword() {
		return confirmpassword;
	}

	public void setConfirmpassword(String confirmpassword) {
		this.confirmpassword = confirmpassword;
	}

	

	
	public List<String> getAdminUsernameArray() {
		return adminUsernameArray;
	}

	public void setAdminUsernameArray(List<String> adminUsernameArray) {
		this.adminUsernameArray = adminUsernameArray;
	}
	
	public String getCurrentusername() {
		return currentusername;
	}

	public void setCurrentusername(String currentusername) {
		this.currentusername = currentusername;
	}
	
	

	public List<GatewayLogs> getGatewayLogs() {
		return gatewayLogs;
	}

	public void setGatewayLogs(ArrayList<GatewayLogs> gatewayLogs) {
		this.gatewayLogs = gatewayLogs;
	}

	public GatewayLogsHandler getGatewayLogsHandler() {
		return gatewayLogsHandler;
	}

	public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
		this.gatewayLogsHandler = gatewayLogsHandler;
	}

	public JSONArray getGatewayLogsJSON() {
		return gatewayLogsJSON;
	}

	public void setGatewayLogsJSON(JSONArray gatewayLogsJSON) {
		this.gatewayLogsJSON = gatewayLogsJSON;
	}


	public String getUserName() {
		return userName;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public String getTokenKey() {
		return tokenKey;
	}

	public void setTokenKey(String tokenKey) {
		this.tokenKey = tokenKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public List<String> getLdapIdentifiers() {
		return ldapIdentifiers;
	}

	public void setLdapIdentifiers(List<String> ldapIdentifiers) {
		this.ldapIdentifiers = ldapIdentifiers;
	}
	
	public List<GatewayConfiguration> getGatewayConfigurationList() {
		return gatewayConfigurationList;
	}

	public void setGatewayConfigurationList(
			List<GatewayConfiguration> gatewayConfigurationList) {
		this.gatewayConfigurationList = gatewayConfigurationList;
	}

	/**
	 * Exposes the same object as getModel under the property name configuration, so
	 * setConfiguration also changes what getModel returns.
	 */
	public GatewayConfiguration getConfiguration() {
		return gatewayConfiguration;
	}

	public void setConfiguration(GatewayConfiguration configuration) {
		this.gatewayConfiguration = configuration;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	
	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * @param domainName the domainName to set
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}


	
	
}
