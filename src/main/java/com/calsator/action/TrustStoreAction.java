/*
 * Struts action that fetches the SSL certificates a server presents and adds them to the local
 * trust store. addCertificatesToTrustStore reads the hostname, port, alias and trust store
 * password from the request, opens the trust store with that password, gets the certificates from
 * hostname:port and saves them under the alias. Both entry points decrypt the customer username
 * for the view.
 */
package com.calsator.action;

import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.TrustStoreUtils;
import com.opensymphony.xwork2.ActionSupport;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

public class TrustStoreAction extends ActionSupport {

    private String hostname;
    private int    port;
    private String alias;
    private String password;

    private String userName;

    public String addCertificatesToTrustStore() {
        HttpServletRequest request = ServletActionContext.getRequest();
        hostname = request.getParameter("hostname");
        // This parse sits outside the try block. A missing or non-numeric port throws
        // NumberFormatException straight out of the action.
        port = Integer.parseInt(request.getParameter("port"));
        alias = request.getParameter("alias");
        password = request.getParameter("password");
        try {
            userName  = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                    EncryptionUtils.loadKey());
            KeyStore trustStore = TrustStoreUtils.getKnownTrustStore(password);
            Set<X509Certificate> certificates = TrustStoreUtils.getCertificate(trustStore, hostname, port);
            TrustStoreUtils.saveCertificatesToTrustStore(certificates, trustStore, alias, password);
        } catch (Exception e) {
            // Failures show the exception message as an action error. The method still returns
            // SUCCESS, so the same page renders the message.
            addActionError(e.getMessage());
            return "SUCCESS";
        }
        addActionMessage("You SSL certificate was fetched successfully. Please restart the LDAP Gateway");
        return "SUCCESS";
    }

    public String execute() {
        userName  = EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.username"),
                EncryptionUtils.loadKey());
        return "SUCCESS";
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }
}
