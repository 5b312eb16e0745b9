// Stand-in for the application server's storage area mappings: translates resource URIs between a storage area and the app's front-side URL space.
package com.ibm.team.jfs.app.util.config;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpRequest;

public final class StorageAreaMappings {

	/** storage area URI to front-side URI */
	private static final Map<String, String> STORAGE_TO_FRONT = new ConcurrentHashMap<String, String>();

	private StorageAreaMappings() {
	}

	/** Maps the storage area's URI (and everything below it) to the front-side URI. */
	public static void addMapping(String storageAreaUri, String frontsideUri) {
		STORAGE_TO_FRONT.put(trim(storageAreaUri), trim(frontsideUri));
	}

	/** @return the front-side URI of a URI in a mapped storage area, or null when no mapping covers it */
	public static String getResourceUri(String storageUri) {
		for (Map.Entry<String, String> mapping : STORAGE_TO_FRONT.entrySet()) {
			String mapped = replacePrefix(storageUri, mapping.getKey(), mapping.getValue());
			if (mapped != null) {
				return mapped;
			}
		}
		return null;
	}

	/** @return the storage URI of a front-side URI, or null when no mapping covers it */
	public static String getResourceUriInStorage(String resourceUri) {
		for (Map.Entry<String, String> mapping : STORAGE_TO_FRONT.entrySet()) {
			String mapped = replacePrefix(resourceUri, mapping.getValue(), mapping.getKey());
			if (mapped != null) {
				return mapped;
			}
		}
		return null;
	}

	/** @return the storage URI of the request's (absolute) URI, or null when no mapping covers it */
	public static URI getResourceUriInStorage(HttpRequest request) {
		String mapped = getResourceUriInStorage(request.getRequestLine().getUri());
		return mapped == null ? null : URI.create(mapped);
	}

	private static String replacePrefix(String uri, String from, String to) {
		if (uri == null || !uri.startsWith(from)) {
			return null;
		}
		String rest = uri.substring(from.length());
		if (rest.length() > 0 && "/?#".indexOf(rest.charAt(0)) < 0) { //$NON-NLS-1$
			return null;
		}
		return to + rest;
	}

	private static String trim(String uri) {
		return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri; //$NON-NLS-1$
	}
}
