/*
 * Fixed strings for an audit log: upper-case labels naming admin, configuration, sync and
 * user-store events, plus mixed-case key names for the IP address, username, timestamp and action
 * of an entry.
 */
package com.calsator.constants;

public interface LogConstants {
	public static final String ADMIN_LOGIN = "ADMIN LOGIN";
	public static final String USER_LOGIN = "USER LOGIN";
	public static final String ADMIN_LOGOUT = "ADMIN LOGOUT";
	/**
	 * This label and the next three end with a space, so any text appended to them stays separated
	 * from the label.
	 */
	public static final String DELETE_ADMIN = "DELETED ADMIN ";
	public static final String ADD_CONFIG = "NEW CONFIG ADDED ";
	public static final String UPDATE_CONFIG = "CONFIG UPDATED ";
	public static final String DELETE_CONFIG = "CONFIG DELETED ";
	public static final String PASSWORD_UPDATE = "PASSWORD UPDATE";
	public static final String INCORRECT_ADMIN = "INCORRECT ADMIN CREDENTIALS";
	public static final String EDIT_SCHEDULE = "UPDATED SCHEDULER SETTINGS";
	public static final String SYNC_RUN = "SYNC RUN";
	public static final String SYNC_SCHEDULED = "SYNC SCHEDULED";

	public static final String IPADDRESS = "IpAddress";
	public static final String USERNAME = "Username";
	public static final String TIMESTAMP = "Timestamp";
	public static final String ACTION = "Action";
	public static final String ADD_USER_STORE = "USER STORE ADDED";
	public static final String USER_STORE_FAILED = "FAILED ADDING USER STORE";
}
