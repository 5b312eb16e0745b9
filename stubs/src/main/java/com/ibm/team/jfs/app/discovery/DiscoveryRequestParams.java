// Stand-in for the application server's discovery request parameters: optional extra headers for a discovery request.
package com.ibm.team.jfs.app.discovery;

import java.util.LinkedHashMap;
import java.util.Map;

public class DiscoveryRequestParams {

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Map<String, String> getHeaders() {
		return headers;
	}
}
