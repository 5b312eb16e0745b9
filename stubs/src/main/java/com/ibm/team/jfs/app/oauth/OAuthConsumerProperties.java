// Stand-in for the application server's OAuth consumer: the key and secret an application signs its requests with.
package com.ibm.team.jfs.app.oauth;

public class OAuthConsumerProperties {

	public final String consumerKey;
	public final String consumerSecret;

	public OAuthConsumerProperties(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
}
