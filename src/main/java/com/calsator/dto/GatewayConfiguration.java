/*
 * Mutable, serializable bean that carries one gateway setup: the LDAP server and bind account,
 * search bases and filter, the LDAP attribute names to read for each user field, admin
 * credentials, and two lists of profile field names and values. Each list can be set either as a
 * List or as one semicolon-separated string, and read back in both forms, so a single text value
 * and the stored list stay convertible. toString prints every setting except the bind password,
 * the admin password and adminPasswordChanged.
 */
package com.calsator.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * A model for the Gateway Configurations
 * </p>
 */

public class GatewayConfiguration implements Serializable {

	private String ldapServer;

	private String bindAccountDN;

	/**
	 * Held as a plain String; toString leaves it out, as it does adminPassword.
	 */
	private String bindAccountPassword;

	private String dnAttribute;

	private String ldapSearchFilter;

	private String adminUsername;

	private String adminPassword;

	/**
	 * Kept as a String rather than a Boolean, unlike addToScheduler; the code here gives it no
	 * fixed set of values.
	 */
	private String adminPasswordChanged;

	private String firstNameAttribute;
	
	private String usernameAttribute;

	private String lastNameAttribute;

	private String emailAttribute;

	private String phoneAttribute;
	
	private String searchBase;
	
	private String searchBaseForGroups;
	
	
	private String domainName;
	
	private String identifier;
	
	/**
	 * One String, not a list; nothing in this class splits it.
	 */
	private String ldapAttributes;
	
	private String groupAttribute;

	/**
	 * Null until a setter runs; the String setter never leaves it null, while the List setter
	 * stores whatever reference it is given.
	 */
	private List<String> idpUserProfileFieldNames;

	private List<String> idpUserProfileFieldValues;

	/**
	 * A Boolean, so it stays null until set, and unboxing a null getAddToScheduler result into a
	 * boolean throws NullPointerException.
	 */
	private Boolean addToScheduler;
	
	/**
	 * The no-arg constructor leaves every field null, including both lists.
	 */
	public GatewayConfiguration() {
		
	}

	public String getBindAccountDN() {
		return bindAccountDN;
	}

	public void setBindAccountDN(String bindAccountDN) {
		this.bindAccountDN = bindAccountDN;
	}

	public String getBindAccountPassword() {
		return bindAccountPassword;
	}

	public void setBindAccountPassword(String bindAccountPassword) {
		this.bindAccountPassword = bindAccountPassword;
	}

	public String getLdapServer() {
		return ldapServer;
	}

	public void setLdapServer(String ldapServer) {
		this.ldapServer = ldapServer;
	}

	public String getLdapSearchFilter() {
		return ldapSearchFilter;
	}

	public void setLdapSearchFilter(String ldapSearchFilter) {
		this.ldapSearchFilter = ldapSearchFilter;
	}

	public String getDnAttribute() {
		return dnAttribute;
	}

	public void setDnAttribute(String dnAttribute) {
		this.dnAttribute = dnAttribute;
	}

	public String getAdminUsername() {
		return adminUsername;
	}

