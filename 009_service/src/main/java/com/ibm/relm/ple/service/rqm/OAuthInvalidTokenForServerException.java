package com.ibm.relm.ple.service.rqm;

import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;

/** An OAuthInvalidOrExpiredTokenException that adds in the server url */
public class OAuthInvalidTokenForServerException extends OAuthInvalidOrExpiredTokenException {
	private static final long serialVersionUID = 1L;

	private final String friendServerUrl;

	/**
	 * @param friendServerUrl The friend QM server url
	 * @param original The original exception thrown
	 */
	public OAuthInvalidTokenForServerException(String friendServerUrl, OAuthInvalidOrExpiredTokenException original) {
		// Keeps the original message and records the original as cause, so callers see the same
		// text plus the server URL.
		super(original.getMessage());
		initCause(original);
		this.friendServerUrl = friendServerUrl;
	}

	/** @return The friend QM server URL */
	public String getFriendServerUrl() {
		return friendServerUrl;
	}
}
