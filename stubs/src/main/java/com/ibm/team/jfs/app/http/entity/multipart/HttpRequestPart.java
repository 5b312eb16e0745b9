// Stand-in for the application server's multipart part: an application/http part around one request.
package com.ibm.team.jfs.app.http.entity.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class HttpRequestPart {

	public static final String PART_CONTENT_TYPE = "application/http"; //$NON-NLS-1$

	private final HttpRequestPartBody body;

	public HttpRequestPart(HttpRequestPartBody body) {
		this.body = body;
	}

	/** Writes the part headers, a blank line and the request message. */
	public void writeTo(OutputStream out, Charset charset) throws IOException {
		out.write(("Content-Type: " + PART_CONTENT_TYPE + "\r\n\r\n").getBytes(charset)); //$NON-NLS-1$ //$NON-NLS-2$
		body.writeTo(out, charset);
	}
}
