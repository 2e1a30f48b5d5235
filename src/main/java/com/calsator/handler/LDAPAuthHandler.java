/*
 * Talks to LDAP directories through JNDI for a gateway. It binds as a service account or as a
 * user, looks users up by a search filter, and reads their attributes into string maps. It also
 * lists users and groups page by page, and creates, edits, deletes and re-passwords entries. Most
 * operations take their directory configurations from the injected GatewayConfigurationHandler,
 * using the ";"-separated "ldap.identifiers" property, and try each in turn until one succeeds;
 * the bulk add instead builds one configuration from encrypted properties. Lookups run
 * getUserFromLDAP → getUser → getAttributeValueMapForLdapAttributes, and most public methods turn
 * failures into an LDAPAuthResponse with status "ERROR" and auth result 0.
 */
package com.calsator.handler;

import com.calsator.dto.BulkUploadLDAPUser;
import com.calsator.dto.GatewayConfiguration;
import com.calsator.dto.LDAPAuthRequest;
import com.calsator.dto.LDAPAuthResponse;
import com.calsator.dto.LDAPGroup;
import com.calsator.dto.LDAPUser;
import com.calsator.dto.LDAPUsers;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.Messages;
import com.calsator.util.PasswordGenerator;
import com.calsator.util.PropertiesRegistry;
import com.calsator.util.Utilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.ldap.support.LdapUtils;

public class LDAPAuthHandler {

	static final Logger LOGGER = LogManager.getLogger(LDAPAuthHandler.class);
	/**
	 * Directory configurations and properties are read through this handler. It stays null until
	 * setGatewayConfigurationHandler is called, and every method that lists or looks up
	 * configurations dereferences it.
	 */
	private GatewayConfigurationHandler gatewayConfigurationHandler;

	/**
	 * Opens a simple-bind LDAP context as the DN passed in searchBase, using the given password.
	 * The bind happens inside the InitialLdapContext constructor, so a wrong password or an
	 * unreachable server surfaces here as a NamingException. Callers treat a returned context as
	 * proof of a successful bind, and they own it and must close it.
	 */
	public DirContext getConnection(String password, String searchBase, String ldapServer) throws NamingException {
		Hashtable<String, String> ldapEnv = new Hashtable<String, String>(11);
		ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Hashtable rejects null values, so a null server URL, principal or password throws
		// NullPointerException here or just below, before any connection is tried.
		ldapEnv.put(Context.PROVIDER_URL, ldapServer);
		// JNDI connect timeout in milliseconds, so 20 seconds to open the connection.
		ldapEnv.put("com.sun.jndi.ldap.connect.timeout", "20000");
		ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
		if (Utilities.isSSLConnection(ldapServer))
			ldapEnv.put(Context.SECURITY_PROTOCOL, "ssl");
		ldapEnv.put(Context.SECURITY_PRINCIPAL, searchBase);
		// The map is logged before the credential is added, so this debug line shows the URL and
		// principal but not the password.
		LOGGER.debug("LDAP Environment HashMap: " + ldapEnv);
		ldapEnv.put(Context.SECURITY_CREDENTIALS, password);
		// Makes JNDI return objectSid and objectGuid as byte arrays instead of strings. The
		// attribute-map methods cast those values to byte[] and rely on this.
		ldapEnv.put("java.naming.ldap.attributes.binary", "objectSid objectGuid");
		return new InitialLdapContext(ldapEnv, null);
	}

	/**
	 * Looks the user up with the configuration's bind account, then binds as the found DN with the
	 * supplied password, reporting under action "TEST". A NullPointerException anywhere in the
	 * lookup, such as from an absent search base or filter, is reported as an invalid search base,
	 * with the DN attribute in the message. A CommunicationException is reported as a connection
	 * failure, and anything else as an invalid search base.
	 */
	public LDAPAuthResponse testLDAPConnection(String username, String password, String gatewayConfigurationIdentifier) {

		GatewayConfiguration gatewayConfiguration = gatewayConfigurationHandler.getGatewayConfigurationForIdentifier(gatewayConfigurationIdentifier);
		try {
			SearchResult searchResult = getUserFromLDAP(gatewayConfiguration, username);
			String userDN = searchResult.getNameInNamespace();
			// verifyPassword turns a wrong password into an ERROR response instead of throwing, so
			// only lookup and connection failures reach the catches below.
			return verifyPassword(gatewayConfiguration.getLdapServer(), userDN, password, null);
		} catch (NullPointerException e) {
			LOGGER.error("authenticateUser -  Invalid search base : {} {}", gatewayConfiguration.getSearchBase(), gatewayConfiguration.getLdapSearchFilter());
			LOGGER.error(e.getMessage(), e);
			return new LDAPAuthResponse("TEST", "ERROR", MessageFormat.format(Messages.getMessage("ldap.authentication.invalid.search.base"), gatewayConfiguration.getDnAttribute()), null, 0);
		} catch (CommunicationException e) {
			LOGGER.error("CommunicationException....");
			LOGGER.error(e.getMessage(), e);
			return new LDAPAuthResponse("TEST", "ERROR", Messages.getMessage("ldap.connection.failure"), null, 0);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return new LDAPAuthResponse("TEST", "ERROR", Messages.getMessage("ldap.authentication.invalid.search.base"), null, 0);
		}
	}

	/**
	 * Checks that the server accepts the bind account and password: the context is opened and
	 * closed at once. Any NamingException from getConnection becomes a "BIND" response with status
	 * ERROR and auth result 0.
	 */
	public LDAPAuthResponse testLDAPBind(String password, String bindAccountName, String ldapServer) {

		try {
			getConnection(password, bindAccountName, ldapServer).close();
			LDAPAuthResponse response = new LDAPAuthResponse();
			response.setAction("BIND");
			response.setAuthResult(1);
			response.setStatusCode("SUCCESS");
			return response;
		} catch (NamingException e) {
			LOGGER.error(e.getMessage(), e);
			LDAPAuthResponse response = new LDAPAuthResponse();
			response.setAction("BIND");
			response.setAuthResult(0);
			response.setStatusCode("ERROR");
			return response;
		}
	}

