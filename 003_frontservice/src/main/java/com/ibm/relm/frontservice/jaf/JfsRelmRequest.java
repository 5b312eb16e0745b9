package com.ibm.relm.frontservice.jaf;

import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

/**
 * Target host, port and scheme come from the request-line URI, not from a Host header.
 */
public class JfsRelmRequest extends JfsRequest {
	/**
	 * Sets the request and derives the target host from its request URI.
	 * 
	 * @param httpRequest
	 */
	@Override
	public void setRequest(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;

		// The request-line URI must be absolute: a relative path leaves host and scheme null, and
		// malformed text throws IllegalArgumentException.
		URI parsedUri = URI.create(httpRequest.getRequestLine().getUri());
		// URI.getPort() gives -1 when no port is written, and HttpHost reads -1 as the scheme's
		// default port.
		this.host = new HttpHost(parsedUri.getHost(), parsedUri.getPort(), parsedUri.getScheme());
    }

}
