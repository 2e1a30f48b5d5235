/*
 * An immutable audit-log entry of who did what, from which address and when. The three-argument
 * constructor stamps the current time.
 */
package com.calsator.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * One entry of the gateway's audit log
 * </p>
 */
public class GatewayLogs {

	private String ipAddress;
	private String username;
	private String timestamp;
	private String action;

	/**
	 * An entry of an action taken now.
	 */
	public GatewayLogs(String ipAddress, String username, String action) {
		// A new SimpleDateFormat is made for each entry because the class is not thread-safe. The
		// time is 24-hour local time in the JVM's default zone, such as "2PM" written as
		// "14:00:00".
		this(ipAddress, username, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), action);
	}

	/**
	 * The timestamp is stored as given, with no check of its format.
	 */
	public GatewayLogs(String ipAddress, String username, String timestamp, String action) {
		this.ipAddress = ipAddress;
		this.username = username;
		this.timestamp = timestamp;
		this.action = action;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getAction() {
		return action;
	}

	@Override
	public String toString() {
		return "GatewayLogs{" + "ipAddress='" + ipAddress + '\'' + ", username='" + username + '\'' + ", timestamp='" + timestamp + '\''
				+ ", action='" + action + '\'' + '}';
	}
}
