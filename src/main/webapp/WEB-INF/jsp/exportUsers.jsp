<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Export users</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Export users</h1>
<form action="<s:url action='exportUsers'/>" method="post">
	<label>Created from <input type="date" name="fromDate" value="<s:property value='fromDate'/>"/></label>
	<label>to <input type="date" name="toDate" value="<s:property value='toDate'/>"/></label>
	<input type="submit" value="Export as CSV"/>
</form>
</body>
</html>
