// Stand-in for the platform's JFS POST request: an HttpPost that names the resource to create (Name header) and may set Accept.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

import org.apache.http.client.methods.HttpPost;

public class JfsPostRequest extends JfsRequest {

	public JfsPostRequest(String url, String name) {
		this(url, name, null);
	}

	public JfsPostRequest(String url, String name, String accept) {
		setRequest(new HttpPost(url));
		if (name != null) {
			addHeader("Name", name); //$NON-NLS-1$
		}
		if (accept != null) {
			addHeader("Accept", accept); //$NON-NLS-1$
		}
	}
}
