// Stand-in for the application server's OAuth 1.0a access token: the token and its secret.
package com.ibm.team.jfs.app.oauth;

public class OAuthAccessToken {

	public final String token;
	public final String secret;

	public OAuthAccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}
}
