/*
 * Status codes as string constants, each equal to its field name; SUCCESS, ERROR and LOGIN share
 * their values with ActionConstants.
 */
package com.calsator.constants;

public interface StatusCode {
	public static final String SUCCESS = "SUCCESS";
	public static final String ERROR = "ERROR";
	public static final String NOT_CONFIGURED = "NOT_CONFIGURED";
	public static final String BIND = "BIND";
	public static final String LOGIN = "LOGIN";
	public static final String EXPIRED = "EXPIRED";
}
