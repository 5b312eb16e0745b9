// Stand-in for the reporting server's SPARQL gateway (at the setting com.ibm.relm.sparqlGatewayUrl), with the calls the
// application makes: the endpoint list (one endpoint, the query engine's SPARQL endpoint), the list of registered
// queries, registering (POST) and updating (PUT) a query description, reading one, the query builder page
// (query?action=build) and the validator (query?action=validate) that names the variables a query selects.
package standin.lqe;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.jts.JtsServlet;
import standin.storage.StorageRequest;

public class SparqlGatewayServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String GATEWAY = "http://jazz.net/ns/reporting/sparqlgateway#"; //$NON-NLS-1$

	private final String url;
	private final String sparqlEndpoint;
	/** Query URI to its description. */
	private final transient Map<String, Model> queries = new LinkedHashMap<String, Model>();
	private int lastQuery;

	/**
	 * @param url the gateway's root URL
	 * @param sparqlEndpoint the query engine's SPARQL endpoint, the one endpoint the gateway knows
	 */
	public SparqlGatewayServlet(String url, String sparqlEndpoint) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url; //$NON-NLS-1$
		this.sparqlEndpoint = sparqlEndpoint;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String userId = JtsServlet.getInstance().getDirectory().authenticate(request);
		if (userId == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"Jazz\""); //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
		StorageRequest call = StorageRequest.of(path, userId, request);
		String method = call.getMethod();
		String action = call.parameter("action"); //$NON-NLS-1$
		if ("endpoint".equals(path) && "GET".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			Model model = ModelFactory.createDefaultModel();
			model.createResource(url + "/endpoint").addProperty(model.createProperty(GATEWAY, "memberEndpoint"), //$NON-NLS-1$ //$NON-NLS-2$
					model.createResource(url + "/endpoint/lqe")); //$NON-NLS-1$
			sendRdf(response, model);
		} else if ("endpoint/lqe".equals(path) && "GET".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			Model model = ModelFactory.createDefaultModel();
			model.createResource(url + "/endpoint/lqe").addProperty(RDF.type, model.createResource(GATEWAY + "Endpoint")) //$NON-NLS-1$ //$NON-NLS-2$
				.addProperty(DCTerms.title, "Query engine") //$NON-NLS-1$
				.addProperty(model.createProperty(GATEWAY, "sparqlEndpointLocation"), model.createResource(sparqlEndpoint)); //$NON-NLS-1$
			sendRdf(response, model);
		} else if ("query".equals(path) && "GET".equals(method) && "build".equals(action)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			send(response, HttpServletResponse.SC_OK, "text/html;charset=UTF-8", //$NON-NLS-1$
					"<html><head><title>Query builder</title></head><body><form method=\"post\" action=\"" + url //$NON-NLS-1$
							+ "/query\"><textarea name=\"query\"></textarea><input type=\"submit\"/></form></body></html>"); //$NON-NLS-1$
		} else if ("query".equals(path) && "GET".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			Model model = ModelFactory.createDefaultModel();
			Resource list = model.createResource(url + "/query"); //$NON-NLS-1$
			synchronized (queries) {
				for (String query : queries.keySet()) {
					list.addProperty(model.createProperty(GATEWAY, "memberQuery"), model.createResource(query)); //$NON-NLS-1$
				}
			}
			sendRdf(response, model);
		} else if ("query".equals(path) && "POST".equals(method) && "validate".equals(action)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			validate(call, response);
		} else if ("query".equals(path) && "POST".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			String query;
			synchronized (queries) {
				query = url + "/query/" + (++lastQuery); //$NON-NLS-1$
			}
			if (store(query, call, response)) {
				response.setHeader("Location", query); //$NON-NLS-1$
				send(response, HttpServletResponse.SC_CREATED, "text/plain;charset=UTF-8", query); //$NON-NLS-1$
			}
		} else if (path.startsWith("query/") && ("GET".equals(method) || "PUT".equals(method))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String query = url + '/' + path;
			Model model;
			synchronized (queries) {
				model = queries.get(query);
			}
			if (model == null) {
				send(response, HttpServletResponse.SC_NOT_FOUND, "text/plain;charset=UTF-8", "No query " + query); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("GET".equals(method)) { //$NON-NLS-1$
				sendRdf(response, model);
			} else if (store(query, call, response)) {
				send(response, HttpServletResponse.SC_OK, "text/plain;charset=UTF-8", query); //$NON-NLS-1$
			}
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/** Keeps the query description of the body (RDF/XML, relative URIs resolved against the query's URI). */
	private boolean store(String query, StorageRequest call, HttpServletResponse response) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		try {
			model.read(new ByteArrayInputStream(call.getBody()), query, "RDF/XML"); //$NON-NLS-1$
		} catch (JenaException e) {
			send(response, HttpServletResponse.SC_BAD_REQUEST, "text/plain;charset=UTF-8", "The query description is no RDF/XML: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		synchronized (queries) {
			queries.put(query, model);
		}
		return true;
	}

	/** The variables the query selects, one table row each (name, position). */
	private static void validate(StorageRequest call, HttpServletResponse response) throws IOException {
		String sparql = call.parameter("query"); //$NON-NLS-1$
		Query query;
		try {
			query = QueryFactory.create(sparql == null ? "" : sparql, Syntax.syntaxARQ); //$NON-NLS-1$
		} catch (QueryException e) {
			send(response, HttpServletResponse.SC_BAD_REQUEST, "text/plain;charset=UTF-8", "Malformed query: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		StringBuilder rows = new StringBuilder();
		if (query.isSelectType()) {
			int position = 0;
			for (String variable : query.getResultVars()) {
				rows.append("<tr><td>").append(variable).append("</td><td>").append(position++).append("</td></tr>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		send(response, HttpServletResponse.SC_OK, "text/html;charset=UTF-8", rows.toString()); //$NON-NLS-1$
	}

	private static void sendRdf(HttpServletResponse response, Model model) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		model.write(out, "RDF/XML"); //$NON-NLS-1$
		send(response, HttpServletResponse.SC_OK, "application/rdf+xml;charset=UTF-8", out.toString("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void send(HttpServletResponse response, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		response.setStatus(status);
		response.setContentType(contentType);
		response.setContentLength(bytes.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(bytes);
		}
	}
}
