package com.calsator.dto;

/**
 * <p>
 * A group of the LDAP directory
 * </p>
 */
public class LDAPGroup {

	private String name;

	public LDAPGroup() {
	}

	public LDAPGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "LDAPGroup{" + "name='" + name + '\'' + '}';
	}
}
