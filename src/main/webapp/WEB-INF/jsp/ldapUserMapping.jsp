<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - LDAP user mapping</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>LDAP user mapping</h1>
<p>Extra attributes of a directory go to the custom profile fields of the cloud identity service: choose them under "User profile fields" in the form of the directory.</p>
</body>
</html>
