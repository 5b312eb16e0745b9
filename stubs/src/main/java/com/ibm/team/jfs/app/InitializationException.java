// Stand-in for the application server's exception for a failed application initializer.
package com.ibm.team.jfs.app;

public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializationException(Throwable cause) {
		super(cause);
	}

	public InitializationException(String message) {
		super(message);
	}
}
