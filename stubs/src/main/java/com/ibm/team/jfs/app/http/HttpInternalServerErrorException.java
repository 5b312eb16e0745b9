// Stand-in for the application server's 500 error: a failure inside the server, with its cause.
package com.ibm.team.jfs.app.http;

import org.apache.http.HttpStatus;

public class HttpInternalServerErrorException extends JfsHttpException {

	private static final long serialVersionUID = 1L;

	public HttpInternalServerErrorException(String message) {
		super(HttpStatus.SC_INTERNAL_SERVER_ERROR, message);
	}

	public HttpInternalServerErrorException(String message, Throwable cause) {
		super(HttpStatus.SC_INTERNAL_SERVER_ERROR, message, cause);
	}
}
