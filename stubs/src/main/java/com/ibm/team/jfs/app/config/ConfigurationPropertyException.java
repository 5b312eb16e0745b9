// Stand-in for the application server's configuration error: reading or writing the app's settings failed.
package com.ibm.team.jfs.app.config;

public class ConfigurationPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationPropertyException(String message) {
		super(message);
	}

	public ConfigurationPropertyException(String message, Throwable cause) {
		super(message, cause);
	}
}
