package standin.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Starts the stand-in host with the project's bundles once per test run (on a free port) and sends requests to it
 * as a user would.
 */
public final class RunningHost {

	/** Status, headers and body of one answered request. */
	public static final class Answer {
		public final int status;
		public final HttpResponse response;
		public final String body;

		Answer(HttpResponse response) throws IOException {
			this.status = response.getStatusLine().getStatusCode();
			this.response = response;
			this.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		}

		public String header(String name) {
			return response.getFirstHeader(name) == null ? null : response.getFirstHeader(name).getValue();
		}
	}

	private RunningHost() {
	}

	public static Host host() throws Exception {
		return Host.start(0);
	}

	/** The URL of a path below the application's context root, e.g. "permissions". */
	public static String url(String path) throws Exception {
		return host().getApplicationUrl() + "/" + path;
	}

	/** GETs the application path, signed in as the user (null: anonymous), without following redirects. */
	public static Answer get(String path, String user, String password) throws Exception {
		HttpGet get = new HttpGet(url(path));
		return send(get, user, password);
	}

	public static Answer send(HttpUriRequest request, String user, String password) throws Exception {
		host();
		if (user != null) {
			String credentials = java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			request.setHeader("Authorization", "Basic " + credentials);
		}
		try (CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build()) {
			return new Answer(client.execute(request));
		}
	}
}
