/*
 * Extends RelmPermissionException, so handlers for that type or for RelmException also catch it.
 * IConfigStore.checkConfigPermission declares it, and its constructors only delegate to the
 * superclass.
 */
package com.ibm.relm.explorer.service.view.config;

public class RelmConfigPermissionException extends RelmPermissionException {

	private static final long serialVersionUID = -4024633285500875590L;

	public RelmConfigPermissionException() {
	}

	public RelmConfigPermissionException(String message) {
		super(message);
	}

	public RelmConfigPermissionException(Throwable cause) {
		super(cause);
	}

	public RelmConfigPermissionException(String message, Throwable cause) {
		super(message, cause);
	}

}
