package com.calsator.dto;

/**
 * <p>
 * A user to be added to the LDAP directory: the fields of an LDAPAuthRequest
 * </p>
 */
public class LDAPUser extends LDAPAuthRequest {

	public LDAPUser() {
	}

	public LDAPUser(LDAPAuthRequest request) {
		setUserName(request.getUserName());
		setfName(request.getfName());
		setUserSn(request.getUserSn());
		setMail(request.getMail());
		setPhone(request.getPhone());
	}

	@Override
	public String toString() {
		return "LDAPUser{" + "userName='" + getUserName() + '\'' + '}';
	}
}
