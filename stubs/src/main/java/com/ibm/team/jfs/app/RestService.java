// Stand-in for the application server's REST service base class: the host calls service(...) first and, when it returns false, the doXxx method of the request.
package com.ibm.team.jfs.app;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public abstract class RestService {

	protected RestService() {
	}

	/** Returns true when the request was fully handled here; false lets the host call the doXxx method. */
	public boolean service(String method, HttpRequest request, HttpResponse response) throws IOException {
		return false;
	}

	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doPost(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doPut(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doDelete(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doHead(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doOptions(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doTrace(HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	public void doOther(String method, HttpRequest request, HttpResponse response) throws IOException {
		methodNotAllowed(request, response);
	}

	/** Sets the status and a plain-text message as the response body. */
	public void setError(HttpResponse response, int statusCode, String message) {
		response.setStatusCode(statusCode);
		if (message != null) {
			response.setEntity(new StringEntity(message, ContentType.create("text/plain", "UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void methodNotAllowed(HttpRequest request, HttpResponse response) {
		setError(response, HttpStatus.SC_METHOD_NOT_ALLOWED, request.getRequestLine().getMethod() + " is not supported"); //$NON-NLS-1$
	}
}
