<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Connection</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Connection</h1>
<p>The gateway connects the cloud identity service to your LDAP directories. <a href="<s:url action='addLdap'/>">Add a directory</a>, test it from its form, and turn its sync on in the <a href="<s:url action='ldapConfigurations'/>">list of directories</a>.</p>
</body>
</html>
