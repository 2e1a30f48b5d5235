package com.calsator.action;

import com.calsator.GatewayTestCase;
import com.calsator.dto.GatewayConfiguration;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LdapConfigurationActionTest extends GatewayTestCase {

	@Test
	public void directoryIsSavedListedEditedUpdatedAndDeleted() throws Exception {
		signIn();
		saveDirectory("corp");
		saveDirectory("branch");
		// After a save the action redirects to the list, and the list then shows the "added"
		// message.
		assertEquals("/ldapConfigurations.action", response.getRedirectedUrl());
		assertEquals("SUCCESS", execute("/ldapConfigurations"));
		LdapConfigurationAction list = action();
		assertTrue(list.getActionMessages().contains("LDAP Configuration Added"));
		assertEquals(2, list.getGatewayConfigurationList().size());
		// The list returns the bind password as entered.
		assertEquals("BindSecret1", list.getGatewayConfigurationList().get(0).getBindAccountPassword());

		request.setParameter("identifier", "corp");
		assertEquals("SUCCESS", execute("/editLdap"));
		LdapConfigurationAction edit = action();
		// The edit action rebuilds the profile field map by pairing the form's field names with
		// its field values.
		assertEquals(Collections.singletonMap("customAttribute1", "mail"), edit.getIdpUserProfileFieldsMap());

		setDirectoryParameters("corp");
		// Same identifier with a changed domain, so updateLdap changes the existing entry instead
		// of adding one.
		request.setParameter("domainName", "corp.example.com");
		assertEquals("SUCCESS", execute("/updateLdap"));
		request.setParameter("identifier", "corp");
		assertEquals("SUCCESS", execute("/editLdap"));
		assertEquals("corp.example.com", ((LdapConfigurationAction) action()).getConfiguration().getDomainName());

		request.setParameter("identifier", "branch");
		assertEquals("SUCCESS", execute("/deleteLdap"));
		assertEquals("SUCCESS", execute("/ldapConfigurations"));
		list = action();
		assertEquals(1, list.getGatewayConfigurationList().size());
		assertEquals("corp", list.getGatewayConfigurationList().get(0).getIdentifier());
	}

	@Test
	public void duplicateIdentifierChangedIdentifierAndUnknownDeleteAreRefused() throws Exception {
		signIn();
		saveDirectory("corp");
		setDirectoryParameters("corp");
		// Saving an identifier that already exists is refused.
		assertEquals("ERROR", execute("/saveLdap"));
		setDirectoryParameters("broken");
		// Field names without matching field values are refused as well.
		request.removeParameter("idpUserProfileFieldValues");
		assertEquals("ERROR", execute("/saveLdap"));
		request.setParameter("identifier", "corp");
		execute("/editLdap");
		setDirectoryParameters("other");
		// The edit was opened for corp, so an update that arrives with the identifier "other" is
		// refused.
		assertEquals("ERROR", execute("/updateLdap"));
		// The identifier parameter is still "other", which is not saved, so the delete fails and
		// redirects to the list, where the error appears.
		assertEquals("ERROR", execute("/deleteLdap"));
		assertEquals("/ldapConfigurations.action", response.getRedirectedUrl());
		execute("/ldapConfigurations");
		LdapConfigurationAction list = action();
		assertEquals(1, list.getGatewayConfigurationList().size());
		assertTrue(list.getActionErrors().contains("Unable to delete the Ldap Indentifier."));
	}

	@Test
	public void syncOfADirectoryIsTurnedOffAndOn() throws Exception {
		signIn();
		saveDirectory("corp");
		request.setParameter("identifier", "corp");
		// The directory was saved with addToScheduler true, so the first call turns it off and the
		// second turns it back on.
		assertEquals("SUCCESS", execute("/updateConfigSync"));
		GatewayConfiguration configuration = ((LdapConfigurationAction) action()).getGatewayConfigurationList().get(0);
		assertFalse(configuration.getAddToScheduler());
		execute("/updateConfigSync");
		assertTrue(((LdapConfigurationAction) action()).getGatewayConfigurationList().get(0).getAddToScheduler());
	}

	@Test
	public void savingRegistersTheGatewayAsUserStore() throws Exception {
		signIn();
		saveDirectory("corp");
		JSONObject userStore = cloud.getUserStore("100001");
		assertEquals("ldapGateway", userStore.getString("requestType"));
		assertEquals("LDAP_GATEWAY", userStore.getString("ldapName"));
		assertEquals(Arrays.asList("ADMIN LOGIN", "USER STORE ADDED"), auditedActions());
	}

	@Test
	public void failedUserStoreRegistrationIsAudited() throws Exception {
		signIn();
		cloud.stop();
		// With the cloud stopped, the save still returns SUCCESS; the failure shows only in the
		// audit log.
		saveDirectory("corp");
		assertEquals(Arrays.asList("ADMIN LOGIN", "FAILED ADDING USER STORE"), auditedActions());
	}

	@Test
	public void serverAndBindAccountAreTestedFromTheForm() throws Exception {
		signIn();
		setDirectoryParameters("corp");
		request.setParameter("ldapServer", "ldap://127.0.0.1:" + ldap.getListenPort());
		// The button parameter chooses which test runs. The result name starts with "save" while
		// the identifier is not yet saved and with "edit" once it is, as in the final call below.
		request.setParameter("test_ldap_connection_button", "1");
		assertEquals("savesuccess", execute("/testBindConnection"));
		// The entered bind password is kept on the configuration so the form can show it again.
		assertEquals("BindSecret1", ((ConfigureAction) action()).getConfiguration().getBindAccountPassword());

		request.removeParameter("test_ldap_connection_button");
		request.setParameter("test_bind_account_button", "1");
		assertEquals("savesuccess", execute("/testBindConnection"));
		request.setParameter("bindAccountPassword", "wrong");
		assertEquals("saveinput", execute("/testBindConnection"));
		request.setParameter("bindAccountPassword", "");
		assertEquals("saveinput", execute("/testBindConnection"));
		// An empty password is refused before any bind, with its own message.
		assertEquals("Enter the bind account's password.", ((ConfigureAction) action()).getActionErrors().iterator().next());

		saveDirectory("corp");
		setDirectoryParameters("corp");
		// Nothing is expected to listen on port 1, so the connection test fails.
		request.setParameter("ldapServer", "ldap://127.0.0.1:1");
		request.setParameter("test_ldap_connection_button", "1");
		assertEquals("editinput", execute("/testBindConnection"));
	}

	@Test
	public void userSignInIsTestedAgainstASavedDirectory() throws Exception {
		signIn();
		saveDirectory("corp");
		request.setParameter("testIdentifier", "corp");
		// Dave's password is right, so the sign-in succeeds. A wrong password, a blank password
		// and an unknown user each give INPUT.
		request.setParameter("testUsername", "dave");
		request.setParameter("testPassword", "DavePass1");
		assertEquals("SUCCESS", execute("/testLDAPConfig"));
		request.setParameter("testPassword", "wrong");
		assertEquals("INPUT", execute("/testLDAPConfig"));
		assertEquals("The username or password is incorrect.", ((ConfigureAction) action()).getActionErrors().iterator().next());
		request.setParameter("testPassword", " ");
		assertEquals("INPUT", execute("/testLDAPConfig"));
		request.setParameter("testUsername", "nobody");
		request.setParameter("testPassword", "x");
		assertEquals("INPUT", execute("/testLDAPConfig"));
	}

	@Test
	public void userAttributesAreWrittenAsJson() throws Exception {
		signIn();
		saveDirectory("corp");
		request.setParameter("testIdentifier", "corp");
		request.setParameter("testUsername", "alice");
		assertEquals("SUCCESS", execute("/testLDAPAttributeConfiguration"));
		// The attributes are written straight to the response as JSON, with lower-case keys. The
		// password attribute is left out.
		assertEquals("application/json", response.getContentType());
		JSONObject attributes = new JSONObject(response.getContentAsString());
		assertEquals("Alice", attributes.getString("givenname"));
		assertEquals("cn=Engineering,ou=Groups,dc=example,dc=com", attributes.getString("memberof"));
		assertNull(attributes.opt("userpassword"));
	}
}
