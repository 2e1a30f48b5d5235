<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - User attributes</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>User attributes</h1>
<p>Shows the attributes of a user of a saved directory as JSON.</p>
<form action="<s:url action='testLDAPAttributeConfiguration'/>" method="post">
	<label>Directory identifier <input name="testIdentifier"/></label><br/>
	<label>Username <input name="testUsername"/></label><br/>
	<input type="submit" value="Show attributes"/>
</form>
</body>
</html>
