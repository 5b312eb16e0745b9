// Stand-in for the application server's service registry error: a service could not be found or obtained.
package com.ibm.team.repository.common.transport;

public class TeamServiceRegistryException extends TeamServiceException {

	private static final long serialVersionUID = 1L;

	public TeamServiceRegistryException(String message) {
		super(message);
	}
}
