<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Profile</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Profile</h1>
<table>
	<tr><th>User name</th><td><s:property value="userName"/></td></tr>
	<tr><th>Customer id</th><td><s:property value="customerId"/></td></tr>
	<tr><th>API key</th><td><s:property value="apiKey"/></td></tr>
	<tr><th>Token key</th><td><s:property value="tokenKey"/></td></tr>
	<tr><th>Domain</th><td><s:property value="domainName"/></td></tr>
</table>
<form action="<s:url action='saveProfileDomain'/>" method="post">
	<label>Domain <input name="domainName" value="<s:property value='domainName'/>"/></label>
	<input type="submit" value="Save domain"/>
</form>
</body>
</html>
