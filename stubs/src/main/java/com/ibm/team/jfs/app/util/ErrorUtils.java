// Stand-in for the application server's error responses: sets the status and a plain-text message.
package com.ibm.team.jfs.app.util;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public final class ErrorUtils {

	private ErrorUtils() {
	}

	public static void badRequest(HttpRequest request, HttpResponse response, String message) {
		error(response, HttpStatus.SC_BAD_REQUEST, message);
	}

	public static void serviceUnavailable(HttpRequest request, HttpResponse response, String message) {
		error(response, HttpStatus.SC_SERVICE_UNAVAILABLE, message);
	}

	private static void error(HttpResponse response, int statusCode, String message) {
		response.setStatusCode(statusCode);
		if (message != null) {
			response.setEntity(new StringEntity(message, ContentType.create("text/plain", "UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
