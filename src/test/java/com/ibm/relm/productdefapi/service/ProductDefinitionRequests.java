package com.ibm.relm.productdefapi.service;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/**
 * Requests of an administrator's scripts to the product-definition services of the running host (marked as internal
 * calls, as those scripts send them), and product trees imported through the import service.
 */
final class ProductDefinitionRequests {

	static final String DCTERMS = "http://purl.org/dc/terms/";

	private ProductDefinitionRequests() {
	}

	/** POSTs the body (text/plain unless a Content-Type is among the headers: name, value, ...), the password being the user name. */
	static Answer post(String path, String user, String body, String... headers) throws Exception {
		HttpPost post = new HttpPost(RunningHost.url(path));
		post.setEntity(new StringEntity(body, ContentType.create("text/plain", "UTF-8")));
		return send(post, user, headers);
	}

	static Answer get(String path, String user, String... headers) throws Exception {
		return send(new HttpGet(RunningHost.url(path)), user, headers);
	}

	static Answer send(HttpUriRequest request, String user, String... headers) throws Exception {
		request.setHeader("X-ibm-rmps-internal", "true");
		for (int i = 0; i < headers.length; i += 2) {
			request.setHeader(headers[i], headers[i + 1]);
		}
		return RunningHost.send(request, user, user);
	}

	/** A new identifier suffix, so every test imports its own products. */
	static String newSuffix() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** Imports a car with an engine and a wheel, identified car-, engine-, wheel- + suffix; answers the new configuration version. */
	static String importCar(String suffix) throws Exception {
		String turtle = "@prefix pd_ext: <http://jazz.net/ns/pd/extensions#> . @prefix dcterms: <" + DCTERMS + "> .\n"
				+ "<> pd_ext:product [ dcterms:identifier \"car-" + suffix + "\" ; pd_ext:conceptIdentifier \"car-concept-" + suffix
				+ "\" ; dcterms:title \"Car " + suffix + "\" ; pd_ext:childIdentifier \"engine-" + suffix + "\" , \"wheel-" + suffix + "\" ] ;\n"
				+ " pd_ext:product [ dcterms:identifier \"engine-" + suffix + "\" ; pd_ext:conceptIdentifier \"engine-concept-" + suffix
				+ "\" ; dcterms:title \"Engine " + suffix + "\" ] ;\n"
				+ " pd_ext:product [ dcterms:identifier \"wheel-" + suffix + "\" ; pd_ext:conceptIdentifier \"wheel-concept-" + suffix
				+ "\" ; dcterms:title \"Wheel " + suffix + "\" ] .\n";
		Answer imported = post("productdef/import", "admin", turtle, "Content-Type", "text/turtle");
		if (imported.status != 200) {
			throw new AssertionError(imported.status + " " + imported.body);
		}
		return imported.body.split("\n")[1].trim();
	}

	/** The values of a SELECT query run by the query service, in the order of its report. */
	static List<String> select(String sparql) throws Exception {
		Answer answer = post("productdef/query", "admin", sparql);
		if (answer.status != 200) {
			throw new AssertionError(answer.status + " " + answer.body);
		}
		List<String> values = new ArrayList<String>();
		Matcher matcher = Pattern.compile("^ +value=(.*)$", Pattern.MULTILINE).matcher(answer.body);
		while (matcher.find()) {
			values.add(matcher.group(1));
		}
		return values;
	}

	/** The item version whose dcterms:identifier is the given one. */
	static String itemVersion(String identifier) throws Exception {
		return select("SELECT ?v WHERE { ?v a <http://jazz.net/ns/pd#ItemVersion> ; <" + DCTERMS + "identifier> \"" + identifier + "\" }").get(0);
	}
}
