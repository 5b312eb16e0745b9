// Stand-in for the application server's per-thread service context: the servlet request the current thread's service call serves.
package com.ibm.team.repository.service.internal;

import javax.servlet.http.HttpServletRequest;

public class TeamServiceContext {

	private static final ThreadLocal<TeamServiceContext> CURRENT = new ThreadLocal<TeamServiceContext>();

	private HttpServletRequest httpServletRequest;

	public TeamServiceContext() {
	}

	/** @return the current thread's context, or null when it has none */
	public static TeamServiceContext getCurrent() {
		return CURRENT.get();
	}

	/** @return a copy of the current thread's context (an empty context when it has none) */
	public static TeamServiceContext duplicateContext() {
		TeamServiceContext copy = new TeamServiceContext();
		TeamServiceContext current = CURRENT.get();
		if (current != null) {
			copy.httpServletRequest = current.httpServletRequest;
		}
		return copy;
	}

	/** Makes the context the current thread's context (null clears it). @return the context it replaces */
	public static TeamServiceContext setCurrent(TeamServiceContext context) {
		TeamServiceContext previous = CURRENT.get();
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
		return previous;
	}

	public HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}

	public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}
}
