// Stand-in for the application server's failure of an OAuth-signed request.
package com.ibm.team.jfs.app.oauth;

import java.io.IOException;

public class OAuthRequestException extends IOException {

	private static final long serialVersionUID = 1L;

	public OAuthRequestException(String message) {
		super(message);
	}
}
