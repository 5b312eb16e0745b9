// Stand-in team server's bulk operations: splits a multipart/mixed body into its parts and reads the whole HTTP
// request an application/http part holds (request line, headers, body).
package standin.storage;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MultipartMessages {

	private MultipartMessages() {
	}

	/** The parts of the body: the bytes after each delimiter line up to the CRLF before the next delimiter. */
	static List<byte[]> split(byte[] body, String boundary) {
		List<byte[]> parts = new ArrayList<byte[]>();
		byte[] content = new byte[body.length + 2];
		content[0] = '\r';
		content[1] = '\n';
		System.arraycopy(body, 0, content, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$
		int start = indexOf(content, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < content.length && content[partStart] == '-' && content[partStart + 1] == '-') {
				break;
			}
			partStart = lineEnd(content, partStart);
			int end = indexOf(content, delimiter, partStart);
			if (end < 0) {
				break;
			}
			byte[] part = new byte[end - partStart];
			System.arraycopy(content, partStart, part, 0, part.length);
			parts.add(part);
			start = end;
		}
		return parts;
	}

	/**
	 * The request a part holds (after the part's own headers), with its path taken relative to the server root path;
	 * null when the part holds no request line.
	 */
	static StorageRequest parseRequest(byte[] part, String basePath, String userId) {
		int position = 0;
		String first = line(part, 0, lineEnd(part, 0));
		if (!first.matches("[A-Z]+ \\S+ HTTP/\\d\\.\\d")) { //$NON-NLS-1$
			while (position < part.length) {
				int end = lineEnd(part, position);
				boolean blank = line(part, position, end).isEmpty();
				position = end;
				if (blank) {
					break;
				}
			}
		}
		int requestLineEnd = lineEnd(part, position);
		String[] requestLine = line(part, position, requestLineEnd).split(" "); //$NON-NLS-1$
		if (requestLine.length < 2) {
			return null;
		}
		position = requestLineEnd;
		Map<String, String> headers = new LinkedHashMap<String, String>();
		while (position < part.length) {
			int end = lineEnd(part, position);
			String header = line(part, position, end);
			position = end;
			if (header.isEmpty()) {
				break;
			}
			int colon = header.indexOf(':');
			if (colon > 0) {
				headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
		}
		int length = part.length - position;
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if ("Content-Length".equalsIgnoreCase(header.getKey())) { //$NON-NLS-1$
				try {
					length = Math.min(length, Integer.parseInt(header.getValue()));
				} catch (NumberFormatException e) {
					// the rest of the part is the body
				}
			}
		}
		byte[] body = new byte[Math.max(0, length)];
		System.arraycopy(part, position, body, 0, body.length);
		URI uri;
		try {
			uri = URI.create(requestLine[1]);
		} catch (IllegalArgumentException e) {
			return null;
		}
		String path = uri.getPath() == null ? "" : uri.getPath(); //$NON-NLS-1$
		if (path.startsWith(basePath + '/')) {
			path = path.substring(basePath.length() + 1);
		}
		return new StorageRequest(requestLine[0], path, uri.getRawQuery(), headers, body, userId);
	}

	private static int lineEnd(byte[] content, int position) {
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
