<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Trust store</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Trust store</h1>
<p>Fetches the TLS certificates of a server, such as an LDAPS server, into the trust store of the gateway.</p>
<form action="<s:url action='addCertificatesToTrustStore'/>" method="post">
	<label>Host name <input name="hostname" value="<s:property value='hostname'/>"/></label><br/>
	<label>Port <input name="port" value="<s:property value='port'/>"/></label><br/>
	<label>Alias <input name="alias" value="<s:property value='alias'/>"/></label><br/>
	<label>Trust store password <input type="password" name="password"/></label><br/>
	<input type="submit" value="Fetch certificates"/>
</form>
</body>
</html>
