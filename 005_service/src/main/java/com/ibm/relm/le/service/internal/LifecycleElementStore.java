/*
 * Stores lifecycle elements and folders as RDF documents in a JFS storage area and serves them
 * over HTTP as JSON, RDF/JSON, RDF/XML or Turtle. Listing and lookups run SPARQL against the query
 * service, scoped to the project area from the X-jazz-project-id header, which replaces
 * %contextId%. Reads, creates, updates and deletes go to storage as GET, POST, PUT and DELETE.
 * Folders record their members as LE.child statements, so create, delete, move and copy also
 * rewrite the affected folder documents. JSON and RDF convert both ways through predicateMap, and
 * import and export swap enum parameter URIs and labels through a cached map. The one shared
 * instance keeps the last Last-Modified value and sends it as If-Modified-Since on later list
 * queries.
 */
package com.ibm.relm.le.service.internal;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.relm.frontservice.jaf.JfsRelmRequest;
import com.ibm.relm.le.service.nls.Messages;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.helper.EnumHelper;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.util.contentpackage.PackageEntity;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.client.methods.JfsSparqlQuery;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResultsFactory;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.jfs.app.util.config.StorageAreaMappings;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsDeleteRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPutRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.exceptions.JfsCommonException;
import com.ibm.xtools.rmpx.common.exceptions.RmpxRuntimeException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activity.InvalidActivityException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

/**
 * Singleton behind the lifecycle element REST handlers; methods that talk to JFS either build a
 * client from the incoming request or take one, and release each JfsResponse in a finally block.
 */
@SuppressWarnings("deprecation")
public class LifecycleElementStore implements Constants {

	/**
	 * Binding names copied from each SPARQL row into the JSON list response; they match the
	 * variables selected by GET_CHILDREN_TEMPLATE.
	 */
	private static final String[] propetiesInListResponse;

	/**
	 * JSON keys that _createJsonForResource emits as arrays even when only one value is present,
	 * such as a folder with a single child.
	 */
	private static final String[] arrayProperties;

	// this map defines mapping information between rdf properties and json
	// properties. JSON properties including lists are picked from this map.
	private static Map<String, Map<String, String>> predicateMap;

	// latest Last-Modified value, sent as If-Modified-Since with queries
	private String lastModified;

	/**
	 * Server-side quality weights passed with the request to
	 * MediaRange.computePreferredMediaRange; plain JSON at 0.9 outranks RDF/JSON at 0.5 for list
	 * responses.
	 */
	private static final List<MediaRange> MEDIA_RANGES_FOR_LIST;
	/**
	 * Single-element responses also offer RDF/XML and both Turtle types at 0.4; getResource
	 * streams RDF/XML through unchanged and re-serializes every other type.
	 */
	private static final List<MediaRange> MEDIA_RANGES_FOR_ELEMENT;

	/**
	 * Request parameter holding a JSON array of values that _buildSPARQL appends to the query as a
	 * VALUES block for ?resource.
	 */
	private static final String LE_PARAM_RESOURCES = "resources";
	/**
	 * When this parameter equals "true", executeQuery adds the generated SPARQL text to the JSON
	 * result under "sparql".
	 */
	private static final String LE_PARAM_DEBUG = "debug";

	/**
	 * Keys of the SPARQL JSON results document: rows sit under results.bindings, and totalSize is
	 * added at the top level by paging.
	 */
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_RESULTS = "results";
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS = "bindings";
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_TOTALSIZE = "totalSize";

	/**
	 * Page size and zero-based page index; paging happens only when both parameters are present.
	 */
	private static final String QUERY_PARAM_PAGESIZE = "size";
	private static final String QUERY_PARAM_PAGEINDEX = "index";

	private static Log logger = LogFactory
			.getLog(LifecycleElementStore.class);

	/**
	 * Reads enumeration definitions from the product definition API; it is used only by
	 * _getEnumerations.
	 */
	private final EnumHelper enumHelper;

	/**
	 * Lazily filled cache from enumeration URI to label; null means not loaded yet or the last
	 * load failed. It is read and cleared only through synchronized methods.
	 */
	private Map<String, String> enumerations;

	/**
	 * Decides what a create does when its dcterms:identifier is already taken in the project area:
	 * error throws IOException, autoId renames with a numeric suffix, overwrite turns the create
	 * into a PUT of the existing resource, and notcreate skips the save and returns null.
	 */
	public enum SameIdentifierOptions {
		error, autoId, overwrite, notcreate
	};

	static {
		// Static initialization fills these lookup tables; it runs before _instance is constructed
		// because static initializers run in textual order.
		propetiesInListResponse = new String[] { "uri", "type", "id", "title",
				"modified", "creator", "etag", "numChildren" };
		arrayProperties = new String[] { "properties", "parameters", "children",
				"linkTo" };

		MEDIA_RANGES_FOR_LIST = new ArrayList<MediaRange>();
		MEDIA_RANGES_FOR_LIST.add(new MediaRange("application/json",
				null, Float.valueOf(0.9f), null));
		MEDIA_RANGES_FOR_LIST.add(new MediaRange("text/json", null,
				Float.valueOf(0.9f), null));
		MEDIA_RANGES_FOR_LIST.add(new MediaRange("application/rdf+json", null,
				Float.valueOf(0.5f), null));

		MEDIA_RANGES_FOR_ELEMENT = new ArrayList<MediaRange>();
		MEDIA_RANGES_FOR_ELEMENT.add(new MediaRange("application/json",
				null, Float.valueOf(0.9f), null));
		MEDIA_RANGES_FOR_ELEMENT.add(new MediaRange("text/json", null,
				Float.valueOf(0.9f), null));
		MEDIA_RANGES_FOR_ELEMENT.add(new MediaRange("application/rdf+json", null,
				Float.valueOf(0.5f), null));
		MEDIA_RANGES_FOR_ELEMENT.add(new MediaRange("application/rdf+xml", null,
				Float.valueOf(0.4f), null));
		MEDIA_RANGES_FOR_ELEMENT.add(new MediaRange("application/x-turtle", null,
				Float.valueOf(0.4f), null));
		MEDIA_RANGES_FOR_ELEMENT.add(new MediaRange("text/turtle",
				null, Float.valueOf(0.4f), null));

		// Each table maps an RDF predicate URI to a JSON key. _createJsonForResource reads it from
		// RDF to JSON and _createRDFResource iterates it from JSON to RDF, so a predicate absent
		// here is dropped in both directions.
		HashMap<String, String> propetiesOfLifecycleElement = new HashMap<String, String>();
		propetiesOfLifecycleElement.put(RDF.type.getURI(), "type");
		propetiesOfLifecycleElement.put(DCTerms.identifier.getURI(), "id");
		propetiesOfLifecycleElement.put(DCTerms.title.getURI(), "title");
		propetiesOfLifecycleElement
				.put(DCTerms.description.getURI(), "description");
		propetiesOfLifecycleElement.put(LE.sparqlTemplate.getURI(),
				"sparqlTemplate");
		propetiesOfLifecycleElement.put(LE.property.getURI(), "properties");
		propetiesOfLifecycleElement.put(LE.parameter.getURI(), "parameters");
		propetiesOfLifecycleElement.put(LE.contextId.getURI(), "contextId");

		HashMap<String, String> propetiesOfFolder = new HashMap<String, String>();
		propetiesOfFolder.put(RDF.type.getURI(), "type");
		propetiesOfFolder.put(DCTerms.identifier.getURI(), "id");
		propetiesOfFolder.put(DCTerms.title.getURI(), "title");
		propetiesOfFolder.put(DCTerms.description.getURI(), "description");
		propetiesOfFolder.put(LE.child.getURI(), "children");

		propetiesOfFolder.put(LE.contextId.getURI(), "contextId");

		// Properties and parameters are nested blank nodes, so their tables are keyed in
		// predicateMap by the predicate that links them rather than by an rdf:type.
		HashMap<String, String> propetiesOfProperty = new HashMap<String, String>();
		propetiesOfProperty.put(DCTerms.type.getURI(), "type");
		propetiesOfProperty.put(LE.name.getURI(), "name");
		propetiesOfProperty.put(LE.value.getURI(), "value");
		propetiesOfProperty.put(RDFS.label.getURI(), "label");
		propetiesOfProperty.put(DCTerms.description.getURI(), "description");
		propetiesOfProperty.put(LE.linkTo.getURI(), "linkTo");

		HashMap<String, String> propetiesOfParameter = new HashMap<String, String>();
		propetiesOfParameter.put(DCTerms.type.getURI(), "type");
		propetiesOfParameter.put(LE.name.getURI(), "name");
		propetiesOfParameter.put(LE.value.getURI(), "value");
		propetiesOfParameter.put(RDFS.label.getURI(), "label");
		propetiesOfParameter.put(DCTerms.description.getURI(), "description");
		// A parameterClass of "enum" marks parameters whose dcterms:type holds an enumeration URI
		// or label; export and _updateEnumeration switch between the two.
		propetiesOfParameter.put(LE.parameterClass.getURI(), "parameterClass"); 

		HashMap<String, String> propetiesOfLinkTo = new HashMap<String, String>();
		propetiesOfLinkTo.put(DCTerms.identifier.getURI(), "id");
		propetiesOfLinkTo.put(RDFS.label.getURI(), "label");

		// Outer keys are either a top-level rdf:type URI (element, folder) or the linking
		// predicate of a nested node; a miss makes _getPropertyMap throw IOException.
		predicateMap = new HashMap<String, Map<String, String>>();
		predicateMap.put(LE.artifactElement.getURI(), propetiesOfLifecycleElement);
		predicateMap.put(LE.folder.getURI(), propetiesOfFolder);
		predicateMap.put(LE.property.getURI(), propetiesOfProperty);
		predicateMap.put(LE.parameter.getURI(), propetiesOfParameter);
		predicateMap.put(LE.linkTo.getURI(), propetiesOfLinkTo);

	}

