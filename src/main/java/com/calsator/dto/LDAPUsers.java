/*
 * Holds the users and the groups returned by an LDAP search as two separate lists; both are null
 * until set, and the setters store the given reference.
 */
package com.calsator.dto;

import java.util.List;

/**
 * <p>
 * A modal to hold all users fetched using the search request
 * </p>
 */


public class LDAPUsers {
    private List<LDAPUser> usersList;
    private List<LDAPGroup> groupsList;

    public List<LDAPUser> getUsersList() {
        return usersList;
    }

    public void setUsersList(List<LDAPUser> usersList) {
        this.usersList = usersList;
    }

    public List<LDAPGroup> getGroupsList() {
        return groupsList;
    }

    public void setGroupsList(List<LDAPGroup> groupsList) {
        this.groupsList = groupsList;
    }

    /**
     * Prints only usersList; groupsList is left out.
     */
    @Override
    public String toString() {
        return "LDAPUsers{" +
                "usersList=" + usersList +
                '}';
    }
}
