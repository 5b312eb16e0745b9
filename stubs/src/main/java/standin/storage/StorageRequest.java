// Stand-in team server's storage: one request to the storage, query, search, change-set or bulk service, taken from
// a servlet request or from one part of a bulk request (method, path below the server root, parameters, headers, body).
package standin.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class StorageRequest {

	private final String method;
	private final String path;
	private final String userId;
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	private final byte[] body;

	/**
	 * @param path the path below the server root, e.g. storage/com.ibm.relm.productdef/enum_1
	 * @param queryString the raw (encoded) query string, or null
	 */
	StorageRequest(String method, String path, String queryString, Map<String, String> headers, byte[] body, String userId) {
		this.method = method.toUpperCase(java.util.Locale.ENGLISH);
		this.path = path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
		this.userId = userId;
		this.headers.putAll(headers);
		this.body = body == null ? new byte[0] : body;
		addParameters(queryString);
		String contentType = header("Content-Type"); //$NON-NLS-1$
		if (contentType != null && contentType.toLowerCase(java.util.Locale.ENGLISH).startsWith("application/x-www-form-urlencoded")) { //$NON-NLS-1$
			addParameters(new String(this.body, charsetOf(contentType)));
		}
	}

	/** The request as the servlet container received it (the body is read completely). */
	public static StorageRequest of(String path, String userId, HttpServletRequest request) throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		Enumeration<String> names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			headers.put(name, String.join(", ", Collections.list(request.getHeaders(name)))); //$NON-NLS-1$
		}
		return new StorageRequest(request.getMethod(), path, request.getQueryString(), headers, read(request.getInputStream()), userId);
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int count = in.read(chunk); count >= 0; count = in.read(chunk)) {
			buffer.write(chunk, 0, count);
		}
		return buffer.toByteArray();
	}

	private void addParameters(String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (NameValuePair pair : URLEncodedUtils.parse(encoded, StandardCharsets.UTF_8)) {
			List<String> values = parameters.get(pair.getName());
			if (values == null) {
				values = new ArrayList<String>();
				parameters.put(pair.getName(), values);
			}
			values.add(pair.getValue() == null ? "" : pair.getValue()); //$NON-NLS-1$
		}
	}

	static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) { //$NON-NLS-1$
				String trimmed = part.trim();
				if (trimmed.toLowerCase(java.util.Locale.ENGLISH).startsWith("charset=")) { //$NON-NLS-1$
					try {
						return Charset.forName(trimmed.substring(8).replace("\"", "").trim()); //$NON-NLS-1$ //$NON-NLS-2$
					} catch (IllegalArgumentException e) {
						return StandardCharsets.UTF_8;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	public String getMethod() {
		return method;
	}

	public String getPath() {
		return path;
	}

	public String getUserId() {
		return userId;
	}

	public byte[] getBody() {
		return body;
	}

	public String header(String name) {
		return headers.get(name);
	}

	Map<String, String> headers() {
		return headers;
	}

	/** The first non-empty value of the parameter (a URL may name it without a value, e.g. query?query), or null. */
	public String parameter(String name) {
		List<String> values = parameters.get(name);
		if (values == null) {
			return null;
		}
		for (String value : values) {
			if (!value.isEmpty()) {
				return value;
			}
		}
		return values.get(0);
	}

	boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}
}
