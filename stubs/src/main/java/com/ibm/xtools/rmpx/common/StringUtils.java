// Stand-in for the platform's string helpers: ids from URIs and short URL-safe ids from UUIDs.
package com.ibm.xtools.rmpx.common;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public final class StringUtils {

	private StringUtils() {
	}

	/** The last path segment of the URI, e.g. "_abc" for "https://host/jts/process/project-areas/_abc/". */
	public static String getIdFromUri(String uri) {
		if (uri == null) {
			return null;
		}
		String path = uri;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		while (path.endsWith("/")) { //$NON-NLS-1$
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The 16 bytes of the UUID in URL-safe Base64 without padding (22 characters). */
	public static String toBase64Id(UUID uuid) {
		ByteBuffer bytes = ByteBuffer.allocate(16);
		bytes.putLong(uuid.getMostSignificantBits());
		bytes.putLong(uuid.getLeastSignificantBits());
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array());
	}
}