	/**
	 * Eagerly created single instance; every caller shares its lastModified value and its
	 * enumeration cache.
	 */
	private static LifecycleElementStore _instance = new LifecycleElementStore();

	/**
	 * Only the enum helper is built here; enumerations load on first use.
	 */
	private LifecycleElementStore() {
		enumHelper = new EnumHelper(
				ProductDefinitionApiFactory.getProductDefinitionApi());
		enumerations = null;
	}

	public static LifecycleElementStore getInstance() {
		return _instance;
	}

	/**
	 * Lists the members of the folder addressed by the request: the request maps to its storage
	 * URI without the query, back to its front URI, and that URI becomes the subject of ae:child
	 * in the query. The reply follows the Accept header.
	 */
	public void getLifecycleElements(HttpRequest request, HttpResponse response)
			throws IOException {
		String sparqlForQuery = _getSparqForFolderUri(_getFrontUri(_getResourceUriInJfsStorage(
				request, null, true)));

		_getLifecycleElements(request, response, sparqlForQuery);
	}

	/**
	 * Lists the direct children of the folder whose dcterms:identifier is parentFolderID, or the
	 * root-level items when it is null.
	 */
	public void getLifecycleElements(HttpRequest request,
			HttpResponse response, String parentFolderID) throws IOException {
		String sparqlForQuery = _getSparqForList(parentFolderID);
		_getLifecycleElements(request, response, sparqlForQuery);
	}

	/**
	 * Lists all artifact elements, without folders, newest dcterms:modified first, with a LIMIT
	 * only when size is numeric.
	 */
	public void getAllLifecycleElements(HttpRequest request, HttpResponse response,
			String size) throws IOException {
		String sparqlForQuery = _getSparqForListAll(size);
		_getLifecycleElements(request, response, sparqlForQuery);
	}

	/**
	 * Builds the client from the request and scopes the lookup by its X-jazz-project-id header.
	 */
	public String getResourceUri(HttpRequest request, String id) throws IOException {
		return getResourceUri(JfsBasicClient.create(request), id, _getProjectAreaId(request));
	}
	
	// Find the resource uri of an artifact element or folder from its ID
	public String getResourceUri(IBasicJfsClient client, String id, String projectAreaId) throws IOException {
		// Matches by identifier among elements and folders of one project area; %contextId% is
		// filled in by _executeJfsQuery. The id is escaped for the literal, so ab"c is matched as
		// "ab\"c"^^xsd:string.
		String sparqlForQuery = new StringBuilder().append(COMMON_NS).append(
				"SELECT ?uri WHERE { ").append("?uri dcterms:identifier \"")
				.append(_escapeSparqlLiteral(id)).append("\"^^xsd:string . ")
				.append("?uri ae:contextId \"%contextId%\" . ")
				.append("?uri a ?type } ")
				.append("values (?type){ (ae:ArtifactElement) (ae:Folder) }")
				.toString();

		JfsResponse jfsResponse = null;
		try {
			// ignoreLastModified is true, so the lookup never carries If-Modified-Since.
			jfsResponse = _executeJfsQuery(client, sparqlForQuery, projectAreaId, true);

			IQueryResults queryResults = _getJfsQueryResults(jfsResponse);
			// The first bound uri is returned; if an identifier repeats, which row wins depends on
			// result order. Null means no match.
			for (QueryResult result : queryResults) {
				Map<String, QueryResult.Binding> bindings = result.getBindings();
				QueryResult.Binding bind = bindings.get("uri");
				if (bind != null) {
					return bind.getValue();
				}
			}
		} finally {
			client.releaseResponse(jfsResponse);
		}
		return null;
	}

	/**
	 * Fetches the stored RDF/XML and answers in the best type the client accepts, copying the
	 * storage status line and ETag onto the response.
	 */
	public void getResource(HttpRequest request, HttpResponse response,
			String resourceUri) throws IOException {
		IBasicJfsClient client = JfsBasicClient.create(request);

		String storageUri = _getResourceUriInJfsStorage(request, resourceUri,
				false);
		JfsGetRequest get = new JfsGetRequest(storageUri, "application/rdf+xml");
		JfsResponse jfsResponse = null;
		try {
			jfsResponse = client.execute(get);

			String preferred = _getPreferredMedia(request,
					MEDIA_RANGES_FOR_ELEMENT);
			// RDF/XML is the storage format, so the body is passed through without parsing.
			if (preferred.equals("application/rdf+xml")) {
				jfsResponse.transferResponseEntity(response);
			} else if (preferred.equals("application/x-turtle")
					|| preferred.equals("text/turtle")) {
				// Turtle needs the model parsed and written again in the chosen syntax.
				RDFEntity rdfEntity = RDFEntity.getRDFEntity(jfsResponse
						.getResponse());
				Model model = rdfEntity.getModel();
				RDFEntity responseEntity = RDFEntity.createRDFEntity(model,
						null, preferred);

				response.setEntity(responseEntity);
			} else {
				RDFEntity rdfEntity = RDFEntity.getRDFEntity(jfsResponse
						.getResponse());
				if (preferred.equals("application/rdf+json")) {
					RdfJsonEntity rdfJsonEntity = new RdfJsonEntity(rdfEntity,
							"application/json");
					response.setEntity(rdfJsonEntity);
				} else if (preferred.equals("application/json")
						|| preferred.equals("text/json")) {
					// Plain JSON goes through _getJson, which throws IOException unless the
					// resource has an rdf:type listed in predicateMap.
					JSONObject json = _getJson(rdfEntity.getModel());
					HttpEntity entity = JSONEntity.createJSONEntity(json);
					response.setEntity(entity);
				}
			}
			// The ETag is copied so the client can send it back on its next update or delete.
			jfsResponse.transferResponseStatusLine(response);
			String etag = jfsResponse.getETag();
			response.addHeader("ETag", etag);
		} catch (JfsException e) {
			throw new IOException(e);
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}

	/**
	 * Returns the LE.sparqlTemplate text of the element addressed by the request; the element must
	 * have that property. With evalST the text goes through
	 * LqeSparqlService.replaceQueryParameters with a null parameter map.
	 */
	public String getSPARQL(HttpRequest request, boolean evalST) throws IOException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		String storageUri = _getResourceUriInJfsStorage(request, null, false);
		Resource rdfResource = _getRDFResource(client, storageUri);

		String sparql =  rdfResource.getProperty(LE.sparqlTemplate).getString();
		if (evalST) {
			sparql = LqeSparqlService.replaceQueryParameters(sparql, null);
		}

		return sparql;
	}

	/**
	 * The fresh UUID names the new storage document and, for a JSON body without "id", also
	 * becomes its dcterms:identifier.
	 */
	public void createResource(HttpRequest request, HttpResponse response,
			boolean root, SameIdentifierOptions op) throws IOException {
		String uuid = UUID.generate().getUuidValue();
		Model model = _getModelForSave(request, uuid);
		_saveResource(request, response, true, root, model, uuid, op);
	}

	// create resource from an RDF resource object.
	public void createResource(HttpRequest request, HttpResponse response,
			boolean root, Resource rdfResource, String uuid,
			SameIdentifierOptions op, boolean updateEnumerations) throws IOException {
		// The resource becomes JSON and then a fresh model, so only predicates listed in
		// predicateMap reach storage.
		JSONObject json = _getJson(rdfResource);
		createResource(request, response, root, json, uuid, op, updateEnumerations);
	}

	// create resource from a JSON object.
	public void createResource(HttpRequest request, HttpResponse response,
			boolean root, JSONObject jsonModel, String uuid,
			SameIdentifierOptions op, boolean updateEnumerations) throws IOException {
		// A null uuid is replaced with a generated one, used as the storage name and default
		// identifier.
		if (uuid == null) {
			uuid = UUID.generate().getUuidValue();
		}
		Model model = _createRDFModelFromJSON(jsonModel, uuid);
		_saveResource(request, response, true, root, model, uuid, op, updateEnumerations);
	}

	/**
	 * Updates the resource addressed by the request from its body; the error option only matters
	 * on create.
	 */
	public void updateResource(HttpRequest request, HttpResponse response)
			throws IOException {
		Model model = _getModelForSave(request, null);
		_saveResource(request, response, false, false, model, null,
				SameIdentifierOptions.error);
	}

	public void updateResource(HttpRequest request, HttpResponse response,
			Model rdfModel) throws IOException {
		// A null model means the body is read from the request instead.
		if (rdfModel == null) {
			updateResource(request, response);
		} else {
			_saveResource(request, response, false, false, rdfModel, null,
					SameIdentifierOptions.error);
		}
	}

	public void deleteResources(HttpRequest request, HttpResponse response,
			String[] frontUriArray) throws IOException {
		// One list is shared across the loop, so an item already deleted as a descendant of an
		// earlier item is skipped. ignoreLastModified keeps the descendant query free of
		// If-Modified-Since.
		List<String> deletedResources = new ArrayList<String>();
		for (String frontUri : frontUriArray) {
			_deleteResource(request, response, frontUri, deletedResources, true);
		}
	}

