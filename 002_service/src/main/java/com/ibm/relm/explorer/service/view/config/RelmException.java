/*
 * The checked root of the exception types in this package; its four constructors pass the message
 * and cause straight to Exception.
 */
package com.ibm.relm.explorer.service.view.config;

public class RelmException extends Exception {

	private static final long serialVersionUID = 4163572457794352533L;

	public RelmException() {
	}

	public RelmException(String message) {
		super(message);
	}

	public RelmException(Throwable cause) {
		super(cause);
	}

	public RelmException(String message, Throwable cause) {
		super(message, cause);
	}

}
