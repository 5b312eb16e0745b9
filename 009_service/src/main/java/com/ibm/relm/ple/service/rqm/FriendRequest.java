package com.ibm.relm.ple.service.rqm;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;

public class FriendRequest {

	
	/**
	 * Uses the same friend lookup as executeAsFunctionalUser, so true means a request to this URI
	 * will not be rejected for lack of a friend entry.
	 */
	public static boolean hasFriendForUri( String uri ) {
		IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(uri);
		if (friend != null) {
			return true;
		}
		return false;
	}
	/**
	 * Returns null when no friend entry matches the URI.
	 */
	public static IFriend getFriendConfig(String uri) {
		return FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(uri);
	}

	/**
	 * This method may be used to perform a GET or POST on the specified URL
	 * using RELM running as the functional user.
	 *
	 * If the specified URL is not matched by any friend entry the request
	 * will fail and no credentials will be added.
	 *
	 * @param request
	 *            The HttpUrlRequest for the POST or GET to be done as the
	 *            functional user
	 *
	 */
	public static BasicHttpResponse executeAsFunctionalUser(final HttpUriRequest request) throws IOException {
		
		// The lookup is by the request URI, so the friend entry is chosen per target server; no
		// match fails before any OAuth data is attached.
		IFriend friendEntry = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(request.getURI());
		if (friendEntry == null) {
			throw new IOException(new StringBuilder()
					.append("Cannot make requests to \"")
					.append(request.getURI())
					.append("\". There is no friend entry for that server.")
					.toString()
					);
		}
		final OAuthConsumerProperties consumerProperties =
				new OAuthConsumerProperties(friendEntry.getOauthConsumerKey(), friendEntry.getOauthConsumerSecret());
		final OAuthAccessToken accessToken = new OAuthAccessToken("", "");
		BasicHttpContext ctx = new BasicHttpContext();
		// Consumer key and token go into a context made for this call only, so the shared client
		// carries them for this request alone.
		OAuthContextUtil.setOAuthConsumerProperties(ctx, consumerProperties);
		OAuthContextUtil.setOAuthAccessToken(ctx, accessToken);
		HttpClient httpClient = RELMConfig.sharedHttpClient();
		// The caller owns the returned response and must consume its entity to release the
		// connection.
		return (BasicHttpResponse) httpClient.execute(request, ctx );
	}

		
	
}
