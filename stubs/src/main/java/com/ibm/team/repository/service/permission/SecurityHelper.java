// Stand-in for the application server's security helper: the CSRF check that the current request carries its session id in the X-Jazz-CSRF-Prevent header.
package com.ibm.team.repository.service.permission;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.ibm.team.repository.common.CSRFException;
import com.ibm.team.repository.service.internal.TeamServiceContext;

public final class SecurityHelper {

	public static final String CSRF_HEADER = "X-Jazz-CSRF-Prevent"; //$NON-NLS-1$

	private SecurityHelper() {
	}

	/** @throws CSRFException when the current request's CSRF header is missing or is not its session's id */
	public static void preventCSRF() throws CSRFException {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		HttpServletRequest request = context == null ? null : context.getHttpServletRequest();
		if (request == null) {
			throw new CSRFException("No request to check for CSRF prevention"); //$NON-NLS-1$
		}
		String header = request.getHeader(CSRF_HEADER);
		HttpSession session = request.getSession(false);
		if (header == null || session == null || !header.equals(session.getId())) {
			throw new CSRFException("The request lacks a valid " + CSRF_HEADER + " header"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
