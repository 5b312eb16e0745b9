// Stand-in for the application server's multipart body part: one whole HTTP request written as an application/http message.
package com.ibm.team.jfs.app.http.entity.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;

public class HttpRequestPartBody {

	private final HttpRequest request;

	public HttpRequestPartBody(HttpRequest request) {
		this.request = request;
	}

	/** Writes the request line, the headers and the body (with its Content-Type and Content-Length). */
	public void writeTo(OutputStream out, Charset charset) throws IOException {
		byte[] body = null;
		HttpEntity entity = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
		if (entity != null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			entity.writeTo(buffer);
			body = buffer.toByteArray();
		}
		StringBuilder head = new StringBuilder();
		head.append(request.getRequestLine().getMethod()).append(' ').append(request.getRequestLine().getUri()).append(" HTTP/1.1\r\n"); //$NON-NLS-1$
		for (Header header : request.getAllHeaders()) {
			if (!"Content-Length".equalsIgnoreCase(header.getName())) { //$NON-NLS-1$
				head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (body != null) {
			if (entity.getContentType() != null && !request.containsHeader("Content-Type")) { //$NON-NLS-1$
				head.append("Content-Type: ").append(entity.getContentType().getValue()).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			head.append("Content-Length: ").append(body.length).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		head.append("\r\n"); //$NON-NLS-1$
		out.write(head.toString().getBytes(charset));
		if (body != null) {
			out.write(body);
		}
	}
}
