// Stand-in for the platform's unchecked exception: a message (with optional details) or a wrapped cause.
package com.ibm.xtools.rmpx.common.exceptions;

public class RmpxRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RmpxRuntimeException(String message) {
		super(message);
	}

	/** The details (e.g. the failing part of a bulk response) follow the message on a new line. */
	public RmpxRuntimeException(String message, String details) {
		super(details == null ? message : message + '\n' + details);
	}

	public RmpxRuntimeException(Throwable cause) {
		super(cause);
	}
}
