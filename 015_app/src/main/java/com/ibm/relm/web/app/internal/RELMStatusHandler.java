package com.ibm.relm.web.app.internal;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jazz.ajax.resource.IResourceLoaderStatusHandler;

/**
 * Permanently redirects requests whose path info contains '+' to the same URL with every '+'
 * in the path info replaced by "%20", keeping the query string. Returns false for all other requests.
 */
public class RELMStatusHandler implements IResourceLoaderStatusHandler {
	private static final char SLASH = '/';
	private static final char QUESTION_MARK = '?';
	private static final String PLUS = "+"; //$NON-NLS-1$

	public boolean checkStatus(HttpServletRequest request, HttpServletResponse response) {
		String pathInfo = request.getPathInfo();
		if (pathInfo == null || pathInfo.length() == 0 || "/".equals(pathInfo)) { //$NON-NLS-1$
			return false;
		} else {
			// The slash is dropped only for the '+' test; the redirect below uses the unmodified
			// path info.
			if (pathInfo.charAt(0) == SLASH) {
				pathInfo = pathInfo.substring(1);
			}
			if (pathInfo.indexOf(PLUS) != -1) {
				response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);

				StringBuilder builder = new StringBuilder();
				builder.append(request.getContextPath());
				builder.append(request.getServletPath());
				// Only the path info is rewritten, not the query. Path info "/a+b" with query
				// "x=1" ends in "/a%20b?x=1".
				builder.append(request.getPathInfo().replace("%", "%25").replace(" ", "%20").replace(PLUS, "%20")); // special handling for + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				if (request.getQueryString() != null) {
					builder.append(QUESTION_MARK);
					builder.append(request.getQueryString());
				}

				// URI.create throws IllegalArgumentException for text that is not a valid URI,
				// after the 301 status is already set.
				response.setHeader("Location", URI.create(builder.toString()).toString()); //$NON-NLS-1$
				return true;

			}
		}

		return false;
	}
}
