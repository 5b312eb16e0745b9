// Stand-in for the platform's JFS HEAD request: an HttpHead (existence and ETag checks).
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

import org.apache.http.client.methods.HttpHead;

public class JfsHeadRequest extends JfsRequest {

	public JfsHeadRequest(String url) {
		setRequest(new HttpHead(url));
	}
}
