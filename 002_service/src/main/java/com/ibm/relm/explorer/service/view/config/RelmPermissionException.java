/*
 * A RelmException subtype that adds no state, kept as a separate type so permission errors can be
 * caught on their own; every constructor just delegates.
 */
package com.ibm.relm.explorer.service.view.config;

public class RelmPermissionException extends RelmException {

	private static final long serialVersionUID = 6014455055060718101L;

	public RelmPermissionException() {
	}

	public RelmPermissionException(String message) {
		super(message);
	}

	public RelmPermissionException(Throwable cause) {
		super(cause);
	}

	public RelmPermissionException(String message, Throwable cause) {
		super(message, cause);
	}

}
