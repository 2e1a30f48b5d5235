<nav>
	<a href="<s:url action='ldapConfigurations'/>">Directories</a> |
	<a href="<s:url action='addLdap'/>">Add directory</a> |
	<a href="<s:url action='configureConnection'/>">Connection</a> |
	<a href="<s:url action='showUserMapping'/>">User mapping</a> |
	<a href="<s:url action='viewLdapUserMapping'/>">LDAP mapping</a> |
	<a href="<s:url action='showUserAttributes'/>">User attributes</a> |
	<a href="<s:url action='viewSchedules'/>">Sync</a> |
	<a href="<s:url action='showExportUsers'/>">Export users</a> |
	<a href="<s:url action='showUserProfile'/>">Profile</a> |
	<a href="<s:url action='showAllLogs'/>">Audit log</a> |
	<a href="<s:url action='configureEncryptionkey'/>">Encryption key</a> |
	<a href="<s:url action='trustStore'/>">Trust store</a> |
	<a href="<s:url action='showChangePassword'/>">Change password</a> |
	<a href="<s:url action='adminLogout'/>">Sign out</a>
</nav>
<s:actionerror/>
<s:actionmessage/>
