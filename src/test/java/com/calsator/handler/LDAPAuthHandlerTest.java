/*
 * Tests LDAPAuthHandler directly against the in-memory directory, with no actions involved. Before
 * each test a directory named corp is saved through GatewayConfigurationHandler, searching only
 * ou=Users; some tests add or change directories on top of it. The tests cover authentication
 * across directories, closing of LDAP connections, user lookup by different name forms, group
 * joining, password change, adding, editing and deleting users, batch provisioning of encrypted
 * users, domain-based names, and which directory's domain the handler reports.
 */
package com.calsator.handler;

import com.calsator.GatewayTestCase;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.LDAPAuthRequest;
import com.calsator.dto.LDAPAuthResponse;
import com.calsator.dto.LDAPUser;
import com.calsator.dto.LDAPUsers;
import com.calsator.util.EncryptionUtils;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class LDAPAuthHandlerTest extends GatewayTestCase {

	@Autowired
	private LDAPAuthHandler ldapAuthHandler;
	@Autowired
	private GatewayConfigurationHandler gatewayConfigurationHandler;

	@Before
	public void saveDirectory() {
		GatewayConfiguration configuration = directory("corp");
		configuration.setSearchBase("ou=Users,dc=example,dc=com");
		gatewayConfigurationHandler.addLdapGatewayConfiguration("corp", configuration);
	}

	private LDAPAuthRequest request(String userName, String firstName, String lastName, String phone) {
		LDAPAuthRequest request = new LDAPAuthRequest();
		request.setUserName(userName);
		request.setfName(firstName);
		request.setUserSn(lastName);
		request.setMail(userName + "@example.com");
		request.setPhone(phone);
		return request;
	}

	@Test
	public void usersAreAuthenticatedAcrossTheDirectories() throws Exception {
		GatewayConfiguration staff = directory("staff");
		// The second directory covers ou=Staff, which corp's search base leaves out here.
		staff.setSearchBase("ou=Staff,dc=example,dc=com");
		gatewayConfigurationHandler.addLdapGatewayConfiguration("staff", staff);
		LDAPAuthResponse response = ldapAuthHandler.authenticateUser("dave", "DavePass1");
		assertEquals("SUCCESS", response.getStatusCode());
		assertEquals("Dave", response.getProfileAttributes().get("givenname"));
		assertEquals("ERROR", ldapAuthHandler.authenticateUser("alice", "wrong").getStatusCode());
		assertEquals("ERROR", ldapAuthHandler.authenticateUser("nobody", "x").getStatusCode());
		// A correct password can still give EXPIRED, as it does for carol.
		assertEquals("EXPIRED", ldapAuthHandler.authenticateUser("carol", "CarolPass1").getStatusCode());
	}

	@Test
	public void directoryConnectionsAreClosedAfterASignIn() throws Exception {
		// A snapshot of the connection numbers open before the sign-in. The wait passes once every
		// open connection is one of these, so any connection the sign-in opened has closed.
		// Closing is asynchronous, hence waitFor.
		Set<String> openBefore = new HashSet<>(openLdapConnections);
		assertEquals("SUCCESS", ldapAuthHandler.authenticateUser("alice", "AlicePass1").getStatusCode());
		waitFor(() -> openBefore.containsAll(openLdapConnections));
	}

	@Test
	public void userAttributesAreFoundByEachFormOfTheName() {
		// With the sAMAccountName filter, "domain\name" works for the configured domain and also
		// with another prefix, and so does a plain name. The user@domain form finds no one until
		// the filter searches userPrincipalName.
		assertEquals("alice@example.com", ldapAuthHandler.getUserAttributesResponse("example.com\\alice").getProfileAttributes().get("mail"));
		assertEquals("SUCCESS", ldapAuthHandler.getUserAttributesResponse("OTHER\\bob").getStatusCode());
		assertEquals("SUCCESS", ldapAuthHandler.getUserAttributesResponse("bob").getStatusCode());
		assertEquals("ERROR", ldapAuthHandler.getUserAttributesResponse("alice@example.com").getStatusCode());
		assertEquals("ERROR", ldapAuthHandler.getUserAttributesResponse("nobody").getStatusCode());

		GatewayConfiguration byPrincipalName = directory("corp");
		byPrincipalName.setLdapSearchFilter("(&(objectClass=user)(userPrincipalName=?))");
		gatewayConfigurationHandler.updateLdapGatewayConfiguration("corp", byPrincipalName);
		assertEquals("alice", ldapAuthHandler.getUserAttributesResponse("alice@example.com").getProfileAttributes().get("samaccountname"));

		// The configuration can also be passed in directly instead of being read from the saved
		// directories.
		assertEquals("Bob", ldapAuthHandler.getAttributesForUser("bob@example.com", byPrincipalName).get("givenname"));
	}

	@Test
	public void groupsOfAUserAreJoined() {
		// Several groups are joined with ";". A user with no groups gets an empty string rather
		// than a missing value, and an unknown user gets ERROR.
		assertEquals("cn=Engineering,ou=Groups,dc=example,dc=com;cn=Sales,ou=Groups,dc=example,dc=com",
				ldapAuthHandler.getMemberOfAttribute("bob").getProfileAttributes().get("memberOf"));
		assertEquals("", ldapAuthHandler.getMemberOfAttribute("carol").getProfileAttributes().get("memberOf"));
		assertEquals("ERROR", ldapAuthHandler.getMemberOfAttribute("nobody").getStatusCode());
	}

	@Test
	public void passwordIsChanged() throws Exception {
		LDAPAuthRequest request = request("alice", null, null, null);
		request.setUpdatedPassword("NewPass2");
		assertEquals("SUCCESS", ldapAuthHandler.updatePassword(request).getStatusCode());
		SearchResultEntry alice = ldap.getEntry("cn=Alice Adams,ou=Users,dc=example,dc=com");
		// unicodePwd holds the new password wrapped in double quotes and encoded as UTF-16LE, the
		// form Active Directory expects.
		assertArrayEquals("\"NewPass2\"".getBytes(StandardCharsets.UTF_16LE), alice.getAttributeValueBytes("unicodePwd"));
		assertEquals("ERROR", ldapAuthHandler.updatePassword(request("nobody", null, null, null)).getStatusCode());
	}

	@Test
	public void usersAreAddedEditedAndDeleted() throws Exception {
		// The entry's cn is made from the first and last name, sAMAccountName from the user name,
		// and userPrincipalName from the mail.
		assertEquals("SUCCESS", ldapAuthHandler.addNewUser(request("frank", "Frank", "Ford", "+1 555 0106")).getStatusCode());
		SearchResultEntry frank = ldap.getEntry("cn=Frank Ford,ou=Users,dc=example,dc=com");
		assertEquals("frank", frank.getAttributeValue("sAMAccountName"));
		assertEquals("frank@example.com", frank.getAttributeValue("userPrincipalName"));

		assertEquals("SUCCESS", ldapAuthHandler.updateUser(request("frank", "Franklin", "Fox", "+1 555 0107"), "frank").getStatusCode());
		// The update changes the attributes but does not rename the entry, so it is still found
		// under cn=Frank Ford.
		frank = ldap.getEntry("cn=Frank Ford,ou=Users,dc=example,dc=com");
		assertEquals("Franklin", frank.getAttributeValue("givenName"));
		assertEquals("Fox", frank.getAttributeValue("sn"));
		assertEquals("+1 555 0107", frank.getAttributeValue("telephoneNumber"));
		assertEquals("ERROR", ldapAuthHandler.updateUser(request("nobody", "A", "B", "C"), "nobody").getStatusCode());

		assertEquals("SUCCESS", ldapAuthHandler.deleteUser("frank").getStatusCode());
		assertNull(ldap.getEntry("cn=Frank Ford,ou=Users,dc=example,dc=com"));
		// Deleting a user who is already gone gives ERROR.
		assertEquals("ERROR", ldapAuthHandler.deleteUser("frank").getStatusCode());

		// With a blank last name, the cn falls back to the user name.
		assertEquals("SUCCESS", ldapAuthHandler.addNewUser(request("ivan", "Ivan", " ", null)).getStatusCode());
		assertEquals("ivan", ldap.getEntry("cn=ivan,ou=Users,dc=example,dc=com").getAttributeValue("sAMAccountName"));
		LDAPAuthRequest withoutMail = request("jane", "Jane", "Jones", null);
		withoutMail.setMail(null);
		assertEquals("SUCCESS", ldapAuthHandler.addNewUser(withoutMail).getStatusCode());
		// A null mail adds the user without any mail attribute.
		assertNull(ldap.getEntry("cn=Jane Jones,ou=Users,dc=example,dc=com").getAttributeValue("mail"));

		// corp goes back to two search bases, and new users still land under ou=Users, the first
		// one listed.
		gatewayConfigurationHandler.updateLdapGatewayConfiguration("corp", directory("corp"));
		assertEquals("SUCCESS", ldapAuthHandler.addNewUser(request("kim", "Kim", "King", null)).getStatusCode());
		assertNotNull(ldap.getEntry("cn=Kim King,ou=Users,dc=example,dc=com"));
	}

	@Test
	public void batchOfEncryptedUsersIsProvisioned() throws Exception {
		String key = EncryptionUtils.loadKey();
		LDAPUsers batch = new LDAPUsers();
		LDAPUser[] users = { new LDAPUser(request("gina", "Gina", "Green", "1")), new LDAPUser(request("hank", "Hank", "Hill", "2")) };
		for (LDAPUser user : users) {
			// Every field is encrypted with the gateway's key, and the handler is expected to
			// decrypt them before adding the users.
			user.setUserName(EncryptionUtils.encrypt2(user.getUserName(), key));
			user.setfName(EncryptionUtils.encrypt2(user.getfName(), key));
			user.setUserSn(EncryptionUtils.encrypt2(user.getUserSn(), key));
			user.setMail(EncryptionUtils.encrypt2(user.getMail(), key));
			user.setPhone(EncryptionUtils.encrypt2(user.getPhone(), key));
		}
		batch.setUsersList(Arrays.asList(users));
		assertEquals("Successfully provisioned 2 users out of 2 in LDAP", ldapAuthHandler.addNewUsers(batch).getStatusMessage());
		assertEquals("hank", ldap.getEntry("cn=Hank Hill,ou=Users,dc=example,dc=com").getAttributeValue("sAMAccountName"));
		batch.setUsersList(Arrays.asList());
		// An empty list gives its own message instead of a count.
		assertEquals("There are no users to provision.", ldapAuthHandler.addNewUsers(batch).getStatusMessage());
	}

	@Test
	public void namesAreMadeFromADomain() {
		// "example.com" becomes dc=example,dc=com, and the distinguished name is placed under
		// cn=Users rather than a configured search base.
		assertEquals("dc=example,dc=com", ldapAuthHandler.getSearchBase("example.com"));
		assertEquals("cn=Alice Adams,cn=Users,dc=example,dc=com", ldapAuthHandler.getDistinguishedName("example.com", "Alice Adams"));
		assertEquals("example.com", ldapAuthHandler.getDomainName());
		// A prefix before "\" is returned as it stands, the part after "@" is returned as the
		// domain, and a plain name gives null.
		assertEquals("EXAMPLE", ldapAuthHandler.getDomainNameFromUsername("EXAMPLE\\alice"));
		assertEquals("example.com", ldapAuthHandler.getDomainNameFromUsername("alice@example.com"));
		assertNull(ldapAuthHandler.getDomainNameFromUsername("alice"));
	}

	@Test
	public void firstDirectoryIsKeptUnderThePlainKeys() {
		GatewayConfiguration staff = directory("staff");
		staff.setBindAccountDN("cn=gateway-bind,ou=Service,dc=staff,dc=org");
		gatewayConfigurationHandler.addLdapGatewayConfiguration("staff", staff);
		assertEquals("example.com", ldapAuthHandler.getDomainName());
		gatewayConfigurationHandler.deleteLdapConfiguration(Arrays.asList("corp", "staff"), "corp");
		// With corp gone, the reported domain matches the dc parts of staff's bind DN, not staff's
		// domain name. That domain name, example.com, still finds the configuration.
		assertEquals("staff.org", ldapAuthHandler.getDomainName());
		assertNotNull(gatewayConfigurationHandler.getGatewayConfigurationForDomain("example.com"));
	}
}