	/**
	 * Single delete whose descendant query carries If-Modified-Since; passing the list of a larger
	 * operation stops an item from being deleted twice.
	 */
	public void deleteResource(HttpRequest request, HttpResponse response,
			String frontUri, List<String> deletedResources) throws IOException {
		_deleteResource(request, response, frontUri, deletedResources, false);
	}

	/**
	 * Deletes a resource, all its descendants if it has children, and then its entries in
	 * containing folders. A null frontUri means the request URI.
	 */
	public void _deleteResource(HttpRequest request, HttpResponse response,
			String frontUri, List<String> deletedResources, boolean ignoreLastModified)
			throws IOException {
		if (deletedResources == null) {
			deletedResources = new ArrayList<String>();
		}

		// Already deleted earlier in this operation, so there is nothing more to do.
		if (deletedResources.contains(frontUri)) {
			return;
		}

		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			String projectAreaId = _getProjectAreaId(request);
			String storageUri = _getResourceUriInJfsStorage(request, frontUri,
					true);
			if (frontUri == null) {
				frontUri = _getFrontUri(storageUri.toString());
			}
			Resource resource = _getRDFResource(client, storageUri);
			// Only resources with at least one LE.child are treated as containers. The descendant
			// query uses ae:child+, which reaches every depth, so nested members are deleted
			// directly without recursion.
			if (resource.getProperty(LE.child) != null) {
				Statement idstm = resource.getProperty(DCTerms.identifier);
				if (idstm != null) {
					JSONArray descendents = _getAllDescendantElements(client,
							idstm.getString(), projectAreaId, ignoreLastModified);
					for (Object res : descendents) {
						JSONObject j = (JSONObject) res;
						String frouri = (String) j.get("uri");
						String stouri = _getResourceUriInJfsStorage(null,
								frouri, false);
						if (stouri != null && deletedResources.contains(frouri) == false) {
							if (logger.isDebugEnabled()) {
								logger.debug("Delete a resource: " + stouri);
							}
							// Descendants are deleted without an ETag; the previous response is
							// released before the variable is reused.
							JfsDeleteRequest req = new JfsDeleteRequest(stouri);
							client.releaseResponse(jfsResponse);
							jfsResponse = client.execute(req);
							deletedResources.add(frouri);
						}
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Delete a resource: "
						+ _getFrontUri(storageUri.toString()));
			}
			// The request's ETag guards only the top resource; without one "*" is sent.
			Header etag = request.getFirstHeader("ETag");
			String etagStr = (etag != null) ? etag.getValue() : "*";
			JfsDeleteRequest req = new JfsDeleteRequest(storageUri, etagStr);
			client.releaseResponse(jfsResponse);
			jfsResponse = client.execute(req);
			deletedResources.add(frontUri);

			// Every folder still listing this URI as a child is rewritten without it, and only
			// then is lastModified set from the DELETE response, replacing the values from those
			// folder saves.
			_removeReferences(client, frontUri, projectAreaId);
			_updateLastModified(jfsResponse);
		} catch (RmpxRuntimeException e) {
			throw new IOException(e);
		} catch (JfsException e) {
			throw new IOException(e);
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}

	/**
	 * Runs the transitive descendant query for a folder identifier and returns the rows as JSON
	 * objects with the list keys.
	 */
	private JSONArray _getAllDescendantElements(IBasicJfsClient client, String parentFolderID,
			String projectAreaId, boolean ignoreLastModified) throws IOException {
		JfsResponse queryResponse = null;
		try {
			String sparql = _getSparqForListAllDescendants(parentFolderID, null);
			queryResponse = _executeJfsQuery(client, sparql, projectAreaId, ignoreLastModified);
			IQueryResults queryResults = _getJfsQueryResults(queryResponse);
			return _getResourceJsonArrayFromQueryResults(queryResults);
		} finally {
			client.releaseResponse(queryResponse);
		}
	}

	/**
	 * A null parent leaves %where% empty; otherwise the escaped identifier replaces %parent%, and
	 * quoteReplacement stops $ or backslashes in it from being read as group references.
	 */
	private String _getSparqForListAllDescendants(String parentFolderID, String size) {
		String sparql;
		if (parentFolderID == null) {
			sparql = GET_CHILDREN_TEMPLATE.replaceAll("%where%", "");
		} else {
			sparql = GET_FOLDER_DESCENDANTS.replaceAll("%parent%",
					Matcher.quoteReplacement(_escapeSparqlLiteral(parentFolderID)));
		}
		return _addSizeLimit(sparql, size);
	}

	/**
	 * Finds each folder whose ae:child points at the resource and rewrites it without that child.
	 */
	private void _removeReferences(IBasicJfsClient client, String resourceFrontUri,
			String projectAreaId) throws IOException {
		// need to remove this resource from another folder containing
		// this resource.
		String[] folderUriArray = _findFolderContainingResource(client,
				resourceFrontUri, projectAreaId);

		for (String folderFrontUri : folderUriArray) {
			_removeChildren(client, folderFrontUri,
					new String[] { resourceFrontUri }, projectAreaId);
		}
	}

	/**
	 * Folder children are matched in JPI form, so the front URI is converted first. DISTINCT
	 * returns a folder once even if it lists the child twice; no match gives an empty array.
	 */
	private String[] _findFolderContainingResource(IBasicJfsClient client,
			String frontUri, String projectAreaId) throws IOException {
		JfsResponse jfsResponse = null;
		List<String> uris = new ArrayList<String>();
		try {
			jfsResponse = _executeJfsQuery(client,
					new StringBuilder().append(COMMON_NS).append(
					"SELECT DISTINCT ").append("?uri WHERE { ").append(
					"?uri ae:child <").append(_uriToJpi(frontUri))
					.append(">.").append(
					"?uri ae:contextId \"%contextId%\" .").append("}")
					.toString(), projectAreaId, true);

			IQueryResults queryResults = _getJfsQueryResults(jfsResponse);
			for (QueryResult result : queryResults) {
				Map<String, QueryResult.Binding> bindings = result.getBindings();
				QueryResult.Binding bind = bindings.get("uri");
				if (bind != null) {
					uris.add(bind.getValue());
				}
			}
		} finally {
			client.releaseResponse(jfsResponse);
		}
		return uris.toArray(new String[0]);
	}

	/**
	 * Loads the folder, drops LE.child statements whose object equals one of the given front URIs,
	 * and saves it back.
	 */
	private void _removeChildren(IBasicJfsClient client, String folderFrontUri,
			String[] resourceFrontUris, String projectAreaId) throws IOException {
		String folderStorageUri = _getResourceUriInJfsStorage(null,
				folderFrontUri, true);
		if (folderStorageUri != null) {
			Resource rdfResource = _getRDFResource(client, folderStorageUri);
			// toList collects the statements first, so removing them from the model inside the
			// loop does not disturb the iteration.
			List<Statement> childStmt = rdfResource.listProperties(LE.child)
					.toList();
			// A folder without children is not saved. The save is an update whose request is an
			// HttpGet of the folder's front URI, giving the update path a target URI and no ETag
			// header, so "*" is sent. copyChildren is false, or the stored children would be
			// merged back in.
			if (childStmt.size() > 0) {
				for (Statement child : childStmt) {
					String childUri = child.getResource().getURI();
					for (String frontUri : resourceFrontUris) {
						if (frontUri.equals(childUri)) {
							// this resource is a child of the folder
							child.remove();
							break;
						}
					}
				}

				// update the folder
				_saveResource(client, new HttpGet(folderFrontUri), null, false, false, false,
						rdfResource.getModel(), null, SameIdentifierOptions.error, projectAreaId);
			}
		}
	}

	/**
	 * Each item is first removed from every folder containing it, then all items removed without
	 * error are added to the new parent in one folder PUT. Items whose removal fails are left out;
	 * if none succeed or the parent maps to no storage URI, no folder changes.
	 */
	public void moveResources(HttpRequest request, String newParentFrontUri,
			String[] frontUriArray) throws IOException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		List<String> removedFromParent = new ArrayList<String>();
		for (String frontUri : frontUriArray) {
			try {
				// need to remove this resource from another folder containing
				// this resource.
				_removeReferences(client, frontUri, 
						_getProjectAreaId(request));
				removedFromParent.add(frontUri);
			} catch (IOException ex) {
				// do nothing
				// this uri will be excluded from the result one
			}
		}
		// Then need to add this resource to the folder specified
		// in newParentId
		if (removedFromParent.size() > 0) {
			String folderStorageURI = _getResourceUriInJfsStorage(null,
					newParentFrontUri, false);
			if (folderStorageURI != null) {
				try {
					_addResourcesToFolder(client, folderStorageURI, 
							removedFromParent.toArray(new String[0]));
				} catch (JfsException e) {
					throw new IOException(e);
				}
			}
		}
	}

