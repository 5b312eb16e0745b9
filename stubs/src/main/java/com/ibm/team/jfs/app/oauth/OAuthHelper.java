// Stand-in for the application server's OAuth helper: finds the access token of a signed-in request, checks OAuth
// Authorization headers with the team server, answers unauthenticated requests, and signs outgoing requests
// (OAuth 1.0a, PLAINTEXT signature method).
package com.ibm.team.jfs.app.oauth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class OAuthHelper {

	/** Request parameter under which the host puts the access token of a signed-in request. */
	public static final String ACCESS_TOKEN_PARAM = "com.ibm.team.jfs.oauth.request.accessToken"; //$NON-NLS-1$

	private static final String AUTHORIZATION = "Authorization"; //$NON-NLS-1$
	private static final String OAUTH_PREFIX = "OAuth "; //$NON-NLS-1$

	/** Adds an OAuth Authorization header built from the token and consumer of the execution context. */
	public static final HttpRequestInterceptor REQUEST_SIGNER = (request, context) -> {
		if (request.getFirstHeader(AUTHORIZATION) != null) {
			return;
		}
		OAuthConsumerProperties consumer = OAuthContextUtil.getOAuthConsumerProperties(context);
		OAuthAccessToken token = OAuthContextUtil.getOAuthAccessToken(context);
		if (consumer != null && token != null) {
			request.addHeader(AUTHORIZATION, createAuthorizationHeader(consumer, token));
		}
	};

	private OAuthHelper() {
	}

	public static OAuthAccessToken getAccessTokenFromRequest(HttpRequest request) {
		return (OAuthAccessToken) request.getParams().getParameter(ACCESS_TOKEN_PARAM);
	}

	public static boolean hasAuthorizationHeader(HttpRequest request) {
		return request.getFirstHeader(AUTHORIZATION) != null;
	}

	/**
	 * Takes the access token from an OAuth Authorization header after the team server accepted the header at
	 * its check-auth URL. Returns null for any other kind of Authorization header.
	 */
	public static OAuthAccessToken getAccessTokenFromAuthorizationHeader(HttpRequest request, Object unused, String checkAuthUrl) throws IOException {
		Header header = request.getFirstHeader(AUTHORIZATION);
		if (header == null || !header.getValue().startsWith(OAUTH_PREFIX)) {
			return null;
		}
		if (checkAuthUrl == null) {
			throw new IOException("No check-auth URL to verify the OAuth header with"); //$NON-NLS-1$
		}
		HttpGet check = new HttpGet(checkAuthUrl);
		check.setHeader(AUTHORIZATION, header.getValue());
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(check)) {
			EntityUtils.consume(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
		}
		Map<String, String> parameters = parseAuthorizationHeader(header.getValue());
		String signature = parameters.get("oauth_signature"); //$NON-NLS-1$
		String tokenSecret = signature == null || signature.indexOf('&') < 0 ? "" : decode(signature.substring(signature.indexOf('&') + 1)); //$NON-NLS-1$
		String token = parameters.get("oauth_token"); //$NON-NLS-1$
		return new OAuthAccessToken(token == null ? "" : token, tokenSecret); //$NON-NLS-1$
	}

	/**
	 * Answers a request that carries no valid access token: a redirect to the provider's authorization page
	 * (back to the request afterwards), or 401 with the sign-in challenges.
	 */
	public static void updateResponseForAuthentication(OAuthConsumerProperties consumer, OAuthProviderProperties provider,
			HttpRequest request, HttpResponse response, Object unused, boolean redirect) throws IOException {
		if (redirect && provider != null && provider.userAuthorizationUrl != null) {
			response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
			response.setHeader("Location", provider.userAuthorizationUrl + "?oauth_callback=" + encode(request.getRequestLine().getUri())); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
		response.addHeader("WWW-Authenticate", "Basic realm=\"Jazz\""); //$NON-NLS-1$ //$NON-NLS-2$
		response.addHeader("WWW-Authenticate", "OAuth realm=\"" + (consumer != null ? consumer.consumerKey : "") + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		response.setHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired"); //$NON-NLS-1$ //$NON-NLS-2$
		response.setEntity(new StringEntity("Authentication required", ContentType.create("text/plain", "UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** An OAuth 1.0a Authorization header value with the PLAINTEXT signature method. */
	public static String createAuthorizationHeader(OAuthConsumerProperties consumer, OAuthAccessToken token) {
		String tokenSecret = token.secret == null ? "" : token.secret; //$NON-NLS-1$
		return OAUTH_PREFIX
			+ "oauth_consumer_key=\"" + encode(consumer.consumerKey) + "\", " //$NON-NLS-1$ //$NON-NLS-2$
			+ "oauth_token=\"" + encode(token.token == null ? "" : token.token) + "\", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ "oauth_signature_method=\"PLAINTEXT\", " //$NON-NLS-1$
			+ "oauth_signature=\"" + encode(encode(consumer.consumerSecret) + '&' + encode(tokenSecret)) + "\", " //$NON-NLS-1$ //$NON-NLS-2$
			+ "oauth_timestamp=\"" + System.currentTimeMillis() / 1000 + "\", " //$NON-NLS-1$ //$NON-NLS-2$
			+ "oauth_nonce=\"" + UUID.randomUUID() + "\", " //$NON-NLS-1$ //$NON-NLS-2$
			+ "oauth_version=\"1.0\""; //$NON-NLS-1$
	}

	/** The decoded parameters of an OAuth Authorization header value. */
	public static Map<String, String> parseAuthorizationHeader(String value) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		if (value == null || !value.startsWith(OAUTH_PREFIX)) {
			return parameters;
		}
		for (String part : value.substring(OAUTH_PREFIX.length()).split(",")) { //$NON-NLS-1$
			int equals = part.indexOf('=');
			if (equals < 0) {
				continue;
			}
			String name = part.substring(0, equals).trim();
			String quoted = part.substring(equals + 1).trim();
			if (quoted.length() >= 2 && quoted.startsWith("\"") && quoted.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
				quoted = quoted.substring(1, quoted.length() - 1);
			}
			parameters.put(name, decode(quoted));
		}
		return parameters;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
