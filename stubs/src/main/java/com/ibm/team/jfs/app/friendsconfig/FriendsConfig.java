// Stand-in for the application server's friends configuration: the friend servers named in the application's settings, as com.ibm.team.jfs.app.friends.<id>.title / .oauthDomain / .consumerKey / .consumerSecret.
package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;

public class FriendsConfig {

	public static final String PREFIX = "com.ibm.team.jfs.app.friends."; //$NON-NLS-1$
	private static final String DOMAIN = ".oauthDomain"; //$NON-NLS-1$

	private final List<IFriend> friends;

	FriendsConfig(List<IFriend> friends) {
		this.friends = friends;
	}

	/** @return the friends as the settings name them now */
	public static FriendsConfig getFriendsConfig() {
		List<IFriend> friends = new ArrayList<IFriend>();
		IConfigurationPropertiesService settings = ConfigUtil.getConfigurationPropertiesService();
		if (settings != null) {
			Map<String, String> properties = settings.getAllProperties();
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith(PREFIX) && key.endsWith(DOMAIN) && entry.getValue() != null) {
					String id = key.substring(0, key.length() - DOMAIN.length());
					friends.add(new Friend(value(properties, id + ".title"), entry.getValue().trim(), //$NON-NLS-1$
							value(properties, id + ".consumerKey"), value(properties, id + ".consumerSecret"))); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return new FriendsConfig(friends);
	}

	/** @return the friend whose OAuth domain holds the URL (the longest such domain), or null */
	public IFriend getFriendMatchForOauthDomain(String url) {
		if (url == null) {
			return null;
		}
		IFriend match = null;
		for (IFriend friend : friends) {
			String domain = friend.getOauthDomain();
			String trimmed = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain; //$NON-NLS-1$
			boolean holds = url.equals(trimmed) || url.startsWith(trimmed + '/') || url.startsWith(trimmed + '?');
			if (holds && (match == null || domain.length() > match.getOauthDomain().length())) {
				match = friend;
			}
		}
		return match;
	}

	public IFriend getFriendMatchForOauthDomain(URI uri) {
		return uri == null ? null : getFriendMatchForOauthDomain(uri.toString());
	}

	private static String value(Map<String, String> properties, String key) {
		String value = properties.get(key);
		return value == null ? "" : value.trim(); //$NON-NLS-1$
	}

	static final class Friend implements IFriend {
		private final String title;
		private final String oauthDomain;
		private final String consumerKey;
		private final String consumerSecret;

		Friend(String title, String oauthDomain, String consumerKey, String consumerSecret) {
			this.title = title;
			this.oauthDomain = oauthDomain;
			this.consumerKey = consumerKey;
			this.consumerSecret = consumerSecret;
		}

		public String getTitle() {
			return title;
		}

		public String getOauthDomain() {
			return oauthDomain;
		}

		public String getOauthConsumerKey() {
			return consumerKey;
		}

		public String getOauthConsumerSecret() {
			return consumerSecret;
		}
	}
}
