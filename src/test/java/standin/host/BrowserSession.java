package standin.host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

import standin.host.RunningHost.Answer;

/**
 * A signed-in user of the running host as the web client is: it keeps the session cookies and sends the session's
 * CSRF prevention header (the value of the relm-csrf-prevent cookie) and the project area header with every request.
 */
public final class BrowserSession {

	public static final String PROJECT = "relm-sample";

	private final String credentials;
	private final BasicCookieStore cookies = new BasicCookieStore();
	private String csrfToken = "";
	private String project = PROJECT;
	private String accept;

	/** Signs in (password = user name, as in the stand-in team server's data) and opens the home menu. */
	public BrowserSession(String user) throws Exception {
		this.credentials = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
		execute("GET", "relm-home-menu", null, null);
		for (Cookie cookie : cookies.getCookies()) {
			if ("relm-csrf-prevent".equals(cookie.getName())) {
				csrfToken = cookie.getValue();
			}
		}
	}

	/** Sends the requests without the CSRF prevention header from now on (as a forged request would be). */
	public BrowserSession withoutCsrfHeader() {
		csrfToken = null;
		return this;
	}

	public BrowserSession inProject(String projectId) {
		project = projectId;
		return this;
	}

	/** Asks for the media type in the requests that name none (forms, other bodies) from now on. */
	public BrowserSession accepting(String mediaType) {
		accept = mediaType;
		return this;
	}

	/** Sends the form parameters (names and values in turn) in the body. */
	public Answer form(String method, String path, String... namesAndValues) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return execute(method, path, null, new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
	}

	public Answer get(String path, String accept) throws Exception {
		return execute("GET", path, accept, null);
	}

	/** Sends the text as the body, of the content type. */
	public Answer send(String method, String path, String contentType, String body) throws Exception {
		return execute(method, path, null, new StringEntity(body, org.apache.http.entity.ContentType.create(contentType, StandardCharsets.UTF_8)));
	}

	/** Sends the entity (e.g. a multipart form) as the body. */
	public Answer send(String method, String path, org.apache.http.HttpEntity entity) throws Exception {
		return execute(method, path, null, entity);
	}

	private Answer execute(String method, String path, String accept, org.apache.http.HttpEntity entity) throws Exception {
		RequestBuilder builder = RequestBuilder.create(method).setUri(path.startsWith("http") ? path : RunningHost.url(path));
		if (entity != null) {
			builder.setEntity(entity);
		}
		if (accept != null || this.accept != null) {
			builder.setHeader("Accept", accept != null ? accept : this.accept);
		}
		builder.setHeader("Authorization", "Basic " + credentials).setHeader("X-jazz-project-id", project);
		if (csrfToken != null) {
			builder.setHeader("X-Jazz-CSRF-Prevent", csrfToken);
		}
		RunningHost.host();
		try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).disableRedirectHandling().build()) {
			return new Answer(client.execute(builder.build()));
		}
	}
}
