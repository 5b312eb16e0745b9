// Stand-in for the application server's server-rename progress service: whether a server rename is under way.
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IServerRenameProgressService {

	boolean isServerRenameInProgress() throws TeamRepositoryException;
}
