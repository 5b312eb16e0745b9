// Stand-in for the application server's exception for an access token the provider no longer accepts.
package com.ibm.team.jfs.app.oauth;

public class OAuthInvalidOrExpiredTokenException extends OAuthRequestException {

	private static final long serialVersionUID = 1L;

	public OAuthInvalidOrExpiredTokenException(String message) {
		super(message);
	}
}
