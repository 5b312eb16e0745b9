// Stand-in for the application server's JSON error: thrown when JSON text cannot be parsed.
package com.ibm.team.json;

import java.io.IOException;

public class JSONException extends IOException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
