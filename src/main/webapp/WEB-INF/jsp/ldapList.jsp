<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - LDAP directories</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>LDAP directories</h1>
<s:if test="gatewayConfigurationList != null && !gatewayConfigurationList.isEmpty()">
<table>
	<tr><th>Identifier</th><th>Server</th><th>Search base</th><th>Domain</th><th>Sync</th><th></th></tr>
	<s:iterator value="gatewayConfigurationList">
	<tr>
		<td><s:property value="identifier"/></td><td><s:property value="ldapServer"/></td><td><s:property value="searchBase"/></td>
		<td><s:property value="domainName"/></td><td><s:property value="addToScheduler ? 'on' : 'off'"/></td>
		<td>
			<a href="<s:url action='editLdap'><s:param name='identifier' value='identifier'/></s:url>">Edit</a>
			<a href="<s:url action='updateConfigSync'><s:param name='identifier' value='identifier'/></s:url>">Turn sync <s:property value="addToScheduler ? 'off' : 'on'"/></a>
			<a href="<s:url action='deleteLdap'><s:param name='identifier' value='identifier'/></s:url>">Delete</a>
		</td>
	</tr>
	</s:iterator>
</table>
<h2>Test a user sign-in</h2>
<form action="<s:url action='testLDAPConfig'/>" method="post">
	<label>Directory <select name="testIdentifier"><s:iterator value="gatewayConfigurationList"><option><s:property value="identifier"/></option></s:iterator></select></label>
	<label>Username <input name="testUsername"/></label>
	<label>Password <input type="password" name="testPassword"/></label>
	<input type="submit" value="Test sign-in"/>
</form>
</s:if>
<p><a href="<s:url action='ldapConfigurations'/>">All directories</a> | <a href="<s:url action='addLdap'/>">Add a directory</a></p>
</body>
</html>
