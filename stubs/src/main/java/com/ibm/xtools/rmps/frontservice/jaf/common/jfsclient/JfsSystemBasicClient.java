// Stand-in for the platform's JFS client of the application itself: sends JFS requests with the application's identity
// (empty access token, the application's OAuth consumer: two-legged OAuth) for work outside a user's request.
package com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient;

import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;

import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public class JfsSystemBasicClient extends JfsBasicClient {

	private JfsSystemBasicClient(HttpContext context) {
		super(null, context);
	}

	public static IBasicJfsClient create() {
		return new JfsSystemBasicClient(BasicRmpsConfig.createInstance().getApplicationContext());
	}

	/** @return the first locale of the request's Accept-Language header, else the default locale */
	public static Locale getLocaleOfRequest(HttpRequest request) {
		Header acceptLanguage = request.getFirstHeader("Accept-Language"); //$NON-NLS-1$
		if (acceptLanguage != null) {
			try {
				List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse(acceptLanguage.getValue());
				for (Locale.LanguageRange range : ranges) {
					if (!"*".equals(range.getRange()) && range.getWeight() > 0) { //$NON-NLS-1$
						return Locale.forLanguageTag(range.getRange());
					}
				}
			} catch (IllegalArgumentException e) {
				// a malformed header falls back to the default locale
			}
		}
		return Locale.getDefault();
	}

	/** Closes the connections of the shared HTTP client. */
	public static void shutdown() {
		BasicRmpsConfig.shutdown();
	}
}
