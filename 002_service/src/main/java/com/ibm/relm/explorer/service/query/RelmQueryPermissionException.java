/*
 * Query-specific RelmPermissionException that adds no state of its own; each constructor hands its
 * message and cause straight to the superclass.
 */
package com.ibm.relm.explorer.service.query;

import com.ibm.relm.explorer.service.view.config.RelmPermissionException;

public class RelmQueryPermissionException extends RelmPermissionException {

	private static final long serialVersionUID = 1473143601456602338L;

	public RelmQueryPermissionException() {
	}

	public RelmQueryPermissionException(String message) {
		super(message);
	}

	public RelmQueryPermissionException(Throwable cause) {
		super(cause);
	}

	public RelmQueryPermissionException(String message, Throwable cause) {
		super(message, cause);
	}

}
