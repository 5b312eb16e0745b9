/*
 * Unchecked exception that carries an OAuthRequestException as its cause, or no cause when built
 * empty.
 */
package com.ibm.relm.frontservice;

import com.ibm.team.jfs.app.oauth.OAuthRequestException;

public class RuntimeOAuthException extends RuntimeException {
	public RuntimeOAuthException(OAuthRequestException oare) {
		super(oare);
	}

	public RuntimeOAuthException() {
		super();
	}
}
