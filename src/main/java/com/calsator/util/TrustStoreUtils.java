package com.calsator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Reads the JVM's trust store and adds the certificates that a TLS server presents to it.
 */
public class TrustStoreUtils {

	/**
	 * The file named by javax.net.ssl.trustStore, else the JDK's cacerts.
	 */
	private static Path getTrustStorePath() {
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		if (trustStore != null) {
			return Paths.get(trustStore);
		}
		return Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
	}

	public static KeyStore getKnownTrustStore(String password) throws GeneralSecurityException, IOException {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(getTrustStorePath())) {
			trustStore.load(in, password.toCharArray());
		}
		return trustStore;
	}

	/**
	 * Opens a TLS connection to the server and returns the chain it presents, whether or not the
	 * trust store already trusts it.
	 */
	public static Set<X509Certificate> getCertificate(KeyStore trustStore, String host, int port) throws GeneralSecurityException, IOException {
		Set<X509Certificate> certificates = new LinkedHashSet<>();
		X509TrustManager recorder = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				certificates.addAll(Arrays.asList(chain));
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { recorder }, null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
			socket.setSoTimeout(10000);
			socket.startHandshake();
		}
		return certificates;
	}

	/**
	 * Adds the certificates under the alias (numbered after the first) and writes the trust store
	 * back to its file.
	 */
	public static void saveCertificatesToTrustStore(Set<X509Certificate> certificates, KeyStore trustStore, String alias, String password)
			throws GeneralSecurityException, IOException {
		int i = 0;
		for (X509Certificate certificate : certificates) {
			trustStore.setCertificateEntry(i == 0 ? alias : alias + "-" + i, certificate);
			i++;
		}
		try (OutputStream out = Files.newOutputStream(getTrustStorePath())) {
			trustStore.store(out, password.toCharArray());
		}
	}
}
