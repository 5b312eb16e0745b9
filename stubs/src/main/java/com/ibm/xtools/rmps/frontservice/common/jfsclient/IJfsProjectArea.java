// Stand-in for the platform's project area entry: name, id and the URLs of a team-server project area.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

public interface IJfsProjectArea {

	String getName();

	/** @return the id of the project area, the last segment of its URI */
	String getProjectId();

	String getProjectUri();

	String getProjectMembersUri();

	String getProjectRolesUri();
}
