// Stand-in for the application server's HTTP header helpers: reads headers and checks Accept and Content-Type.
package com.ibm.team.jfs.app.http.util;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public final class HttpParseUtil {

	private HttpParseUtil() {
	}

	/** @return the values of all headers with the name joined by commas, or null when there is none */
	public static String getHeaderValue(String name, HttpRequest request) {
		Header[] headers = request.getHeaders(name);
		if (headers == null || headers.length == 0) {
			return null;
		}
		StringBuilder value = new StringBuilder();
		for (Header header : headers) {
			if (value.length() > 0) {
				value.append(',');
			}
			value.append(header.getValue());
		}
		return value.toString();
	}

	/**
	 * @param parameters media type parameters that must match (unused when null)
	 * @return whether the request's Accept header accepts the media type
	 */
	public static boolean isMimeTypeAcceptable(HttpRequest request, String mimeType, Object parameters) {
		List<MediaRange> accepted = MediaRange.parseAccept(getHeaderValue("Accept", request)); //$NON-NLS-1$
		return MediaRange.clientQuality(accepted, mimeType) > 0.0f;
	}

	/**
	 * @param parameters media type parameters that must match (unused when null)
	 * @return whether the request's Content-Type is the media type
	 */
	public static boolean isMimeTypeMatchesContentType(HttpRequest request, String mimeType, Object parameters) {
		String contentType = getHeaderValue("Content-Type", request); //$NON-NLS-1$
		return contentType != null && MediaRange.baseType(contentType).equals(MediaRange.baseType(mimeType));
	}
}
