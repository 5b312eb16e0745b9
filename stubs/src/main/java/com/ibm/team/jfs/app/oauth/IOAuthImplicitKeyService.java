// Stand-in for the application server's implicit OAuth key service: hands out a consumer key and secret per client and user.
package com.ibm.team.jfs.app.oauth;

public interface IOAuthImplicitKeyService {

	/** A consumer key with its secret. */
	public static class KeyAndSecret {
		public final String key;
		public final String secret;

		public KeyAndSecret(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}
	}

	KeyAndSecret getKeyAndSecret(String clientId, String userId);

	String getAccessToken(String consumerKey, String userId);
}
