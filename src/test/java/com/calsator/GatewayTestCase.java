package com.calsator;

import cloud.CloudIdentityService;

import com.calsator.dto.GatewayConfiguration;
import com.calsator.handler.LdapSyncHandler;
import com.calsator.handler.SchedulerHandler;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Utilities;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionProxy;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.ContentType;
import org.apache.struts2.dispatcher.SessionMap;
import org.apache.struts2.junit.StrutsSpringJUnit4TestCase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs actions through the real struts.xml and applicationContext.xml against the in-memory LDAP
 * server loaded from stubs/ldap/directory.ldif and the cloud stand-in, both fresh for each test,
 * with fresh settings in the data folder under target/.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public abstract class GatewayTestCase extends StrutsSpringJUnit4TestCase<Object> {

	/**
	 * Static, so the server survives between test classes in the same JVM; startLdap creates it
	 * only while this is still null.
	 */
	protected static InMemoryDirectoryServer ldap;
	/**
	 * Replaced in resetStandIns before every test, so each test gets a new port and fresh seed
	 * data.
	 */
	protected static CloudIdentityService cloud;
	/**
	 * Set by execute and read by action(); it holds the proxy of the most recent call only.
	 */
	protected ActionProxy proxy;
	/**
	 * The connections that the LDAP stand-in has open, by the number its access log gives them.
	 */
	protected static final Set<String> openLdapConnections = ConcurrentHashMap.newKeySet();
	/**
	 * Group 1 is "DIS" on a disconnect line and null on a connect line, and group 2 is the
	 * connection number. For example, "] CONNECT conn=5" adds "5" and "] DISCONNECT conn=5"
	 * removes it.
	 */
	private static final Pattern LDAP_CONNECTION_LOG = Pattern.compile("] (DIS)?CONNECT conn=(\\d+)");

	@Autowired
	protected LdapSyncHandler ldapSyncHandler;
	@Autowired
	protected SchedulerHandler schedulerHandler;

	@BeforeClass
	public static void startLdap() throws Exception {
		if (ldap == null) {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
			// A null schema turns off schema checking, so the LDIF can hold attributes such as
			// sAMAccountName and unicodePwd without a schema that defines them.
			config.setSchema(null);
			config.setAccessLogHandler(new Handler() {
				@Override
				public void publish(LogRecord record) {
					// find rather than matches, because the pattern only has to occur somewhere
					// inside the longer access-log line.
					Matcher connection = LDAP_CONNECTION_LOG.matcher(record.getMessage());
					if (connection.find()) {
						if (connection.group(1) == null) {
							openLdapConnections.add(connection.group(2));
						} else {
							openLdapConnections.remove(connection.group(2));
						}
					}
				}

				@Override
				public void flush() {
				}

				@Override
				public void close() {
				}
			});
			ldap = new InMemoryDirectoryServer(config);
			ldap.startListening();
		}
	}

	@Before
	public void resetStandIns() throws Exception {
		// Passing true clears all entries before the import, so users added, changed or deleted by
		// an earlier test are gone.
		ldap.importFromLDIF(true, "stubs/ldap/directory.ldif");
		if (cloud != null) {
			cloud.stop();
		}
		// Built with 0 as its port, and the port it actually uses is read back with getPort when
		// the cloud URL is set below.
		cloud = new CloudIdentityService(0, Paths.get("stubs/cloud/seed.json"));
		// The gateway.data.dir system property must be set, or new File(null) throws a
		// NullPointerException. Only plain files are removed; File.delete does not remove a folder
		// that still has contents.
		File dataFolder = new File(System.getProperty("gateway.data.dir"));
		dataFolder.mkdirs();
		for (File file : dataFolder.listFiles()) {
			file.delete();
		}
		PropertiesRegistry.updateProperty("customer.miniorange.url", "http://localhost:" + cloud.getPort());
		schedulerHandler.stopSync();
	}

	/**
	 * The session of the mock request, as the dispatcher hands it to the actions.
	 */
	@Override
	protected void initSession(ActionContext actionContext) {
		// The session map wraps the mock request, so attributes an action puts in the session can
		// be read back with request.getSession(), as LoginActionTest does.
		actionContext.withSession(new SessionMap(request));
	}

	/**
	 * Polls every 200 ms for up to 30 seconds. The condition is checked before the deadline, so a
	 * condition that is already true returns at once. An exception thrown by the condition fails
	 * the test immediately.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	protected String execute(String uri) throws Exception {
		// A new response on each call keeps the content, content type and redirect of an earlier
		// call from leaking into the next assertion. The request, and its parameters, are kept.
		response = new MockHttpServletResponse();
		proxy = getActionProxy(uri);
		return proxy.execute();
	}

	@SuppressWarnings("unchecked")
	protected <A> A action() {
		return (A) proxy.getAction();
	}

	protected void signIn() throws Exception {
		request.setParameter("username", "admin@example.com");
		request.setParameter("password", "Admin@123");
		assertEquals("SUCCESS", execute("/adminLogin"));
		// The parameters are cleared so that username and password are not sent along with the
		// next action.
		request.removeAllParameters();
	}

	protected GatewayConfiguration directory(String identifier) {
		GatewayConfiguration configuration = new GatewayConfiguration();
		configuration.setIdentifier(identifier);
		configuration.setLdapServer("ldap://localhost:" + ldap.getListenPort());
		configuration.setBindAccountDN("cn=gateway-bind,ou=Service,dc=example,dc=com");
		configuration.setBindAccountPassword("BindSecret1");
		// Two search bases separated by ";" cover both the Users and Staff subtrees. The "?" in
		// the filter stands where the user name goes.
		configuration.setSearchBase("ou=Users,dc=example,dc=com;ou=Staff,dc=example,dc=com");
		configuration.setSearchBaseForGroups("ou=Groups,dc=example,dc=com");
		configuration.setLdapSearchFilter("(&(objectClass=user)(sAMAccountName=?))");
		configuration.setUsernameAttribute("sAMAccountName");
		configuration.setFirstNameAttribute("givenName");
		configuration.setLastNameAttribute("sn");
		configuration.setEmailAttribute("mail");
		configuration.setPhoneAttribute("telephoneNumber");
		configuration.setGroupAttribute("memberOf");
		configuration.setDomainName("example.com");
		configuration.setAddToScheduler(true);
		// Empty profile field lists here, unlike the form in setDirectoryParameters, which maps
		// customAttribute1 to mail.
		configuration.setIdpUserProfileFieldNames("");
		configuration.setIdpUserProfileFieldValues("");
		return configuration;
	}

	/**
	 * Sets the request parameters of the add/edit form for the stand-in directory.
	 */
	protected void setDirectoryParameters(String identifier) {
		GatewayConfiguration configuration = directory(identifier);
		request.setParameter("identifier", identifier);
		request.setParameter("ldapServer", configuration.getLdapServer());
		request.setParameter("bindAccountDN", configuration.getBindAccountDN());
		request.setParameter("bindAccountPassword", configuration.getBindAccountPassword());
		request.setParameter("searchBase", configuration.getSearchBase());
		request.setParameter("searchBaseForGroups", configuration.getSearchBaseForGroups());
		request.setParameter("ldapSearchFilter", configuration.getLdapSearchFilter());
		request.setParameter("usernameAttribute", configuration.getUsernameAttribute());
		request.setParameter("firstNameAttribute", configuration.getFirstNameAttribute());
		request.setParameter("lastNameAttribute", configuration.getLastNameAttribute());
		request.setParameter("emailAttribute", configuration.getEmailAttribute());
		request.setParameter("phoneAttribute", configuration.getPhoneAttribute());
		request.setParameter("groupAttribute", configuration.getGroupAttribute());
		request.setParameter("domainName", configuration.getDomainName());
		request.setParameter("addToScheduler", String.valueOf(configuration.getAddToScheduler()));
		request.setParameter("idpUserProfileFieldNames", "customAttribute1");
		request.setParameter("idpUserProfileFieldValues", "mail");
	}

	/**
	 * Asserts the save succeeded and clears the form parameters so they do not reach the next
	 * action.
	 */
	protected void saveDirectory(String identifier) throws Exception {
		setDirectoryParameters(identifier);
		assertEquals("SUCCESS", execute("/saveLdap"));
		request.removeAllParameters();
	}

	/**
	 * Returns the Action field of each audit-log entry in file order; tests compare it
	 * oldest-first, for example ["ADMIN LOGIN", "USER STORE ADDED"].
	 */
	protected List<String> auditedActions() {
		List<String> actions = new ArrayList<>();
		for (HashMap<String, String> entry : PropertiesRegistry.getAllEntriesFromLogFile()) {
			actions.add(entry.get("Action"));
		}
		return actions;
	}

	private String sendToCloud(String path, JSONObject body) throws Exception {
		String key = ldapSyncHandler.getCustomerKey();
		return Utilities.sendPostRequest(PropertiesRegistry.getPropertyForKey("customer.miniorange.url") + path, body.toString(),
				ContentType.APPLICATION_JSON, ldapSyncHandler.getRequestHeaders(key, ldapSyncHandler.getCustomerApiKey()));
	}

	protected void addCloudUser(String username, String email) throws Exception {
		JSONObject user = new JSONObject().put("username", username).put("primaryEmail", email);
		// The bulkcreate endpoint takes a list, so the single user is wrapped in a one-element
		// array.
		sendToCloud("/api/admin/users/bulkcreate", new JSONObject().put("bulkUploadEndUserList", new JSONArray().put(user)));
	}

	/**
	 * The signed-in customer's users in the cloud stand-in, by user name, read from its getall
	 * endpoint.
	 */
	protected Map<String, JSONObject> cloudUsers() throws Exception {
		// Only the first batch of 100 is read, and a repeated user name keeps the last entry the
		// list gives for it.
		String response = sendToCloud("/api/admin/users/getall", new JSONObject().put("batchSize", "100").put("batchNo", "1"));
		Map<String, JSONObject> users = new HashMap<>();
		JSONArray list = new JSONObject(response).getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			users.put(list.getJSONObject(i).getString("username"), list.getJSONObject(i));
		}
		return users;
	}
}
