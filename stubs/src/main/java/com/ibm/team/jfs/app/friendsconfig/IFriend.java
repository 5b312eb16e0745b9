// Stand-in for the application server's friend entry: another server this one trusts, with its OAuth consumer.
package com.ibm.team.jfs.app.friendsconfig;

public interface IFriend {

	String getTitle();

	/** @return the root URL of the friend; URLs below it belong to the friend */
	String getOauthDomain();

	String getOauthConsumerKey();

	String getOauthConsumerSecret();
}
