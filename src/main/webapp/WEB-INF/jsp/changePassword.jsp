<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Change password</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Change password</h1>
<p>Your password is that of your account of the cloud identity service: change it there.</p>
</body>
</html>
