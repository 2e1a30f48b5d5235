<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Audit log</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Audit log</h1>
<p><a href="<s:url action='deleteAllLogs'/>">Delete all entries</a></p>
<table>
	<tr><th>IP address</th><th>User</th><th>Time</th><th>Action</th></tr>
	<s:iterator value="gatewayLogs">
	<tr><td><s:property value="ipAddress"/></td><td><s:property value="username"/></td><td><s:property value="timestamp"/></td><td><s:property value="action"/></td></tr>
	</s:iterator>
</table>
</body>
</html>
