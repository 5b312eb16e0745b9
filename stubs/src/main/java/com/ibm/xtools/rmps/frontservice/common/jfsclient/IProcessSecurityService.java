// Stand-in for the platform's process security client: asks the team server's process security service for permissions.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

public interface IProcessSecurityService {

	/**
	 * @param operation the operation id, e.g. "com.ibm.relm.process.operations.query"
	 * @param context the project area URI, or null for the server's default context
	 * @param actions the actions of the operation to check
	 * @return true when every action is allowed
	 * @throws com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException with status 403 when one is not
	 */
	boolean isActionAllowed(String operation, String context, String[] actions);
}
