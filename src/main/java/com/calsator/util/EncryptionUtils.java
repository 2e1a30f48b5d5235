/*
 * AES-GCM encryption of settings values under one key per installation. loadKey reads the Base64
 * key from the settings, or creates and saves it on first use. encrypt2 prefixes a random IV to
 * each cipher text, and decrypt2 splits that IV back off.
 */
package com.calsator.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * AES encryption of the gateway's settings. The key is made once at random and kept in the
 * settings under "encryption.key"; encrypted text is Base64 of the IV followed by the cipher text.
 */
public class EncryptionUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The method is synchronized so that two first-time callers cannot each create and save a
	 * different key.
	 */
	public static synchronized String loadKey() {
		String key = PropertiesRegistry.getPropertyForKey("encryption.key");
		if (StringUtils.isBlank(key)) {
			// A 16-byte key gives AES-128.
			byte[] keyBytes = new byte[16];
			RANDOM.nextBytes(keyBytes);
			key = Base64.encodeBase64String(keyBytes);
			PropertiesRegistry.updateProperty("encryption.key", key);
		}
		return key;
	}

	public static String encrypt2(String text, String key) {
		try {
			// GCM takes a 12-byte IV, and it must never repeat under the same key, so a new random
			// one is drawn for each value.
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key, iv);
			// A null text is encrypted as the empty text.
			byte[] encrypted = cipher.doFinal(StringUtils.defaultString(text).getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			// The result is the IV, then the cipher text, then the 16-byte tag. For "abc", that is
			// 12 + 3 + 16 = 31 bytes, or 44 Base64 characters.
			return Base64.encodeBase64String(result);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Error encrypting value", e);
		}
	}

	public static String decrypt2(String text, String key) {
		// Empty or null input returns "" without decrypting, which is how cleared settings values
		// are read back.
		if (StringUtils.isEmpty(text)) {
			return "";
		}
		try {
			byte[] data = Base64.decodeBase64(text);
			// The first 12 bytes are the IV, and the rest is the cipher text with its tag.
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 12));
			return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IllegalStateException("Error decrypting value", e);
		}
	}

	private static Cipher getCipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The 128-bit tag length must match the one used when encrypting.
		cipher.init(mode, new SecretKeySpec(Base64.decodeBase64(key), "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
