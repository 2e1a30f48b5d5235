/*
 * Builds a CSV export of the users created within a date range across every saved directory. For
 * each directory it opens a connection through LDAPAuthHandler, narrows the directory's search
 * filter with whenCreated bounds, and appends one quoted row per user that getUsers returns. The
 * result is buffered in memory as UTF-8 bytes.
 */
package com.calsator.handler;

import com.calsator.dto.BulkUploadLDAPUser;
import com.calsator.dto.GatewayConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exports the directories' users as CSV.
 */
public class UserManagementHandler {

	static final Logger LOGGER = LogManager.getLogger(UserManagementHandler.class);

	private LDAPAuthHandler ldapAuthHandler;
	private GatewayConfigurationHandler gatewayConfigurationHandler;

	/**
	 * The users of every saved directory created between the two yyyy-MM-dd dates, both days
	 * included.
	 */
	public ByteArrayInputStream getUsersInByteArray(String fromDate, String toDate) throws NamingException, IOException {
		// The yyyy-MM-dd date becomes a generalized-time value, so a from date of yyyy-MM-dd turns
		// into yyyyMMdd000000.0Z. The upper bound uses 235959 so that the whole last day is
		// included.
		String createdFrom = fromDate.replace("-", "") + "000000.0Z";
		String createdTo = toDate.replace("-", "") + "235959.0Z";
		StringBuilder csv = new StringBuilder("Username,First Name,Last Name,Email,Phone\n");
		String identifiers = gatewayConfigurationHandler.getPropertyForKey("ldap.identifiers", null);
		// getGatewayConfigurationList builds fresh objects, so the changed filter below is never
		// saved.
		for (GatewayConfiguration gateway : gatewayConfigurationHandler.getGatewayConfigurationList(Arrays.asList(identifiers.split(";")))) {
			LdapContext ldapContext = (LdapContext) ldapAuthHandler.getConnection(gateway.getBindAccountPassword(), gateway.getBindAccountDN(),
					gateway.getLdapServer());
			// The configured filter is ANDed with both bounds, for example
			// "(&(objectClass=user)(whenCreated>=...)(whenCreated<=...))".
			gateway.setLdapSearchFilter("(&" + gateway.getLdapSearchFilter() + "(whenCreated>=" + createdFrom + ")(whenCreated<=" + createdTo + "))");
			LOGGER.debug("Export filter: {}", gateway.getLdapSearchFilter());
			for (BulkUploadLDAPUser user : ldapAuthHandler.getUsers(gateway.getSearchBase(), ldapContext, gateway)) {
				String[] values = { user.getUsername(), user.getFname(), user.getLname(), user.getPrimaryEmail(), user.getPrimaryPhone() };
				for (int i = 0; i < values.length; i++) {
					// Each field is quoted and inner quotes are doubled, so He said "hi" becomes
					// "He said ""hi""". A null field becomes "".
					csv.append(i == 0 ? "" : ",").append('"').append(StringUtils.replace(StringUtils.defaultString(values[i]), "\"", "\"\"")).append('"');
				}
				csv.append('\n');
			}
			ldapContext.close();
		}
		// The stream is built from the whole CSV held in memory, encoded as UTF-8.
		return new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void setLdapAuthHandler(LDAPAuthHandler ldapAuthHandler) {
		this.ldapAuthHandler = ldapAuthHandler;
	}

	public void setGatewayConfigurationHandler(GatewayConfigurationHandler gatewayConfigurationHandler) {
		this.gatewayConfigurationHandler = gatewayConfigurationHandler;
	}
}
