<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - User mapping</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>User mapping</h1>
<p>Each directory maps its attributes (user name, first name, last name, email, phone, groups) to the user profile of the cloud identity service. Set them in the form of the directory.</p>
</body>
</html>
