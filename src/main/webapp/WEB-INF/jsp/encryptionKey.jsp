<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Encryption key</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Encryption key</h1>
<p>The gateway encrypts its settings with this key:</p>
<pre><s:property value="encryptionKey"/></pre>
</body>
</html>
