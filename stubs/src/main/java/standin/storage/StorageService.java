// Stand-in for the team server's storage services, kept in memory: storage areas (created with a Name header and a
// declaration of label, indexer, history mode and front-side URL), resources in them (bodies kept as sent, with ETag,
// Last-Modified and owning context; If-Match, If-None-Match and If-Modified-Since honoured), change sets (writes
// with ?change=<change set> are staged and applied together by COMMIT or dropped by ROLLBACK), bulk operations
// (a multipart/mixed body of whole requests answered by one of whole responses), SPARQL queries over the indexed RDF
// and full-text search over the indexed literals, both paged with next-page links, and the configuration service's
// mapping query on an area that keeps mappings.
package standin.storage;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import standin.jts.JtsServlet;

public final class StorageService {

	/** The first path segments (below the server root) this service answers. */
	public static final List<String> SEGMENTS = Collections.unmodifiableList(Arrays.asList("storage", "changes", "bulk", "query", "search")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	public static final String FOUNDATION = "http://jazz.net/xmlns/foundation/1.0/"; //$NON-NLS-1$
	public static final String OWNING_CONTEXT = "X-Jazz-Owning-Context"; //$NON-NLS-1$
	public static final String COMMIT_ETAG = "X-Jazz-Commit-ETag"; //$NON-NLS-1$
	static final int DEFAULT_PAGE_SIZE = 1000;
	private static final int KEPT_RESULT_PAGES = 64;
	private static final Logger LOG = Logger.getLogger(StorageService.class);

	/** A storage area and its resources. */
	static final class Area {
		final String id;
		final String label;
		final String indexer;
		final String historyMode;
		final String frontsideUrl;
		final byte[] declaration;
		final String declarationType;
		final String etag = newEtag();
		final long modified = System.currentTimeMillis();
		final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();

		Area(String id, String label, String indexer, String historyMode, String frontsideUrl, byte[] declaration, String declarationType) {
			this.id = id;
			this.label = label;
			this.indexer = indexer;
			this.historyMode = historyMode;
			this.frontsideUrl = frontsideUrl;
			this.declaration = declaration;
			this.declarationType = declarationType;
		}

		boolean rdfIndexed() {
			return "rdf".equals(indexer) || "all".equals(indexer); //$NON-NLS-1$ //$NON-NLS-2$
		}

		boolean textIndexed() {
			return "text".equals(indexer) || "all".equals(indexer); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** One version of a resource. */
	static final class Resource {
		final String name;
		final byte[] body;
		final String contentType;
		final String etag;
		final long modified;
		final String context;
		/** Who created the resource (a user id) and when: kept by every later version. */
		String creator;
		long created;

		Resource(String name, byte[] body, String contentType, String etag, long modified, String context) {
			this.name = name;
			this.body = body;
			this.contentType = contentType;
			this.etag = etag;
			this.modified = modified;
			this.context = context;
		}
	}

	/** A write waiting in a change set: the new version (null = deleted) and the ETag it was based on (null = absent). */
	private static final class Staged {
		final Area area;
		final String name;
		final String baseEtag;
		Resource version;

		Staged(Area area, String name, String baseEtag) {
			this.area = area;
			this.name = name;
			this.baseEtag = baseEtag;
		}
	}

	private static final class ChangeSet {
		final Map<String, Staged> staged = new LinkedHashMap<String, Staged>();
	}

	/** The solutions of a query whose later pages are still to be fetched. */
	private static final class Cursor {
		final SparqlResults.Outcome outcome;
		final int pageSize;
		final String accept;

		Cursor(SparqlResults.Outcome outcome, int pageSize, String accept) {
			this.outcome = outcome;
			this.pageSize = pageSize;
			this.accept = accept;
		}
	}

	private final String base;
	private final String basePath;
	private final RdfIndex index = new RdfIndex();
	private final Map<String, Area> areas = new TreeMap<String, Area>();
	private final Map<String, ChangeSet> changeSets = new LinkedHashMap<String, ChangeSet>();
	private final Map<String, Cursor> cursors = new LinkedHashMap<String, Cursor>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Cursor> eldest) {
			return size() > KEPT_RESULT_PAGES;
		}
	};

	/** @param base the URL of the server root, e.g. http://localhost:9443/jts */
	public StorageService(String base) {
		this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base; //$NON-NLS-1$
		this.basePath = URI.create(this.base).getRawPath();
	}

	public RdfIndex getIndex() {
		return index;
	}

	public String getBase() {
		return base;
	}

	/** Answers a request whose path starts with one of the SEGMENTS. */
	public StorageResponse handle(StorageRequest request) {
		String[] segments = request.getPath().split("/", 3); //$NON-NLS-1$
		try {
			switch (segments[0]) {
			case "storage": //$NON-NLS-1$
				return storage(request, segments);
			case "changes": //$NON-NLS-1$
				return changes(request, segments);
			case "bulk": //$NON-NLS-1$
				return bulk(request);
			case "query": //$NON-NLS-1$
				return query(request);
			case "search": //$NON-NLS-1$
				return search(request);
			default:
				return StorageResponse.error(HttpServletResponse.SC_NOT_FOUND, "No service at " + request.getPath()); //$NON-NLS-1$
			}
		} catch (RuntimeException e) {
			LOG.error("Storage request " + request.getMethod() + " " + request.getPath() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return StorageResponse.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
		}
	}

	// ---- URIs

	String areaUri(String areaId) {
		return base + "/storage/" + encodeSegment(areaId); //$NON-NLS-1$
	}

	String resourceUri(Area area, String name) {
		return areaUri(area.id) + '/' + encodeSegment(name);
	}

	/** The URI the resource is known by in the index: below the area's front-side URL when it has one. */
	String publicUri(Area area, String name) {
		return area.frontsideUrl != null ? area.frontsideUrl + '/' + encodeSegment(name) : resourceUri(area, name);
	}

	static String encodeSegment(String segment) {
		StringBuilder encoded = new StringBuilder();
		for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~!$&'()*+,;=:@".indexOf(c) >= 0)) { //$NON-NLS-1$
				encoded.append(c);
			} else {
				encoded.append('%').append(String.format("%02X", b & 0xff)); //$NON-NLS-1$
			}
		}
		return encoded.toString();
	}

