<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Add an LDAP directory</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Add an LDAP directory</h1>
<form action="<s:url action='saveLdap'/>" method="post">
	<label>Identifier <input name="identifier" value="<s:property value='configuration.identifier'/>"/></label><br/>
	<%@ include file="ldapFields.jsp" %>
	<input type="submit" value="Save"/>
</form>
</body>
</html>
