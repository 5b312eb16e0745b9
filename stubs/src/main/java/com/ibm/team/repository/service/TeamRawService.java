// Stand-in for the team server's raw (servlet-style) service base class: the host calls perform_<METHOD> with the
// path below the service's interface name; getService hands out the OSGi services the host registered.
package com.ibm.team.repository.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public abstract class TeamRawService {

	protected TeamRawService() {
	}

	/** The OSGi service registered under the class name, or null. */
	public <T> T getService(Class<T> serviceClass) {
		BundleContext context = Platform.getBundle("org.eclipse.osgi").getBundleContext(); //$NON-NLS-1$
		ServiceReference<?> reference = context.getServiceReference(serviceClass.getName());
		if (reference == null) {
			return null;
		}
		Object service = context.getService(reference);
		return serviceClass.isInstance(service) ? serviceClass.cast(service) : null;
	}

	/** Calls the perform_ method of the HTTP method; a failure is answered by http500return. */
	public void service(String method, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			switch (method) {
				case "GET": perform_GET(uri, request, response); break; //$NON-NLS-1$
				case "POST": perform_POST(uri, request, response); break; //$NON-NLS-1$
				case "PUT": perform_PUT(uri, request, response); break; //$NON-NLS-1$
				case "DELETE": perform_DELETE(uri, request, response); break; //$NON-NLS-1$
				case "HEAD": perform_HEAD(uri, request, response); break; //$NON-NLS-1$
				case "OPTIONS": perform_OPTIONS(uri, request, response); break; //$NON-NLS-1$
				case "TRACE": perform_TRACE(uri, request, response); break; //$NON-NLS-1$
				case "PATCH": perform_PATCH(uri, request, response); break; //$NON-NLS-1$
				case "COPY": perform_COPY(uri, request, response); break; //$NON-NLS-1$
				case "MOVE": perform_MOVE(uri, request, response); break; //$NON-NLS-1$
				case "LINK": perform_LINK(uri, request, response); break; //$NON-NLS-1$
				case "UNLINK": perform_UNLINK(uri, request, response); break; //$NON-NLS-1$
				case "WRAPPED": perform_WRAPPED(uri, request, response); break; //$NON-NLS-1$
				default: perform_other(method, uri, request, response);
			}
		} catch (IOException | RuntimeException e) {
			if (response.isCommitted()) {
				throw e;
			}
			response.reset();
			http500return(request, response, e);
		}
	}

	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("GET", uri, request, response); //$NON-NLS-1$
	}

	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("POST", uri, request, response); //$NON-NLS-1$
	}

	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("PUT", uri, request, response); //$NON-NLS-1$
	}

	public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("DELETE", uri, request, response); //$NON-NLS-1$
	}

	public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("HEAD", uri, request, response); //$NON-NLS-1$
	}

	public void perform_OPTIONS(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("OPTIONS", uri, request, response); //$NON-NLS-1$
	}

	public void perform_TRACE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("TRACE", uri, request, response); //$NON-NLS-1$
	}

	public void perform_PATCH(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("PATCH", uri, request, response); //$NON-NLS-1$
	}

	public void perform_COPY(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("COPY", uri, request, response); //$NON-NLS-1$
	}

	public void perform_MOVE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("MOVE", uri, request, response); //$NON-NLS-1$
	}

	public void perform_LINK(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("LINK", uri, request, response); //$NON-NLS-1$
	}

	public void perform_UNLINK(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("UNLINK", uri, request, response); //$NON-NLS-1$
	}

	public void perform_WRAPPED(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		perform_other("WRAPPED", uri, request, response); //$NON-NLS-1$
	}

	/** Any method the service does not implement: 405. */
	public void perform_other(String method, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " is not supported"); //$NON-NLS-1$
	}

	/** Answers a failed request with 500 and the exception's message. */
	protected void http500return(HttpServletRequest request, HttpServletResponse response, Exception exception) throws IOException {
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
	}
}
