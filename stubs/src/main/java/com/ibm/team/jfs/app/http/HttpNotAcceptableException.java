// Stand-in for the application server's 406 error: no offered media type is acceptable to the client.
package com.ibm.team.jfs.app.http;

import org.apache.http.HttpStatus;

public class HttpNotAcceptableException extends JfsHttpException {

	private static final long serialVersionUID = 1L;

	/** @param accept the Accept header that could not be satisfied */
	public HttpNotAcceptableException(String accept) {
		super(HttpStatus.SC_NOT_ACCEPTABLE, "Not acceptable: " + accept); //$NON-NLS-1$
	}
}
