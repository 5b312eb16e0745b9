// Stand-in team server's storage: the answer to one storage request (status, headers, body), written to a servlet
// response or into one part of a bulk response.
package standin.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

public final class StorageResponse {

	private final int status;
	private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
	private byte[] body = new byte[0];

	StorageResponse(int status) {
		this.status = status;
	}

	/** A response with a plain-text message. */
	static StorageResponse error(int status, String message) {
		return new StorageResponse(status).body("text/plain;charset=UTF-8", message.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	StorageResponse header(String name, String value) {
		if (value != null) {
			List<String> values = headers.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				headers.put(name, values);
			}
			values.add(value);
		}
		return this;
	}

	StorageResponse body(String contentType, byte[] content) {
		headers.remove("Content-Type"); //$NON-NLS-1$
		header("Content-Type", contentType); //$NON-NLS-1$
		this.body = content;
		return this;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getBody() {
		return body;
	}

	public String header(String name) {
		List<String> values = headers.get(name);
		return values == null ? null : values.get(0);
	}

	Map<String, List<String>> headers() {
		return headers;
	}

	/** Copies the status, headers and (unless the request was a HEAD) the body. */
	void writeTo(HttpServletResponse response, boolean head) throws IOException {
		response.setStatus(status);
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			for (String value : header.getValue()) {
				response.addHeader(header.getKey(), value);
			}
		}
		response.setContentLength(body.length);
		if (!head) {
			try (OutputStream out = response.getOutputStream()) {
				out.write(body);
			}
		}
	}

	/** The response as an HTTP/1.1 message (status line, headers, blank line, body). */
	byte[] toMessage() {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ') //$NON-NLS-1$
				.append(EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.ENGLISH)).append("\r\n"); //$NON-NLS-1$
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			for (String value : header.getValue()) {
				head.append(header.getKey()).append(": ").append(value).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		head.append("Content-Length: ").append(body.length).append("\r\n\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
		byte[] message = new byte[start.length + body.length];
		System.arraycopy(start, 0, message, 0, start.length);
		System.arraycopy(body, 0, message, start.length, body.length);
		return message;
	}

	/** An HTTP date (RFC 1123), e.g. Tue, 15 Nov 1994 08:12:31 GMT. */
	static String httpDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		return format.format(new Date(time));
	}

	/** The time of an HTTP date, or -1 when it cannot be read. */
	static long parseHttpDate(String value) {
		if (value == null) {
			return -1;
		}
		Date date = org.apache.http.client.utils.DateUtils.parseDate(value.trim());
		return date == null ? -1 : date.getTime();
	}
}
