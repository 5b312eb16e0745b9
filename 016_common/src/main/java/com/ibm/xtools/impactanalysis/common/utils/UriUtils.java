package com.ibm.xtools.impactanalysis.common.utils;

public class UriUtils {

	/**
	 * Returns the last of the given URI path segments, e.g. "a3" for {"","uiview","a1","a2","a3"}.
	 * 
	 * @param segments the URI path split on "/"
	 * @return the last segment, or <code>null</code> when there is none
	 */
	public static String getLastUriSegment(String[] segments) {
		if (segments == null || segments.length == 0) {
			return null;
		}
		return segments[segments.length - 1];
	}

}
