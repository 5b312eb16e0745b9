// Stand-in for the application server's contributor service: finds a user of the server by user id.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorService {

	/** @return the user, or null when the server has no user with the id */
	IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException;
}
