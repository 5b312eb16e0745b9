// Stand-in for the application server's OAuth cookie names: the names under which a request's access token and secret
// for one friend server are kept as cookies, unique per friend consumer and context root.
package com.ibm.team.jfs.app.util.oauth;

import com.ibm.team.jfs.app.friendsconfig.IFriend;

import org.apache.http.HttpRequest;

public class OAuthCookieNames {

	public final String accessTokenCookieName;
	public final String tokenSecretCookieName;

	public OAuthCookieNames(HttpRequest request, IFriend friend, String contextRoot, Object unused) {
		String consumer = friend == null ? "" : String.valueOf(friend.getOauthConsumerKey()); //$NON-NLS-1$
		String suffix = Integer.toHexString((consumer + '|' + contextRoot).hashCode());
		this.accessTokenCookieName = "oauth_token_" + suffix; //$NON-NLS-1$
		this.tokenSecretCookieName = "oauth_token_secret_" + suffix; //$NON-NLS-1$
	}

	public String getAccessTokenCookieName() {
		return accessTokenCookieName;
	}

	public String getTokenSecretCookieName() {
		return tokenSecretCookieName;
	}
}
