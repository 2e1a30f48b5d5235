package com.calsator.action;

import com.calsator.GatewayTestCase;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActionTest extends GatewayTestCase {

	@Test
	public void adminSignsInWithTheCloudAccount() throws Exception {
		signIn();
		// Readable here because the base class backs the action session with the mock request's
		// session.
		assertEquals("admin@example.com", request.getSession().getAttribute("username"));
		assertEquals("100001", EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.id"), EncryptionUtils.loadKey()));
		assertEquals(Collections.singletonList("ADMIN LOGIN"), auditedActions());
	}

	@Test
	public void wrongPasswordIsRefusedAndAudited() throws Exception {
		request.setParameter("username", "admin@example.com");
		request.setParameter("password", "wrong");
		assertEquals("ERROR", execute("/adminLogin"));
		assertTrue(((LoginAction) action()).getActionErrors().contains("Incorrect Username/Password"));
		assertNull(request.getSession().getAttribute("username"));
		assertEquals(Collections.singletonList("INCORRECT ADMIN CREDENTIALS"), auditedActions());
	}

	@Test
	public void unreachableCloudServiceIsRefusedAndAudited() throws Exception {
		// An unreachable cloud service is refused and audited with the same entry as wrong
		// credentials.
		cloud.stop();
		request.setParameter("username", "admin@example.com");
		request.setParameter("password", "Admin@123");
		assertEquals("ERROR", execute("/adminLogin"));
		assertEquals(Collections.singletonList("INCORRECT ADMIN CREDENTIALS"), auditedActions());
	}

	@Test
	public void secondCustomerIsRefusedOnceOneIsRegistered() throws Exception {
		signIn();
		request.getSession().invalidate();
		// The session is dropped so that the second sign-in is not treated as already signed in.
		request.setSession(null);
		request.setParameter("username", "other@example.org");
		request.setParameter("password", "Other@123");
		assertEquals("ERROR", execute("/adminLogin"));
		assertEquals(Arrays.asList("ADMIN LOGIN", "INCORRECT ADMIN CREDENTIALS"), auditedActions());
		// The refused customer does not replace the stored id.
		assertEquals("100001", EncryptionUtils.decrypt2(PropertiesRegistry.getPropertyForKey("customer.id"), EncryptionUtils.loadKey()));
	}

	@Test
	public void adminSignsOut() throws Exception {
		signIn();
		assertEquals("SUCCESS", execute("/adminLogout"));
		assertEquals(Arrays.asList("ADMIN LOGIN", "ADMIN LOGOUT"), auditedActions());
	}

	@Test
	public void pagesNeedSignInAndSignInPageSendsSignedInAdminOn() throws Exception {
		// Without a session, both a protected page and the sign-in page return LOGIN. After
		// sign-in, the sign-in page returns SUCCESS.
		assertEquals("LOGIN", execute("/viewSchedules"));
		assertEquals("LOGIN", execute("/showLoginPage"));
		signIn();
		assertEquals("SUCCESS", execute("/showLoginPage"));
	}

	@Test
	public void homeAsksForADirectoryUntilOneIsSaved() throws Exception {
		signIn();
		// Home returns CONFIGURE until a directory is saved.
		assertEquals("CONFIGURE", execute("/home"));
		saveDirectory("corp");
		assertEquals("SUCCESS", execute("/home"));
	}
}
