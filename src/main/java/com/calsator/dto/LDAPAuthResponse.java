/*
 * Result object for an LDAP bind or search: a status code and message, the action performed, a
 * numeric result, a mail value, the users and groups found, and a map of profile attributes, all
 * read and written through plain accessors.
 */
package com.calsator.dto;

import java.util.HashMap;

/**
 * <p>
 *     A modal which holds information about Bind request.
 * </p>
 */


public class LDAPAuthResponse {
    /**
     * A primitive int, so it is 0 when the no-arg constructor is used.
     */
    private int authResult;
    private String action;
    private String statusCode;
    private String statusMessage;
    private String mail;
    private LDAPUsers ldapUsers;
    /**
     * Package-private and typed as HashMap, so code in the same package can set it without the
     * setter; null until assigned.
     */
    HashMap<String,String> profileAttributes;

    public LDAPAuthResponse() {
    }

    /**
     * Sets the five scalar fields only; ldapUsers and profileAttributes stay null.
     */
    public LDAPAuthResponse(String action, String statusCode, String statusMessage, String mail, int authResult) {
        this.action=action;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.mail = mail;
        this.authResult = authResult;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public int getAuthResult() {
        return authResult;
    }

    public void setAuthResult(int authResult) {
        this.authResult = authResult;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public LDAPUsers getLdapUsers() {
        return ldapUsers;
    }

    public void setLdapUsers(LDAPUsers ldapUsers) {
        this.ldapUsers = ldapUsers;
    }

    public HashMap<String, String> getProfileAttributes() {
        return profileAttributes;
    }

    public void setProfileAttributes(HashMap<String, String> profileAttributes) {
        this.profileAttributes = profileAttributes;
    }

    /**
     * ldapUsers prints through LDAPUsers.toString, which shows only the users list, and
     * profileAttributes prints through HashMap.toString as {key=value}.
     */
    @Override
    public String toString() {
        return "LDAPAuthResponse{" +
                "authResult=" + authResult +
                ", action='" + action + '\'' +
                ", statusCode='" + statusCode + '\'' +
                ", statusMessage='" + statusMessage + '\'' +
                ", mail='" + mail + '\'' +
                ", ldapUsers=" + ldapUsers +
                ", profileAttributes=" + profileAttributes +'}';
    }
}
