// Stand-in for the platform's JFS PUT request: an HttpPut, conditional on an ETag (If-Match) when one is given.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

import org.apache.http.client.methods.HttpPut;

public class JfsPutRequest extends JfsRequest {

	public JfsPutRequest(String url) {
		this(url, null);
	}

	public JfsPutRequest(String url, String etag) {
		setRequest(new HttpPut(url));
		if (etag != null) {
			addHeader("If-Match", etag); //$NON-NLS-1$
		}
	}
}
