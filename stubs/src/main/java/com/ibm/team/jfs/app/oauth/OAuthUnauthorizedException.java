// Stand-in for the application server's exception for a request the OAuth provider did not authorize (401).
package com.ibm.team.jfs.app.oauth;

public class OAuthUnauthorizedException extends OAuthRequestException {

	private static final long serialVersionUID = 1L;

	public OAuthUnauthorizedException(String message) {
		super(message);
	}
}
