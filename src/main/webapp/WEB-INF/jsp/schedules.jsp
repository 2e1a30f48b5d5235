<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>LDAP Gateway - Sync</title></head>
<body>
<%@ include file="header.jsp" %>
<h1>Sync</h1>
<s:if test="!addToScheduler"><p>No directory has its sync turned on: turn it on in the <a href="<s:url action='ldapConfigurations'/>">list of directories</a>.</p></s:if>
<p>Scheduled sync: <s:property value="enableScheduledSync ? 'on' : 'off'"/></p>
<form action="<s:url action='saveSyncSchedule'/>" method="post">
	<label>Time <select name="syncHours"><option value="">hour</option><s:iterator value="syncHoursList"><option <s:if test="syncHours == top.toString()">selected="selected"</s:if>><s:property/></option></s:iterator></select>
	: <select name="syncMins"><option value="">minute</option><s:iterator value="syncMinList"><option <s:if test="syncMins == top.toString()">selected="selected"</s:if>><s:property/></option></s:iterator></select></label><br/>
	<label>Every <select name="syncInterval"><option value="">hours</option><s:iterator value="syncIntervalList"><option <s:if test="syncInterval == top.toString()">selected="selected"</s:if>><s:property/></option></s:iterator></select> hours</label><br/>
	<label><input type="checkbox" name="isSyncEnabled" value="true" <s:if test="isSyncEnabled">checked="checked"</s:if>/> Sync users</label><br/>
	<label><input type="checkbox" name="syncGroupsCreate" value="true" <s:if test="syncGroupsCreate">checked="checked"</s:if>/> Create groups</label><br/>
	<label><input type="checkbox" name="syncGroupsEnable" value="true" <s:if test="syncGroupsEnable">checked="checked"</s:if>/> Sync group memberships</label><br/>
	<label><input type="checkbox" name="enableDeleteSync" value="true" <s:if test="enableDeleteSync">checked="checked"</s:if>/> Delete cloud users that no directory holds</label><br/>
	<label><input type="checkbox" name="enableUserRegistration" value="true" <s:if test="enableUserRegistration">checked="checked"</s:if>/> Register users with a password</label><br/>
	<label>Excluded users (separated by ,) <input id="miniorangeUsersList" name="miniorangeUsersList" size="60" value="<s:iterator value="usernameEmailList" status="row"><s:if test="#row.index > 0">,</s:if><s:property/></s:iterator>"/></label>
	<a href="<s:url action='showMiniorangeUsers'/>" target="cloudUsers">Pick from the cloud users</a><br/>
	<input type="submit" value="Save"/>
</form>
<form action="<s:url action='runOneTimeSyncType'/>" method="post"><input type="submit" value="Run sync now"/></form>
<form action="<s:url action='runScheduledSyncType'/>" method="post"><input type="submit" name="enable_scheduled_sync_button" value="Turn scheduled sync on"/></form>
<form action="<s:url action='runScheduledSyncType'/>" method="post"><input type="submit" value="Turn scheduled sync off"/></form>
<form action="<s:url action='stopSync'/>" method="post"><input type="submit" value="Stop sync"/></form>
<form action="<s:url action='startSync'/>" method="post"><input type="submit" value="Start sync every minute"/></form>
</body>
</html>
