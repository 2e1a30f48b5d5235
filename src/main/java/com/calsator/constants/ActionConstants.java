/*
 * Result-name constants, each value equal to its field name, matching the "SUCCESS" and "INPUT"
 * literals that exportUsers returns.
 */
package com.calsator.constants;

public interface ActionConstants {
	public static final String SUCCESS = "SUCCESS";
	public static final String ERROR = "ERROR";
	public static final String CONFIGURE = "CONFIGURE";
	public static final String TEST = "TEST";
	public static final String LOGIN = "LOGIN";
	public static final String INPUT = "INPUT";
}
