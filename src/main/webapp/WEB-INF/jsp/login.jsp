<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Sign in</title></head>
<body>
<h1>Sign in</h1>
<p>Sign in with your account of the cloud identity service.</p>
<s:actionerror/>
<s:form action="adminLogin" method="post">
	<label>Email <s:textfield name="username"/></label><br/>
	<label>Password <s:password name="password"/></label><br/>
	<s:submit value="Sign in"/>
</s:form>
</body>
</html>
