// Stand-in for the platform's checked JFS client exception: a JFS call answered with a client error (4xx) status.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

import com.ibm.xtools.rmpx.common.exceptions.JfsCommonException;

public class JfsException extends JfsCommonException {

	private static final long serialVersionUID = 1L;

	private final String responseBody;

	public JfsException(int statusCode, String message, String responseBody) {
		super(statusCode, message);
		this.responseBody = responseBody;
	}

	/** @return the body of the error response, or null */
	public String getResponseBody() {
		return responseBody;
	}
}
