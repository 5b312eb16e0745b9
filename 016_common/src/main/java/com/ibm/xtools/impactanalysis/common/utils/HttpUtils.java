package com.ibm.xtools.impactanalysis.common.utils;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpRequest;

public class HttpUtils {

	
	/**
	 * Gets the path of the URI request as an array of segments, split on "/".
	 * E.g. for the incoming request http://localhost:9080/uiview/a1/a2/a3
	 * getRequestUriSegments(httpRequest) will
	 * return new String[]{"","uiview","a1","a2","a3"}
	 * 
	 * @param httpRequest
	 * @return return <code>String[]</code> of request URI segments, current one (last) at the end
	 */
	public static String[] getRequestUriSegments(HttpRequest httpRequest) {
		// The leading slash gives an empty first element; an ill-formed request URI makes
		// URI.create throw IllegalArgumentException.
		return URI.create(httpRequest.getRequestLine().getUri()).getPath()
				.split("/");//$NON-NLS-1$
	}
	

	
	/**
	 * Returns the last URI segment name to of the URI request
	 * 
	 * @param httpRequest
	 * @return the last segment of the request URI path
	 */
	public static String getLastUriSegment(HttpRequest httpRequest) {
		return UriUtils.getLastUriSegment(getRequestUriSegments(httpRequest));
	}
	
	/**
	 * Gets the URI in array of segments after what's in the servlet mapping 
	 * E.g. if servlet URL is http://localhost:9080/foo 
	 * and incoming request is http://localhost:9080/foo/a1/a2/a3, this method
	 * will return {"a1","a2","a3"}
	 * 
	 * @param request
	 * @return the path segments following the first one, or an empty array if there are none
	 */
	public static String[] getServiceSegments(HttpRequest request){
		// Example:
		// Request:  http://localhost:9080/foo/a1/a2/a3
		// ServletURL is:  http://localhost:9080/foo
		
		
		String pathInfo = URI.create(request.getRequestLine().getUri()).getPath(); // /foo/a1/a2/a3
		// Skips the leading slash, so the index is one less than in the full path; for
		// "/foo/a1/a2/a3" it is 3 and substring(5) gives "a1/a2/a3". An empty path makes
		// substring(1) throw.
		int segment=pathInfo.substring(1).indexOf('/');
		// Runs at most once, because the body returns.
		while(segment>=0){
			return pathInfo.substring(segment+2).split("/");
		}
		// Reached when the path has a single segment, e.g. "/foo".
		return new String[]{};
	}

	/**
	 * Returns the last URI segment name to of the URI request after what's in the servlet mapping 
	 * 
	 * @param request
	 * @return the last service segment
	 */
	public static String getLastServiceSegment(HttpRequest request){
		String[] segments = getServiceSegments(request);
		// With no service segments the array is empty and this index throws.
		return segments[segments.length-1];
	}
		
	/**
	 * Reads the parameter map stored in the request params under that key; if it is absent, an
	 * immutable empty map is returned.
	 */
	public static Map<String, String[]> extractRequestParameters(HttpRequest httpRequest) {
		Map<String, String[]> requestParameters = (Map<String, String[]>) httpRequest.getParams().getParameter(
				"com.ibm.team.jfs.request.parameter.map");
		if (requestParameters == null) {
			requestParameters = Collections.emptyMap();
		}
		return requestParameters;
	}

	public static String getFirstParameter(HttpRequest httpRequest, String parameterName) {
		Map<String, String[]> requestParameters = extractRequestParameters(httpRequest);
		return getFirstParameter(requestParameters, parameterName);
	}

	/**
	 * Null when the name is absent; a present name must map to an array with at least one element.
	 */
	public static String getFirstParameter(Map<String, String[]> requestParameters, String parameterName) {
		String value = null;
		if (requestParameters.containsKey(parameterName)) {
			value = requestParameters.get(parameterName)[0];
		}
		return value;
	}

}
