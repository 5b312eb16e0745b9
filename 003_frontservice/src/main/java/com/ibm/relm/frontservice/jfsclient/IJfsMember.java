package com.ibm.relm.frontservice.jfsclient;

import java.util.Map;

/**
 * This class represents a member and his/her role-assignments in the JFS resource
 * 
 * 
 */
public interface IJfsMember
{
    /**
     * 
     * @return The URL to the member-resource for this member
     */
    public String getMemberUrl();

    /**
     * 
     * @return The URL to the user-resource for this member
     */
    public String getUserUrl();

    /**
     * 
     * @return The URL to the role-assignment-resource for this member
     */
    public String getRoleAssignmentUrl();

    /**
     * 
     * @return The role assignments in this member
     */
    public Map<String, String> getRoleAssignments();

    /**
     * 
     * @return The URL used to edit the role assignment resource via the UI in this member
     */
    public String getRoleAssignmentsEditorUrl();

}
