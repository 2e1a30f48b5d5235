package com.calsator.util;

import java.util.ResourceBundle;

/**
 * The gateway's texts, read from messages.properties.
 */
public class Messages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

	public static String getMessage(String key) {
		return BUNDLE.getString(key);
	}
}
