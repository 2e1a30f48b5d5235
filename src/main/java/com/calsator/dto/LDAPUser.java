package com.calsator.dto;

/**
 * <p>
 * A user to be added to the LDAP directory
 * </p>
 */
public class LDAPUser {

	private String userName;
	private String fName;
	private String userSn;
	private String mail;
	private String phone;

	public LDAPUser() {
	}

	public LDAPUser(LDAPAuthRequest request) {
		this.userName = request.getUserName();
		this.fName = request.getfName();
		this.userSn = request.getUserSn();
		this.mail = request.getMail();
		this.phone = request.getPhone();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getfName() {
		return fName;
	}

	public void setfName(String fName) {
		this.fName = fName;
	}

	public String getUserSn() {
		return userSn;
	}

	public void setUserSn(String userSn) {
		this.userSn = userSn;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public String toString() {
		return "LDAPUser{" + "userName='" + userName + '\'' + '}';
	}
}
