// Stand-in for the application server's request parameter helpers: the request's query and form parameters.
package com.ibm.team.jfs.app.http.util;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class HttpRequestUtil {

	/** Request parameter under which the host puts the query and form parameters of the incoming request. */
	public static final String PARAMETER_MAP = "com.ibm.team.jfs.request.parameter.map"; //$NON-NLS-1$

	private HttpRequestUtil() {
	}

	/**
	 * @return the parameters the host read from the request; without them, the parameters of the
	 *         request URI's query
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String[]> getRequestParameterMap(HttpRequest request) {
		Object map = request.getParams() == null ? null : request.getParams().getParameter(PARAMETER_MAP);
		if (map instanceof Map) {
			return (Map<String, String[]>) map;
		}
		Map<String, List<String>> collected = new LinkedHashMap<String, List<String>>();
		String query = URI.create(request.getRequestLine().getUri()).getRawQuery();
		if (query != null) {
			for (NameValuePair pair : URLEncodedUtils.parse(query, StandardCharsets.UTF_8)) {
				List<String> values = collected.get(pair.getName());
				if (values == null) {
					values = new ArrayList<String>();
					collected.put(pair.getName(), values);
				}
				values.add(pair.getValue() == null ? "" : pair.getValue()); //$NON-NLS-1$
			}
		}
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> entry : collected.entrySet()) {
			parameters.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
		}
		return parameters;
	}

	/** @return the first value of the parameter, or null when it is absent */
	public static String getParamFirstValue(Map<String, String[]> parameters, String name) {
		String[] values = parameters == null ? null : parameters.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	/** @return the first value of the parameter that is not null, or null when there is none */
	public static String getFirstNonNullParamValue(Map<String, String[]> parameters, String name) {
		String[] values = parameters == null ? null : parameters.get(name);
		if (values != null) {
			for (String value : values) {
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}
}
