// Stand-in for the platform's checked base exception of JFS failures: carries the HTTP status of the failed call.
package com.ibm.xtools.rmpx.common.exceptions;

public class JfsCommonException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public JfsCommonException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public JfsCommonException(String message, Throwable cause) {
		super(message, cause);
		this.statusCode = 0;
	}

	/** @return the HTTP status of the failed call, or 0 when no response was received */
	public int getStatusCode() {
		return statusCode;
	}
}
