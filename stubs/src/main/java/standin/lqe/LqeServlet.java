// Stand-in for the query engine (at the setting standin.lqe.url): a SPARQL endpoint (sparql) and a full-text endpoint
// (fts, whose queries use fts:textMatch) for signed-in users, over the RDF the stand-in team server stores plus the
// RDF files the setting standin.lqe.rdf names (each resource a named graph; a version's graph also holds its concept's
// own triples, and a concept with versions has no graph of its own); results as SPARQL results XML or JSON as the
// Accept header asks, HEAD for the authorisation check. The team server's discovery names both endpoints.
package standin.lqe;

import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.compose.MultiUnion;
import com.hp.hpl.jena.graph.compose.Union;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.DatasetGraphMap;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jena.riot.RDFDataMgr;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import standin.host.AppSettings;
import standin.jts.JtsServlet;
import standin.storage.RdfIndex;
import standin.storage.SparqlResults;
import standin.storage.StorageRequest;
import standin.storage.StorageService;
import standin.storage.StorageServlet;

public class LqeServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(LqeServlet.class);

	public static final String URL_SETTING = "standin.lqe.url"; //$NON-NLS-1$
	public static final String RDF_SETTING = "standin.lqe.rdf"; //$NON-NLS-1$
	public static final String SPARQL_GATEWAY_SETTING = "com.ibm.relm.sparqlGatewayUrl"; //$NON-NLS-1$
	public static final String SPARQL_SERVICE = "http://www.w3.org/ns/sparql-service-description#Service"; //$NON-NLS-1$
	public static final String SPARQL_ENDPOINT = "http://www.w3.org/ns/sparql-service-description#endpoint"; //$NON-NLS-1$
	public static final String FTS_ENDPOINT = "http://jazz.net/ns/fts#endpoint"; //$NON-NLS-1$

	private final transient StorageService storage;
	private final transient Map<Node, Graph> fileGraphs = new LinkedHashMap<Node, Graph>();
	private final transient Graph fileUnion = Factory.createGraphMem();

	/**
	 * @param storage the stand-in team server's storage whose index is queried, or null
	 * @param files RDF files (by extension: RDF/XML, Turtle, N-Triples, TriG, N-Quads, JSON-LD) or folders of them
	 */
	public LqeServlet(StorageService storage, List<File> files) {
		this.storage = storage;
		for (File file : files) {
			load(file);
		}
	}

	/** Mounts the query engine and the SPARQL gateway at the URLs of their settings (when set). */
	public static void addTo(ContextHandlerCollection contexts) {
		AppSettings settings = AppSettings.getInstance();
		String url = settings.getString(URL_SETTING);
		if (url == null || url.isEmpty()) {
			return;
		}
		List<File> files = new ArrayList<File>();
		String names = settings.getString(RDF_SETTING);
		for (String name : names == null ? new String[0] : names.split(",")) { //$NON-NLS-1$
			if (!name.trim().isEmpty()) {
				File file = new File(name.trim());
				files.add(file.isAbsolute() ? file : new File(settings.getString("standin.home"), name.trim())); //$NON-NLS-1$
			}
		}
		contexts.addHandler(context(url, new LqeServlet(StorageServlet.getStorage(), files)));
		String gateway = settings.getString(SPARQL_GATEWAY_SETTING);
		if (gateway != null && gateway.startsWith("http")) { //$NON-NLS-1$
			contexts.addHandler(context(gateway, new SparqlGatewayServlet(gateway, url + "/sparql"))); //$NON-NLS-1$
		}
	}

	private static ServletContextHandler context(String url, HttpServlet servlet) {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath(URI.create(url).getPath());
		context.addServlet(new ServletHolder(servlet), "/*"); //$NON-NLS-1$
		return context;
	}

	/** Adds the query engine (a SPARQL service with its SPARQL and full-text endpoints) to a discovery document. */
	public static void describe(Model discovery) {
		String url = AppSettings.getInstance().getString(URL_SETTING);
		if (url == null || url.isEmpty()) {
			return;
		}
		discovery.createResource(url)
			.addProperty(RDF.type, discovery.createResource(SPARQL_SERVICE))
			.addProperty(DCTerms.title, "Query engine") //$NON-NLS-1$
			.addProperty(discovery.createProperty(SPARQL_ENDPOINT), discovery.createResource(url + "/sparql")) //$NON-NLS-1$
			.addProperty(discovery.createProperty(FTS_ENDPOINT), discovery.createResource(url + "/fts")); //$NON-NLS-1$
	}

	/** Reads a file (or the files of a folder): its named graphs stay, its other triples go to one graph per subject. */
	private void load(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				java.util.Arrays.sort(children);
				for (File child : children) {
					load(child);
				}
			}
			return;
		}
		DatasetGraph dataset;
		try {
			dataset = RDFDataMgr.loadDatasetGraph(file.getAbsolutePath());
		} catch (JenaException | org.apache.jena.atlas.AtlasException e) {
			LOG.warn("The query engine cannot read " + file + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		Iterator<Node> names = dataset.listGraphNodes();
		while (names.hasNext()) {
			Node name = names.next();
			addGraph(name, dataset.getGraph(name));
		}
		Graph defaultGraph = dataset.getDefaultGraph();
		Map<Node, Graph> bySubject = new LinkedHashMap<Node, Graph>();
		for (Triple triple : defaultGraph.find(Node.ANY, Node.ANY, Node.ANY).toList()) {
			if (triple.getSubject().isURI()) {
				Graph graph = bySubject.get(triple.getSubject());
				if (graph == null) {
					graph = Factory.createGraphMem();
					bySubject.put(triple.getSubject(), graph);
				}
				addWithBlankNodes(graph, triple, defaultGraph);
			}
		}
		for (Map.Entry<Node, Graph> graph : bySubject.entrySet()) {
			addGraph(graph.getKey(), graph.getValue());
		}
		LOG.info("The query engine read " + file); //$NON-NLS-1$
	}

	private static void addWithBlankNodes(Graph graph, Triple triple, Graph source) {
		if (graph.contains(triple)) {
			return;
		}
		graph.add(triple);
		if (triple.getObject().isBlank()) {
			for (Triple inner : source.find(triple.getObject(), Node.ANY, Node.ANY).toList()) {
				addWithBlankNodes(graph, inner, source);
			}
		}
	}

	private void addGraph(Node name, Graph graph) {
		Graph target = fileGraphs.get(name);
		if (target == null) {
			target = Factory.createGraphMem();
			fileGraphs.put(name, target);
		}
		for (Triple triple : graph.find(Node.ANY, Node.ANY, Node.ANY).toList()) {
			target.add(triple);
			fileUnion.add(triple);
		}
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
		if (!"sparql".equals(path) && !"fts".equals(path)) { //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String method = request.getMethod();
		if ("HEAD".equals(method)) { //$NON-NLS-1$
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		if (!"GET".equals(method) && !"POST".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		StorageRequest query = StorageRequest.of(path, userId, request);
		String sparql = query.parameter("query"); //$NON-NLS-1$
		if (sparql == null || sparql.trim().isEmpty()) {
			sendText(response, HttpServletResponse.SC_BAD_REQUEST, "No query= parameter"); //$NON-NLS-1$
			return;
		}
		SparqlResults.Outcome outcome;
		RdfIndex index = storage == null ? null : storage.getIndex();
		if (index != null) {
			index.getLock().readLock().lock();
		}
		try {
			outcome = SparqlResults.run(sparql, dataset(index));
		} catch (QueryException e) {
			sendText(response, HttpServletResponse.SC_BAD_REQUEST, "Malformed query: " + e.getMessage()); //$NON-NLS-1$
			return;
		} finally {
			if (index != null) {
				index.getLock().readLock().unlock();
			}
		}
		SparqlResults.Body body = SparqlResults.answer(outcome, outcome.rows, request.getHeader("Accept"), null); //$NON-NLS-1$
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType(body.contentType);
		response.setContentLength(body.content.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(body.content);
		}
	}

	/** The stored resources' graphs and the files' graphs, with their union as the default graph. */
	private DatasetGraph dataset(RdfIndex index) {
		Graph defaultGraph = index == null ? fileUnion : fileGraphs.isEmpty() ? index.getUnion() : new MultiUnion(new Graph[] { index.getUnion(), fileUnion });
		DatasetGraphMap dataset = new DatasetGraphMap(defaultGraph);
		if (index != null) {
			for (Map.Entry<Node, Graph> graph : versioned(index.getGraphs()).entrySet()) {
				dataset.addGraph(graph.getKey(), graph.getValue());
			}
		}
		for (Map.Entry<Node, Graph> graph : fileGraphs.entrySet()) {
			dataset.addGraph(graph.getKey(), graph.getValue());
		}
		return dataset;
	}

	/** The stored graphs with each version's graph joined to its concept's graph, and the concepts' own graphs left out. */
	private static Map<Node, Graph> versioned(Map<Node, Graph> stored) {
		Map<Node, Graph> graphs = new LinkedHashMap<Node, Graph>(stored);
		for (Map.Entry<Node, Graph> version : stored.entrySet()) {
			for (Triple isVersionOf : version.getValue().find(version.getKey(), DCTerms.isVersionOf.asNode(), Node.ANY).toList()) {
				Graph concept = stored.get(isVersionOf.getObject());
				if (concept != null) {
					graphs.remove(isVersionOf.getObject());
					graphs.put(version.getKey(), new Union(version.getValue(), concept));
				}
			}
		}
		return graphs;
	}

	static void sendText(HttpServletResponse response, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		response.setStatus(status);
		response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
		response.setContentLength(bytes.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(bytes);
		}
	}
}
