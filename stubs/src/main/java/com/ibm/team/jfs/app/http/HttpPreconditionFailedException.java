// Stand-in for the application server's 412 error: the resource changed since the client read it.
package com.ibm.team.jfs.app.http;

import org.apache.http.HttpStatus;

public class HttpPreconditionFailedException extends JfsHttpException {

	private static final long serialVersionUID = 1L;

	public HttpPreconditionFailedException() {
		super(HttpStatus.SC_PRECONDITION_FAILED, "Precondition failed"); //$NON-NLS-1$
	}
}
