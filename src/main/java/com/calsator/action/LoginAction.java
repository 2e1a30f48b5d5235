/*
 * Struts action for admin login and logout. adminLogin posts the submitted username and password
 * as JSON to a remote /rest/customer/key endpoint whose base URL comes from a property. On a
 * SUCCESS status it lets in only the saved customer once registration is flagged, saves the
 * returned id, token and API key through GatewayConfigurationHandler, and puts the username into
 * the session. Logins, failed logins and logouts are recorded through GatewayLogsHandler with the
 * client address. showLoginPage relies on that session username to decide whether the login form
 * is needed, and adminLogout logs the user out and invalidates the session.
 */
package com.calsator.action;

import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.GatewayLogs;
import com.calsator.handler.GatewayConfigurationHandler;
import com.calsator.handler.GatewayLogsHandler;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Utilities;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.SessionMap;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAction extends ActionSupport {

    static final Logger LOGGER = LogManager.getLogger(LoginAction.class);

    public GatewayConfiguration gatewayConfiguration;

    private String username;
    private String password;

    private GatewayLogsHandler gatewayLogsHandler;
    private GatewayConfigurationHandler gatewayConfigurationHandler;

    private String encryptionKey;

    /**
     * Returns SUCCESS when the session holds a non-blank username and LOGIN otherwise. A missing
     * session or any exception also gives LOGIN.
     */
    public String showLoginPage() {
        LOGGER.debug("LoginAction showLoginPage");
        try {
            Map session = ActionContext.getContext().getSession();
            if(session != null && session.get("username") != null && StringUtils.isNotBlank(session.get("username").toString())) {
                return "SUCCESS";
            } else {
                return "LOGIN";
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
        }
        return "LOGIN";
    }

    public String adminLogin() {
        try {
            LOGGER.debug("LoginAction adminLogin");
            username = ServletActionContext.getRequest().getParameter("username");
            LOGGER.debug("Username: " + username);
            password = ServletActionContext.getRequest().getParameter("password");
            // The body sent is {"email": username, "password": password}.
            JSONObject authRequestObject = getAuthenticationRequest(username, password);
            String response = Utilities.sendPostRequest(PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + "/rest/customer/key"
                    , authRequestObject.toString(), ContentType.APPLICATION_JSON, getRequestHeaders());
            JSONObject json = new JSONObject(response);
            // The status is compared without regard to case. A response without status, id, apiKey
            // or token throws JSONException, which is handled as a bad login.
            if(StringUtils.equalsIgnoreCase(json.get("status").toString(), "SUCCESS")) {
                String customerId = json.get("id").toString();
                String registered = PropertiesRegistry.getPropertyForKey("customer.registered");
                String savedCustomerId = gatewayConfigurationHandler.getPropertyForKey("customer.id",EncryptionUtils.loadKey());
                // Once customer.registered is true, a different customer id is refused. For
                // example, saved id "A", returned id "B" and registered "true" give ERROR. While
                // it is not registered, any account that authenticates becomes the registered one.
                if(!customerId.equals(savedCustomerId) && BooleanUtils.toBoolean(registered)) {
                    LOGGER.debug("Trying to change customer but a customer is already registered.");
                    auditInvalidAdminLogin();
                    return "ERROR";
                }
                // The registered flag is set before the keys are saved. Later logins are therefore
                // checked against the stored customer id.
                PropertiesRegistry.updateProperty("customer.registered", Boolean.TRUE.toString());
                String apiKey = json.get("apiKey").toString();
                String tokenKey = json.get("token").toString();
                gatewayConfigurationHandler.saveEncryptionKeys(customerId, tokenKey, apiKey, username);
                LOGGER.debug("Admin User logging in");
                Map session = ActionContext.getContext().getSession();
                session.put("username", username);
                // Stores the login time next to the username that showLoginPage checks.
                session.put("context", new Date());
                GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(), username, "ADMIN LOGIN");
                gatewayLogsHandler.addLogEntry(logs);
                return "SUCCESS";
            } else {
                auditInvalidAdminLogin();
                return "ERROR";
            }

        } catch (JSONException e) {
            // An unparseable response counts as wrong credentials, so the user sees the same error
            // as for a rejected login.
            auditInvalidAdminLogin();
            return "ERROR";
        } catch (Exception e) {
            // Only the send helper's specific failure message is treated as bad credentials. Other
            // exceptions are logged and fall through to ERROR without an action error.
            if(StringUtils.equalsIgnoreCase(e.getMessage(), "Error in sending Post request")) {
                auditInvalidAdminLogin();
                return "ERROR";
            } else {
                LOGGER.error(e.getMessage(),e);
            }
        }
        return "ERROR";
    }

    /**
     * Logs the username captured at the start of adminLogin under a failed-credentials event, and
     * adds the generic form error so the reason for failure is not disclosed.
     */
    private void auditInvalidAdminLogin() {
        LOGGER.debug("auditInvalidAdminLogin");
        GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(), username, "INCORRECT ADMIN CREDENTIALS");
        addActionError("Incorrect Username/Password");
        gatewayLogsHandler.addLogEntry(logs);
    }

    public JSONObject getAuthenticationRequest(String username , String password){
        LOGGER.debug("LoginAction: getAuthenticationRequest");
        JSONObject authRequest = new JSONObject();
        authRequest.put("email", username);
        authRequest.put("password", password);
        return authRequest;
    }

    /**
     * The Timestamp header holds the current time in epoch milliseconds.
     */
    public HashMap getRequestHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Timestamp", String.valueOf(new Date().getTime()));
        headers.put("Authorization", "Basic");
        return headers;
    }

    /**
     * Casts to SessionMap so the HTTP session can be invalidated, and expects a username in the
     * session for the log entry.
     */
    public String adminLogout() {
        LOGGER.debug("Logging out");
        SessionMap session = (SessionMap) ActionContext.getContext().getSession();
        GatewayLogs logs = new GatewayLogs(ServletActionContext.getRequest().getRemoteAddr(), session.get("username").toString(), "ADMIN LOGOUT");
        gatewayLogsHandler.addLogEntry(logs);
        session.invalidate();
        return  "SUCCESS";
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
        this.gatewayConfigurationHandler = gatewayConfigurationHandler;
    }

    public GatewayConfiguration getGatewayConfiguration() {
        return gatewayConfiguration;
    }

    public void setGatewayConfiguration(GatewayConfiguration gatewayConfiguration) {
        this.gatewayConfiguration = gatewayConfiguration;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setGatewayLogsHandler(GatewayLogsHandler gatewayLogsHandler) {
        this.gatewayLogsHandler = gatewayLogsHandler;
    }
}
