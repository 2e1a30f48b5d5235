<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Cloud users</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Cloud users</h1>
<p>Cloud users that no directory holds. Pick the ones the sync must never delete, then save the sync settings.</p>
<table>
	<tr><th>Username</th><th>Email</th><th></th></tr>
	<s:iterator value="usernameEmailMap">
	<tr><td><s:property value="key"/></td><td><s:property value="value"/></td>
	<td><button type="button" onclick="pick(this.dataset.user)" data-user="<s:property value='key'/>">Exclude</button></td></tr>
	</s:iterator>
</table>
<script>
function pick(user) {
	var field = window.opener && window.opener.document.getElementById("miniorangeUsersList");
	if (field) {
		field.value = field.value ? field.value + "," + user : user;
	}
}
</script>
</body>
</html>
