// Stand-in for the application server's multipart request entity: a multipart/mixed body whose parts are whole HTTP requests.
package com.ibm.team.jfs.app.http.entity.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Body: for each part "--boundary CRLF Content-Type: application/http CRLF CRLF request-message CRLF",
 * then "--boundary--". The Content-Type is multipart/mixed; boundary=&lt;prefix&gt;_&lt;random&gt;.
 */
public class MultiRequestEntity extends AbstractHttpEntity {

	private final Charset charset;
	private final String boundary;
	private final List<HttpRequestPart> parts = new ArrayList<HttpRequestPart>();

	public MultiRequestEntity(Charset charset, String boundaryPrefix) {
		this.charset = charset;
		this.boundary = boundaryPrefix + '_' + UUID.randomUUID().toString();
		setContentType("multipart/mixed; boundary=" + boundary); //$NON-NLS-1$
	}

	public void addPart(HttpRequestPart part) {
		parts.add(part);
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		return toBytes().length;
	}

	public InputStream getContent() throws IOException {
		return new ByteArrayInputStream(toBytes());
	}

	public void writeTo(OutputStream out) throws IOException {
		for (HttpRequestPart part : parts) {
			out.write(("--" + boundary + "\r\n").getBytes(charset)); //$NON-NLS-1$ //$NON-NLS-2$
			part.writeTo(out, charset);
			out.write("\r\n".getBytes(charset)); //$NON-NLS-1$
		}
		out.write(("--" + boundary + "--\r\n").getBytes(charset)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isStreaming() {
		return false;
	}

	private byte[] toBytes() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			writeTo(buffer);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return buffer.toByteArray();
	}
}
