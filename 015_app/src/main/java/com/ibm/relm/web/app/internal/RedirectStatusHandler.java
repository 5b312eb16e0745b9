package com.ibm.relm.web.app.internal;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jazz.ajax.resource.IResourceLoaderStatusHandler;

/**
 * Permanently redirects any request that has path info to the servlet path itself,
 * dropping the path info and keeping the query string.
 */
public class RedirectStatusHandler implements IResourceLoaderStatusHandler {
	private static final char QUESTION_MARK = '?';

	public boolean checkStatus(HttpServletRequest request, HttpServletResponse response) {
		// An empty but non-null path info also triggers the redirect.
		if (request.getPathInfo() != null) {
			response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);

			StringBuilder builder = new StringBuilder();
			builder.append(request.getContextPath());
			builder.append(request.getServletPath());
			if (request.getQueryString() != null) {
				builder.append(QUESTION_MARK);
				builder.append(request.getQueryString());
			}

			// Context "/ctx", servlet "/app", path info "/x" and query "a=1" redirect to
			// "/ctx/app?a=1".
			response.setHeader("Location", URI.create(builder.toString()).toString()); //$NON-NLS-1$
			return true;
		}
		return false;
	}
}
