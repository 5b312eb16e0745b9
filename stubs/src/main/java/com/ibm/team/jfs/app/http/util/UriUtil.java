// Stand-in for the application server's URI helper: percent-encodes a string for use in a URI.
package com.ibm.team.jfs.app.http.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UriUtil {

	private UriUtil() {
	}

	/** @return the UTF-8 percent-encoding of the text (a space becomes %20) */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("%7E", "~"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
