package com.calsator.util;

import java.security.SecureRandom;

/**
 * Makes the random passwords given to users registered in the cloud service by the sync.
 */
public class PasswordGenerator {

	private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
	private static final String DIGITS = "23456789";
	private static final String SPECIAL = "!@#$%&*";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Twelve characters with at least one of each kind.
	 */
	public String generatePassword() {
		String all = UPPER + LOWER + DIGITS + SPECIAL;
		StringBuilder password = new StringBuilder();
		for (String kind : new String[] { UPPER, LOWER, DIGITS, SPECIAL }) {
			password.insert(RANDOM.nextInt(password.length() + 1), kind.charAt(RANDOM.nextInt(kind.length())));
		}
		while (password.length() < 12) {
			password.insert(RANDOM.nextInt(password.length() + 1), all.charAt(RANDOM.nextInt(all.length())));
		}
		return password.toString();
	}
}
