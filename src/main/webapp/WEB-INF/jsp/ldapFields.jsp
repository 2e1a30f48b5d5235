	<label>LDAP server URL <input name="ldapServer" placeholder="ldap://localhost:10389" value="<s:property value='configuration.ldapServer'/>"/></label>
	<button type="submit" name="test_ldap_connection_button" value="1" formaction="<s:url action='testBindConnection'/>">Test connection</button><br/>
	<label>Bind account DN <input name="bindAccountDN" value="<s:property value='configuration.bindAccountDN'/>"/></label><br/>
	<label>Bind account password <input type="password" name="bindAccountPassword" value="<s:property value='configuration.bindAccountPassword'/>"/></label>
	<button type="submit" name="test_bind_account_button" value="1" formaction="<s:url action='testBindConnection'/>">Test bind account</button><br/>
	<label>Search base (several separated by ;) <input name="searchBase" value="<s:property value='configuration.searchBase'/>"/></label><br/>
	<label>Search base for groups <input name="searchBaseForGroups" value="<s:property value='configuration.searchBaseForGroups'/>"/></label><br/>
	<label>Search filter (? stands for the user name) <input name="ldapSearchFilter" placeholder="(&amp;(objectClass=user)(sAMAccountName=?))" value="<s:property value='configuration.ldapSearchFilter'/>"/></label><br/>
	<label>DN attribute <input name="dnAttribute" value="<s:property value='configuration.dnAttribute'/>"/></label><br/>
	<label>Username attribute <input name="usernameAttribute" value="<s:property value='configuration.usernameAttribute'/>"/></label><br/>
	<label>First name attribute <input name="firstNameAttribute" value="<s:property value='configuration.firstNameAttribute'/>"/></label><br/>
	<label>Last name attribute <input name="lastNameAttribute" value="<s:property value='configuration.lastNameAttribute'/>"/></label><br/>
	<label>Email attribute <input name="emailAttribute" value="<s:property value='configuration.emailAttribute'/>"/></label><br/>
	<label>Phone attribute <input name="phoneAttribute" value="<s:property value='configuration.phoneAttribute'/>"/></label><br/>
	<label>Group attribute <input name="groupAttribute" value="<s:property value='configuration.groupAttribute'/>"/></label><br/>
	<label>Domain name <input name="domainName" value="<s:property value='configuration.domainName'/>"/></label><br/>
	<label>Extra attributes (separated by ;) <input name="ldapAttributes" value="<s:property value='configuration.ldapAttributes'/>"/></label><br/>
	<label><input type="checkbox" name="addToScheduler" value="true" <s:if test="configuration.addToScheduler">checked="checked"</s:if>/> Sync this directory</label><br/>
	<h2>User profile fields</h2>
	<datalist id="profileFields"><s:iterator value="idpUserProfileFieldsNameList"><option value="<s:property value='key'/>"><s:property value="value"/></option></s:iterator></datalist>
	<s:if test="idpUserProfileFieldsMap != null">
	<s:iterator value="idpUserProfileFieldsMap">
	<input name="idpUserProfileFieldNames" list="profileFields" value="<s:property value='key'/>"/> = <input name="idpUserProfileFieldValues" value="<s:property value='value'/>"/><br/>
	</s:iterator>
	</s:if><s:else>
	<s:iterator value="configuration.idpUserProfileFieldNames" status="row">
	<input name="idpUserProfileFieldNames" list="profileFields" value="<s:property/>"/> = <input name="idpUserProfileFieldValues" value="<s:property value='configuration.idpUserProfileFieldValues[#row.index]'/>"/><br/>
	</s:iterator>
	</s:else>
	<input name="idpUserProfileFieldNames" list="profileFields" placeholder="profile field"/> = <input name="idpUserProfileFieldValues" placeholder="LDAP attribute"/><br/>
