/*
 * A RelmException subtype that adds no state, so callers can catch it apart from other errors;
 * every constructor forwards its message and cause to RelmException.
 */
package com.ibm.relm.explorer.service.view.config;

public class RelmConfigSaveException extends RelmException {

	private static final long serialVersionUID = -7442209173361577759L;

	public RelmConfigSaveException() {
	}

	public RelmConfigSaveException(String message) {
		super(message);
	}

	public RelmConfigSaveException(Throwable cause) {
		super(cause);
	}

	public RelmConfigSaveException(String message, Throwable cause) {
		super(message, cause);
	}

}
