// Stand-in for the application server's contributor (user) handle: names one user of the server.
package com.ibm.team.repository.common;

public interface IContributorHandle {

	/** @return the user's id */
	String getUserId();
}