	private static String newEtag() {
		return '"' + UUID.randomUUID().toString() + '"';
	}

	/** Whether an If-Match / If-None-Match value (* or a list of entity tags) names the ETag. */
	static boolean etagMatches(String condition, String etag) {
		if (etag == null) {
			return false;
		}
		if ("*".equals(condition.trim())) { //$NON-NLS-1$
			return true;
		}
		for (String candidate : condition.split(",")) { //$NON-NLS-1$
			String tag = candidate.trim();
			if (tag.startsWith("W/")) { //$NON-NLS-1$
				tag = tag.substring(2);
			}
			if (unquote(tag).equals(unquote(etag))) {
				return true;
			}
		}
		return false;
	}

	private static String unquote(String tag) {
		return tag.length() >= 2 && tag.startsWith("\"") && tag.endsWith("\"") ? tag.substring(1, tag.length() - 1) : tag; //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ---- storage areas and resources

	private StorageResponse storage(StorageRequest request, String[] segments) {
		String method = request.getMethod();
		if (segments.length == 1 || segments[1].isEmpty()) {
			return "POST".equals(method) ? createArea(request) : notAllowed(method); //$NON-NLS-1$
		}
		boolean reading = "GET".equals(method) || "HEAD".equals(method); //$NON-NLS-1$ //$NON-NLS-2$
		Lock lock = reading ? index.getLock().readLock() : index.getLock().writeLock();
		lock.lock();
		try {
			Area area = areas.get(segments[1]);
			if (area == null) {
				return StorageResponse.error(HttpServletResponse.SC_NOT_FOUND, "No storage area " + segments[1]); //$NON-NLS-1$
			}
			ChangeSet changeSet = null;
			String change = request.parameter("change"); //$NON-NLS-1$
			if (change != null) {
				changeSet = changeSets.get(change.substring(change.lastIndexOf('/') + 1));
				if (changeSet == null) {
					return StorageResponse.error(HttpServletResponse.SC_NOT_FOUND, "No open change set " + change); //$NON-NLS-1$
				}
			}
			if (segments.length == 2 || segments[2].isEmpty()) {
				switch (method) {
				case "GET": //$NON-NLS-1$
				case "HEAD": //$NON-NLS-1$
					return new StorageResponse(HttpServletResponse.SC_OK).header("ETag", area.etag) //$NON-NLS-1$
							.header("Last-Modified", StorageResponse.httpDate(area.modified)).body(area.declarationType, area.declaration); //$NON-NLS-1$
				case "POST": //$NON-NLS-1$
					return createResource(request, area, changeSet);
				case "DELETE": //$NON-NLS-1$
					return deleteArea(request, area);
				default:
					return notAllowed(method);
				}
			}
			String name = segments[2];
			switch (method) {
			case "GET": //$NON-NLS-1$
			case "HEAD": //$NON-NLS-1$
				if ("query".equals(name) && request.parameter("concept") != null && visible(area, name, changeSet) == null) { //$NON-NLS-1$ //$NON-NLS-2$
					return mappingQuery(request, area);
				}
				return getResource(request, area, name, changeSet);
			case "PUT": //$NON-NLS-1$
			case "DELETE": //$NON-NLS-1$
				return writeResource(request, area, name, changeSet);
			default:
				return notAllowed(method);
			}
		} finally {
			lock.unlock();
		}
	}

	private static StorageResponse notAllowed(String method) {
		return StorageResponse.error(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " is not supported here"); //$NON-NLS-1$
	}

	private StorageResponse createArea(StorageRequest request) {
		String name = request.header("Name"); //$NON-NLS-1$
		if (name == null || name.trim().isEmpty()) {
			return StorageResponse.error(HttpServletResponse.SC_BAD_REQUEST, "A storage area needs a Name header"); //$NON-NLS-1$
		}
		name = name.trim();
		Map<String, String> declaration = new TreeMap<String, String>();
		if (request.getBody().length > 0) {
			Model model = ModelFactory.createDefaultModel();
			try {
				model.read(new ByteArrayInputStream(request.getBody()), areaUri(name), "RDF/XML"); //$NON-NLS-1$
			} catch (JenaException e) {
				return StorageResponse.error(HttpServletResponse.SC_BAD_REQUEST, "The storage area declaration is no RDF/XML: " + e.getMessage()); //$NON-NLS-1$
			}
			StmtIterator statements = model.listStatements();
			while (statements.hasNext()) {
				Statement statement = statements.next();
				String predicate = statement.getPredicate().getURI();
				if (predicate.startsWith(FOUNDATION) || predicate.equals(RDFS.label.getURI())) {
					declaration.put(statement.getPredicate().getLocalName(), statement.getObject().isLiteral()
							? statement.getString().trim() : statement.getResource().getURI());
				}
			}
		}
		String frontsideUrl = declaration.get("frontsideURL"); //$NON-NLS-1$
		if (frontsideUrl != null && frontsideUrl.endsWith("/")) { //$NON-NLS-1$
			frontsideUrl = frontsideUrl.substring(0, frontsideUrl.length() - 1);
		}
		index.getLock().writeLock().lock();
		try {
			if (areas.containsKey(name)) {
				return StorageResponse.error(HttpServletResponse.SC_CONFLICT, "The storage area " + name + " exists"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String contentType = request.header("Content-Type"); //$NON-NLS-1$
			Area area = new Area(name, declaration.get("label"), declaration.getOrDefault("indexer", "none"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					declaration.getOrDefault("historyMode", "none"), frontsideUrl == null || frontsideUrl.isEmpty() ? null : frontsideUrl, //$NON-NLS-1$ //$NON-NLS-2$
					request.getBody(), contentType == null ? "application/rdf+xml" : contentType); //$NON-NLS-1$
			areas.put(name, area);
			LOG.info("Storage area " + name + " (" + area.label + ", indexer " + area.indexer + ") created for " + request.getUserId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return new StorageResponse(HttpServletResponse.SC_CREATED).header("Location", areaUri(name)).header("ETag", area.etag) //$NON-NLS-1$ //$NON-NLS-2$
					.header("Last-Modified", StorageResponse.httpDate(area.modified)); //$NON-NLS-1$
		} finally {
			index.getLock().writeLock().unlock();
		}
	}

	private StorageResponse deleteArea(StorageRequest request, Area area) {
		String ifMatch = request.header("If-Match"); //$NON-NLS-1$
		if (ifMatch != null && !etagMatches(ifMatch, area.etag)) {
			return StorageResponse.error(HttpServletResponse.SC_PRECONDITION_FAILED, "The storage area " + area.id + " has changed"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (String name : area.resources.keySet()) {
			index.remove(publicUri(area, name));
		}
		areas.remove(area.id);
		return new StorageResponse(HttpServletResponse.SC_OK).header("Last-Modified", StorageResponse.httpDate(System.currentTimeMillis())); //$NON-NLS-1$
	}

	/** The version a request sees: the one staged in its change set, else the committed one. */
	private static Resource visible(Area area, String name, ChangeSet changeSet) {
		if (changeSet != null) {
			Staged staged = changeSet.staged.get(area.id + '\n' + name);
			if (staged != null && staged.area == area) {
				return staged.version;
			}
		}
		return area.resources.get(name);
	}

	private StorageResponse getResource(StorageRequest request, Area area, String name, ChangeSet changeSet) {
		Resource resource = visible(area, name, changeSet);
		if (resource == null) {
			return StorageResponse.error(HttpServletResponse.SC_NOT_FOUND, "No resource " + resourceUri(area, name)); //$NON-NLS-1$
		}
		String ifNoneMatch = request.header("If-None-Match"); //$NON-NLS-1$
		long ifModifiedSince = StorageResponse.parseHttpDate(request.header("If-Modified-Since")); //$NON-NLS-1$
		if (ifNoneMatch != null ? etagMatches(ifNoneMatch, resource.etag) : ifModifiedSince >= 0 && resource.modified / 1000 <= ifModifiedSince / 1000) {
			return new StorageResponse(HttpServletResponse.SC_NOT_MODIFIED).header("ETag", resource.etag); //$NON-NLS-1$
		}
		return withHeaders(new StorageResponse(HttpServletResponse.SC_OK), resource, changeSet != null).body(resource.contentType, resource.body);
	}

	private static StorageResponse withHeaders(StorageResponse response, Resource resource, boolean inChangeSet) {
		response.header("ETag", resource.etag).header("Last-Modified", StorageResponse.httpDate(resource.modified)); //$NON-NLS-1$ //$NON-NLS-2$
		if (inChangeSet) {
			response.header(COMMIT_ETAG, resource.etag);
		}
		return response.header(OWNING_CONTEXT, resource.context);
	}

	/**
	 * The mapping query of the configuration service, on an area that keeps its mappings: the resources of the area whose
	 * vvc:concept is the concept= parameter and, given space=, whose vvc:point lies in that configuration space; answered
	 * as a JSON array of {"mapping": URI} objects.
	 */
	private StorageResponse mappingQuery(StorageRequest request, Area area) {
		String vvc = "http://jazz.net/ns/vvc#"; //$NON-NLS-1$
		Node concept = NodeFactory.createURI(request.parameter("concept")); //$NON-NLS-1$
		String space = request.parameter("space"); //$NON-NLS-1$
		Graph graph = index.getUnion();
		StringBuilder json = new StringBuilder("["); //$NON-NLS-1$
		for (String name : area.resources.keySet()) {
			Node mapping = NodeFactory.createURI(publicUri(area, name));
			if (!graph.contains(mapping, NodeFactory.createURI(vvc + "concept"), concept)) { //$NON-NLS-1$
				continue;
			}
			if (space != null) {
				boolean inSpace = false;
				for (Triple point : graph.find(mapping, NodeFactory.createURI(vvc + "point"), Node.ANY).toList()) { //$NON-NLS-1$
					inSpace |= graph.contains(point.getObject(), NodeFactory.createURI(vvc + "configurationSpace"), NodeFactory.createURI(space)); //$NON-NLS-1$
				}
				if (!inSpace) {
					continue;
				}
			}
			json.append(json.length() > 1 ? "," : "").append("{\"mapping\":\"").append(mapping.getURI().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		}
		return new StorageResponse(HttpServletResponse.SC_OK).body("application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	private StorageResponse createResource(StorageRequest request, Area area, ChangeSet changeSet) {
		String name = request.header("Name"); //$NON-NLS-1$
		name = name == null || name.trim().isEmpty() ? UUID.randomUUID().toString() : name.trim();
		if (visible(area, name, changeSet) != null) {
			return StorageResponse.error(HttpServletResponse.SC_CONFLICT, "The resource " + resourceUri(area, name) + " exists"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Resource resource = newVersion(request, name, null);
		resource.creator = request.getUserId();
		resource.created = resource.modified;
		store(area, resource, changeSet);
		return withHeaders(new StorageResponse(HttpServletResponse.SC_CREATED), resource, changeSet != null)
				.header("Location", resourceUri(area, name)); //$NON-NLS-1$
	}

	private StorageResponse writeResource(StorageRequest request, Area area, String name, ChangeSet changeSet) {
		Resource current = visible(area, name, changeSet);
		if (current == null) {
			return StorageResponse.error(HttpServletResponse.SC_NOT_FOUND, "No resource " + resourceUri(area, name)); //$NON-NLS-1$
		}
		String ifMatch = request.header("If-Match"); //$NON-NLS-1$
		if (ifMatch != null && !etagMatches(ifMatch, current.etag)) {
			return StorageResponse.error(HttpServletResponse.SC_PRECONDITION_FAILED, "The resource " + resourceUri(area, name) //$NON-NLS-1$
					+ " has changed: its ETag is " + current.etag); //$NON-NLS-1$
		}
		if ("DELETE".equals(request.getMethod())) { //$NON-NLS-1$
			if (changeSet != null) {
				stage(changeSet, area, name, null);
			} else {
				area.resources.remove(name);
				index.remove(publicUri(area, name));
			}
			return new StorageResponse(HttpServletResponse.SC_OK).header("Last-Modified", StorageResponse.httpDate(System.currentTimeMillis())); //$NON-NLS-1$
		}
		Resource resource = newVersion(request, name, current.context);
		resource.creator = current.creator;
		resource.created = current.created;
		store(area, resource, changeSet);
		return withHeaders(new StorageResponse(HttpServletResponse.SC_OK), resource, changeSet != null);
	}

	private static Resource newVersion(StorageRequest request, String name, String context) {
		String contentType = request.header("Content-Type"); //$NON-NLS-1$
		String owningContext = request.header(OWNING_CONTEXT);
		return new Resource(name, request.getBody(), contentType == null ? "application/octet-stream" : contentType, newEtag(), //$NON-NLS-1$
				System.currentTimeMillis(), owningContext == null || owningContext.isEmpty() ? context : owningContext);
	}

	private void store(Area area, Resource resource, ChangeSet changeSet) {
		if (changeSet != null) {
			stage(changeSet, area, resource.name, resource);
		} else {
			area.resources.put(resource.name, resource);
			index(area, resource);
		}
	}

	private static void stage(ChangeSet changeSet, Area area, String name, Resource version) {
		String key = area.id + '\n' + name;
		Staged staged = changeSet.staged.get(key);
		if (staged == null || staged.area != area) {
			Resource committed = area.resources.get(name);
			staged = new Staged(area, name, committed == null ? null : committed.etag);
			changeSet.staged.put(key, staged);
		}
		staged.version = version;
	}

	/** Brings the index up to date with the resource (RDF parsed with the resource's URI as base; text as its words). */
	private void index(Area area, Resource resource) {
		String uri = publicUri(area, resource.name);
		if (!area.rdfIndexed() && !area.textIndexed()) {
			return;
		}
		String type = resource.contentType.toLowerCase(Locale.ENGLISH);
		Graph graph = null;
		String text = null;
		if (type.contains("rdf+xml") || type.contains(IndexedProperties.INDEX_SPECIFICATION_TYPE) || type.contains("turtle")) { //$NON-NLS-1$ //$NON-NLS-2$
			Model model = ModelFactory.createDefaultModel();
			try {
				model.read(new ByteArrayInputStream(resource.body), uri, type.contains("turtle") ? "TURTLE" : "RDF/XML"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				graph = toPublicUris(area, model.getGraph());
			} catch (JenaException e) {
				LOG.warn("Resource " + uri + " is not indexed: its RDF cannot be read: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (type.startsWith("text/") || type.contains("json") || type.contains("xml")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			text = new String(resource.body, StorageRequest.charsetOf(resource.contentType));
			if (type.contains("xml")) { //$NON-NLS-1$
				text = text.replaceAll("<[^>]*>", " "); //$NON-NLS-1$ //$NON-NLS-2$
				graph = IndexedProperties.fromXml(resource.body, uri, indexSpecifications(area));
			}
		}
		if (graph != null) {
			JtsServlet jts = JtsServlet.getInstance();
			IndexedProperties.addServerProperties(graph, uri, area.frontsideUrl != null ? area.frontsideUrl : areaUri(area.id),
					resource.creator == null || jts == null ? null : jts.userUri(resource.creator), resource.created, resource.modified, resource.etag);
		}
		index.put(uri, resourceUri(area, resource.name), graph, text, resource.context, area.rdfIndexed(), area.textIndexed());
		if (type.contains(IndexedProperties.INDEX_SPECIFICATION_TYPE)) {
			for (Resource other : area.resources.values()) {
				String otherType = other.contentType.toLowerCase(Locale.ENGLISH);
				if (otherType.contains("xml") && !otherType.contains("rdf+xml") && !otherType.contains(IndexedProperties.INDEX_SPECIFICATION_TYPE)) { //$NON-NLS-1$ //$NON-NLS-2$
					index(area, other);
				}
			}
		}
	}

	/** The index specifications stored in the area, each read as RDF/XML. */
	private List<Graph> indexSpecifications(Area area) {
		List<Graph> specifications = new ArrayList<Graph>();
		for (Resource resource : area.resources.values()) {
			if (resource.contentType.toLowerCase(Locale.ENGLISH).contains(IndexedProperties.INDEX_SPECIFICATION_TYPE)) {
				Model model = ModelFactory.createDefaultModel();
				try {
					model.read(new ByteArrayInputStream(resource.body), publicUri(area, resource.name), "RDF/XML"); //$NON-NLS-1$
					specifications.add(model.getGraph());
				} catch (JenaException e) {
					LOG.warn("Index specification " + publicUri(area, resource.name) + " cannot be read: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return specifications;
	}

	/** The graph with the area's storage URIs replaced by its front-side URIs (the index knows resources by those). */
	private Graph toPublicUris(Area area, Graph graph) {
		if (area.frontsideUrl == null) {
			return graph;
		}
		String storagePrefix = areaUri(area.id);
		Graph mapped = Factory.createGraphMem();
		for (Triple triple : graph.find(Node.ANY, Node.ANY, Node.ANY).toList()) {
			mapped.add(Triple.create(toPublicUri(triple.getSubject(), storagePrefix, area.frontsideUrl),
					toPublicUri(triple.getPredicate(), storagePrefix, area.frontsideUrl), toPublicUri(triple.getObject(), storagePrefix, area.frontsideUrl)));
		}
		return mapped;
	}

	private static Node toPublicUri(Node node, String storagePrefix, String frontsideUrl) {
		if (node.isURI() && node.getURI().startsWith(storagePrefix)) {
			String rest = node.getURI().substring(storagePrefix.length());
			if (rest.isEmpty() || "/?#".indexOf(rest.charAt(0)) >= 0) { //$NON-NLS-1$
				return NodeFactory.createURI(frontsideUrl + rest);
			}
		}
		return node;
	}

	// ---- change sets

	private StorageResponse changes(StorageRequest request, String[] segments) {
		if (!"POST".equals(request.getMethod())) { //$NON-NLS-1$
			return notAllowed(request.getMethod());
		}
		index.getLock().writeLock().lock();
		try {
			if (segments.length == 1 || segments[1].isEmpty()) {
				String id = UUID.randomUUID().toString();
				changeSets.put(id, new ChangeSet());
				return new StorageResponse(HttpServletResponse.SC_CREATED).header("Location", base + "/changes/" + id); //$NON-NLS-1$ //$NON-NLS-2$
			}
			ChangeSet changeSet = changeSets.get(segments[1]);
			if (changeSet == null) {
				return StorageResponse.error(HttpServletResponse.SC_NOT_FOUND, "No open change set " + segments[1]); //$NON-NLS-1$
			}
			String command = new String(request.getBody(), StandardCharsets.UTF_8).trim().toUpperCase(Locale.ENGLISH);
			if ("ROLLBACK".equals(command)) { //$NON-NLS-1$
				changeSets.remove(segments[1]);
				return new StorageResponse(HttpServletResponse.SC_OK);
			}
			if (!"COMMIT".equals(command)) { //$NON-NLS-1$
				return StorageResponse.error(HttpServletResponse.SC_BAD_REQUEST, "A change set takes COMMIT or ROLLBACK"); //$NON-NLS-1$
			}
			return commit(segments[1], changeSet);
		} finally {
			index.getLock().writeLock().unlock();
		}
	}

	/** Applies all staged writes, or none of them when a resource changed outside the change set since it was staged. */
	private StorageResponse commit(String id, ChangeSet changeSet) {
		for (Staged staged : changeSet.staged.values()) {
			Resource committed = staged.area.resources.get(staged.name);
			if (areas.get(staged.area.id) != staged.area || !Objects.equals(committed == null ? null : committed.etag, staged.baseEtag)) {
				return StorageResponse.error(HttpServletResponse.SC_CONFLICT, "The resource " + resourceUri(staged.area, staged.name) //$NON-NLS-1$
						+ " was changed outside the change set"); //$NON-NLS-1$
			}
		}
		long now = System.currentTimeMillis();
		for (Staged staged : changeSet.staged.values()) {
			if (staged.version == null) {
				if (staged.area.resources.remove(staged.name) != null) {
					index.remove(publicUri(staged.area, staged.name));
				}
			} else {
				Resource version = staged.version;
				Resource committed = new Resource(version.name, version.body, version.contentType, version.etag, now, version.context);
				committed.creator = version.creator;
				committed.created = version.created;
				staged.area.resources.put(committed.name, committed);
				index(staged.area, committed);
			}
		}
		changeSets.remove(id);
		return new StorageResponse(HttpServletResponse.SC_OK).header("Last-Modified", StorageResponse.httpDate(now)); //$NON-NLS-1$
	}

	// ---- bulk operations

	private StorageResponse bulk(StorageRequest request) {
		if (!"POST".equals(request.getMethod())) { //$NON-NLS-1$
			return notAllowed(request.getMethod());
		}
		String boundary = boundary(request.header("Content-Type")); //$NON-NLS-1$
		if (boundary == null) {
			return StorageResponse.error(HttpServletResponse.SC_BAD_REQUEST, "Bulk operations take a multipart/mixed body"); //$NON-NLS-1$
		}
		String responseBoundary = "bulk_" + UUID.randomUUID(); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : MultipartMessages.split(request.getBody(), boundary)) {
			StorageResponse answer;
			StorageRequest partRequest = MultipartMessages.parseRequest(part, basePath, request.getUserId());
			if (partRequest == null) {
				answer = StorageResponse.error(HttpServletResponse.SC_BAD_REQUEST, "The part holds no HTTP request"); //$NON-NLS-1$
			} else if (!SEGMENTS.contains(partRequest.getPath().split("/")[0]) || partRequest.getPath().startsWith("bulk")) { //$NON-NLS-1$ //$NON-NLS-2$
				answer = StorageResponse.error(HttpServletResponse.SC_NOT_FOUND, "No storage service at " + partRequest.getPath()); //$NON-NLS-1$
			} else {
				answer = handle(partRequest);
			}
			byte[] partHead = ("--" + responseBoundary + "\r\nContent-Type: application/http\r\n\r\n").getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$ //$NON-NLS-2$
			out.write(partHead, 0, partHead.length);
			byte[] message = answer.toMessage();
			out.write(message, 0, message.length);
			out.write('\r');
			out.write('\n');
		}
		byte[] end = ("--" + responseBoundary + "--\r\n").getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$ //$NON-NLS-2$
		out.write(end, 0, end.length);
		return new StorageResponse(HttpServletResponse.SC_OK).body("multipart/mixed; boundary=" + responseBoundary, out.toByteArray()); //$NON-NLS-1$
	}

	private static String boundary(String contentType) {
		if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/")) { //$NON-NLS-1$
			return null;
		}
		for (String parameter : contentType.split(";")) { //$NON-NLS-1$
			String trimmed = parameter.trim();
			if (trimmed.toLowerCase(Locale.ENGLISH).startsWith("boundary=")) { //$NON-NLS-1$
				return trimmed.substring(9).replace("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return null;
	}

	// ---- query and search

	/** 412 when the caller has seen writes the index does not hold yet; the index is updated with each write, so never late. */
	private static StorageResponse checkIndexerDate(StorageRequest request) {
		long ifModifiedSince = StorageResponse.parseHttpDate(request.header("If-Modified-Since")); //$NON-NLS-1$
		if (ifModifiedSince / 1000 > System.currentTimeMillis() / 1000) {
			return StorageResponse.error(HttpServletResponse.SC_PRECONDITION_FAILED, "The index holds the changes up to " //$NON-NLS-1$
					+ StorageResponse.httpDate(System.currentTimeMillis()) + " only"); //$NON-NLS-1$
		}
		return null;
	}

	private StorageResponse query(StorageRequest request) {
		if (!"GET".equals(request.getMethod()) && !"POST".equals(request.getMethod())) { //$NON-NLS-1$ //$NON-NLS-2$
			return notAllowed(request.getMethod());
		}
		if (request.parameter("page") != null) { //$NON-NLS-1$
			return nextPage(request, "query"); //$NON-NLS-1$
		}
		String sparql = request.parameter("query"); //$NON-NLS-1$
		String contentType = request.header("Content-Type"); //$NON-NLS-1$
		if ((sparql == null || sparql.trim().isEmpty()) && contentType != null && contentType.startsWith("application/sparql-query")) { //$NON-NLS-1$
			sparql = new String(request.getBody(), StorageRequest.charsetOf(contentType));
		}
		if (sparql == null || sparql.trim().isEmpty()) {
			return StorageResponse.error(HttpServletResponse.SC_BAD_REQUEST, "No query= parameter"); //$NON-NLS-1$
		}
		StorageResponse late = checkIndexerDate(request);
		if (late != null) {
			return late;
		}
		SparqlResults.Outcome outcome;
		index.getLock().readLock().lock();
		try {
			outcome = SparqlResults.run(sparql, index.dataset(request.parameter("context"))); //$NON-NLS-1$
		} catch (QueryException e) {
			return StorageResponse.error(HttpServletResponse.SC_BAD_REQUEST, "Malformed query: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			index.getLock().readLock().unlock();
		}
		return firstPage(outcome, pageSize(request), request.header("Accept"), "query"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private StorageResponse search(StorageRequest request) {
		if (!"GET".equals(request.getMethod()) && !"POST".equals(request.getMethod())) { //$NON-NLS-1$ //$NON-NLS-2$
			return notAllowed(request.getMethod());
		}
		if (request.parameter("page") != null) { //$NON-NLS-1$
			return nextPage(request, "search"); //$NON-NLS-1$
		}
		String text = request.parameter("q") != null ? request.parameter("q") : request.parameter("history.q"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (text == null || text.trim().isEmpty()) {
			return StorageResponse.error(HttpServletResponse.SC_BAD_REQUEST, "No q= parameter"); //$NON-NLS-1$
		}
		StorageResponse late = checkIndexerDate(request);
		if (late != null) {
			return late;
		}
		String context = request.header(OWNING_CONTEXT) != null ? request.header(OWNING_CONTEXT) : request.parameter("context"); //$NON-NLS-1$
		List<RdfIndex.TextHit> hits;
		index.getLock().readLock().lock();
		try {
			hits = index.search(TextQuery.parse(text), context);
		} finally {
			index.getLock().readLock().unlock();
		}
		int size = integer(request.parameter("size"), -1); //$NON-NLS-1$
		if (size >= 0 && hits.size() > size) {
			hits = hits.subList(0, size);
		}
		Var resource = Var.alloc("resource"); //$NON-NLS-1$
		Var score = Var.alloc("score"); //$NON-NLS-1$
		List<Binding> rows = new ArrayList<Binding>();
		for (RdfIndex.TextHit hit : hits) {
			BindingMap row = BindingFactory.create();
			row.add(resource, NodeFactory.createURI(hit.resource));
			row.add(score, NodeFactory.createLiteral(Float.toString(hit.score), XSDDatatype.XSDfloat));
			rows.add(row);
		}
		SparqlResults.Outcome outcome = new SparqlResults.Outcome(Arrays.asList("resource", "score"), rows, null, null); //$NON-NLS-1$ //$NON-NLS-2$
		return firstPage(outcome, pageSize(request), request.header("Accept"), "search"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static int pageSize(StorageRequest request) {
		int pageSize = integer(request.parameter("pageSize"), DEFAULT_PAGE_SIZE); //$NON-NLS-1$
		return pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
	}

	private static int integer(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private StorageResponse firstPage(SparqlResults.Outcome outcome, int pageSize, String accept, String service) {
		if (outcome.rows == null || outcome.rows.size() <= pageSize) {
			return answer(outcome, outcome.rows, accept, null);
		}
		String id = UUID.randomUUID().toString();
		synchronized (cursors) {
			cursors.put(id, new Cursor(outcome, pageSize, accept));
		}
		return answer(outcome, outcome.rows.subList(0, pageSize), accept, pageLink(service, id, pageSize));
	}

	private StorageResponse nextPage(StorageRequest request, String service) {
		String id = request.parameter("page"); //$NON-NLS-1$
		Cursor cursor;
		synchronized (cursors) {
			cursor = cursors.get(id);
		}
		if (cursor == null) {
			return StorageResponse.error(HttpServletResponse.SC_GONE, "The query results " + id + " are no longer kept"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int start = Math.max(0, integer(request.parameter("start"), 0)); //$NON-NLS-1$
		int end = Math.min(cursor.outcome.rows.size(), start + cursor.pageSize);
		String next = null;
		if (end < cursor.outcome.rows.size()) {
			next = pageLink(service, id, end);
		} else {
			synchronized (cursors) {
				cursors.remove(id);
			}
		}
		String accept = request.header("Accept") != null ? request.header("Accept") : cursor.accept; //$NON-NLS-1$ //$NON-NLS-2$
		return answer(cursor.outcome, cursor.outcome.rows.subList(Math.min(start, end), end), accept, next);
	}

	private String pageLink(String service, String id, int start) {
		return base + '/' + service + "?page=" + id + "&start=" + start; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static StorageResponse answer(SparqlResults.Outcome outcome, List<Binding> rows, String accept, String nextLink) {
		SparqlResults.Body body = SparqlResults.answer(outcome, rows, accept, nextLink);
		return new StorageResponse(HttpServletResponse.SC_OK).header("Last-Modified", StorageResponse.httpDate(System.currentTimeMillis())) //$NON-NLS-1$
				.body(body.contentType, body.content);
	}
}
