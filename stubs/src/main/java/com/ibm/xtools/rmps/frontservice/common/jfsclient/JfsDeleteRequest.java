// Stand-in for the platform's JFS DELETE request: an HttpDelete, conditional on an ETag (If-Match) when one is given.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

import org.apache.http.client.methods.HttpDelete;

public class JfsDeleteRequest extends JfsRequest {

	public JfsDeleteRequest(String url) {
		this(url, null);
	}

	public JfsDeleteRequest(String url, String etag) {
		setRequest(new HttpDelete(url));
		if (etag != null) {
			addHeader("If-Match", etag); //$NON-NLS-1$
		}
	}
}
