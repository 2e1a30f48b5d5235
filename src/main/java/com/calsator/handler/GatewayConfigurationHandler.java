/*
 * Saves, reads and deletes LDAP directory configurations in the settings file, with each value
 * encrypted under a prefix that names its directory. Adding, updating or deleting a directory
 * writes its keys, adjusts the raw, unencrypted "ldap.identifiers" list where needed, and then
 * copies whichever directory is first in that list onto the unprefixed keys. Reads decrypt all the
 * keys of one identifier into a new GatewayConfiguration, and getGatewayConfigurationFromRequest
 * builds one from form parameters. KEYS fixes the order that reading and saving share.
 */
package com.calsator.handler;

import com.calsator.dto.GatewayConfiguration;
import com.calsator.util.EncryptionUtils;
import com.calsator.util.PropertiesRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the LDAP directory configurations in the settings, each value encrypted under
 * "&lt;identifier&gt;.&lt;key&gt;", and the identifiers in "ldap.identifiers" separated by ";". The first
 * directory is also kept under the plain keys that LDAPAuthHandler.getGatewayConfiguration reads.
 */
public class GatewayConfigurationHandler {

	static final Logger LOGGER = LogManager.getLogger(GatewayConfigurationHandler.class);

	/**
	 * The index of each key is the index of its value in getGatewayConfigurationForIdentifier and
	 * saveConfiguration, so a key added or moved here must move in both arrays as well. Index 15
	 * is the identifier.
	 */
	private static final String[] KEYS = { "ldap.server", "ldap.bind.account.distinguished.name", "ldap.bind.account.password",
			"ldap.dn.attribute", "ldap.search.filter", "ldap.first.name.attribute", "ldap.last.name.attribute", "ldap.email.attribute",
			"ldap.phone.attribute", "ldap.username.attribute", "ldap.search.base", "ldap.search.attributes", "ldap.group.attributes",
			"ldap.domain.name", "ldap.search.base.groups", "ldap.identifier", "ldap.idp.user.profile.field.names",
			"ldap.idp.user.profile.field.values", "ldap.add.to.scheduler" };

	public boolean isConfigured() {
		// The ';' separators are stripped first, so a list such as ";;" with no names in it counts
		// as not configured, just as a missing key does.
		return StringUtils.isNotBlank(StringUtils.remove(getPropertyForKey("ldap.identifiers", null), ';'));
	}

	/**
	 * Decrypts the value with the key when one is given, else returns it as stored.
	 */
	public String getPropertyForKey(String key, String encryptionKey) {
		String value = PropertiesRegistry.getPropertyForKey(key);
		// A null key returns the stored text unchanged, which is how the plain "ldap.identifiers"
		// list is read. An empty stored value decrypts to "".
		return encryptionKey == null ? value : EncryptionUtils.decrypt2(value, encryptionKey);
	}

