package com.ibm.relm.frontservice.jfsclient;

/**
 * This class represents a role in the JFS resource
 * 
 * 
 */
public interface IJfsRole
{
    /**
     * 
     * @return The URL to the role-resource
     */
    public String getRoleUrl();

    /**
     * 
     * @return The internal ID of this role
     */
    public String getRoleId();

    /**
     * 
     * @return The label used in the user-interface
     */
    public String getRoleLabel();

    /**
     * 
     * @return The description of this role
     */
    public String getRoleDescription();
}
