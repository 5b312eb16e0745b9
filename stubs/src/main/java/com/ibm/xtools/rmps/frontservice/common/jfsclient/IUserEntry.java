// Stand-in for the platform's user entry: id, display name and URI of a team-server user.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

public interface IUserEntry {

	String getUserId();

	String getUserName();

	String getUserUri();
}