	/**
	 * Copies the items, folders in depth, and lists the new copies under the given parent.
	 */
	public void copyResources(HttpRequest request, String newParentFrontUri,
			String[] frontUriArray) throws IOException {
		try {
			IBasicJfsClient client = JfsBasicClient.create(request);
			List<String> newUris = _copyResources(client, frontUriArray, 
					_getProjectAreaId(request));
			String storageUri = _getResourceUriInJfsStorage(null, newParentFrontUri, false);
			_addResourcesToFolder(client, storageUri, newUris.toArray(new String[0]));
		} catch (JfsException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Copies each item depth-first and returns the new front URIs; failing items are logged and
	 * left out. A folder copies its children first and then points LE.child at the new child URIs,
	 * so the copy does not list the original members.
	 */
	public List<String> _copyResources(IBasicJfsClient client, String[] frontUriArray, String projectAreaId)
			throws IOException {

		List<String> copiedUri = new ArrayList<String>();
		for (String frontUri : frontUriArray) {
			try {
				String storageUri = _getResourceUriInJfsStorage(null, frontUri,
						false);
				// the original resource
				if (storageUri != null) {
					Resource rdfResource = _getRDFResource(client, storageUri);

					if (_isFolderResource(rdfResource)) {
						// folder
						// need to copy child resources...
						List<Statement> childStmt = rdfResource.listProperties(
								LE.child).toList();
						List<String> childUriList = new ArrayList<String>();
						for (Statement child : childStmt) {
							childUriList.add(child.getResource().getURI());
						}
						List<String> newChildUriList = _copyResources(client, 
								childUriList.toArray(new String[0]), projectAreaId);
						rdfResource.removeAll(LE.child);
						// replace child in the original folder with the new uris
						for (String childUri : newChildUriList) {
							rdfResource.addProperty(LE.child, rdfResource.getModel().createResource(childUri));
						}
					}

					// Saved as a root create, so it is not added to any folder, with a fresh
					// storage UUID and autoId, so a clashing identifier gets a numeric suffix.
					// There is no request or response here.
					String newUri = _saveResource(client, null, null, true, 
							true, false, rdfResource.getModel(), 
							UUID.generate().getUuidValue(),
							SameIdentifierOptions.autoId, projectAreaId, false);
					copiedUri.add(newUri);
				}
			} catch (IOException ex) {
				logger.error(ex);
				// do nothing
				// this uri will be excluded from the result one
			}
		}
		
		return copiedUri;
	}

	/**
	 * Builds a download package from the given identifiers: folders contribute every descendant
	 * element, each model loses its contextId, and enum parameter types change from URI to label.
	 */
	public void export(HttpRequest request, HttpResponse response,
			String[] ids, String projectAreaID) throws IOException {

		if (ids == null) return;

		// The enum map loads first; null turns the label replacement off.
		Map<String, String> enums = _getEnumerations();

		IBasicJfsClient client = JfsBasicClient.create(request);
		Map<String, Model> models = new HashMap<String, Model>();
		for (String id : ids) {
			String resourceUri = getResourceUri(client, id, projectAreaID);
			String storageUri = _getResourceUriInJfsStorage(request,
					resourceUri, true);
			Resource rdfResource = _getRDFResource(client, storageUri);

			// A folder id expands to its descendants' ids with a null model, loaded in the second
			// pass; an id already present keeps its model.
			if (_isFolderResource(rdfResource)) {
				JSONArray descendants = _getAllDescendantElements(client, id, projectAreaID, true);
				for (Object descendant : descendants) {
					String cid = (String) ((JSONObject) descendant).get("id");
					if (models.containsKey(cid) == false) {
						models.put(cid, null);
					}
				}
			} else {
				models.put(id, rdfResource.getModel());
			}
		}

		// Keys are copied to an array because the loop puts and removes map entries.
		for (String id : models.keySet().toArray(new String[0])) {
			Resource rdfResource = null;
			Model model = models.get(id);
			if (model != null) {
				rdfResource = model.getResource("");
			} else {
				String resourceUri = getResourceUri(client, id, projectAreaID);
				String storageUri = _getResourceUriInJfsStorage(request,
						resourceUri, true);
				rdfResource = _getRDFResource(client, storageUri);
				// Descendant folders are dropped; only element members go into the package.
				if (_isFolderResource(rdfResource)) {
					models.remove(id);
					continue;
				}
			}
			rdfResource.removeAll(LE.contextId);
			if (enums != null) {
				// replace enum IDs with labels
				StmtIterator parameters = rdfResource.listProperties(LE.parameter);
				while (parameters.hasNext()) {
					Statement param = (Statement) parameters.next();
					try {
						Statement paramClass = param.getProperty(LE.parameterClass);
						if (paramClass != null) {
							if ("enum".equals(paramClass.getString())) {
								// this parameter need to contain enum label as value
								Statement enumType = param.getProperty(DCTerms.type);
								if (enumType != null) {
									RDFNode o = enumType.getObject();
									// The type may be stored as a resource or a literal, and
									// either way its text is the map key. Example: an enum URI
									// whose label is Severity becomes the literal Severity;
									// unknown URIs stay as they are.
									String enumTypeUri = o.isResource()?o.asResource().getURI():o.asLiteral().getString();
									String label = enums.get(enumTypeUri);
									if (label != null) {
										enumType.changeObject(label);
									}
								}
							}
						}
					} catch (PropertyNotFoundException e) {
						// do nothing
					}
				}
			}
			models.put(id, rdfResource.getModel());
		}
		PackageEntity contentPackage = new PackageEntity(
				new LifecycleElementPackageSource(models));
		contentPackage.addDownloadHeaders(response);
		response.setEntity(contentPackage);
	}

	/**
	 * Runs the element's SPARQL template through the LQE service: parameters come from the
	 * request, an optional resources list becomes a VALUES block, and the JSON results are paged
	 * and returned with 200. A missing resource or template raises IOException with a message.
	 */
	public void executeQuery(HttpRequest request, HttpResponse response,
			String resourceUri) throws IOException {
		logger.debug(Messages .getServerString("LifecycleElementStore.4"));
		IBasicJfsClient client = JfsBasicClient.create(request);
		Resource rdfResource = _getRDFResource(client,
				_getResourceUriInJfsStorage(request, resourceUri, false));
		if (rdfResource != null) {
			Statement sparqlTemplateStm = rdfResource
					.getProperty(LE.sparqlTemplate);
			if (sparqlTemplateStm != null) {
				HashMap<String, Object> parameters = LqeSparqlService
						.extractQueryParamValuesFromRequest(request);

				Map<String, String[]> params = HttpRequestUtil
						.getRequestParameterMap(request);
				String resourcesStr = HttpRequestUtil
						.getParamFirstValue(params, LE_PARAM_RESOURCES);
				// A missing resources parameter gives an empty array, which adds no VALUES block.
				JSONArray resources = (resourcesStr != null) ? JSONArray
						.parse(new StringReader(resourcesStr)) : new JSONArray();

				String sparqlText = _buildSPARQL(sparqlTemplateStm.getString(),
						parameters, resources);

				if (logger.isDebugEnabled()) {
					logger.debug("SPARQL = " + sparqlText);
				}

				try {
					LqeSparqlService lqe = LqeSparqlService.create(JfsBasicClient
							.create(request));
					String jsonText = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR,
							sparqlText, "application/sparql-results+json");

					// Size and index are read here but applied only when both are present.
					String pagesize = HttpRequestUtil.getParamFirstValue(params,
							QUERY_PARAM_PAGESIZE);
					String pageindex = HttpRequestUtil.getParamFirstValue(params,
							QUERY_PARAM_PAGEINDEX);
					JSONObject jsonObject = _pagingJsonQueryResult(JSONObject
							.parse(new StringReader(jsonText)), pagesize, pageindex);		

					String debug = HttpRequestUtil.getParamFirstValue(params,
							LE_PARAM_DEBUG);
					if ("true".equals(debug)) {
						jsonObject.put("sparql", sparqlText);
					}

					HttpEntity entity = JSONEntity.createJSONEntity(jsonObject);
					response.setEntity(entity);
					response.setStatusCode(HttpStatus.SC_OK);
				} catch (JfsException e) {
					throw new IOException(MessageFormat.format(
							Messages.getClientString("LifecycleElementStore.0"),
							sparqlText), e);
				}
			} else {
				throw new IOException(Messages
						.getClientString("LifecycleElementStore.1"));
			}
		} else {
			throw new IOException(Messages
					.getClientString("LifecycleElementStore.2"));
		}
		logger.debug(Messages .getServerString("LifecycleElementStore.3"));
	}

	/**
	 * Example: size 10 and index 2 give offset 20; with 25 bindings, rows 20 to 24 go out and
	 * totalSize is 25. A size of 0 or less keeps every binding but still adds totalSize, an index
	 * past the end gives an empty page, and zero bindings add no totalSize.
	 */
	private static JSONObject _pagingJsonQueryResult(JSONObject json, String pagesize, String pageindex)
			throws IOException {
		// resultsObject and bindings keep referring to the original results
		// after json has been cloned.
		JSONObject resultsObject = (JSONObject) json.get(SPARQL_QUERY_RESULT_PROPERTIES_RESULTS);
		if (resultsObject != null) {
			JSONArray bindings = (JSONArray)resultsObject.get(SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS);
			if (bindings != null) {
				if (pagesize != null && pageindex != null) {
					logger.trace("Paging the query result: index=" + pageindex + ", pagesize=" + pagesize);
					json = (JSONObject)json.clone();
					
					int size = Integer.parseInt(pagesize);
					int offset = size * Integer.parseInt(pageindex);
					
					if (size > 0) {
						JSONArray newBindings = new JSONArray(size);
						for (int i = 0; i < size; i++) {
							if (offset + i < bindings.size()) {
								newBindings.add(i, bindings.get(offset + i));
							} else {
								break;
							}
						}
						// The page goes into a new results object on the copy, while the bindings
						// variable still holds the full list counted for totalSize.
						JSONObject newResultsObject = new JSONObject();
						newResultsObject.put("bindings", newBindings);
						json.put("results", newResultsObject);
					}
	
					int totalSize = bindings.size();
					if (totalSize > 0) {
						logger.trace("Adding total size: " + totalSize);
						json.put(SPARQL_QUERY_RESULT_PROPERTIES_TOTALSIZE, totalSize);
					}					
				}
			}
		}
		return json;
	}

	/**
	 * Returns the root resource via model.getResource(""), the same subject _createRDFResource
	 * writes.
	 */
	private Resource _getRDFResource(IBasicJfsClient client, String storageUri) throws IOException {
		Model model = _getResourceRDFModel(client, storageUri);
		if (model == null) {
			return null;
		}
		Resource resource = model.getResource("");
		return resource;
	}

	/**
	 * GETs the document as RDF/XML and parses it; JFS errors become IOException, and the response
	 * is released either way.
	 */
	private Model _getResourceRDFModel(IBasicJfsClient client, String storageUri) throws IOException {
		Model model = null;
		JfsGetRequest get = new JfsGetRequest(storageUri, "application/rdf+xml");
		JfsResponse jfsResponse = null;
		try {
			jfsResponse = client.execute(get);
			RDFEntity rdfEntity = RDFEntity.getRDFEntity(jfsResponse
					.getResponse());
			model = rdfEntity.getModel();
		} catch (JfsException e) {
			throw new IOException(e);
		} finally {
			client.releaseResponse(jfsResponse);
		}
		return model;
	}

	/**
	 * "type" is required because it selects the predicateMap entry for the root; the prefixes only
	 * shape serialized output.
	 */
	private Model _createRDFModelFromJSON(JSONObject json, String uuid) throws IOException {
		String type = (String) json.get("type");
		if (type == null) {
			throw new IOException("No RDF type is specified.");
		}

		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("rdf", RDF.getURI());
		model.setNsPrefix("dcterms", DCTerms.getURI());
		model.setNsPrefix("le", LE.getURI());

		_createRDFResource(model, json, uuid, null, type);

		return model;
	}

	/**
	 * Runs the list query, with the stored lastModified as If-Modified-Since when one is known,
	 * then answers as RDF/JSON through the mapping service's content producer or as a JSON array
	 * of list rows.
	 */
	private void _getLifecycleElements(HttpRequest request,
			HttpResponse response, String sparqlForQuery) throws IOException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			jfsResponse = _executeJfsQuery(client, sparqlForQuery, _getProjectAreaId(request), false);

			String preferred = _getPreferredMedia(request,
					MEDIA_RANGES_FOR_LIST);
			if (preferred.equals("application/rdf+json")) {
				// The request URI serves as the base URI for the RDF/JSON output.
				String baseUri = request.getRequestLine().getUri();
				ContentProducer cp = RELMConfig.getInstance()
						.getSparqlMappingService().getJsonQueryResultsContentProducer(
								baseUri, jfsResponse.getResponse(), baseUri);
				response.setEntity(new EntityTemplate(cp));
			} else if (preferred.equals("application/json")
					|| preferred.equals("text/json")) {
				IQueryResults queryResults = _getJfsQueryResults(jfsResponse);
				JSONArray json = _getResourceJsonArrayFromQueryResults(queryResults);
				HttpEntity entity = JSONEntity.createJSONEntity(json);
				response.setEntity(entity);
			}
			jfsResponse.transferResponseStatusLine(response);
			String etag = jfsResponse.getETag();
			response.addHeader("ETag", etag);
		} catch (HttpNotAcceptableException e) {
			throw new IOException(e);
		} catch (TeamRepositoryException e) {
			throw new IOException(e);
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}

