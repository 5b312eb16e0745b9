// Stand-in for the platform's JFS GET request: an HttpGet with an optional Accept header.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

import org.apache.http.client.methods.HttpGet;

public class JfsGetRequest extends JfsRequest {

	public JfsGetRequest(String url, String accept) {
		setRequest(new HttpGet(url));
		if (accept != null) {
			addHeader("Accept", accept); //$NON-NLS-1$
		}
	}
}