	public void setAdminUsername(String adminUsername) {
		this.adminUsername = adminUsername;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getAdminPasswordChanged() {
		return adminPasswordChanged;
	}

	public void setAdminPasswordChanged(String adminPasswordChanged) {
		this.adminPasswordChanged = adminPasswordChanged;
	}

	public String getFirstNameAttribute() {
		return firstNameAttribute;
	}

	public void setFirstNameAttribute(String firstNameAttribute) {
		this.firstNameAttribute = firstNameAttribute;
	}

	public String getLastNameAttribute() {
		return lastNameAttribute;
	}

	public void setLastNameAttribute(String lastNameAttribute) {
		this.lastNameAttribute = lastNameAttribute;
	}

	public String getEmailAttribute() {
		return emailAttribute;
	}

	public void setEmailAttribute(String emailAttribute) {
		this.emailAttribute = emailAttribute;
	}

	public String getUsernameAttribute() {
		return usernameAttribute;
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}

	public String getPhoneAttribute() {
		return phoneAttribute;
	}

	public void setPhoneAttribute(String phoneAttribute) {
		this.phoneAttribute = phoneAttribute;
	}

	public String getSearchBase() {
		return searchBase;
	}

	public void setSearchBase(String searchBase) {
		this.searchBase = searchBase;
	}
	
	public String getSearchBaseForGroups() {
		return searchBaseForGroups;
	}

	public void setSearchBaseForGroups(String searchBaseForGroups) {
		this.searchBaseForGroups = searchBaseForGroups;
	}

	public String getDomainName() {
		return domainName;
	}
	
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getLdapAttributes() {
		return ldapAttributes;
	}

	public void setLdapAttributes(String ldapAttributes) {
		this.ldapAttributes = ldapAttributes;
	}

	public List<String> getIdpUserProfileFieldNames() {
		return idpUserProfileFieldNames;
	}
	
	/**
	 * StringUtils.join returns null for a null list and "" for an empty one; ["uid","mail"] gives
	 * "uid;mail".
	 */
	public String getIdpUserProfileFieldNamesAsString() {
		return StringUtils.join(idpUserProfileFieldNames, ";");
	}

	public void setIdpUserProfileFieldNames(List<String> idpUserProfileFieldNames) {
		this.idpUserProfileFieldNames = idpUserProfileFieldNames;
	}
	
	/**
	 * Blank input, meaning null, empty or whitespace only, yields a new empty ArrayList. Otherwise
	 * split(";") drops trailing empty parts and keeps inner ones: "a;;b;" gives [a, "", b].
	 * Arrays.asList returns a fixed-size list, so add or remove on the result throws
	 * UnsupportedOperationException. A name containing ";" does not survive a join and split round
	 * trip. Passing a bare null literal to this method name is ambiguous between the two overloads
	 * and does not compile without a cast.
	 */
	public void setIdpUserProfileFieldNames(String idpUserProfileFieldNames) {
		if (StringUtils.isNotBlank(idpUserProfileFieldNames)) {
			this.idpUserProfileFieldNames = Arrays.asList(idpUserProfileFieldNames.split(";"));
		} else {
			this.idpUserProfileFieldNames = new ArrayList<>();
		}
	}

	public List<String> getIdpUserProfileFieldValues() {
		return idpUserProfileFieldValues;
	}
	
	public String getIdpUserProfileFieldValuesAsString() {
		return StringUtils.join(idpUserProfileFieldValues, ";");
	}

	public void setIdpUserProfileFieldValues(List<String> idpUserProfileFieldValues) {
		this.idpUserProfileFieldValues = idpUserProfileFieldValues;
	}
	
	/**
	 * Same rules as the String setter for field names: blank input gives an empty ArrayList,
	 * otherwise a fixed-size list split on ";".
	 */
	public void setIdpUserProfileFieldValues(String idpUserProfileFieldValues) {
		if (StringUtils.isNotBlank(idpUserProfileFieldValues)) {
			this.idpUserProfileFieldValues = Arrays.asList(idpUserProfileFieldValues.split(";"));
		} else {
			this.idpUserProfileFieldValues = new ArrayList<>();
		}
	}

	public Boolean getAddToScheduler() {
		return addToScheduler;
	}

	public void setAddToScheduler(Boolean addToScheduler) {
		this.addToScheduler = addToScheduler;
	}

	public String getGroupAttribute() {
		return groupAttribute;
	}

	public void setGroupAttribute(String groupAttribute) {
		this.groupAttribute = groupAttribute;
	}

	/**
	 * Lists print through List.toString inside the quotes, for example
	 * idpUserProfileFieldNames='[uid, mail]', and a null field prints as null.
	 */
	@Override
	public String toString() {
		return "GatewayConfiguration{" + "ldapServer='" + ldapServer + '\'' + ", bindAccountDN='" + bindAccountDN + '\'' + ", dnAttribute='"
				+ dnAttribute + '\'' + ", ldapSearchFilter='" + ldapSearchFilter + '\'' + ", adminUsername='" + adminUsername + '\''
				+ ", firstNameAttribute='" + firstNameAttribute + '\'' + ", lastNameAttribute='" + lastNameAttribute + '\'' + ", usernameAttribute='"
				+ usernameAttribute + '\'' + ", emailAttribute='" + emailAttribute + '\'' + ", phoneAttribute='" + phoneAttribute + '\''
				+ ", groupAttribute='" + groupAttribute + '\'' + ", searchBase='" + searchBase + '\'' + ", searchBaseForGroups='" + searchBaseForGroups
				+ '\'' + ", domainName='" + domainName + '\'' + ", identifier='" + identifier + '\'' + ", ldapAttributes='"
				+ ldapAttributes + '\'' + ", idpUserProfileFieldNames='" + idpUserProfileFieldNames + '\'' + ", idpUserProfileFieldValues='"
				+ idpUserProfileFieldValues + '\'' + ", addToScheduler='" + addToScheduler + '\'' + '}';
	}
}