	/**
	 * Parses the query response body with the SPARQL mapping service when configured, otherwise as
	 * index query results.
	 */
	private IQueryResults _getJfsQueryResults(JfsResponse jfsResponse) throws IOException {
		try {
			ISparqlJPIMappingService mapping = RELMConfig.getInstance().getSparqlMappingService();
			if (mapping != null) {
				return mapping.getQueryResults(jfsResponse.getResponseBodyAsStream());
			} else {
				return QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX,
						jfsResponse.getResponseBodyAsStream());						
			}
		} catch (TeamRepositoryException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A row missing a binding lacks that key; an empty result gives an empty array.
	 */
	private JSONArray _getResourceJsonArrayFromQueryResults(IQueryResults queryResults) {
		JSONArray json = new JSONArray();
		for (QueryResult result : queryResults) {
			JSONObject object = new JSONObject();
			Map<String, QueryResult.Binding> bindings = result.getBindings();
			for (String prop : propetiesInListResponse) {
				QueryResult.Binding bind = bindings.get(prop);
				if (bind != null) {
					object.put(prop, bind.getValue());
				}
			}
			json.add(object);
		}
		return json;
	}

	/**
	 * Request-based save: uses the request's project area, keeps stored folder children on update,
	 * and does no enumeration update.
	 */
	public void _saveResource(HttpRequest request, HttpResponse response,
			boolean isCreate, boolean root, Model model, String uuid, SameIdentifierOptions op)
			throws IOException {

		_saveResource(null, request, response, isCreate, root, true, model, uuid, op,
				_getProjectAreaId(request));
	}

	/**
	 * Same as the form above, but callers choose whether enum labels are swapped for URIs on
	 * create.
	 */
	public void _saveResource(HttpRequest request, HttpResponse response,
			boolean isCreate, boolean root, Model model, String uuid,
			SameIdentifierOptions op, boolean updateEnumerations) throws IOException {

		_saveResource(null, request, response, isCreate, root, true, model, uuid, op,
				_getProjectAreaId(request), updateEnumerations);
	}

	/**
	 * Internal form that drops the returned front URI and skips the enumeration update.
	 */
	private void _saveResource(IBasicJfsClient client, HttpRequest request,
			HttpResponse response, boolean isCreate, boolean root, boolean copyChildren,
			Model model, String uuid, SameIdentifierOptions op, String projectAreaId)
			throws IOException {
		_saveResource(client, request, response, isCreate, root, copyChildren, model, uuid,
				op, projectAreaId, false);
	}

	// general _saveResource method to be reused for other methods
	// copyChildren keeps the stored children of a folder when it is updated
	public String _saveResource(IBasicJfsClient client, HttpRequest request,
			HttpResponse response, boolean isCreate, boolean root,
			boolean copyChildren, Model model, String uuid, SameIdentifierOptions op,
			String projectAreaId, boolean updateEnumerations) throws IOException {

		// Callers without a request, such as _copyResources, pass their own client.
		if (client == null) {
			client = JfsBasicClient.create(request);
		}

		JfsResponse jfsResponse = null;
		try {
			String overwriteResourceUriOrNewID = null;
			if (isCreate) {
				// A free identifier returns null and the create proceeds. autoId has already
				// rewritten the identifier in the model, overwrite turns this into an update of
				// the returned URI, and notcreate ends here with null.
				overwriteResourceUriOrNewID = checkIdentifier(client, model.getResource(""), op, projectAreaId);
				if (overwriteResourceUriOrNewID != null) {
					switch (op) {
					case overwrite:
						isCreate = false;
						break;
					case notcreate:
						return null;
					default:
						// auto id generation is done in checkIdentifier()
						break;
					}
				}
				// Enum labels are replaced with URIs only on create.
				if (updateEnumerations) {
					_updateEnumeration(client, model);
				}
			}

			JfsRequest o;
			if (isCreate) {
				// Creates are POSTed to the storage area with uuid as the document name.
				o = new JfsPostRequest(_getStorageAreaUrl(), uuid, null);
			} else {
				// Updates need a request for the target URI and ETag; InvalidActivityException is
				// a RemoteException, so it reaches callers as an IOException.
				if (request == null) {
					throw new InvalidActivityException();
				}
				Header etag = request.getFirstHeader("ETag");
				String etagStr = (etag != null) ? etag.getValue() : "*";
				// With overwrite the existing resource URI is used; otherwise the value is null
				// and the request URI decides.
				String u = _getResourceUriInJfsStorage(request, overwriteResourceUriOrNewID, true);
				// A folder update keeps the stored LE.child statements, so a body without children
				// does not empty the folder; identical triples are not duplicated in a Jena model.
				if (copyChildren && _isFolderResource(model.getResource(""))) {
					_copyChildren(model.getResource(""), _getRDFResource(client, u));
				}
				o = new JfsPutRequest(u, etagStr);
			}

			// contextId is set to the project area just before writing; with no project area the
			// model's existing contextId stays.
			_setContextId(model, projectAreaId);

			o.addHeader("Content-Type", "application/rdf+xml");
			HttpEntity entity = RDFEntity.createRDFEntity(model, null);
			((HttpEntityEnclosingRequestBase) o.getRequest())
					.setEntity(entity);

			jfsResponse = client.execute(o);
			if (response != null) {
				jfsResponse.transferResponseStatusLine(response);
				String etag = jfsResponse.getETag();
				response.addHeader("ETag", etag);
			}

			String resourceFrontUri = null;
			// Only a 201 yields a new location. It is mapped back to the front URI, returned, and
			// sent as Location, with ArtifactElementID carrying the new auto id. A non-root create
			// is then added to the folder addressed by the request URI; other statuses return
			// null.
			if (jfsResponse.getStatusCode() == HttpStatus.SC_CREATED) {
				String storageUri = jfsResponse.getLocation();
				// storageUri is returned by uuid. have to convert this into the
				// front application uri
				resourceFrontUri = _getFrontUri(storageUri);
				if (response != null) {
					response.setHeader("Location", resourceFrontUri);
					if (overwriteResourceUriOrNewID != null) {
						response.setHeader("ArtifactElementID", overwriteResourceUriOrNewID);
					}
				}
				if (root == false) {
					String folderStorageURI = _getResourceUriInJfsStorage(request, null, true);
					_addResourcesToFolder(client, folderStorageURI, 
							new String[] { resourceFrontUri });
				}
			}
			// The write's Last-Modified becomes the If-Modified-Since for later list queries.
			_updateLastModified(jfsResponse);
			return resourceFrontUri;
		} catch (RmpxRuntimeException e) {
			throw new IOException(e);
		} catch (JfsException e) {
			throw new IOException(e);
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}

	/**
	 * Adds each child of the stored folder onto the target; does nothing if either side is null.
	 */
	private void _copyChildren(Resource targetResource, Resource orgResource) {
		if (orgResource == null || targetResource == null) {
			return;
		}
		List<Statement> children = orgResource.listProperties(LE.child).toList();
		for (Statement s : children) {
			targetResource.addProperty(LE.child, s.getObject());
		}
	}

	/**
	 * Only the first rdf:type statement is checked, and its object must be a resource.
	 */
	private boolean _isFolderResource(Resource rdfResource) {
		Statement type = rdfResource.getProperty(RDF.type);
		if(type != null && LE.folder.getURI().equals(type.getResource().getURI())) {
			return true;
		}
		return false;
	}

	/**
	 * A missing request or header gives null, which leaves contextId unchanged on saves and empty
	 * in queries.
	 */
	private String _getProjectAreaId(HttpRequest request) {
		if (request == null) return null;
		
		Header projectAreaHeader = request.getFirstHeader("X-jazz-project-id"); 
		if (projectAreaHeader == null) {
			return null;
		}
		String projectAreaId =  projectAreaHeader.getValue();
		return projectAreaId;
	}

	/**
	 * Removes any earlier contextId so the document carries exactly one.
	 */
	private void _setContextId(Model model, String projectAreaId) {
		if (projectAreaId != null) {
			Resource resource = model.getResource("");
			resource.removeAll(LE.contextId);
			resource.addProperty(LE.contextId, projectAreaId);
		}
	}

	/**
	 * Returns null when the model has no identifier or nothing in the project area uses it. For a
	 * taken id, autoId writes a new unique id as an xsd:string literal and returns it, overwrite
	 * and notcreate return the existing URI, and error throws.
	 */
	public String checkIdentifier(IBasicJfsClient client, Resource resource,
			SameIdentifierOptions op, String projectAreaId) throws IOException {
		Statement identifier = resource.getProperty(DCTerms.identifier);
		if (identifier != null) {
			String id = identifier.getString();
			String resourceUri = getResourceUri(client, id, projectAreaId);
			if (resourceUri != null) {
				switch (op) {
				case autoId: {
					id = getUniqId(client, id, projectAreaId);
					identifier.changeObject(resource.getModel()
							.createTypedLiteral(id, XSDDatatype.XSDstring));
					return id;
				}
				case overwrite:
				case notcreate:
					return resourceUri;
				default:
					throw new IOException(
							Messages.getClientString("LifecycleElementStore.5"));
				}
			}
		}
		return null;
	}

	/**
	 * Tries suffixed ids until one matches no resource, one query per try. Example: if report and
	 * report_1 exist, report tries report_1, which is taken, then report_2.
	 */
	public String getUniqId(IBasicJfsClient client, String id, String projectAreaId) throws IOException {
		while (true) {
			id = _genId(id);
			if (getResourceUri(client, id, projectAreaId) == null)
				break;
		}
		return id;
	}

	/**
	 * Example: report gives report_1, report_4 gives report_5, and a_b_7 gives a_b_8 because the
	 * greedy first group runs to the last underscore; a_b has no digit suffix and gives a_b_1.
	 */
	private String _genId(String id) {
		Matcher m = p.matcher(id);
		String base = id;
		int count = 1;
		if (m.matches() && m.groupCount() == 2) {
			base = m.group(1);
			count = Integer.parseInt(m.group(2)) + 1;
		}
		id = base + "_" + count;
		return id;
	}

	/**
	 * Captures a base and a trailing numeric suffix; this pattern always has exactly two groups.
	 */
	private static Pattern p = Pattern.compile("(.*)_(\\d+)");

	/**
	 * Clears the cache so the next _getEnumerations call reloads from the product definition API.
	 */
	public synchronized void resetEnumerations()
	{
		enumerations = null;		
	}

	/**
	 * Loads URI-to-label pairs once and skips entries that are not objects. If loading fails the
	 * field stays null, callers skip enum handling, and the next call tries again.
	 */
	private synchronized Map<String, String> _getEnumerations() {
		if (enumerations == null) {		
			try {
				JSONArray enums = enumHelper
				.getEnumerations(RELMConfig
						.sharedHttpClient());
				enumerations = new HashMap<String, String>();
				for (Object e : enums) {
					if (e instanceof JSONObject) {
						JSONObject m = (JSONObject) e;
						String uri = (String) m.get("uri");
						String label = (String) m.get("label");
						enumerations.put(uri, label); 
					}
				}		
			} catch (ProductDefinitionException e) {
				logger.debug(e);
			}
		}
		return enumerations;
	}

	// replace enumeration labels in enum parameters of the model with their URIs.
	private void _updateEnumeration(IBasicJfsClient client, Model model)
	throws IOException {
		// Values that already match an enum URI are left alone; any other value is taken as a
		// label and replaced with the URI resource of the first entry with that label in map
		// order. This reverses the URI-to-label swap done by export.
		Map<String, String> enums = _getEnumerations();
		if (enums == null) {
			return;
		}
		Resource res = model.getResource("");
		StmtIterator parameters = res.listProperties(LE.parameter);
		while (parameters.hasNext()) {
			Statement param = (Statement) parameters.next();
			try {
				Statement paramClass = param.getProperty(LE.parameterClass);
				if (paramClass != null) {
					if ("enum".equals(paramClass.getString())) {
						// this parameter need to contain enum uri
						Statement enumType = param.getProperty(DCTerms.type);
						if (enumType != null) {
							String enumTypeUri = enumType.getString();
							if (enumTypeUri != null && enums.containsKey(enumTypeUri) == false) {
								// We got a label instead of ID. Need to find
								// corresponding URI from label
								for (String uri : enums.keySet()) {
									String label = enums.get(uri);
									if (enumTypeUri.equals(label)) {
										// replacing the label with the URI here
										enumType.changeObject(model.createResource(uri));
										break;
									}
								}
							}
						}
					}
				}
			} catch (PropertyNotFoundException e) {
				// do nothing
			}		
		}
	}

	/**
	 * GETs the folder with its ETag, adds one LE.child per front URI, and PUTs it back with that
	 * ETag; a null folder URI does nothing. Both responses are released.
	 */
	private void _addResourcesToFolder(IBasicJfsClient client, String folderStorageURI, String[] resourceFrontUris)
			throws JfsException, IOException {
		if (folderStorageURI != null) {
			JfsResponse getResponse = null, putResponse =null;
			try {
				JfsGetRequest get = new JfsGetRequest(folderStorageURI,
						"application/rdf+xml");
				getResponse = client.execute(get);
				String etag = getResponse.getETag();
	
				RDFEntity folderEntity = RDFEntity.getRDFEntity(getResponse
						.getResponse());
				Model folderModel = folderEntity.getModel();
				Resource folderResource = folderModel.getResource("");
				for (String resourceFrontUri : resourceFrontUris) {
					folderResource.addProperty(LE.child, folderModel.createResource(resourceFrontUri));
				}
				JfsPutRequest put = new JfsPutRequest(folderStorageURI, etag);
				put.setHeader("Content-Type", "application/rdf+xml");
				folderEntity = RDFEntity.createRDFEntity(folderModel, null,
						"application/rdf+xml");
				((HttpEntityEnclosingRequestBase)put.getRequest()).setEntity(folderEntity);
				putResponse = client.execute(put);
			} finally {
				client.releaseResponse(getResponse);
				client.releaseResponse(putResponse);
			}
		}
	}

	private String _buildSPARQL(String sparqlTemplate,
			HashMap<String, Object> parameters, JSONArray resources) {
		String sparqlText = LqeSparqlService.replaceQueryParameters(
				sparqlTemplate, parameters);
		if (resources.size() > 0) {
			StringBuffer values = new StringBuffer("\nVALUES (?resource) {\n");
			for (Object o : resources) {
				if (o instanceof String) {
					String res = (String) o;
					// Strings with a scheme become IRIs; anything else becomes an escaped string
					// literal.
					if (_isUri(res)) {
						res = "<" + res + ">";
					} else {
						res = "\"" + _escapeSparqlLiteral(res) + "\"";
					}
					values.append("(" + res + ")\n");
				}
			}
			values.append("}");

			sparqlText += values;
		}

		return sparqlText;
	}

	// escape a value for use inside a double-quoted SPARQL string literal
	private static String _escapeSparqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the escapes added after them are not doubled again;
		// example: a"b\c becomes a\"b\\c. Null stays null.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	private boolean _isUri(String str) {
		try {
			URI uri = new URI(str);
			if (uri.getScheme() == null) {
				return false;
			}
		} catch (URISyntaxException e) {
			return false;
		}
		return true;
	}

	/**
	 * Converts the document's root resource.
	 */
	private JSONObject _getJson(Model rdfModel) throws IOException {
		Resource res = rdfModel.getResource("");
		return _getJson(res);
	}

	/**
	 * The text of the rdf:type value selects the predicateMap entry; types not listed there fail
	 * in _getPropertyMap.
	 */
	private JSONObject _getJson(Resource rdfResource) throws IOException {
		Statement type = rdfResource.getProperty(RDF.type);
		if (type == null) {
			throw new IOException("RDF type is not specified");
		}
		return _createJsonForResource(rdfResource, type.getObject().toString());
	}

	/**
	 * An unknown key raises IOException instead of returning null.
	 */
	private Map<String, String> _getPropertyMap(String predicate)
	throws IOException {
		Map<String, String> map = predicateMap.get(predicate);
		if (map != null) {
			return map;
		}
		throw new IOException("Unknow predicate.: " + predicate);
	}

	// create a json object for an RDF resource based on the predicateMap
	private JSONObject _createJsonForResource(Resource resource,
			String parentPredicate) throws IOException {
		// Each statement is looked up in the table for parentPredicate, which is the root type or
		// the predicate linking a nested blank node; unmapped predicates are skipped. Literals
		// become strings, URI resources become their URI, and blank nodes become nested objects.
		StmtIterator iter = resource.listProperties();
		if (iter == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		while (iter.hasNext()) {
			Statement statement = (Statement) iter.next();
			String predicate = statement.getPredicate().getURI();
			String targetProperty = _getPropertyMap(parentPredicate).get(
					predicate);
			if (targetProperty == null) {
				continue;
			}

			RDFNode onode = statement.getObject();
			Object newObject = null;
			if (onode.isLiteral()) {
				newObject = onode.asLiteral().getString();
			} else if (onode.isResource()) {
				Resource propResource = onode.asResource();
				if (propResource.isURIResource()) {
					newObject = onode.asResource().getURI();
				}
				if (newObject == null) {
					newObject = _createJsonForResource(propResource, predicate);
				}
			} else {
				// other node types are not supported
				continue;
			}

			Object existingOne = json.get(targetProperty);
			// Repeated keys and keys in arrayProperties collect into arrays: one LE.property node
			// gives "properties": [ {...} ], and a second is appended to the same array.
			if (existingOne != null || _isArrayType(targetProperty)) {
				// need to be in an array
				if (existingOne == null || existingOne instanceof JSONObject) {
					JSONArray array = new JSONArray();
					if (existingOne != null) {
						array.add(existingOne);
					}
					array.add(newObject);
					newObject = array;
				} else if (existingOne instanceof JSONArray) {
					((JSONArray) existingOne).add(newObject);
					// Null marks that the value already went into the existing array, so nothing
					// is put.
					newObject = null;
				}
			}
			if (newObject != null) {
				json.put(targetProperty, newObject);
			}
		}

		// if the resource has parameters, need to sort these with labels
		Object parameters = json.get("parameters");
		// Parameters sort by label and properties by name.
		if (parameters instanceof JSONArray) {
			_sortJSON((JSONArray) parameters, "label");
			json.put("parameters", parameters);
		}

		// if the resource has properties, need to sort these with names
		Object properties = json.get("properties");
		if (properties instanceof JSONArray) {
			_sortJSON((JSONArray) properties, "name");
			json.put("properties", properties);
		}
		return json;
	}

	/**
	 * Sorts in place: entries without a string key come first, string keys compare
	 * case-sensitively, and entries that are not objects are removed. Example: labels b, none, A
	 * become none, A, b.
	 */
	private void _sortJSON(JSONArray array, final String sortKey) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Object o : array) {
			if (o instanceof JSONObject == false) {
				continue;
			}
			l.add((JSONObject) o);
		}
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject o1, JSONObject o2) {
				Object n1 = o1.get(sortKey);
				Object n2 = o2.get(sortKey);
				if (n1 instanceof String) {
					if (n2 instanceof String) {
						return ((String) n1).compareTo((String) n2);
					} else {
						return 1; // n1 is bigger
					}
				} else {
					if (n2 instanceof String) {
						return -1;
					} else {
						return 0;
					}
				}
			}
		});
		array.clear();
		array.addAll(l);
	}

	// test if the JSON property should be in an array
	private boolean _isArrayType(String jsonProperty) {
		for (String property : arrayProperties) {
			if (property.equals(jsonProperty)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An RDF/JSON body is read directly; any other content type is parsed as UTF-8 JSON and built
	 * into a model, using uuid as the default identifier. A request without a body raises
	 * IOException.
	 */
	private Model _getModelForSave(HttpRequest request, String uuid)
	throws IOException {
		Model model;
		Header contentType = request.getFirstHeader("Content-Type");
		if (contentType != null
				&& "application/rdf+json".equals(contentType.getValue())) {
			RdfJsonEntity e = new RdfJsonEntity(request, "application/rdf+xml");
			model = e.getModel();
		} else if (request instanceof HttpEntityEnclosingRequest == false) {
			throw new IOException("invalid content");
		} else {
			HttpEntity requestEntity = ((HttpEntityEnclosingRequest) request)
					.getEntity();
			JSONObject json = JSONObject.parse(new InputStreamReader(
					requestEntity.getContent(), "UTF-8"));
			model = _createRDFModelFromJSON(json, uuid);
		}
		_validateResourceContent(model);
		return model;
	}

	/**
	 * The root gets the fixed subject and each nested object a new blank node, built with the
	 * linking predicate's table. A missing identifier takes uuid; nested calls pass null, so they
	 * get none.
	 */
	private Resource _createRDFResource(Model model, JSONObject json,
			String uuid, AnonId anonId, String parentPredicate)
	throws IOException {

		Resource resource;
		if (anonId == null) {
			resource = model.createResource("");
		} else {
			resource = model.createResource(anonId);
		}

		for (String predicate : _getPropertyMap(parentPredicate).keySet()) {
			Object value = json.get(_getPropertyMap(parentPredicate).get(
					predicate));
			if (value == null) {
				// if value is null, in case predicate is dcterms:identifier,
				// set a generated uuid to it
				if (predicate.equals(DCTerms.identifier.getURI())) {
					value = uuid;
				} else {
					continue;
				}
			}
			// rdf:type strings become resources, contextId a plain literal, and other strings go
			// through addLiteral.
			if (value instanceof String) {
				String strValue = (String) value;
				if (_isResourceType(predicate)) {
					resource.addProperty(model.createProperty(predicate),
							model.createResource(strValue));
				} else {
					if (LE.contextId.getURI().equals(predicate)) {
						resource.addProperty(LE.contextId, strValue);
					} else {
						resource.addLiteral(model.createProperty(predicate),
								strValue);
					}
				}
			} else if (value instanceof JSONObject) {
				JSONObject jsonValue = (JSONObject) value;
				resource.addProperty(
						model.createProperty(predicate),
						_createRDFResource(model, jsonValue, null,
								new AnonId(), predicate));
			} else if (value instanceof JSONArray) {
				// String array entries become URI resources, as with folder child URIs; other
				// entry types are ignored.
				JSONArray jsonArray = (JSONArray) value;
				for (Object i : jsonArray) {
					if (i instanceof JSONObject) {
						resource.addProperty(
								model.createProperty(predicate),
								_createRDFResource(model, (JSONObject) i, null,
										new AnonId(), predicate));
					} else if (i instanceof String) {
						resource.addProperty(model.createProperty(predicate),
								model.createResource((String) i));
					}
				}
			}

		}
		return resource;
	}

	/**
	 * Only rdf:type is written as a resource; other string values become literals.
	 */
	private boolean _isResourceType(String predicate) {
		if (predicate.equals(RDF.type.getURI())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks the best offered type for the request's Accept header; no match throws
	 * HttpNotAcceptableException carrying the Accept value.
	 */
	private String _getPreferredMedia(HttpRequest request,
			List<? extends MediaRange> mediaRanges) throws HttpNotAcceptableException {
		MediaRange preferred = MediaRange.computePreferredMediaRange(
				mediaRanges, request);
		if (preferred == null) {
			throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue(
					"Accept", request));
		}
		return preferred.getType();
	}

	private JfsResponse _executeJfsQuery(IBasicJfsClient client, 
			String sparql, String contextId, boolean ignoreLastModified) {
		// Only the first %contextId% is filled, with the escaped project area id or nothing when
		// there is none; quoteReplacement keeps $ and backslashes literal. lastModified is sent
		// unless ignoreLastModified is set.
		sparql = sparql.replaceFirst("%contextId%",
				Matcher.quoteReplacement(contextId == null ? "" : _escapeSparqlLiteral(contextId)));
		return _executeConditionalSparqlRequest(client, getQueryUrl(), sparql, 
				ignoreLastModified?null:lastModified);
	}

	// Executes a SPARQL query, sending If-Modified-Since when a last modified
	// value is given and retrying while the server answers 412.
	private static JfsResponse _executeConditionalSparqlRequest(
			IBasicJfsClient client, String queryServiceUri, 
			String sparqlQuery, String lastModifiedValue)
			throws RmpsRuntimeException {
		JfsSparqlQuery sparqlRequest;
		try {
			sparqlRequest = new JfsSparqlQuery(queryServiceUri,
					sparqlQuery, null, -1);
		} catch (UnsupportedEncodingException e) {
			throw new RmpsRuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RmpsRuntimeException(e);
		}
		if (lastModifiedValue != null) {
			sparqlRequest.addHeader("If-Modified-Since", lastModifiedValue);
		}
		
		JfsRelmRequest request = new JfsRelmRequest();
		request.setRequest(sparqlRequest);
		JfsResponse response = null;
		// Up to 20 attempts, 500 ms apart, so a run of 412 answers gives up after about 10 s of
		// waiting, and each retry drops the Authorization header. Any status other than 200, even
		// another success code, is released and raised as RmpsRuntimeException.
		for (int i = 0; i < 20; i++) {
			try {
				response = client.execute(request);
				int status = response.getStatusCode();
				if (status == HttpStatus.SC_OK) {
					return response;
				} else {
					client.releaseResponse(response);
					throw new RmpsRuntimeException("");
				}
			} catch (JfsException e) {
				client.releaseResponse(response);
				if (e.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED) {
					sparqlRequest.removeHeaders("Authorization");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						// The interrupt flag is restored before failing so code higher up still
						// sees it.
						Thread.currentThread().interrupt();
						throw new RmpsRuntimeException(e1);
					}
					response = null;
					continue;
				}
				logger.debug("Error SPARQL: " + sparqlQuery);
				throw new RmpsRuntimeException((JfsCommonException) e);
			}
		}
		client.releaseResponse(response);
		throw new RmpsRuntimeException();
	}

	private void _validateResourceContent(Model model) {
		// no validation is performed
	}

	private void _updateLastModified(JfsResponse response) {
		// A missing header stores null, so later queries send no If-Modified-Since.
		lastModified = response.getResponseHeaderValue("Last-Modified");
	}

	private String getQueryUrl() {
		return RELMConfig.getInstance().getQueryServiceUrl() + "?query";
	}

	/**
	 * Storage area for lifecycle element documents; creates are POSTed here.
	 */
	private String _getStorageAreaUrl() {
		return RELMConfig.getInstance().getStorageServiceUrl() + '/'
		+ RELMStorageAreaManager.getStorageAreaId("le");
	}

	private String _getResourceUriInJfsStorage(HttpRequest request,
			String resourceUri, boolean removeQueryPart) {
		URI uri = null;
		if (resourceUri != null) {
			uri = URI.create(StorageAreaMappings.getResourceUriInStorage(resourceUri));
		}
		if (uri == null && request != null) {
			uri = StorageAreaMappings.getResourceUriInStorage(request);
			if (uri == null) {
				URI frontUri = URI.create(request.getRequestLine().getUri());
				URI publicURI = URI.create(RELMConfig.getInstance().getPublicRootUrl());
				if (frontUri.getHost().equalsIgnoreCase(publicURI.getHost()) == false) {
					frontUri = publicURI.resolve(frontUri.getPath());
				}
				String uriStr = StorageAreaMappings.getResourceUriInStorage(frontUri.toString());
				uri = URI.create(uriStr);
			}
		}
		if (uri == null) {
			return null;
		}
		if (removeQueryPart) {
			return uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
		} else {
			return uri.toString();
		}
	}

	/**
	 * Inverse mapping from a storage URI to its front URI.
	 */
	private String _getFrontUri(String storageUri) {
		return StorageAreaMappings.getResourceUri(storageUri);
	}

	/**
	 * Without a JPI mapping service the URI is used unchanged.
	 */
	private String _uriToJpi(String uri) throws IOException {
		try {
			IJPIMappingService mapping = RELMConfig.getInstance()
			.getJPIMappingService();
			if (mapping == null) {
				return uri;
			}
			return mapping.urlToJpi(uri);
		} catch (TeamRepositoryException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Null gives the root listing; otherwise the URI in JPI form becomes the subject of ae:child,
	 * ordered by lower-cased title.
	 */
	private String _getSparqForFolderUri(String storageUri) throws IOException {
		String sparql;
		if (storageUri == null) {
			sparql = GET_ROOT_CHILDREN;
		} else {
			String jpi = _uriToJpi(storageUri);
			sparql = GET_SORTED_CHILDREN_TEMPLATE.replaceFirst("%where%",
					new StringBuilder().append(" <").append(jpi).append(
							"> ae:child ?uri . ").toString());
		}
		return sparql;
	}

	private String _getSparqForList(String parentFolderID) {
		String sparql;
		if (parentFolderID == null) {
			sparql = GET_ROOT_CHILDREN;
		} else {
			// The escaped identifier fills %parent%; quoteReplacement keeps $ and backslashes
			// literal.
			sparql = GET_FOLDER_CHILDREN.replaceAll("%parent%",
					Matcher.quoteReplacement(_escapeSparqlLiteral(parentFolderID)));
		}
		return sparql;
	}

	private String _getSparqForListAll(String size) {
		String sparql = GET_ALL_CHILDREN;
		return _addSizeLimit(sparql, size);
	}

	/**
	 * Example: 50 appends " LIMIT 50"; null or abc leaves the query unchanged.
	 */
	private String _addSizeLimit(String sparql, String size) {
		if (size != null) {
			try {
				int s = Integer.parseInt(size);
				sparql += " LIMIT " + s;
			} catch (NumberFormatException ex) {
				// ignore, no size limit;
			}
		}
		return sparql;
	}

	/**
	 * Prefixes shared by every query. These static strings are built in textual order, so
	 * COMMON_NS must stay above the templates that read it.
	 */
	private static final String COMMON_NS = new StringBuilder().append(
			"PREFIX dcterms: <").append(DCTerms.getURI()).append(">\n")
			.append("PREFIX rdf: <").append(RDF.getURI()).append(">\n")
			.append("PREFIX xsd: <").append(XSD.getURI()).append(">\n")
			.append("PREFIX ae: <").append(LE.getURI()).append(">\n").append(
					"PREFIX jfs: <").append(JFS.getURI()).append(">\n")
			.toString();

	/**
	 * Base list query: %where% picks the candidate ?uri, %contextId% scopes it to the project
	 * area, and numChildren counts child links through OPTIONAL, giving 0 for items without any;
	 * %orderby% is filled by the derived constants.
	 */
	private static final String GET_CHILDREN_TEMPLATE = new StringBuilder().append(
			COMMON_NS).append(
			"SELECT ?uri ?type ?id ?title ?modified ?creator ?etag (count(?children) as ?numChildren)\n")
			.append("WHERE { \n")
			.append(" %where% ")
			.append("\t?uri a ?type;\n")
			.append("\t\tdcterms:identifier ?id ;\n")
			.append("\t\tdcterms:title ?title ;\n")
			.append("\t\tdcterms:modified ?modified ;\n")
			.append("\t\tdcterms:creator ?creator ;\n")
			.append("\t\tjfs:etag ?etag ;\n")
			.append("\t\tae:contextId \"%contextId%\" . \n")
			.append("\toptional {\n")
			.append("\t\t?uri ae:child ?children .\n")
			.append("\t}\n")
			.append("} group by ?uri ?type ?id ?title ?modified ?creator ?etag %orderby%")
			.toString();

	/**
	 * Case-insensitive title order used by the folder listings.
	 */
	private static final String GET_SORTED_CHILDREN_TEMPLATE = GET_CHILDREN_TEMPLATE.replaceFirst("%orderby%",
			"order by ASC(LCASE(?title))");

	/**
	 * Root items are elements or folders that no folder lists as a child; ^ae:child is the inverse
	 * path.
	 */
	private static final String GET_ROOT_CHILDREN = GET_SORTED_CHILDREN_TEMPLATE.replaceFirst("%where%",
			"\t{\n"
					+ "\t\tSELECT ?uri\n"
					+ "\t\tWHERE {\n "
					+ "\t\t\t{?uri a ae:Folder} UNION {?uri a ae:ArtifactElement}\n"
					+ "\t\t\tOPTIONAL { ?uri ^ae:child ?parent. }\n"
					+ "\t\t\tFILTER (!bound(?parent))\n"
					+ "\t\t}\n" + "\t}\n");

	/**
	 * Direct children of the folder with the given identifier; %parent% is filled in by
	 * _getSparqForList.
	 */
	private static final String GET_FOLDER_CHILDREN = GET_SORTED_CHILDREN_TEMPLATE.replaceFirst("%where%",
			"\t?folder a ae:Folder ;\n" + "\t \tdcterms:identifier \"%parent%\"^^xsd:string ;\n" + "\t\tae:child ?uri.\n");

	/**
	 * ae:child+ follows the child link one or more steps, reaching members at every depth.
	 */
	private static final String GET_FOLDER_DESCENDANTS = GET_SORTED_CHILDREN_TEMPLATE.replaceFirst("%where%",
			"\t?folder a ae:Folder ;\n" + "\t \tdcterms:identifier \"%parent%\"^^xsd:string ;\n" + "\t\tae:child+ ?uri.\n");

	/**
	 * All artifact elements, newest dcterms:modified first.
	 */
	private static final String GET_ALL_CHILDREN = GET_CHILDREN_TEMPLATE
	.replaceFirst(
			"%where%",
			new StringBuilder().append("\t\t?uri a <")
					.append(LE.artifactElement.getURI())
					.append("> .\n").toString()).replaceFirst("%orderby%",
							"order by DESC(?modified)");
}
