// Stand-in for the application server's OAuth provider: the three OAuth 1.0a URLs named by the team server's rootservices.
package com.ibm.team.jfs.app.oauth;

public class OAuthProviderProperties {

	public final String requestTokenUrl;
	public final String userAuthorizationUrl;
	public final String accessTokenUrl;

	public OAuthProviderProperties(String requestTokenUrl, String userAuthorizationUrl, String accessTokenUrl) {
		this.requestTokenUrl = requestTokenUrl;
		this.userAuthorizationUrl = userAuthorizationUrl;
		this.accessTokenUrl = accessTokenUrl;
	}
}
