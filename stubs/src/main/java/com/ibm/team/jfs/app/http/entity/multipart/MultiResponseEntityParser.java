// Stand-in for the application server's multipart response parser: splits a multipart/mixed body into the HTTP responses of its parts.
package com.ibm.team.jfs.app.http.entity.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineParser;
import org.apache.http.util.EntityUtils;

public class MultiResponseEntityParser {

	private final List<byte[]> parts = new ArrayList<byte[]>();
	private int next;

	/** Reads the whole multipart body of the response (a part is the bytes between two boundary lines). */
	public MultiResponseEntityParser(HttpResponse response) throws IOException {
		String boundary = boundaryOf(response);
		byte[] body = EntityUtils.toByteArray(response.getEntity());
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$
		byte[] content = new byte[body.length + 2];
		content[0] = '\r';
		content[1] = '\n';
		System.arraycopy(body, 0, content, 2, body.length);
		int start = indexOf(content, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < content.length && content[partStart] == '-' && content[partStart + 1] == '-') {
				break;
			}
			partStart = skipLine(content, partStart);
			int end = indexOf(content, delimiter, partStart);
			if (end < 0) {
				break;
			}
			byte[] part = new byte[end - partStart];
			System.arraycopy(content, partStart, part, 0, part.length);
			parts.add(part);
			start = end;
		}
	}

	/** @return whether the response has a multipart body with a boundary */
	public static boolean isResponseMultipart(HttpResponse response) {
		return boundaryOf(response) != null;
	}

	public boolean hasNext() {
		return next < parts.size();
	}

	/** @return the next part; its response is parsed from the part's application/http content */
	public IResponsePartDescriptor next() throws HttpException {
		final HttpResponse response = parsePart(parts.get(next++));
		return new IResponsePartDescriptor() {
			public HttpResponse getResponse() {
				return response;
			}
		};
	}

	private static HttpResponse parsePart(byte[] part) throws HttpException {
		int position = line(part, 0, skipLine(part, 0)).startsWith("HTTP/") ? 0 : skipHeaders(part, 0); //$NON-NLS-1$
		int statusEnd = skipLine(part, position);
		try {
			BasicHttpResponse response = new BasicHttpResponse(BasicLineParser.parseStatusLine(
					line(part, position, statusEnd), null));
			position = statusEnd;
			String contentType = null;
			while (position < part.length) {
				int lineEnd = skipLine(part, position);
				String line = line(part, position, lineEnd);
				position = lineEnd;
				if (line.length() == 0) {
					break;
				}
				Header header = BasicLineParser.parseHeader(line, null);
				response.addHeader(header);
				if ("Content-Type".equalsIgnoreCase(header.getName())) { //$NON-NLS-1$
					contentType = header.getValue();
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(part, position, part.length - position);
			ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
			entity.setContentType(contentType);
			response.setEntity(entity);
			return response;
		} catch (ParseException e) {
			throw new HttpException("Malformed response part: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	private static String boundaryOf(HttpResponse response) {
		HttpEntity entity = response == null ? null : response.getEntity();
		Header contentType = entity == null ? null : entity.getContentType();
		if (contentType == null) {
			contentType = response == null ? null : response.getFirstHeader("Content-Type"); //$NON-NLS-1$
		}
		if (contentType == null || !contentType.getValue().toLowerCase().startsWith("multipart/")) { //$NON-NLS-1$
			return null;
		}
		for (org.apache.http.HeaderElement element : contentType.getElements()) {
			org.apache.http.NameValuePair boundary = element.getParameterByName("boundary"); //$NON-NLS-1$
			if (boundary != null) {
				return boundary.getValue();
			}
		}
		return null;
	}

	/** Skips the part's own headers (up to and including the blank line). */
	private static int skipHeaders(byte[] part, int position) {
		while (position < part.length) {
			int lineEnd = skipLine(part, position);
			boolean blank = lineEnd - position <= 2;
			position = lineEnd;
			if (blank) {
				break;
			}
		}
		return position;
	}

	private static int skipLine(byte[] content, int position) {
		while (position < content.length && content[position] != '\n') {
			position++;
		}
		return Math.min(position + 1, content.length);
	}

	private static String line(byte[] content, int start, int end) {
		int stop = end;
		while (stop > start && (content[stop - 1] == '\n' || content[stop - 1] == '\r')) {
			stop--;
		}
		return new String(content, start, stop - start, StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] content, byte[] pattern, int from) {
		outer: for (int i = from; i <= content.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (content[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
