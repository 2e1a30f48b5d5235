/*
 * A plain holder for one directory user in the cloud service's bulk requests, filled through
 * setters or the two constructors and read back through getters. The setters store the given list
 * and maps as they are, so the getters return those same objects, and a caller who changes them
 * changes this user too. No field is checked or defaulted.
 */
package com.calsator.dto;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * A directory user as the cloud service's bulk create, update and delete requests carry it
 * </p>
 */
public class BulkUploadLDAPUser {

	private Long customerId;
	private String username;
	private String endUserPassword;
	private String fname;
	private String lname;
	private String primaryEmail;
	private String primaryPhone;
	private String userAction;
	private List<LDAPGroup> groups;
	private Map<String, String> idpUserProfileFields;
	private Map<String, String> extraAttributes;

	public BulkUploadLDAPUser() {
	}

	/**
	 * Sets only the customer and username; every other field, the groups and both maps included,
	 * stays null until set.
	 */
	public BulkUploadLDAPUser(Long customerId, String username) {
		this.customerId = customerId;
		this.username = username;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEndUserPassword() {
		return endUserPassword;
	}

	public void setEndUserPassword(String endUserPassword) {
		this.endUserPassword = endUserPassword;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getLname() {
		return lname;
	}

	public void setLname(String lname) {
		this.lname = lname;
	}

	public String getPrimaryEmail() {
		return primaryEmail;
	}

	public void setPrimaryEmail(String primaryEmail) {
		this.primaryEmail = primaryEmail;
	}

	public String getPrimaryPhone() {
		return primaryPhone;
	}

	public void setPrimaryPhone(String primaryPhone) {
		this.primaryPhone = primaryPhone;
	}

	public String getUserAction() {
		return userAction;
	}

	public void setUserAction(String userAction) {
		this.userAction = userAction;
	}

	public List<LDAPGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<LDAPGroup> groups) {
		this.groups = groups;
	}

	public Map<String, String> getIdpUserProfileFields() {
		return idpUserProfileFields;
	}

	public void setIdpUserProfileFields(Map<String, String> idpUserProfileFields) {
		this.idpUserProfileFields = idpUserProfileFields;
	}

	public Map<String, String> getExtraAttributes() {
		return extraAttributes;
	}

	public void setExtraAttributes(Map<String, String> extraAttributes) {
		this.extraAttributes = extraAttributes;
	}

	@Override
	public String toString() {
		// Prints only the username, email and action, so the password, names, phone, groups and
		// attribute maps never appear when a user is logged this way.
		return "BulkUploadLDAPUser{" + "username='" + username + '\'' + ", primaryEmail='" + primaryEmail + '\'' + ", userAction='" + userAction
				+ '\'' + '}';
	}
}
