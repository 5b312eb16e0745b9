/*
 * Helpers that the query and view tests use to call the explorer's REST services through a
 * BrowserSession. rootFolder and createFolder find or make the folder a test works in, and
 * saveQuery stores a fixed title query in it. bindings, value and values unpack the
 * results.bindings JSON that the services return. sendWithETag builds its own HttpClient session,
 * so a test can send an update that carries an ETag it read earlier.
 */
package com.ibm.relm.explorer.service.query;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** Requests of the explorer's query and view services ("query" or "config") as the web client sends them. */
public final class ExplorerRequests {

	/**
	 * There are no instances, because every member is static.
	 */
	private ExplorerRequests() {
	}

	/** The UUID of the user's root folder of the scope ("shared" or "personal") in the sample project area. */
	public static String rootFolder(BrowserSession session, String service, String scope) throws Exception {
		// The root folders arrive as bindings with scope and folderUUID values, and the first
		// binding whose scope matches is returned.
		Answer roots = session.get("relmui/" + service + "?method=rootFolderDescriptors&projectAreaUUID=" + BrowserSession.PROJECT, null);
		for (Object binding : bindings(roots)) {
			if (scope.equals(value((JSONObject) binding, "scope"))) {
				return value((JSONObject) binding, "folderUUID");
			}
		}
		throw new AssertionError(roots.body);
	}

	public static String createFolder(BrowserSession session, String service, String name, String parent) throws Exception {
		// Folders are always created in the shared scope, whatever the parent is. The service must
		// answer 201, with folderUUID in its JSON body.
		Answer folder = session.form("POST", "relmui/" + service, "method", "saveFolderDescriptor", "name", name, "scope", "shared",
				"parentUUID", parent, "projectAreaUUID", BrowserSession.PROJECT);
		assertEquals(folder.body, 201, folder.status);
		return (String) JSONObject.parse(new StringReader(folder.body)).get("folderUUID");
	}

	/** Saves a query and returns its URI. */
	public static String saveQuery(BrowserSession session, String folder, String name, String description) throws Exception {
		// The SPARQL is fixed, so every saved query selects titles, and only the name, description
		// and folder differ.
		Answer query = session.form("POST", "relmui/query", "queryName", name, "description", description, "parentUUID", folder,
				"sparql", "SELECT ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t }");
		assertEquals(query.body, 201, query.status);
		return query.header("Location");
	}

	/**
	 * Sends the body as the signed-in user (password = user name) with the session's CSRF header and the ETag the
	 * client read the resource with.
	 */
	public static Answer sendWithETag(String user, String method, String uri, String etag, HttpEntity body) throws Exception {
		// Each call gets a new cookie store and client, closed by try-with-resources, so no state
		// carries over between calls.
		BasicCookieStore cookies = new BasicCookieStore();
		try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).build()) {
			String credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
			HttpGet home = new HttpGet(RunningHost.url("relm-home-menu"));
			home.setHeader("Authorization", credentials);
			// Fetching the home menu first fills the cookie store, and the loop below needs the
			// relm-csrf-prevent cookie from it.
			EntityUtils.consume(client.execute(home).getEntity());
			RequestBuilder request = RequestBuilder.create(method).setUri(uri).setEntity(body)
					.setHeader("Authorization", credentials).setHeader("ETag", etag).setHeader("X-jazz-project-id", BrowserSession.PROJECT);
			StringBuilder cookieHeader = new StringBuilder();
			// The cookies are replayed by hand in one Cookie header, and the CSRF cookie's value
			// is also copied into X-Jazz-CSRF-Prevent.
			for (Cookie cookie : cookies.getCookies()) {
				cookieHeader.append(cookie.getName()).append('=').append(cookie.getValue()).append("; ");
				if ("relm-csrf-prevent".equals(cookie.getName())) {
					request.setHeader("X-Jazz-CSRF-Prevent", cookie.getValue());
				}
			}
			// The user and password passed are null, because authentication is carried in the
			// headers set above.
			return RunningHost.send(request.setHeader("Cookie", cookieHeader.toString()).build(), null, null);
		}
	}

	public static HttpEntity form(String... namesAndValues) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// Arguments alternate between name and value. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return new UrlEncodedFormEntity(form, StandardCharsets.UTF_8);
	}

	public static JSONArray bindings(Answer answer) throws Exception {
		// Any status other than 200 fails the test before parsing, with the body as the message.
		assertEquals(answer.body, 200, answer.status);
		return (JSONArray) ((JSONObject) JSONObject.parse(new StringReader(answer.body)).get("results")).get("bindings");
	}

	public static String value(JSONObject binding, String variable) {
		JSONObject value = (JSONObject) binding.get(variable);
		// A variable that is not bound in the row gives null rather than an exception.
		return value == null ? null : (String) value.get("value");
	}

	public static List<String> values(Answer answer, String variable) throws Exception {
		List<String> values = new ArrayList<String>();
		for (Object binding : bindings(answer)) {
			// Unbound rows add null, so the list keeps one entry per binding, in answer order.
			values.add(value((JSONObject) binding, variable));
		}
		return values;
	}
}