	/**
	 * Checks reachability only. The URL must parse as an ldap or ldaps URL, and an invalid URL
	 * returns ERROR without any network call. Otherwise an anonymous context (authentication
	 * "NONE", 10-second connect timeout) is opened and closed. Any exception while connecting is
	 * caught into an ERROR response, so the declared exceptions do not escape.
	 */
	public LDAPAuthResponse pingServer(String serverUrl) throws NamingException, IOException {
		LOGGER.debug("pingServer");
		try {
			String[] schemes = {"ldap","ldaps"};
			UrlValidator urlValidator = new UrlValidator(schemes);
			// UrlValidator built with just these two schemes rejects any other scheme as well as
			// malformed URLs.
			if (urlValidator.isValid(serverUrl) == false) {
				LDAPAuthResponse response = new LDAPAuthResponse();
				response.setAction("BIND");
				response.setAuthResult(0);
				response.setStatusCode("ERROR");
				return response;

			}
			Hashtable<String, String> env = new Hashtable<String, String>(11);
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, serverUrl);
			env.put(Context.SECURITY_AUTHENTICATION, "NONE");
			env.put("com.sun.jndi.ldap.connect.timeout", "10000");

			DirContext ctx = new InitialDirContext(env);
			ctx.close();
			LDAPAuthResponse response = new LDAPAuthResponse();
			response.setAction("BIND");
			response.setAuthResult(1);
			response.setStatusCode("SUCCESS");
			return response;
		} catch (Exception e) {
			LOGGER.error("Error " + e);
			e.printStackTrace();
			LDAPAuthResponse response = new LDAPAuthResponse();
			response.setAction("BIND");
			response.setAuthResult(0);
			response.setStatusCode("ERROR");
			return response;
		}
	}

	/**
	 * Tries each configuration named in "ldap.identifiers" in order. For each, it finds the user
	 * with the bind account, stops with an EXPIRED response if pwdLastSet is "0", then binds as
	 * the user's DN with the password. On success it attaches profile attributes and returns. A
	 * failed bind or any exception moves on to the next configuration.
	 */
	public LDAPAuthResponse authenticateUser(String userName, String password) throws NamingException, IOException {
		LOGGER.debug("LDAPAuthHandler authenticateUser");
		// The property is split on ";", so "a;b" yields identifiers "a" and "b", looked up in that
		// order.
		List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers",null).split(";"));
		List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
		for(GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
			LOGGER.debug("Trying to authenticate in LDAP: "+gatewayConfiguration.getIdentifier());
			try {
				SearchResult searchResult = getUserFromLDAP(gatewayConfiguration,userName);
				Attributes userAttributes = searchResult.getAttributes();
				// pwdLastSet is always among the attributes getLdapAttributestofetch requests. A
				// value of "0" returns EXPIRED before any bind with the user's password is
				// attempted.
				if (userAttributes.get("pwdLastSet").get(0).equals("0")) {
					LOGGER.debug("authenticateUser: user password expired");
					return new LDAPAuthResponse("LOGIN", "EXPIRED", Messages.getMessage("gateway.authentication.invalid.pwd.expired"), userName, 0);
				}
				String dnAttribute = gatewayConfiguration.getDnAttribute();
				LOGGER.debug("DN Attribute: " + dnAttribute);
				String userDN = searchResult.getNameInNamespace();
				LOGGER.debug("distinguishedName: " + userDN);
				LDAPAuthResponse response = verifyPassword(gatewayConfiguration.getLdapServer(), userDN, password, userAttributes);
				// A mismatch here does not end the attempt; the next configuration gets its own
				// lookup and bind.
				if(!StringUtils.equals(response.getStatusCode(), "SUCCESS")) {
					LOGGER.debug("Password mismatch. Trying other LDAP configurations");
					continue;
				}
				LOGGER.debug("User Authenticated against LDAP: "+gatewayConfiguration.getIdentifier());
				// Keys come from getAllLdapattributestofetch, and the map is filled from this same
				// search result. An attribute the entry lacks maps to "".
				LinkedHashMap<String, String> profileAttributes = getAttributeValueMapForLdapAttributes(getAllLdapattributestofetch(gatewayConfiguration), searchResult);
				response.setProfileAttributes(profileAttributes);
				return response;
			} catch(Exception e) {
				LOGGER.error(e.getMessage(), e);
				LOGGER.debug("Could not find user in LDAP: "+gatewayConfiguration.getIdentifier());
			};
		}

		// Reached only when no configuration both found the user and accepted the password.
		LDAPAuthResponse response = new LDAPAuthResponse();
		response.setAuthResult(0);
		response.setStatusCode("ERROR");
		response.setStatusMessage("Error Authenticating User!");
		response.setAction("LOGIN");
		return response;
	}

	/**
	 * Looks the user up in the one given configuration and maps the set-based attribute list
	 * through getAttributeValueMapForLdapAttributes. Any failure, including a user not found,
	 * yields an empty map instead of an exception.
	 */
	public Map<String,String> getAttributesForUser(String userName,GatewayConfiguration gatewayConfiguration) {
		LOGGER.debug("LDAPAuthHandler getAttributesForUserInDomain");
		try {
			SearchResult searchResult = getUserFromLDAP(gatewayConfiguration,userName);
			String[] ldapAttributes = getLdapAttributestofetch(gatewayConfiguration);
			return getAttributeValueMapForLdapAttributes(ldapAttributes, searchResult);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	/**
	 * A new set is built on each call, so getLdapAttributestofetch can add configured names to it
	 * without affecting later calls.
	 */
	public Set getDefaultAttributes() {
		Set<String> attributes = new HashSet<>();
		attributes.add("givenName");
		attributes.add("sn");
		attributes.add("mail");
		attributes.add("samaccountname");
		attributes.add("telephonenumber");
		attributes.add("memberof");
		return attributes;
	}

	/**
	 * Fetch user attributes from the LDAP configuration matching the user's
	 * domain, or from each configured LDAP if no domain configuration is found
	 *
	 * @param userName
	 * @return LDAPAuthResponse
	 */
	public LDAPAuthResponse getUserAttributesResponse(String userName) {
		// If the name carries a domain and a configuration exists for that domain, only that
		// configuration is searched, and a failure there returns ERROR without trying the others.
		// The loop over all configurations runs only when no domain configuration was found. No
		// password is checked: finding the entry alone gives auth result 1.
		LOGGER.debug("LDAPAuthHandler getUserAttributes");
		String userDomainName = getDomainNameFromUsername(userName);

		GatewayConfiguration gatewayConfig = null;

		if (StringUtils.isBlank(userDomainName) == false) {
			LOGGER.debug("User Domain Name: " + userDomainName);

			// To remove domain\ from the username
			if(StringUtils.contains(userName, "\\")) {
				LOGGER.debug("Set username without domain");
				String[] splitName = userName.split("\\\\");
				userName = splitName[1];
				LOGGER.debug("Modified username: " + userName);
			}
			gatewayConfig = gatewayConfigurationHandler.getGatewayConfigurationForDomain(userDomainName);
		}
		if (ObjectUtils.notEqual(gatewayConfig, null))
		{
			try {
				SearchResult searchResult = getUserFromLDAP(gatewayConfig,userName);
				String[] ldapAttributes = getAllLdapattributestofetch(gatewayConfig);
				LinkedHashMap<String, String> map = getAttributeValueMapForLdapAttributes(ldapAttributes, searchResult);
				String userDN = searchResult.getNameInNamespace();
				LOGGER.debug("distinguishedName: " + userDN);

				LDAPAuthResponse response = new LDAPAuthResponse();
				response.setAuthResult(1);
				response.setStatusCode("SUCCESS");
				response.setAction("LOGIN");
				response.setProfileAttributes(map);
				return response;
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				LDAPAuthResponse response = new LDAPAuthResponse();
				response.setAuthResult(0);
				response.setStatusCode("ERROR");
				response.setAction("LOGIN");
				return response;
			}
		}
		LOGGER.debug("No Configuration found for domain. Iterating through all configurations.");

			// Same ordered walk as authenticateUser, but finding the user is enough for SUCCESS.
			// Lookup failures are only logged at debug level before trying the next configuration.
			List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers",null).split(";"));
			List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
			for(GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
				try {
					SearchResult searchResult = getUserFromLDAP(gatewayConfiguration,userName);
					String[] ldapAttributes = getAllLdapattributestofetch(gatewayConfiguration);
					LinkedHashMap<String, String> map = getAttributeValueMapForLdapAttributes(ldapAttributes, searchResult);
					String userDN = searchResult.getNameInNamespace();
					LOGGER.debug("distinguishedName: " + userDN);

					LDAPAuthResponse response = new LDAPAuthResponse();
					response.setAuthResult(1);
					response.setStatusCode("SUCCESS");
					response.setAction("LOGIN");
					response.setProfileAttributes(map);
					return response;
				} catch(Exception e) {
					LOGGER.debug("Attributes not found in LDAP: "+gatewayConfiguration.getIdentifier()+" for user "+userName);
				};
			}

			LDAPAuthResponse response = new LDAPAuthResponse();
			response.setAuthResult(0);
			response.setStatusCode("ERROR");
			response.setAction("LOGIN");
			return response;

	}

	/**
	 * Binds with the configuration's service account and searches for the user. The finally block
	 * closes the context whether or not the search succeeds. It throws NamingException when the
	 * bind fails or when no search base holds the user.
	 */
	public SearchResult getUserFromLDAP(GatewayConfiguration gatewayConfiguration,String userName) throws NamingException {
		DirContext ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(), gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
		try {
			return getUser(userName, ldapContext,gatewayConfiguration);
		} finally {
			ldapContext.close();
		}
	}
	/**
	 * Returns the user's group memberships from the first configuration that finds the user, as
	 * one "memberOf" profile entry. The search always asks for memberof, because
	 * getLdapAttributestofetch starts from getDefaultAttributes. A failure in one configuration
	 * moves on to the next, and if none finds the user the result is ERROR.
	 */
	public LDAPAuthResponse getMemberOfAttribute(String userName) {
		LOGGER.debug("LDAPAuthHandler getMemberOfAttribute");
		List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers",null).split(";"));
		List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
		for(GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
			try {
				SearchResult searchResult = getUserFromLDAP(gatewayConfiguration,userName);
				getAllLdapattributestofetch(gatewayConfiguration);
				HashMap<String,String> map = new HashMap<>();
				String attrValue = null;
				if(searchResult.getAttributes().get("memberof") != null)
				{
					Attributes attrs = searchResult.getAttributes();

					Attribute memberOf = attrs.get("memberof");
					// Values are joined without a trailing separator: "X" then "Y" give "X;Y". An
					// absent attribute gives "".
					for (Enumeration vals = memberOf.getAll(); vals.hasMoreElements();) {
						String attribute = (String) vals.nextElement();
						LOGGER.debug("Attribute : "+attribute);
						if(StringUtils.isEmpty(attrValue))
						{
							attrValue = attribute;
						}
						else {
							attrValue = attrValue + ";" + attribute;
						}
					}
					attrValue =  StringUtils.isNotBlank(attrValue)?attrValue:"";
					map.put("memberOf",attrValue);
				}
				else
				{
					map.put("memberOf", "");
				}


				String userDN = searchResult.getNameInNamespace();
				LOGGER.debug("distinguishedName: " + userDN);

				LDAPAuthResponse response = new LDAPAuthResponse();
				response.setAuthResult(1);
				response.setStatusCode("SUCCESS");
				response.setAction("LOGIN");
				response.setProfileAttributes(map);
				return response;
			} catch(Exception e) {
				LOGGER.debug("memberOf Attribute not found in LDAP: "+gatewayConfiguration.getIdentifier()+" for user "+userName);
			};
		}

		LDAPAuthResponse response = new LDAPAuthResponse();
		response.setAuthResult(0);
		response.setStatusCode("ERROR");
		response.setAction("LOGIN");
		return response;

	}
	public String getDomainNameFromUsername(String userName) {
		LOGGER.debug("LDAPAuthHandler getDomainNameFromUsername");
		String userDomainName = null;
		if(StringUtils.contains(userName, "\\")){
			LOGGER.debug("Username in domain\\username format");
			String[] splitName = userName.split("\\\\");
			userDomainName = StringUtils.isNotBlank(splitName[0]) ? splitName[0] : "";
			LOGGER.debug("Domain Name: " + userDomainName);
			return userDomainName;
		}
		else if(StringUtils.contains(userName, "@")){
			LOGGER.debug("Username in username@domain format");
			// StringUtils.split drops empty tokens, and only the second token is returned, so
			// "a@b@c" gives "b".
			String[] nameArray = StringUtils.split(userName, "@");
			String domainName = nameArray[1];
			LOGGER.debug("getDomainNameFromUsername for user: {}, domain: {}", userName, domainName);
			return domainName;
		}
		return null;
	}



	// Returns the LDAP auth result and status of binding as the user
	public LDAPAuthResponse verifyPassword(String serverName, String userDN, String password, Attributes userAttributes) throws NamingException {
		// Bind with found DN

		LDAPAuthResponse response = new LDAPAuthResponse();
		// The bind itself is the password check. getConnection throws on bad credentials, and the
		// catch below turns that into ERROR with the test-login message. A failed bind is
		// therefore reported through the response, not by throwing.
		try {
			// An empty password would make an unauthenticated bind, which many directories accept
			if (StringUtils.isEmpty(password))
				throw new NamingException("Empty password");
			// On success the context is closed at once, because only the outcome of the bind is
			// needed.
			DirContext ldapContext = getConnection(password, userDN, serverName);
			if (ldapContext != null) {
				response.setAuthResult(1);
				response.setStatusCode("SUCCESS");
				response.setAction("LOGIN");
				ldapContext.close();
			}
		} catch (Exception e) {
			response.setAuthResult(0);
			response.setStatusCode("ERROR");
			response.setAction("LOGIN");
			response.setStatusMessage(Messages.getMessage("gateway.test.login.error"));
		}
		return response;
	}

	/**
	 * Searches each configured search base for the user and returns the first match.
	 *
	 * @param userName
	 * @param ldapContext
	 * @param gatewayConfiguration
	 */
	public SearchResult getUser(String userName, DirContext ldapContext,GatewayConfiguration gatewayConfiguration) throws NamingException {

		// The configuration's search base may hold several bases separated by ";", which are tried
		// in order. The first base whose search returns an entry wins, and only the first entry of
		// that search is used. An error in one base is logged and the next base is tried; if none
		// yields an entry, a NamingException is thrown. The caller owns ldapContext and closes it.
		LOGGER.debug("LDAPAuthHandler getUser: " + userName);

		SearchResult searchResult = null;
		String searchBaseValue = gatewayConfiguration.getSearchBase();
		LOGGER.debug("Complete Value in Search Base : " + searchBaseValue);
		String[] searchBases = searchBaseValue != null ? searchBaseValue.split(";") : null;

		String[] returnedAtts = getLdapAttributestofetch(gatewayConfiguration);
		SearchControls searchControls = setSearchControls(returnedAtts);
		String searchFilter = gatewayConfiguration.getLdapSearchFilter();
		// Every "?" in the configured filter becomes the user name escaped for LDAP filters. With
		// filter "(uid=?)" and name "a*b" the result is "(uid=a\2ab)", so "*" in a name matches
		// literally, not as a wildcard.
		searchFilter = searchFilter.replace("?", LdapEncoder.filterEncode(userName));
		LOGGER.debug("searchFilter: " + searchFilter);

		for (int i =0; i< searchBases.length;i++) {
			LOGGER.debug("Search Base: " + searchBases[i]);
			try {
				// Wrapping the base as a one-component CompositeName keeps JNDI from reading "/"
				// characters in the DN as composite-name separators.
				Name searchBaseComposite = new CompositeName().add(searchBases[i]);
				NamingEnumeration<SearchResult> answer = ldapContext.search(searchBaseComposite,
						searchFilter, searchControls);
				LOGGER.debug("answer of searchBase {} and searchFiler {} and searchControls {} ,and, {} ", searchBases[i], searchFilter,
						searchControls.getReturningAttributes(),searchControls.getSearchScope());
				// An empty result makes next() throw; the catch below turns that into a move to
				// the next base.
				searchResult = answer.next();
				answer.close();
				return searchResult;
			} catch(Exception e) {
				LOGGER.error(e.getMessage(), e);
				LOGGER.debug("Could not get user in this base: "+searchBases[i]);
			};
		}
		if(searchResult==null)
			throw new NamingException("User could not be found");
		return searchResult;
	}

	/**
	 * Lists every user under each ";"-separated search base into BulkUploadLDAPUser records,
	 * paging 500 entries at a time. Username and email have accents stripped, and email falls back
	 * to userprincipalname; missing optional fields become "" or null. Groups are filled only when
	 * "sync.groups" is true, and generated passwords are set only when
	 * "sync.user.registration.enable" is true. The caller owns ldapContext, and this method leaves
	 * its paging request controls set.
	 */
	public List<BulkUploadLDAPUser> getUsers(String searchBase, LdapContext ldapContext,GatewayConfiguration gatewayConfiguration)
			throws NamingException, IOException {
		PasswordGenerator passwordGenerator = new PasswordGenerator();
		Boolean syncGroups = Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.groups"));

		String[] returnedAtts = getAllLdapattributestofetch(gatewayConfiguration);
		LOGGER.debug("Attributes to be fetched from LDAP " + returnedAtts.toString());

		SearchControls searchControls = setSearchControls(returnedAtts);

		String[] searchBases = searchBase.split(";");
		List<BulkUploadLDAPUser> usersList = new ArrayList<>();

		byte[] cookie = null;
		// The first request carries no cookie and is marked non-critical, so a server that does
		// not support paging can still answer.
		ldapContext.setRequestControls(new Control[] { new PagedResultsControl(500, false) });

		Attribute userNameLDAPAttribute=null, firstNameLDAPAttribute =null, lastNameLDAPAttribute =null, mailLDAPAttribute=null, telephoneNumberLDAPAttribute =null,groupLDAPAttribute = null;

		for (int i = 0; i < searchBases.length; i++) {
			LOGGER.debug("Search Base: " + searchBases[i]);
			String searchFilter = gatewayConfiguration.getLdapSearchFilter();
			// The group attribute defaults to memberof when none is configured.
			String groupAttribute = StringUtils.isBlank(gatewayConfiguration.getGroupAttribute()) ? "memberof" : gatewayConfiguration.getGroupAttribute();
			// With no configured filter, a built-in user filter is used. Otherwise each "?"
			// becomes "*", so "(uid=?)" turns into "(uid=*)" and matches every entry that has the
			// attribute.
			searchFilter = StringUtils.isBlank(searchFilter) ? "(&(objectClass=user)(!(userAccountControl:1.2.840.113556.1.4.803:=2)))" : searchFilter.replace('?', '*');

			do {
				NamingEnumeration<SearchResult> answer = ldapContext.search(searchBases[i], searchFilter,
						searchControls);
				while (answer.hasMoreElements()) {
					SearchResult searchResult = answer.next();
					if (searchResult != null) {
						Attributes attrs = searchResult.getAttributes();
						userNameLDAPAttribute = attrs.get(gatewayConfiguration.getUsernameAttribute());
						firstNameLDAPAttribute = attrs.get(gatewayConfiguration.getFirstNameAttribute());
						lastNameLDAPAttribute = attrs.get(gatewayConfiguration.getLastNameAttribute());
						mailLDAPAttribute = attrs.get(gatewayConfiguration.getEmailAttribute());
						if (mailLDAPAttribute == null) {
							mailLDAPAttribute = attrs.get("userprincipalname");
						}
						telephoneNumberLDAPAttribute = attrs.get(gatewayConfiguration.getPhoneAttribute());
						BulkUploadLDAPUser ldapUser = new BulkUploadLDAPUser();
						ldapUser.setUsername(
								userNameLDAPAttribute == null ? null
										: StringUtils.stripAccents(userNameLDAPAttribute.get(0).toString()));
						if(Boolean.valueOf(PropertiesRegistry.getPropertyForKey("sync.user.registration.enable")) == true) {
							String passcode = passwordGenerator.generatePassword();
							ldapUser.setEndUserPassword(passcode);
						}
						ldapUser.setFname(firstNameLDAPAttribute == null ? "" : firstNameLDAPAttribute.get(0).toString());
						ldapUser.setLname(lastNameLDAPAttribute == null ? "" : lastNameLDAPAttribute.get(0).toString());
						ldapUser.setPrimaryEmail(mailLDAPAttribute == null ? "" : StringUtils.stripAccents(mailLDAPAttribute.get(0).toString()));
						ldapUser.setPrimaryPhone(telephoneNumberLDAPAttribute == null ? null
								: telephoneNumberLDAPAttribute.get(0).toString());
						if (syncGroups && attrs.get(groupAttribute) != null)
						{
							// For memberof, each value is a group DN reduced to its first RDN
							// value by getGroups(Attribute). For any other attribute, the values
							// are joined, each followed by ";", into a single LDAPGroup, so values
							// "a" and "b" give one group named "a;b;".
							if (groupAttribute.equalsIgnoreCase("memberof")) {
								ldapUser.setGroups(getGroups(attrs.get(groupAttribute)));
							} else {
								NamingEnumeration groups = attrs.get(groupAttribute).getAll();
								List<LDAPGroup> ldapGroupList = new ArrayList<>();
								String groupAttributeValue = "";
								while (groups.hasMore()) {
									groupAttributeValue = groupAttributeValue + groups.next().toString() + ";";
								}
								ldapGroupList.add(new LDAPGroup(groupAttributeValue));
								ldapUser.setGroups(ldapGroupList);
							}
						}
						// Profile fields map the configured field names to attribute values. The
						// extra-attributes map is built only when extra LDAP attributes are
						// configured.
						ldapUser.setIdpUserProfileFields(getUserProfileFieldsForLdapAttributes(gatewayConfiguration.getIdpUserProfileFieldNames(),gatewayConfiguration.getIdpUserProfileFieldValues(),attrs));

						if (StringUtils.isNotBlank(gatewayConfiguration.getLdapAttributes())) {
							String[] ldapAttributes = getAllLdapattributestofetch(gatewayConfiguration);
							LinkedHashMap<String, String> map = getAttributeValueMapForLdapAttributes(ldapAttributes, searchResult);
							ldapUser.setExtraAttributes(map);
						}
						usersList.add(ldapUser);

					}
				}
				// After a page is read, the response control carries the cookie for the next page.
				// Later pages are requested as critical, and a null cookie ends the do-while for
				// this base.
				cookie = hasNextPage(ldapContext);
				ldapContext
						.setRequestControls(new Control[] { new PagedResultsControl(500, cookie, Control.CRITICAL) });
			} while (cookie != null);
		}

		return usersList;
	}

	/**
	 * Lists group entries matching (objectClass=group) under each ";"-separated base, paged like
	 * getUsers. Each group is named by the configuration's username attribute with accents
	 * stripped; entries without that attribute are skipped. The returned LDAPUsers carries only
	 * the groups list.
	 */
	public LDAPUsers getGroups(String searchBaseForGroups, LdapContext ldapContext,
							   GatewayConfiguration gatewayConfiguration) throws NamingException, IOException {
		String[] returnedAtts = getAllLdapattributestofetch(gatewayConfiguration);
		LOGGER.debug("Attributes to be fetched from LDAP {}", returnedAtts.toString());
		SearchControls searchControls = setSearchControls(returnedAtts);

		String[] searchBases = searchBaseForGroups.split(";");
		List<LDAPGroup> groupsList = new ArrayList<>();

		LDAPUsers ldapGroups = new LDAPUsers();
		byte[] cookie = null;
		ldapContext.setRequestControls(new Control[] { new PagedResultsControl(500, false) });

		Attribute groupNameLDAPAttribute=null;


		for (String searchBase : searchBases) {
			LOGGER.debug("Search Base: " + searchBase);
			String searchFilter = "(objectClass=group)";

			do {
				NamingEnumeration<SearchResult> answer = ldapContext.search(searchBase, searchFilter,
						searchControls);
				while (answer.hasMoreElements()) {
					SearchResult searchResult = answer.next();
					if (searchResult != null) {
						LOGGER.debug("Group found");
						Attributes attrs = searchResult.getAttributes();
						groupNameLDAPAttribute = attrs.get(gatewayConfiguration.getUsernameAttribute());
						LOGGER.debug("GROUPNAME {}", groupNameLDAPAttribute);
						if(groupNameLDAPAttribute!=null) {
							LDAPGroup ldapGroup = new LDAPGroup();
							ldapGroup.setName(StringUtils.stripAccents(groupNameLDAPAttribute.get(0).toString()));
							groupsList.add(ldapGroup);
						}
					}
				}
				cookie = hasNextPage(ldapContext);
				ldapContext
						.setRequestControls(new Control[] { new PagedResultsControl(500, cookie, Control.CRITICAL) });
			} while (cookie != null);
		}

		ldapGroups.setGroupsList(groupsList);
		return ldapGroups;
	}

	/**
	 * Reads the paged-results response control from the last search and returns its cookie, which
	 * JNDI gives as null once the server has no more entries. With no response controls at all it
	 * also returns null, which ends the caller's paging loop.
	 */
	public byte[] hasNextPage(LdapContext ldapContext) throws NamingException {
		byte[] cookie = null;
		Control[] controls = ldapContext.getResponseControls();
		if (controls != null) {
			for (int j = 0; j < controls.length; j++) {
				if (controls[j] instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[j];
					// The result size is the server's estimate, 0 when unknown, and only feeds the
					// log.
					int total = prrc.getResultSize();
					if (total != 0) {
						LOGGER.debug("***************** END-OF-PAGE (total : " + total + ") *****************");
					} else {
						LOGGER.debug("***************** END-OF-PAGE (total: unknown) ***************");
					}
					cookie = prrc.getCookie();

				}
			}
			return cookie;
		} else {
			LOGGER.debug("No controls were sent from the server");
			return null;
		}
	}
	/**
	 * Tries each configuration in order: finds the user with the bind account, then replaces
	 * UnicodePwd on the found DN, returning at the first success. Any failure, including a
	 * directory refusing the change, moves on to the next configuration. If all fail, an
	 * UPDATE_PASSWORD ERROR response is returned.
	 */
	public LDAPAuthResponse updatePassword(LDAPAuthRequest request) {
		LOGGER.debug("updatePassword for {}", request.getUserName());

		List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers",null).split(";"));
		List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
		for(GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
			try {
				DirContext ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(), gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
				SearchResult searchResult = getUser(request.getUserName(), ldapContext, gatewayConfiguration);
				final String distinguishedName = searchResult.getNameInNamespace();
				LOGGER.debug("updating password of user distinguishedName : {}", distinguishedName);
				// The value written is the new password wrapped in double quotes and encoded as
				// UTF-16LE. For example, "pw" becomes the 8 bytes of "\"pw\"".
				final String quotedPassword = "\"" + request.getUpdatedPassword() + "\"";

				final ModificationItem[] mods = new ModificationItem[1];
				// REPLACE_ATTRIBUTE sets the value outright, so the old password is not needed.
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						new BasicAttribute("UnicodePwd", quotedPassword.getBytes(StandardCharsets.UTF_16LE)));
				ldapContext.modifyAttributes(distinguishedName, mods);
				LDAPAuthResponse response = new LDAPAuthResponse();
				response.setAuthResult(1);
				response.setStatusCode("SUCCESS");
				response.setAction("UPDATE_PASSWORD");
				LOGGER.debug("Updated password in AD");
				return response;
			}catch(Exception e) {
				LOGGER.error(e);
				LOGGER.debug("Could not get user in this base: {}", gatewayConfiguration.getSearchBase());
			}
		}
		LOGGER.debug("updatePassword failed for {}", request.getUserName());
		LDAPAuthResponse response = new LDAPAuthResponse();
		response.setAuthResult(0);
		response.setStatusCode("ERROR");
		response.setAction("UPDATE_PASSWORD");
		return response;
	}

	/**
	 * Creates the user only in the first configuration listed by "ldap.identifiers", bound as that
	 * configuration's service account. Any failure in binding or creation becomes an "ADD USER"
	 * ERROR response.
	 */
	public LDAPAuthResponse addNewUser(LDAPAuthRequest request) throws IOException, NamingException {
		String allLdapIdentifiers = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null);
		List<String> ldapIdentifiers = Arrays.asList(allLdapIdentifiers.split(";"));
		List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
		GatewayConfiguration gatewayConfiguration = gatewayConfigurationList.get(0);
		try {
			DirContext ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(), gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
			LOGGER.debug("Add New User Bind Successfull...");
			createSubcontextFromContext(ldapContext, new LDAPUser(request), gatewayConfiguration);
			return new LDAPAuthResponse("ADD USER", "SUCCESS", null, null, 1);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return new LDAPAuthResponse("ADD USER", "ERROR", null, null, 0);
		}

	}

	/**
	 * Tries configurations in order and updates the first entry matched by the filter, with "?"
	 * replaced by the escaped username. Unlike getUser, the configured search base is used whole,
	 * not split on ";". One try wraps the whole loop, so an exception in any configuration ends
	 * with ERROR instead of trying the next. Only the DN is needed, so the search returns entryDN
	 * alone.
	 */
	public LDAPAuthResponse updateUser(LDAPAuthRequest request, String username) throws NamingException {
		List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
		List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
		try {
			for (GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
				DirContext ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(), gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
				LOGGER.debug("Edit User Bind Successfull...");
				String searchBase = gatewayConfiguration.getSearchBase();
				String searchFilter = gatewayConfiguration.getLdapSearchFilter();
				searchFilter = searchFilter.replace("?", LdapEncoder.filterEncode(username));
				String[] returnedAtts = {"entryDN"};
				SearchControls searchControls = setSearchControls(returnedAtts);
				LOGGER.debug("Search Filter after replacement: " + searchFilter);
				NamingEnumeration<SearchResult> answer = ldapContext.search(searchBase, searchFilter, searchControls);

				if (answer.hasMore()) {
					SearchResult searchResult = answer.next();
					String dn = searchResult.getNameInNamespace();
					updateUserInLdap(ldapContext, dn, request, gatewayConfiguration, username);

					return new LDAPAuthResponse("EDIT USER", "SUCCESS", null, null, 1);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return new LDAPAuthResponse("EDIT USER", "ERROR", null, null, 0);
	}

	/**
	 * Finds the entry exactly as updateUser does and removes it with destroySubcontext at the
	 * found DN. An exception in any configuration ends the loop with a "DELETE USER" ERROR, and so
	 * does having no configuration match.
	 */
	public LDAPAuthResponse deleteUser(String username) {
		List<String> ldapIdentifiers = Arrays.asList(gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null).split(";"));
		List<GatewayConfiguration> gatewayConfigurationList = gatewayConfigurationHandler.getGatewayConfigurationList(ldapIdentifiers);
		try {
			for (GatewayConfiguration gatewayConfiguration : gatewayConfigurationList) {
				DirContext ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(), gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
				LOGGER.debug("Delete User Bind Successfull...");
				String searchBase = gatewayConfiguration.getSearchBase();
				String searchFilter = gatewayConfiguration.getLdapSearchFilter();
				searchFilter = searchFilter.replace("?", LdapEncoder.filterEncode(username));
				String[] returnedAtts = {"entryDN"};
				SearchControls searchControls = setSearchControls(returnedAtts);
				LOGGER.debug("Search Filter after replacement: " + searchFilter);
				NamingEnumeration<SearchResult> answer = ldapContext.search(searchBase, searchFilter, searchControls);

				if (answer.hasMore()) {
					SearchResult searchResult = answer.next();
					String dn = searchResult.getNameInNamespace();
					LOGGER.debug("DistinguishedName of User Found: " + dn);
					ldapContext.destroySubcontext(dn);
					return new LDAPAuthResponse("DELETE USER", "SUCCESS", null, null, 1);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return new LDAPAuthResponse("DELETE USER", "ERROR", null, null, 0);
	}

	/**
	 * Bulk-creates users through the configuration built from encrypted properties, not the
	 * handler's list. A failed bind returns a "BIND" ERROR, and an empty list returns success with
	 * the zero-count message. Each user is decrypted in place and created; one user's failure is
	 * only logged, so 3 users with one failure read "Successfully provisioned 2 users out of 3 in
	 * LDAP".
	 */
	public LDAPAuthResponse addNewUsers(LDAPUsers ldapUsers) throws IOException, NamingException {

		GatewayConfiguration gatewayConfiguration = getGatewayConfiguration();
		DirContext ldapContext;
		int addedUsersCount=0,totalUsers=0;
		try {
			// If getGatewayConfiguration left the server, DN or password null, getConnection
			// throws here, and the catch reports it as a bind failure.
			ldapContext = getConnection(gatewayConfiguration.getBindAccountPassword(), gatewayConfiguration.getBindAccountDN(), gatewayConfiguration.getLdapServer());
			LOGGER.debug("Add New User Bind Successfull...");
			totalUsers = ldapUsers.getUsersList().size();
		}
		catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			LDAPAuthResponse response = new LDAPAuthResponse();
			response.setAction("BIND");
			response.setAuthResult(0);
			response.setStatusCode("ERROR");
			return response;
		}
		if(totalUsers == 0) {
			return new LDAPAuthResponse("ADD USER", "SUCCESS", Messages.getMessage("gateway.provisioning.users.count.zero"), null, 1);

		}
		for(LDAPUser request: ldapUsers.getUsersList()) {
			// Decryption overwrites the request's fields, so the same LDAPUsers object must not
			// pass through here twice.
			decryptLDAPAuthRequest(request);
			try {
				createSubcontextFromContext(ldapContext, request, gatewayConfiguration);
				addedUsersCount++;
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return new LDAPAuthResponse("ADD USER", "SUCCESS", "Successfully provisioned "+addedUsersCount+ " users out of "+totalUsers+" in LDAP", null, 1);
	}

	/**
	 * Turns a dotted domain into dc components. "a.b.c" first gives ",dc=a,dc=b,dc=c", and
	 * substring(1) drops the leading comma to leave "dc=a,dc=b,dc=c".
	 */
	public String getSearchBase(String domainName){
		String searchBase = "";
		for ( String retval: domainName.split("\\.") )
		{
			searchBase += ",dc=" + retval;
		}
		searchBase = searchBase.substring(1);
		return searchBase;
	}

	/**
	 * Builds a DN under cn=Users: "jdoe" in "a.b" gives "cn=jdoe,cn=Users,dc=a,dc=b".
	 * Rdn.escapeValue escapes characters such as "," so the name stays a single RDN value.
	 */
	public String getDistinguishedName(String domainName,String username) {
		String searchBase = "cn="+Rdn.escapeValue(username)+",cn=Users";
		for ( String retval: domainName.split("\\.") )
		{
			searchBase += ",dc=" + retval;
		}
		return searchBase;
	}

	/**
	 * Derives the dotted domain from the dc components of the bind DN in the encrypted-property
	 * configuration.
	 */
	public String getDomainName() {
		GatewayConfiguration gatewayConfiguration = getGatewayConfiguration();
		String bindAccountDN = gatewayConfiguration.getBindAccountDN();

		List<String> allMatches = new ArrayList<String>();
		// Each match is one character followed by "dc=" and a word. For "cn=svc,dc=a,dc=b"
		// (lowercased first) the matches are ",dc=a" and ",dc=b"; they lose ",dc=" and are joined
		// to "a.b.", then the trailing dot is cut to give "a.b". With no match the string is
		// empty, and substring(0, -1) throws.
		String pattern = "(.dc\\=\\w+)";
		Matcher m = Pattern.compile(pattern).matcher(bindAccountDN.toLowerCase());
		while (m.find()) {
			allMatches.add(m.group());
		}
		LOGGER.debug("Size: " + allMatches.size());
		String domainName = "";
		for (int i = 0; i < allMatches.size(); i++) {
			domainName += allMatches.get(i).replaceAll("\\,dc\\=", "") + ".";
		}
		domainName = domainName.substring(0, domainName.length() - 1);
		LOGGER.debug("domainName: " + domainName);
		return domainName;
	}

	// Builds the gateway configuration from the encrypted properties
	GatewayConfiguration getGatewayConfiguration() {

		// Each field is decrypted from its own property with the one loaded key. If any step
		// throws, the remaining fields stay unset and the partly filled configuration is still
		// returned.
		GatewayConfiguration gatewayConfiguration = new GatewayConfiguration();
		try {
			String encryptionKey = EncryptionUtils.loadKey();
			gatewayConfiguration.setLdapServer(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.server"), encryptionKey));
			gatewayConfiguration.setBindAccountDN(EncryptionUtils.decrypt2(
					PropertiesRegistry.getPropertyForKey("ldap.bind.account.distinguished.name"), encryptionKey));
			gatewayConfiguration.setBindAccountPassword(EncryptionUtils.decrypt2(
					PropertiesRegistry.getPropertyForKey("ldap.bind.account.password"), encryptionKey));
			gatewayConfiguration.setDnAttribute(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.dn.attribute"), encryptionKey));
			gatewayConfiguration.setLdapSearchFilter(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.search.filter"), encryptionKey));
			gatewayConfiguration.setFirstNameAttribute(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.first.name.attribute"), encryptionKey));
			gatewayConfiguration.setLastNameAttribute(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.last.name.attribute"), encryptionKey));
			gatewayConfiguration.setEmailAttribute(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.email.attribute"), encryptionKey));
			gatewayConfiguration.setPhoneAttribute(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.phone.attribute"), encryptionKey));
			gatewayConfiguration.setUsernameAttribute(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.username.attribute"), encryptionKey));
			gatewayConfiguration.setSearchBase(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.search.base"), encryptionKey));
			gatewayConfiguration.setLdapAttributes(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.search.attributes"), encryptionKey));
			gatewayConfiguration.setGroupAttribute(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.group.attributes"), encryptionKey));
			gatewayConfiguration.setDomainName(EncryptionUtils
					.decrypt2(PropertiesRegistry.getPropertyForKey("ldap.domain.name"), encryptionKey));
		} catch(Exception e)  {
			LOGGER.error(e.getMessage(),e);
		}
		return gatewayConfiguration;
	}

	/**
	 * Replaces the user name, first name, mail, phone and surname with their decrypted values,
	 * changing the LDAPUser in place.
	 */
	public void decryptLDAPAuthRequest(LDAPUser request) {
		String encryptionKey = EncryptionUtils.loadKey();
		request.setUserName(EncryptionUtils.decrypt2(request.getUserName(), encryptionKey));
		request.setfName(EncryptionUtils.decrypt2(request.getfName(), encryptionKey));
		request.setMail(EncryptionUtils.decrypt2(request.getMail(), encryptionKey));
		request.setPhone(EncryptionUtils.decrypt2(request.getPhone(), encryptionKey));
		request.setUserSn(EncryptionUtils.decrypt2(request.getUserSn(), encryptionKey));
	}


	public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
		this.gatewayConfigurationHandler = gatewayConfigurationHandler;
	}

	/**
	 * Builds an ordered list of attribute names. It starts with the six configured names, each
	 * falling back to a default when blank, then adds pwdLastSet, the ";"-separated extra
	 * attributes and the profile field values. Duplicates are kept, and
	 * getAttributeValueMapForLdapAttributes orders its keys by this list.
	 */
	public String[] getAllLdapattributestofetch(GatewayConfiguration gatewayConfiguration) {
		List<String> returnedAttributes = new ArrayList<String>();

		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getFirstNameAttribute()) ? gatewayConfiguration.getFirstNameAttribute() : "givenName");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getLastNameAttribute()) ? gatewayConfiguration.getLastNameAttribute() : "sn");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getEmailAttribute()) ? gatewayConfiguration.getEmailAttribute() : "mail");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getUsernameAttribute()) ? gatewayConfiguration.getUsernameAttribute() : "samaccountname");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getPhoneAttribute()) ? gatewayConfiguration.getPhoneAttribute() : "telephonenumber");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getGroupAttribute()) ? gatewayConfiguration.getGroupAttribute() : "memberof");
		returnedAttributes.add("pwdLastSet");
		if (StringUtils.isNotBlank(gatewayConfiguration.getLdapAttributes())) {
			Collections.addAll(returnedAttributes, gatewayConfiguration.getLdapAttributes().split(";"));
		}

		// The names list is checked, but the values list is what gets added: the values are LDAP
		// attribute names, while the names are the profile keys.
		if(gatewayConfiguration.getIdpUserProfileFieldNames() !=null)
			returnedAttributes.addAll(gatewayConfiguration.getIdpUserProfileFieldValues());
		return returnedAttributes.toArray(new String[0]);
	}

	/**
	 * Gathers the same names as getAllLdapattributestofetch, but into a set seeded with
	 * getDefaultAttributes. So the six default names are requested even when other names are
	 * configured, duplicates collapse, and the order is not fixed. getUser searches with this set.
	 */
	public String[] getLdapAttributestofetch(GatewayConfiguration gatewayConfiguration) {
		Set<String> returnedAttributes = getDefaultAttributes();

		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getFirstNameAttribute()) ? gatewayConfiguration.getFirstNameAttribute() : "givenName");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getLastNameAttribute()) ? gatewayConfiguration.getLastNameAttribute() : "sn");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getEmailAttribute()) ? gatewayConfiguration.getEmailAttribute() : "mail");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getUsernameAttribute()) ? gatewayConfiguration.getUsernameAttribute() : "samaccountname");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getPhoneAttribute()) ? gatewayConfiguration.getPhoneAttribute() : "telephonenumber");
		returnedAttributes.add(StringUtils.isNotBlank(gatewayConfiguration.getGroupAttribute()) ? gatewayConfiguration.getGroupAttribute() : "memberof");
		returnedAttributes.add("pwdLastSet");
		if (StringUtils.isNotBlank(gatewayConfiguration.getLdapAttributes())) {
			Collections.addAll(returnedAttributes, gatewayConfiguration.getLdapAttributes().split(";"));
		}

		if(!gatewayConfiguration.getIdpUserProfileFieldNames().isEmpty())
			returnedAttributes.addAll(gatewayConfiguration.getIdpUserProfileFieldValues());

		return returnedAttributes.toArray(new String[0]);
	}

	/**
	 * Returns only the attribute names actually configured, lowercased, with no defaults,
	 * pwdLastSet or extra attributes. A configuration with none of them set gives an empty array.
	 */
	public String[] getConfiguredAttributesFromGatewayConfiguration(GatewayConfiguration gatewayConfiguration) {
		List<String> returnedAttributes = new ArrayList<String>();

		if (StringUtils.isNotBlank(gatewayConfiguration.getFirstNameAttribute())) {
			returnedAttributes.add(gatewayConfiguration.getFirstNameAttribute().toLowerCase());
		}
		if (StringUtils.isNotBlank(gatewayConfiguration.getLastNameAttribute())) {
			returnedAttributes.add(gatewayConfiguration.getLastNameAttribute().toLowerCase());
		}
		if (StringUtils.isNotBlank(gatewayConfiguration.getEmailAttribute())) {
			returnedAttributes.add(gatewayConfiguration.getEmailAttribute().toLowerCase());
		}
		if (StringUtils.isNotBlank(gatewayConfiguration.getUsernameAttribute())) {
			returnedAttributes.add(gatewayConfiguration.getUsernameAttribute().toLowerCase());
		}
		if (StringUtils.isNotBlank(gatewayConfiguration.getPhoneAttribute())) {
			returnedAttributes.add(gatewayConfiguration.getPhoneAttribute().toLowerCase());
		}
		if (StringUtils.isNotBlank(gatewayConfiguration.getGroupAttribute())) {
			returnedAttributes.add(gatewayConfiguration.getGroupAttribute().toLowerCase());
		}

		return returnedAttributes.toArray(new String[0]);
	}

	/**
	 * The two lists are parallel: the value at index i names the LDAP attribute, and the name at
	 * index i is its map key. The names list therefore needs an entry for every value.
	 * Multi-valued attributes are joined with ";" without a trailing separator, and absent
	 * attributes give "". Accents are stripped from every value, including the converted GUID and
	 * SID.
	 */
	public Map<String, String> getUserProfileFieldsForLdapAttributes(List<String> userProfileFieldNames, List<String> userProfileFieldValues, Attributes attrs) throws NamingException {
		Map<String, String> map = new HashMap<>();
		for(int i=0;i<userProfileFieldValues.size();i++) {
			String attr = userProfileFieldValues.get(i);
			String attrValue = "";
			if (attrs.get(attr) != null)
			{
				NamingEnumeration<?> attributeResult = attrs.get(attr).getAll();
				List<String> attrValueList = new ArrayList<>();
				while(attributeResult.hasMore())
				{
					attrValueList.add(attributeResult.next().toString());
				}
				attrValue = StringUtils.join(attrValueList,";");
				LOGGER.debug("Attribute Value for {} is {}", attr, attrValue);
				if(StringUtils.equalsIgnoreCase(attr,"objectguid"))
				{
					// The raw bytes are available because getConnection marks objectGuid and
					// objectSid as binary. The GUID is Base64-encoded and the SID converted to its
					// textual form by LdapUtils.
					byte[] objectGuidBytes = (byte[]) attrs.get("objectGUID").get();
					attrValue = Base64.encodeBase64String(objectGuidBytes);
					LOGGER.debug("Base64 Encoded ImmutableID: {}",attrValue);
				} else if(StringUtils.equalsIgnoreCase(attr,"objectsid")) {
					byte[] objectSidBytes =  (byte[]) attrs.get("objectsid").get();
					attrValue = LdapUtils.convertBinarySidToString(objectSidBytes);
					LOGGER.debug("Processed ObjectSID: {}",attrValue);
				}
			}
			map.put(userProfileFieldNames.get(i), StringUtils.stripAccents(attrValue));
		}
		return map;
	}

	/**
	 * Returns one entry per requested attribute, in request order, keyed by the lowercased name;
	 * objectsid keeps the caller's casing. Multi-valued attributes are joined with ";": "x" and
	 * "y" give "x;y;", and the last character is cut to leave "x;y". Accents are stripped, and an
	 * attribute the entry lacks maps to "". objectGUID becomes Base64 and objectSid its textual
	 * form, both without accent stripping.
	 */
	public LinkedHashMap<String, String> getAttributeValueMapForLdapAttributes(String[] ldapAttributes, SearchResult searchResult) throws NamingException {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for (String attr : ldapAttributes) {
			if (searchResult.getAttributes().get(attr) != null) {
				NamingEnumeration attributeResult = searchResult.getAttributes().get(attr).getAll();
				String attrValue = "";
				while (attributeResult.hasMore()) {
					attrValue = attrValue + attributeResult.next().toString() + ";";
				}
				LOGGER.debug("Attribute Value for " + attr + " is " + attrValue);
				if(StringUtils.equalsIgnoreCase(attr,"objectguid")) {
					LOGGER.debug("Immutable ID found. Updating");
					byte[] objectGuidBytes = (byte[]) searchResult.getAttributes().get("objectGUID").get();
					attrValue = Base64.encodeBase64String(objectGuidBytes);
					LOGGER.debug("Base64 Encoded ImmutableID "+attrValue);
					map.put(StringUtils.lowerCase(attr),attrValue);
				} else if(StringUtils.equalsIgnoreCase(attr,"objectsid")) {
					LOGGER.info("Object SID. Process and set value");
					byte[] objectSidBytes =  (byte[]) searchResult.getAttributes().get("objectsid").get();
					attrValue = LdapUtils.convertBinarySidToString(objectSidBytes);
					LOGGER.debug("Processed ObjectSID " +attrValue);
					map.put(attr, attrValue);
				}
				else {
					map.put(StringUtils.lowerCase(attr),StringUtils.stripAccents(attrValue.substring(0,attrValue.length()-1)));
				}
			}
			else {
				map.put(StringUtils.lowerCase(attr), "");
			}
		}
		return map;
	}

	/**
	 * Reduces each group DN to the value of its first RDN. "CN=Sales,OU=Groups,DC=a" splits on ","
	 * to "CN=Sales" and then on "=" to "Sales". A null attribute gives an empty list.
	 */
	public List<LDAPGroup> getGroups(Attribute groupAttribute) throws NamingException {
		List<LDAPGroup> groups = new ArrayList<>();
		if (groupAttribute != null) {
			NamingEnumeration userGroups = groupAttribute.getAll();
			while (userGroups.hasMore()) {
				String group = userGroups.next().toString();
				String actualGroup = group.split(",")[0].split("=")[1];
				LOGGER.debug("Current Group : " + actualGroup);
				groups.add(new LDAPGroup(actualGroup));
			}
		}
		return groups;
	}

	/**
	 * Builds a user entry with objectclasses top, person, organizationalperson and user. The
	 * configured username attribute and cn both get the user name. Mail goes to the configured
	 * email attribute unless that attribute is userPrincipalName, in which case it goes to "mail".
	 * userPrincipalName becomes "user@domain" whenever a domain name is configured.
	 */
	public void createSubcontextFromContext(DirContext ldapContext, LDAPUser request,GatewayConfiguration gatewayConfiguration) throws NamingException {

		Attributes newAttributes = new BasicAttributes(true); // case-ignore

		Attribute oc = new BasicAttribute("objectclass");
		//Values to objectclass
		oc.add("top");
		oc.add("person");
		oc.add("organizationalperson");
		oc.add("user");
		newAttributes.put(oc );

		//Adding attributes
		String userDomain = gatewayConfiguration.getDomainName();
		// username
		newAttributes.put(new BasicAttribute(gatewayConfiguration.getUsernameAttribute(), request.getUserName()));
		// full name, else the username
		newAttributes.put(new BasicAttribute("cn", request.getUserName()));
		// Putting the attribute again replaces the earlier cn, since both share the id "cn". The
		// name attributes are set only when both parts are present.
		if(!StringUtils.isBlank(request.getfName()) && !StringUtils.isBlank(request.getUserSn()) ){
			newAttributes.put (new BasicAttribute("cn",request.getfName()+" "+request.getUserSn()));
			newAttributes.put (new BasicAttribute(gatewayConfiguration.getLastNameAttribute(),request.getUserSn()));
			newAttributes.put (new BasicAttribute(gatewayConfiguration.getFirstNameAttribute(),request.getfName()));
		}
		//Email
		if(!StringUtils.isBlank(request.getMail()) && !StringUtils.equalsIgnoreCase(gatewayConfiguration.getEmailAttribute(), "userPrincipalName")){
			newAttributes.put(new BasicAttribute(gatewayConfiguration.getEmailAttribute(),request.getMail()));
		}
		else if(!StringUtils.isBlank(request.getMail())){
			newAttributes.put(new BasicAttribute("mail",request.getMail()));
		}
		if(!StringUtils.isBlank(userDomain))
		{
			newAttributes.put(new BasicAttribute("userPrincipalName", request.getUserName()+"@"+userDomain));
		}

		//Phone Number
		if(!StringUtils.isBlank(request.getPhone())){
			newAttributes.put(new BasicAttribute("telephonenumber",request.getPhone()));
		}

		// The RDN uses the final cn, escaped. First name "Ann", surname "Lee" and bases
		// "ou=x,dc=a;ou=y,dc=a" give "CN=Ann Lee,ou=x,dc=a". createSubcontext throws if an entry
		// already exists at that DN.
		String partialDn = "CN="+Rdn.escapeValue(newAttributes.get("cn").get(0));
		// New users go under the first of the search bases, which are separated by ";"
		String entryDN= partialDn+","+gatewayConfiguration.getSearchBase().split(";")[0];

		LOGGER.debug("entryDN :"+entryDN);
		// This will create new subcontext in ldap directory for new users
		ldapContext.createSubcontext(entryDN, newAttributes);
	}

	/**
	 * Replaces last name, phone and first name on the entry at the given DN, each only when the
	 * request value is non-empty; phone also needs a configured phone attribute. REPLACE_ATTRIBUTE
	 * drops all earlier values of each attribute. The request fields must be non-null, since
	 * isEmpty is called on them. If nothing qualifies, modifyAttributes is still called with no
	 * items.
	 */
	public void updateUserInLdap(DirContext connection, String distinguishedName, LDAPAuthRequest request,GatewayConfiguration gatewayConfiguration, String username) throws NamingException {
		List<Attribute> modList = new ArrayList<>();
		if(!request.getUserSn().isEmpty()) {
			modList.add(new BasicAttribute(gatewayConfiguration.getLastNameAttribute(), request.getUserSn()));
		}

		//Phone Number
		if(!request.getPhone().isEmpty() && !gatewayConfiguration.getPhoneAttribute().isEmpty()){
			modList.add(new BasicAttribute(gatewayConfiguration.getPhoneAttribute(),request.getPhone()));
		}

		//First name
		if(!request.getfName().isEmpty()) {
			modList.add(new BasicAttribute(gatewayConfiguration.getFirstNameAttribute(), request.getfName()));
		}

		List<ModificationItem> mods = new ArrayList<ModificationItem>();
		for(Attribute mod:modList) {
			mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod));
		}
		connection.modifyAttributes(distinguishedName, mods.toArray(new ModificationItem[0]));
	}
	/**
	 * Every search built here covers the whole subtree under the base and returns only the listed
	 * attributes. getUser, getUsers, getGroups, updateUser and deleteUser all use it.
	 */
	private SearchControls setSearchControls(String[] returnedAtts) {
		SearchControls searchControls = new SearchControls();
		searchControls.setReturningAttributes(returnedAtts);
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return searchControls;
	}
}
