// Stand-in for the application server's service error: a failed service call, with the HTTP status when there is one.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

public class TeamServiceException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public TeamServiceException(String message, Throwable cause) {
		super(message, cause);
		this.statusCode = 0;
	}

	public TeamServiceException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public TeamServiceException(String message) {
		this(message, 0);
	}

	/** @return the HTTP status of the failed call, 0 when none */
	public int getStatusCode() {
		return statusCode;
	}
}
