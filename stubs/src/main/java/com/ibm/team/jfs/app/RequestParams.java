// Stand-in for the application server's request parameter keys: reads what the host puts into each request's HttpParams.
package com.ibm.team.jfs.app;

import java.util.Locale;

import org.apache.http.params.HttpParams;

public final class RequestParams {

	public static final String SERVLET_REQUEST = "com.ibm.team.jfs.servlet.request"; //$NON-NLS-1$
	public static final String SERVLET_RESPONSE = "com.ibm.team.jfs.servlet.response"; //$NON-NLS-1$
	public static final String PARAMETER_MAP = "com.ibm.team.jfs.request.parameter.map"; //$NON-NLS-1$
	public static final String PATH_INFO = "com.ibm.team.jfs.request.path.info"; //$NON-NLS-1$
	public static final String CONTEXT_PATH = "com.ibm.team.jfs.request.context.path"; //$NON-NLS-1$
	public static final String HOST_INFO = "com.ibm.team.jfs.request.host.info"; //$NON-NLS-1$
	public static final String CONTEXT_ROOT_URI = "com.ibm.team.jfs.request.context.root.uri"; //$NON-NLS-1$
	public static final String APP_STATIC_CONTEXT = "com.ibm.team.jfs.app.static.context"; //$NON-NLS-1$
	public static final String LOCALE = "com.ibm.team.jfs.request.locale"; //$NON-NLS-1$

	private RequestParams() {
	}

	public static Object getServletRequest(HttpParams params) {
		return params.getParameter(SERVLET_REQUEST);
	}

	public static Object getServletResponse(HttpParams params) {
		return params.getParameter(SERVLET_RESPONSE);
	}

	/** The absolute URI of the application's context root, e.g. http://localhost:9443/relm. */
	public static String getContextRootUri(HttpParams params) {
		return (String) params.getParameter(CONTEXT_ROOT_URI);
	}

	/** The request path below the context root, starting with '/'. */
	public static String getPathInfo(HttpParams params) {
		return (String) params.getParameter(PATH_INFO);
	}

	public static IAppStaticContext getAppStaticContext(HttpParams params) {
		return (IAppStaticContext) params.getParameter(APP_STATIC_CONTEXT);
	}

	public static Locale getLocale(HttpParams params) {
		Locale locale = (Locale) params.getParameter(LOCALE);
		return locale != null ? locale : Locale.getDefault();
	}
}
