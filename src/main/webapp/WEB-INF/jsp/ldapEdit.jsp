<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Edit an LDAP directory</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Edit an LDAP directory</h1>
<form action="<s:url action='updateLdap'/>" method="post">
	<label>Identifier <input name="identifier" readonly="readonly" value="<s:property value='configuration.identifier'/>"/></label><br/>
	<%@ include file="ldapFields.jsp" %>
	<input type="submit" value="Update"/>
</form>
</body>
</html>