	public GatewayConfiguration getGatewayConfigurationForIdentifier(String identifier) {
		// loadKey makes and saves a key if none exists yet.
		String encryptionKey = EncryptionUtils.loadKey();
		String[] values = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// For the identifier "corp", this reads "corp.ldap.server",
			// "corp.ldap.bind.account.distinguished.name" and so on.
			values[i] = getPropertyForKey(identifier + "." + KEYS[i], encryptionKey);
		}
		GatewayConfiguration configuration = new GatewayConfiguration();
		configuration.setLdapServer(values[0]);
		configuration.setBindAccountDN(values[1]);
		configuration.setBindAccountPassword(values[2]);
		configuration.setDnAttribute(values[3]);
		configuration.setLdapSearchFilter(values[4]);
		configuration.setFirstNameAttribute(values[5]);
		configuration.setLastNameAttribute(values[6]);
		configuration.setEmailAttribute(values[7]);
		configuration.setPhoneAttribute(values[8]);
		configuration.setUsernameAttribute(values[9]);
		configuration.setSearchBase(values[10]);
		configuration.setLdapAttributes(values[11]);
		configuration.setGroupAttribute(values[12]);
		configuration.setDomainName(values[13]);
		configuration.setSearchBaseForGroups(values[14]);
		// The identifier comes from the argument rather than from the stored values[15].
		configuration.setIdentifier(identifier);
		configuration.setIdpUserProfileFieldNames(values[16]);
		configuration.setIdpUserProfileFieldValues(values[17]);
		// This is true only for the text "true" in any case, so a cleared value (decrypted as "")
		// reads as false.
		configuration.setAddToScheduler(Boolean.valueOf(values[18]));
		return configuration;
	}

	public List<GatewayConfiguration> getGatewayConfigurationList(List<String> ldapIdentifiers) {
		List<GatewayConfiguration> configurations = new ArrayList<>();
		for (String identifier : ldapIdentifiers) {
			// Blank entries are skipped, since splitting an empty list yields [""].
			if (StringUtils.isNotBlank(identifier)) {
				configurations.add(getGatewayConfigurationForIdentifier(identifier));
			}
		}
		return configurations;
	}

	/**
	 * The first directory whose domain name equals the given one, ignoring case, or null.
	 */
	public GatewayConfiguration getGatewayConfigurationForDomain(String domainName) {
		// Each call reads and decrypts every directory again, and the first match in list order
		// wins.
		for (GatewayConfiguration configuration : getGatewayConfigurationList(getIdentifiers())) {
			if (StringUtils.equalsIgnoreCase(configuration.getDomainName(), domainName)) {
				return configuration;
			}
		}
		return null;
	}

	public GatewayConfiguration getGatewayConfigurationFromRequest(HttpServletRequest request) {
		GatewayConfiguration configuration = new GatewayConfiguration();
		// Every text field is trimmed except the bind password, which keeps any spaces as they
		// were typed.
		configuration.setIdentifier(StringUtils.trim(request.getParameter("identifier")));
		configuration.setLdapServer(StringUtils.trim(request.getParameter("ldapServer")));
		configuration.setBindAccountDN(StringUtils.trim(request.getParameter("bindAccountDN")));
		configuration.setBindAccountPassword(request.getParameter("bindAccountPassword"));
		configuration.setSearchBase(StringUtils.trim(request.getParameter("searchBase")));
		configuration.setSearchBaseForGroups(StringUtils.trim(request.getParameter("searchBaseForGroups")));
		configuration.setLdapSearchFilter(StringUtils.trim(request.getParameter("ldapSearchFilter")));
		configuration.setDnAttribute(StringUtils.trim(request.getParameter("dnAttribute")));
		configuration.setUsernameAttribute(StringUtils.trim(request.getParameter("usernameAttribute")));
		configuration.setFirstNameAttribute(StringUtils.trim(request.getParameter("firstNameAttribute")));
		configuration.setLastNameAttribute(StringUtils.trim(request.getParameter("lastNameAttribute")));
		configuration.setEmailAttribute(StringUtils.trim(request.getParameter("emailAttribute")));
		configuration.setPhoneAttribute(StringUtils.trim(request.getParameter("phoneAttribute")));
		configuration.setGroupAttribute(StringUtils.trim(request.getParameter("groupAttribute")));
		configuration.setDomainName(StringUtils.trim(request.getParameter("domainName")));
		configuration.setLdapAttributes(StringUtils.trim(request.getParameter("ldapAttributes")));
		// A missing parameter gives null, and Boolean.valueOf(null) is false.
		configuration.setAddToScheduler(Boolean.valueOf(request.getParameter("addToScheduler")));
		configuration.setIdpUserProfileFieldNames(getParameterList(request, "idpUserProfileFieldNames"));
		configuration.setIdpUserProfileFieldValues(getParameterList(request, "idpUserProfileFieldValues"));
		return configuration;
	}

	private List<String> getParameterList(HttpServletRequest request, String name) {
		String[] values = request.getParameterValues(name);
		// The values are copied into an ArrayList so that the caller gets a list it can modify. A
		// missing parameter gives an empty list.
		return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
	}

	public void addLdapGatewayConfiguration(String identifier, GatewayConfiguration configuration) {
		configuration.setIdentifier(identifier);
		// The directory's keys are written before its identifier is listed.
		saveConfiguration(identifier + ".", configuration);
		// getIdentifiers returns a fixed-size list, so it is copied before add.
		List<String> identifiers = new ArrayList<>(getIdentifiers());
		identifiers.add(identifier);
		PropertiesRegistry.updateProperty("ldap.identifiers", joinIdentifiers(identifiers));
		// When the list was empty, the new directory becomes the first one, so the unprefixed keys
		// must be refreshed.
		saveFirstConfiguration();
	}

	public void updateLdapGatewayConfiguration(String identifier, GatewayConfiguration configuration) {
		configuration.setIdentifier(identifier);
		saveConfiguration(identifier + ".", configuration);
		// The directory that was updated may be the first one, whose values are kept on the
		// unprefixed keys.
		saveFirstConfiguration();
	}

	public void deleteLdapConfiguration(List<String> ldapIdentifiers, String identifier) {
		List<String> identifiers = new ArrayList<>(ldapIdentifiers);
		// List.remove(Object) takes out only the first equal entry.
		identifiers.remove(identifier);
		PropertiesRegistry.updateProperty("ldap.identifiers", joinIdentifiers(identifiers));
		// The directory's keys are set to "" and not removed from the file.
		saveConfiguration(identifier + ".", null);
		saveFirstConfiguration();
	}

	/**
	 * Encrypts the customer's keys of the cloud service into the settings.
	 */
	public void saveEncryptionKeys(String customerId, String tokenKey, String apiKey, String username) {
		String encryptionKey = EncryptionUtils.loadKey();
		// Every encrypt2 call picks a fresh IV, so saving the same value twice stores different
		// text.
		PropertiesRegistry.updateProperty("customer.id", EncryptionUtils.encrypt2(customerId, encryptionKey));
		PropertiesRegistry.updateProperty("customer.token.key", EncryptionUtils.encrypt2(tokenKey, encryptionKey));
		PropertiesRegistry.updateProperty("customer.api.key", EncryptionUtils.encrypt2(apiKey, encryptionKey));
		PropertiesRegistry.updateProperty("customer.username", EncryptionUtils.encrypt2(username, encryptionKey));
	}

	private List<String> getIdentifiers() {
		// defaultString turns a missing list into "". For example, "a;b" gives [a, b], and ""
		// gives [""].
		return Arrays.asList(StringUtils.defaultString(getPropertyForKey("ldap.identifiers", null)).split(";"));
	}

	private String joinIdentifiers(List<String> identifiers) {
		List<String> nonBlank = new ArrayList<>();
		for (String identifier : identifiers) {
			if (StringUtils.isNotBlank(identifier)) {
				nonBlank.add(identifier);
			}
		}
		// For example, ["a", "", "b"] is joined as "a;b".
		return String.join(";", nonBlank);
	}

	/**
	 * Keeps the first directory of "ldap.identifiers" under the plain keys, or clears them when
	 * none is left.
	 */
	private void saveFirstConfiguration() {
		List<GatewayConfiguration> configurations = getGatewayConfigurationList(getIdentifiers());
		// With "b;a" saved, b's values go under "ldap.server" and the other unprefixed keys. With
		// no directory left, those keys are cleared.
		saveConfiguration("", configurations.isEmpty() ? null : configurations.get(0));
	}

	/**
	 * Writes each value encrypted under the prefix; a null configuration clears the keys.
	 */
	private void saveConfiguration(String prefix, GatewayConfiguration configuration) {
		// A null configuration gives an array of nulls, which clears every key. The order must
		// match KEYS, and a null addToScheduler is saved as "false".
		String[] values = configuration == null ? new String[KEYS.length] : new String[] { configuration.getLdapServer(),
				configuration.getBindAccountDN(), configuration.getBindAccountPassword(), configuration.getDnAttribute(),
				configuration.getLdapSearchFilter(), configuration.getFirstNameAttribute(), configuration.getLastNameAttribute(),
				configuration.getEmailAttribute(), configuration.getPhoneAttribute(), configuration.getUsernameAttribute(),
				configuration.getSearchBase(), configuration.getLdapAttributes(), configuration.getGroupAttribute(),
				configuration.getDomainName(), configuration.getSearchBaseForGroups(), configuration.getIdentifier(),
				configuration.getIdpUserProfileFieldNamesAsString(), configuration.getIdpUserProfileFieldValuesAsString(),
				String.valueOf(Boolean.TRUE.equals(configuration.getAddToScheduler())) };
		String encryptionKey = EncryptionUtils.loadKey();
		for (int i = 0; i < KEYS.length; i++) {
			// A null value is stored as an unencrypted "", which decrypt2 reads back as "".
			PropertiesRegistry.updateProperty(prefix + KEYS[i], values[i] == null ? "" : EncryptionUtils.encrypt2(values[i], encryptionKey));
		}
	}
}
