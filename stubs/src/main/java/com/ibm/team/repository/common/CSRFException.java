// Stand-in for the application server's cross-site request forgery refusal: a request lacks the session's CSRF header.
package com.ibm.team.repository.common;

public class CSRFException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public CSRFException(String message) {
		super(message);
	}
}
