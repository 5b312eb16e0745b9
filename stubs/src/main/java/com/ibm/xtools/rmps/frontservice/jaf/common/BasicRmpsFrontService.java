// Stand-in for the platform's base front service: before the host dispatches a request it puts the caller's OAuth access
// token into the request parameters ("accessToken") for the JFS clients, and reports failures through errorHandler.
package com.ibm.xtools.rmps.frontservice.jaf.common;

import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public abstract class BasicRmpsFrontService extends RestService {

	protected enum ServiceMethod {
		DELETE, GET, PUT, POST, HEAD, OPTIONS, OTHER, TRACE
	}

	protected BasicRmpsFrontService() {
		super();
	}

	/** @return false (go on to the doXxx method) with the access token in place, true when the request failed here */
	@Override
	public boolean service(String method, HttpRequest request, HttpResponse response) throws IOException {
		try {
			BasicRmpsConfig.createInstance();
			OAuthAccessToken accessToken = OAuthHelper.getAccessTokenFromRequest(request);
			if (accessToken != null) {
				request.getParams().setParameter("accessToken", accessToken); //$NON-NLS-1$
			}
			return false;
		} catch (RuntimeException e) {
			errorHandler(serviceMethodOf(method), request, response, e);
			return true;
		}
	}

	/** Answers with the status of an RmpsRuntimeException (else 500) and the message as text. */
	protected void errorHandler(ServiceMethod serviceMethod, HttpRequest request, HttpResponse response, Throwable throwable) {
		int status = throwable instanceof RmpsRuntimeException ? ((RmpsRuntimeException) throwable).getStatusCode() : 500;
		setError(response, status, serviceMethod + " " + request.getRequestLine().getUri() + ": " + throwable.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static ServiceMethod serviceMethodOf(String method) {
		try {
			return ServiceMethod.valueOf(method.toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException e) {
			return ServiceMethod.OTHER;
		}
	}
}
