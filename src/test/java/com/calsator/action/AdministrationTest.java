/*
 * Integration tests for the administration pages, run as the signed-in admin. They check that the
 * profile page shows the cloud customer and saves a trimmed, encrypted domain, and that the audit
 * log is listed newest first and can be cleared. They also cover the encryption-key page, adding a
 * TLS server's certificate to a trust store, CSV export of users by creation date, and that the
 * plain pages open.
 */
package com.calsator.action;

import com.calsator.GatewayTestCase;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdministrationTest extends GatewayTestCase {

	@Test
	public void profileShowsTheCustomerAndSavesTheDomain() throws Exception {
		signIn();
		assertEquals("SUCCESS", execute("/showUserProfile"));
		ConfigureAction profile = action();
		assertEquals(Long.valueOf(100001), profile.getCustomerId());
		assertEquals("apikey100001", profile.getApiKey());
		assertEquals("token100001", profile.getTokenKey());
		assertEquals("admin@example.com", profile.getUserName());
		// Surrounding spaces are sent on purpose; both the action and the stored property must
		// hold the trimmed value.
		request.setParameter("domainName", " gw.example.com ");
		assertEquals("SUCCESS", execute("/saveProfileDomain"));
		assertEquals("gw.example.com", ((ConfigureAction) action()).getDomainName());
		// The stored domain is encrypted and is read back through decrypt2 with the gateway's key.
		assertEquals("gw.example.com", EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.domain"), EncryptionUtils.loadKey()));
	}

	@Test
	public void auditLogIsShownNewestFirstAndDeleted() throws Exception {
		// A failed sign-in comes first so the log holds two entries, and newest-first order puts
		// ADMIN LOGIN at index 0.
		request.setParameter("username", "admin@example.com");
		request.setParameter("password", "wrong");
		execute("/adminLogin");
		signIn();
		assertEquals("SUCCESS", execute("/showAllLogs"));
		ConfigureAction logs = action();
		assertEquals("ADMIN LOGIN", logs.getGatewayLogs().get(0).getAction());
		assertEquals("INCORRECT ADMIN CREDENTIALS", logs.getGatewayLogs().get(1).getAction());
		assertEquals("admin@example.com", logs.getGatewayLogsJSON().getJSONObject(0).getString("username"));
		assertEquals("SUCCESS", execute("/deleteAllLogs"));
		execute("/showAllLogs");
		assertTrue(((ConfigureAction) action()).getGatewayLogs().isEmpty());
	}

	@Test
	public void encryptionKeyIsShown() throws Exception {
		signIn();
		assertEquals("SUCCESS", execute("/configureEncryptionkey"));
		assertEquals(PropertiesRegistry.getPropertyForKey("encryption.key"), ((ConfigureAction) action()).getEncryptionKey());
		// The page shows the same value that is stored under encryption.key, and it is 24
		// characters long.
		assertEquals(24, ((ConfigureAction) action()).getEncryptionKey().length());
	}

	@Test
	public void certificatesOfATlsServerAreAddedToTheTrustStore() throws Exception {
		// The server presents a temporary self-signed certificate, so its certificate is not in
		// any trust store until the action adds it.
		ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "PKCS12");
		SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "PKCS12", null), new TrustAllTrustManager());
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the listener take a free port, which is read back with getListenPort below.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", null, 0, serverSSL.createSSLServerSocketFactory(), null));
		InMemoryDirectoryServer ldaps = new InMemoryDirectoryServer(config);
		ldaps.startListening();
		File trustStoreFile = new File("target/test-truststore.p12");
		// An empty PKCS12 store with the password "changeit" is written and named as the JVM trust
		// store, so the action has a known file to add to.
		KeyStore empty = KeyStore.getInstance("PKCS12");
		empty.load(null, null);
		try (FileOutputStream out = new FileOutputStream(trustStoreFile)) {
			empty.store(out, "changeit".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
		try {
			signIn();
			request.setParameter("hostname", "localhost");
			request.setParameter("port", String.valueOf(ldaps.getListenPort()));
			request.setParameter("alias", "ldaps-test");
			request.setParameter("password", "wrong");
			// A wrong store password still gives SUCCESS as the result, and the failure shows up
			// only as an action error.
			assertEquals("SUCCESS", execute("/addCertificatesToTrustStore"));
			assertFalse(((TrustStoreAction) action()).getActionErrors().isEmpty());
			request.setParameter("password", "changeit");
			assertEquals("SUCCESS", execute("/addCertificatesToTrustStore"));
			assertTrue(((TrustStoreAction) action()).getActionErrors().isEmpty());
			KeyStore trustStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(trustStoreFile)) {
				trustStore.load(in, "changeit".toCharArray());
			}
			assertTrue(trustStore.isCertificateEntry("ldaps-test"));
			// With the server stopped, no certificate can be fetched, so the same request now
			// reports an error.
			ldaps.shutDown(true);
			assertEquals("SUCCESS", execute("/addCertificatesToTrustStore"));
			assertFalse(((TrustStoreAction) action()).getActionErrors().isEmpty());
		} finally {
			// The property is cleared so that later tests do not use the temporary trust store.
			System.clearProperty("javax.net.ssl.trustStore");
			ldaps.shutDown(true);
		}
	}

	@Test
	public void usersCreatedBetweenTwoDatesAreExported() throws Exception {
		signIn();
		saveDirectory("corp");
		request.setParameter("fromDate", "2024-02-15");
		request.setParameter("toDate", "2024-04-05");
		assertEquals("SUCCESS", execute("/exportUsers"));
		String csv = response.getContentAsString();
		// The header is unquoted, every value is quoted, and rows are split on "\n". Bob, Carol
		// and Dave are the users whose creation dates fall in this window.
		assertEquals(Arrays.asList("Username,First Name,Last Name,Email,Phone", "\"bob\",\"Bob\",\"Brown\",\"bob@example.com\",\"+1 555 0102\"",
				"\"carol\",\"Carol\",\"Clark\",\"carol@example.com\",\"+1 555 0103\"", "\"dave\",\"Dave\",\"Davis\",\"dave@example.com\",\"+1 555 0104\""),
				Arrays.asList(csv.split("\n")));
		assertEquals("text/csv", response.getContentType());

		request.setParameter("fromDate", "2024-02-16");
		request.setParameter("toDate", "2024-04-04");
		execute("/exportUsers");
		csv = response.getContentAsString();
		// Moving each end in by one day leaves the header and a single row.
		assertEquals(2, csv.split("\n").length);

		request.setParameter("fromDate", "2024-04-06");
		request.setParameter("toDate", "2024-04-05");
		// A start date after the end date returns INPUT with one action error and produces no CSV.
		assertEquals("INPUT", execute("/exportUsers"));
		assertEquals(Collections.singletonList("The start date must not be after the end date."), ((UserManagementAction) action()).getActionErrors());
	}

	@Test
	public void plainPagesOpen() throws Exception {
		signIn();
		for (String page : Arrays.asList("/configureConnection", "/showUserMapping", "/viewLdapUserMapping", "/showUserAttributes",
				"/showChangePassword", "/showExportUsers", "/trustStore")) {
			assertEquals(page, "SUCCESS", execute(page));
		}
	}
}
