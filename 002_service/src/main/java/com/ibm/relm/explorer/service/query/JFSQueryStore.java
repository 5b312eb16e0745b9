/*
 * Keeps saved queries as RDF resources in a JFS storage area and finds them again through the
 * SPARQL query service, writing results into the caller's HTTP response as JSON or returning them
 * as QueryInfo objects or URI lists. The listing methods pick one of the prebuilt SPARQL templates
 * and fill its %s placeholders in order with replaceFirst, then run it through executeJfsQuery and
 * copy the status line, and sometimes the ETag, across. Every write goes through saveQuery (add,
 * update, move, sample deployment) or deleteQuery, and both store the storage response's
 * Last-Modified value in a static field. executeJfsQuery then passes that value with each later
 * SPARQL request, so all requests handled by this process share it. Permission checks look up an
 * item's root folder through JFSFolderStore and refuse access to a personal root's items for
 * anyone but its owner.
 */
package com.ibm.relm.explorer.service.query;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.explorer.service.JFSStorageUtil;
import com.ibm.relm.explorer.service.folder.FolderInfo;
import com.ibm.relm.explorer.service.folder.JFSFolderStore;
import com.ibm.relm.explorer.service.jfs.JFSUtil;
import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.relm.frontservice.MissingProjectIdException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResultsFactory;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.repository.common.TeamRepositoryException;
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

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

/**
 * Singleton with no instance fields: the one instance is created when the class loads, and the
 * constructor is private, so getInstance is the only way in.
 */
public class JFSQueryStore implements IQueryStore {
	private static Log logger = LogFactory.getLog(JFSQueryStore.class);
	private static JFSQueryStore _instance = new JFSQueryStore();
	/**
	 * Holds the Last-Modified header of the most recent storage write. It is null until the first
	 * save or delete, it is shared by every request and thread, and each later write overwrites
	 * it.
	 */
	private static String lastModified = null;
	
	/**
	 * Vocabulary terms, all set once in the static block below. The URI-typed ones are compared as
	 * strings against statement predicates in getQuery and turned into properties in saveQuery;
	 * the Property-typed ones go straight to Jena.
	 */
	private static Property RDF_TYPE;
	private static URI TITLE;
	private static URI DESCRIPTION;
	private static URI SPARQL;
	private static URI SCOPE;
	private static URI OWNEDBY;
	private static URI PARENTUUID;
	private static Property PARAMETERIZED_QUERY;
	private static Property PARAMETER;
	private static Property PARAMETER_NAME;
	private static Property PARAMETER_CLASS;
	private static Property PARAMETER_TYPE;
	private static Property PARAMETER_LABEL;
	
	static {
		try {
			URI typeUri = new URI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
			RDF_TYPE = ResourceFactory.createProperty(typeUri.toString());
			TITLE = new URI("http://purl.org/dc/terms/title");
			DESCRIPTION = new URI("http://purl.org/dc/terms/description");
			SPARQL = new URI("http://relm.ibm.com/query/0.9/sparql");
			OWNEDBY = new URI("http://relm.ibm.com/query/0.9/ownedBy");
			SCOPE = new URI("http://relm.ibm.com/query/0.9/scope");
			PARENTUUID = new URI("http://relm.ibm.com/query/0.9/parentUuid");
			PARAMETERIZED_QUERY = ResourceFactory.createProperty("http://relm.ibm.com/query/0.9/", "parameterized_query");
			PARAMETER = ResourceFactory.createProperty("http://relm.ibm.com/query/0.9/", "parameter");
			PARAMETER_NAME = ResourceFactory.createProperty("http://relm.ibm.com/query/0.9/", "parameterName");
			PARAMETER_CLASS = ResourceFactory.createProperty("http://relm.ibm.com/query/0.9/", "parameterClass");
			// The parameter's type and label reuse the Dublin Core "type" term and the RDF Schema
			// "label" term rather than the relmquery namespace, so readers of stored parameters
			// must use these same predicates.
			PARAMETER_TYPE = ResourceFactory.createProperty("http://purl.org/dc/terms/", "type");
			PARAMETER_LABEL = ResourceFactory.createProperty("http://www.w3.org/2000/01/rdf-schema#", "label");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}
	private JFSQueryStore() {
	}

	/**
	 * URL of the "query" storage area, formed as the storage service URL plus '/' plus the area
	 * id; saveQuery POSTs new queries here.
	 */
	private String getStorageAreaUrl() {
		return RELMConfig.getInstance().getStorageServiceUrl() + '/' + RELMStorageAreaManager.getStorageAreaId("query"); //$NON-NLS-1$
	}

	/**
	 * SPARQL endpoint used by executeJfsQuery, which is the configured query service URL with
	 * "?query" appended.
	 */
	private String getQueryUrl() {
		return RELMConfig.getInstance().getQueryServiceUrl() + "?query"; //$NON-NLS-1$
	}

	public static JFSQueryStore getInstance() {
		return _instance;
	}

	/**
	 * Lists queries for a scope through the two-argument template choice. The user URI is turned
	 * into its JPI form with urlToJpi before it goes into the SPARQL. The JFS response object is
	 * handed to a content producer, and EntityTemplate calls that producer only when the response
	 * entity is written. Repository and parse errors are wrapped in RmpsRuntimeException.
	 */
	@Override
	public void getAllQueries(HttpRequest request, HttpResponse response, String scope) throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			String userUri = client.getCurrentUserEntry().getUserUri();
			jfsResponse = executeJfsQuery(client, getSparqlForQuery(scope, JFSUtil.urlToJpi(userUri)));
			jfsResponse.transferResponseStatusLine(response);
			String baseUri = request.getRequestLine().getUri();
			ContentProducer cp = JFSUtil.getSparqlJpiMappingService().getJsonQueryResultsContentProducer(baseUri, jfsResponse.getResponse(), baseUri);
			response.setEntity(new EntityTemplate(cp));
		} catch (TeamRepositoryException e) {
			throw new RmpsRuntimeException(e);
		} catch (ParseException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	/**
	 * Same flow as getAllQueries, but it uses the four-argument template choice (parent folder,
	 * scope, filter). Here repository and parse errors are only printed, so on failure the
	 * response may carry no entity and the caller gets no exception.
	 */
	public void getQueries(HttpRequest request, HttpResponse response, String parentUUID, String scope, String filter) throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			String userUri = client.getCurrentUserEntry().getUserUri();
			String sparqlForQuery = getSparqlForQuery(parentUUID, scope, JFSUtil.urlToJpi(userUri), filter);
			jfsResponse = executeJfsQuery(client, sparqlForQuery);
			jfsResponse.transferResponseStatusLine(response);
			String baseUri = request.getRequestLine().getUri();
			ContentProducer cp = JFSUtil.getSparqlJpiMappingService().getJsonQueryResultsContentProducer(baseUri, jfsResponse.getResponse(), baseUri);
			response.setEntity(new EntityTemplate(cp));
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists queries that sit directly in a root folder with an empty process area for the scope.
	 * Unlike the other listing methods, it also passes the SPARQL response's ETag on to the
	 * client.
	 */
	@Override
	public void getQueriesUnderNonpaRootFolder(HttpRequest request, HttpResponse response, String scope, String filter) throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			String userUri = client.getCurrentUserEntry().getUserUri();
			String sparqlForQuery = getSparqlForQueryUnderNonpaRootFolder(scope, JFSUtil.urlToJpi(userUri), filter);
			jfsResponse = executeJfsQuery(client, sparqlForQuery);
			jfsResponse.transferResponseStatusLine(response);
			String etag = jfsResponse.getETag();
			response.addHeader("ETag", etag); //$NON-NLS-1$
			String baseUri = request.getRequestLine().getUri();
			ContentProducer cp = JFSUtil.getSparqlJpiMappingService().getJsonQueryResultsContentProducer(baseUri, jfsResponse.getResponse(), baseUri);
			response.setEntity(new EntityTemplate(cp));
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same SPARQL as getQueries, but reads the index results here and collects each row's
	 * "uri" binding, converted back from JPI to URL form. It returns null rather than an empty
	 * array when nothing matches or when reading fails, so callers must check for null. The JFS
	 * response is always released in the finally block.
	 */
	public String[] getQueryURIs(HttpRequest request, HttpResponse response, String parentUUID, String scope, String filter) throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			String userUri = client.getCurrentUserEntry().getUserUri();
			String sparql = getSparqlForQuery(parentUUID, scope, JFSUtil.urlToJpi(userUri), filter);
			jfsResponse = executeJfsQuery(client, sparql);
			IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
			ArrayList<String> queryURIs = new ArrayList<String>();
			for (QueryResult result : results) {
				Map<String, QueryResult.Binding> bindings = result.getBindings();
				String queryURI = getQueryURI(bindings);
				if (queryURI != null) {
					queryURIs.add(JFSUtil.jpiToUrl(queryURI));
				}
			}
			if (queryURIs.size() > 0) {
				return queryURIs.toArray(new String[] {});
			} else {
				return null;
			}
		} catch (RmpsRuntimeException e1) {
			e1.printStackTrace();
			return null;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.releaseResponse(jfsResponse);
		}
	}

	/**
	 * Shared head of most templates: the prefixes, the SELECT list and the required type, title,
	 * created, creator and modified patterns for ?uri. It ends with "; " so the next fragment
	 * keeps adding predicates to the same ?uri subject. The variables ?description,
	 * ?parameterized, ?ownedBy and ?parentUUID are bound only by the OPTIONAL fragments added
	 * after it.
	 */
	private static final String SPARQL_QUERY_BEGIN = "PREFIX dcterms: <http://purl.org/dc/terms/>" + //$NON-NLS-1$ 
			 "PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>" + //$NON-NLS-1$ 
			 "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" + //$NON-NLS-1$ 
			 "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" + //$NON-NLS-1$ 
			 "PREFIX relmquery: <http://relm.ibm.com/query/0.9/>" + //$NON-NLS-1$ 
			 "SELECT ?uri ?title ?description ?parameterized ?ownedBy ?creator ?modified ?created ?parentUUID WHERE { " + //$NON-NLS-1$ 
			 "\t?uri a relmquery:Query ;" + //$NON-NLS-1$
			 "       dcterms:title ?title ; " + //$NON-NLS-1$
			 "\t " + //$NON-NLS-1$
			 "\tdcterms:created ?created ; " + //$NON-NLS-1$
			 "\t\tdcterms:creator ?creator ; " + //$NON-NLS-1$
			 "\t\tdcterms:modified ?modified ; "; //$NON-NLS-1$
	
	/**
	 * Head for root-folder listings. It matches a relmquery:Folder whose parentUuid is the empty
	 * string and whose scope fills the first %s. It stops after "; " so the personal variants can
	 * put the ownedBy pattern on ?root before NONPA2 is appended.
	 */
	private static final String SPARQL_QUERY_BEGIN_FOR_NONPA1 = "PREFIX dcterms: <http://purl.org/dc/terms/>" + //$NON-NLS-1$ 
			 "PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>" + //$NON-NLS-1$ 
			 "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" + //$NON-NLS-1$ 
			 "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" + //$NON-NLS-1$ 
			 "PREFIX relmquery: <http://relm.ibm.com/query/0.9/>" + //$NON-NLS-1$ 
			 "SELECT ?uri ?title ?description ?parameterized ?ownedBy ?creator ?modified ?created ?parentUUID WHERE { " + //$NON-NLS-1$ 
			 "\t?root a relmquery:Folder ;" + //$NON-NLS-1$
			 "\t\trelmquery:parentUuid \"\"^^xsd:string ;" +  //$NON-NLS-1$
			 "\t\trelmquery:scope \"%s\"^^xsd:string ; " + //$NON-NLS-1$
			 ""; //$NON-NLS-1$
	/**
	 * Second half of the root-folder head. It requires an empty processAreaUuid on the root, then
	 * follows the property path dcterms:identifier/^relmquery:parentUuid to reach every ?uri whose
	 * parentUuid equals the root's identifier, and opens the ?uri query pattern.
	 */
	private static final String SPARQL_QUERY_BEGIN_FOR_NONPA2 = "\t\trelmquery:processAreaUuid \"\"^^xsd:string ;" +  //$NON-NLS-1$
			 "\t\tdcterms:identifier/^relmquery:parentUuid ?uri ." + //$NON-NLS-1$ 
			 
			 "\t?uri a relmquery:Query ;" + //$NON-NLS-1$
			 "       dcterms:title ?title ; " + //$NON-NLS-1$
			 "\t " + //$NON-NLS-1$
			 "\tdcterms:created ?created ; " + //$NON-NLS-1$
			 "\t\tdcterms:creator ?creator ; " + //$NON-NLS-1$
			 "\t\tdcterms:modified ?modified ; " ; //$NON-NLS-1$

	/**
	 * One-placeholder fragments. Scope and parentUuid are matched as xsd:string literals, while
	 * ownedBy is matched as an IRI in angle brackets, which fits saveQuery storing the owner as a
	 * resource.
	 */
	private static final String SPARQL_QUERY_SCOPE = "\t\trelmquery:scope \"%s\"^^xsd:string ; "; //$NON-NLS-1$

	private static final String SPARQL_QUERY_PARENTUUID = "\t\trelmquery:parentUuid \"%s\"^^xsd:string ; "; //$NON-NLS-1$

	private static final String SPARQL_QUERY_OWNEDBY = "\t\trelmquery:ownedBy <%s> ; "; //$NON-NLS-1$

	private static final String SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS = "\t\tOPTIONAL { ?uri relmquery:parameterized_query ?parameterized . }"; //$NON-NLS-1$


	private static final String SPARQL_QUERY_OPTIONAL_DESCRIPTION = "       OPTIONAL { ?uri dcterms:description ?description . } "; //$NON-NLS-1$


	private static final String SPARQL_QUERY_OPTIONAL_OWNEDBY = "       OPTIONAL { ?uri relmquery:ownedBy ?ownedBy . } "; //$NON-NLS-1$
	
	private static final String SPARQL_QUERY_OPTIONAL_PARENTUUID = "\t\tOPTIONAL { ?uri relmquery:parentUuid ?parentUUID . } "; //$NON-NLS-1$
	
	/**
	 * Used together with the OPTIONAL parentUUID pattern, this keeps only queries that have no
	 * parentUuid triple at all, which are the "floating" queries.
	 */
	private static final String SPARQL_QUERY_NOT_PARENTUUID = "\t\tFILTER (!bound(?parentUUID)) "; //$NON-NLS-1$

	/**
	 * Takes two placeholders that callers always fill with the same filter text, and matches it
	 * case-insensitively against title or description. The text is escaped only as a string
	 * literal, so regex metacharacters in it still act as pattern syntax.
	 */
	private static final String SPARQL_QUERY_FILTER = "\t\tFILTER (regex (str(?title), \"%s\", \"i\") || regex (str(?description), \"%s\", \"i\")) "; //$NON-NLS-1$
	
	private static final String SPARQL_QUERY_END = "   }";//$NON-NLS-1$

	/*
	 * get the queries associated with a parent UUID
	 */
	private static final String DEFAULT_SPARQL_QUERY = SPARQL_QUERY_BEGIN		+ SPARQL_QUERY_PARENTUUID	+ SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_END;
	/**
	 * Placeholder order: parentUuid, then filter, then filter.
	 */
	private static final String DEFAULT_SPARQL_QUERY_FILTER = SPARQL_QUERY_BEGIN	+ SPARQL_QUERY_PARENTUUID	+ SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_FILTER+ SPARQL_QUERY_END;
	/*
	 * get all (nonPa root) queries "owned by" the user under "personal"
	 */
	private static final String DEFAULT_SPARQL_QUERY_FOR_PERSONAL_NONPA_ROOT = SPARQL_QUERY_BEGIN_FOR_NONPA1 + SPARQL_QUERY_OWNEDBY + SPARQL_QUERY_BEGIN_FOR_NONPA2 + SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_END;
	/**
	 * Placeholder order: root scope, owner IRI, filter, filter.
	 */
	private static final String DEFAULT_SPARQL_QUERY_FOR_PERSONAL_NONPA_ROOT_FILTER = SPARQL_QUERY_BEGIN_FOR_NONPA1 + SPARQL_QUERY_OWNEDBY + SPARQL_QUERY_BEGIN_FOR_NONPA2 + SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_FILTER+ SPARQL_QUERY_END;
	/*
	 * get all(nonPa root) queries under "shared"
	 */
	private static final String DEFAULT_SPARQL_QUERY_FOR_SHARED_NONPA_ROOT = SPARQL_QUERY_BEGIN_FOR_NONPA1 + SPARQL_QUERY_BEGIN_FOR_NONPA2 + SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_END;
	/**
	 * Placeholder order: root scope, filter, filter.
	 */
	private static final String DEFAULT_SPARQL_QUERY_FOR_SHARED_NONPA_ROOT_FILTER = SPARQL_QUERY_BEGIN_FOR_NONPA1 + SPARQL_QUERY_BEGIN_FOR_NONPA2 + SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_FILTER + SPARQL_QUERY_END;	

	/*
	 * get all the "floating" queries for "private"(personal) folder
	 */	
	private static final String ALL_FLOATING_SPARQL_QUERY_FOR_PERSONAL = SPARQL_QUERY_BEGIN
	 	+ SPARQL_QUERY_SCOPE + SPARQL_QUERY_OWNEDBY + SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_NOT_PARENTUUID + SPARQL_QUERY_END;
	/**
	 * Placeholder order: scope, owner IRI, filter, filter.
	 */
	private static final String ALL_FLOATING_SPARQL_QUERY_FOR_PERSONAL_FILTER = SPARQL_QUERY_BEGIN
		 + SPARQL_QUERY_SCOPE + SPARQL_QUERY_OWNEDBY + SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS  + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_NOT_PARENTUUID + SPARQL_QUERY_FILTER + SPARQL_QUERY_END;	
	/*
	 * get all the "floating" queries for "shared" folder
	 */	
	private static final String ALL_FLOATING_SPARQL_QUERY_FOR_SHARED = SPARQL_QUERY_BEGIN
		 + SPARQL_QUERY_SCOPE + SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS  + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_NOT_PARENTUUID + SPARQL_QUERY_END;	
	/**
	 * Placeholder order: scope, filter, filter.
	 */
	private static final String ALL_FLOATING_SPARQL_QUERY_FOR_SHARED_FILTER = SPARQL_QUERY_BEGIN
		 + SPARQL_QUERY_SCOPE + SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_OPTIONAL_OWNEDBY + SPARQL_QUERY_OPTIONAL_PARENTUUID + SPARQL_QUERY_NOT_PARENTUUID + SPARQL_QUERY_FILTER + SPARQL_QUERY_END;	
	
	
	/**
	 * Placeholder order: scope, then owner IRI. It has no OPTIONAL parentUUID or ownedBy pattern,
	 * so those columns come back unbound.
	 */
	private static final String DEFAULT_SPARQL_QUERY_FOR_PERSONAL = SPARQL_QUERY_BEGIN	+ SPARQL_QUERY_SCOPE + SPARQL_QUERY_OWNEDBY + SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_END;
	/**
	 * Has no placeholders. query() uses it by removing the first ?uri (the one in SELECT) and
	 * replacing every other ?uri with a fixed IRI.
	 */
	private static final String SIMPLE_SPARQL_QUERY = SPARQL_QUERY_BEGIN	+ SPARQL_QUERY_OPTIONAL_HAS_PARAMETERS + SPARQL_QUERY_OPTIONAL_DESCRIPTION + SPARQL_QUERY_END;
	
	/*
	 * Escape a value for use inside a quoted SPARQL literal and quote it as a
	 * replaceFirst replacement.
	 */
	private static String escapeSparqlLiteral(String value) {
		// A null value is returned unchanged, so the null reaches replaceFirst as the replacement
		// text.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again; for example, a"b becomes a\"b.
		String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The result is used as a replaceFirst replacement, where \ and $ are special characters,
		// so it is quoted again; a\"b becomes a\\\"b, and the call then inserts a\"b into the
		// SPARQL.
		return Matcher.quoteReplacement(escaped);
	}
	
	/**
	 * A null or empty scope counts as "shared". For "shared", the scope string is put into the
	 * only placeholder of DEFAULT_SPARQL_QUERY, which is the parentUuid pattern. Any other scope
	 * fills the scope placeholder and then the owner IRI placeholder of the personal template.
	 */
	private String getSparqlForQuery(String scope, String userUri) {
		if( scope == null || scope.length() == 0 ) {
			scope = "shared"; //$NON-NLS-1$
		}
		if( "shared".equals(scope)) { //$NON-NLS-1$
			return DEFAULT_SPARQL_QUERY.replaceFirst("%s", escapeSparqlLiteral(scope)); //$NON-NLS-1$
		} else {
			return DEFAULT_SPARQL_QUERY_FOR_PERSONAL.replaceFirst("%s", escapeSparqlLiteral(scope)).replaceFirst("%s", userUri); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A non-empty parentUUID wins: it lists that folder's children and ignores scope and userUri.
	 * Otherwise "personal" (case-insensitive) lists the user's floating queries, and any other
	 * scope lists floating queries for that scope. The scope must not be null when parentUUID is
	 * null or empty. A null filter picks the template without the FILTER clause.
	 */
	private String getSparqlForQuery(String parentUUID, String scope, String userUri, String filter) {
		if( parentUUID != null && !parentUUID.equals("")){//$NON-NLS-1$
			if(filter == null){
				return DEFAULT_SPARQL_QUERY.replaceFirst("%s", escapeSparqlLiteral(parentUUID)); //$NON-NLS-1$
			}else
			{
				// Each replaceFirst fills the leftmost %s that is still open; for parentUUID "abc"
				// and filter "x", the result is parentUuid "abc" and then "x" in both regex calls.
				return DEFAULT_SPARQL_QUERY_FILTER.replaceFirst("%s", escapeSparqlLiteral(parentUUID)).replaceFirst("%s", escapeSparqlLiteral(filter)).replaceFirst("%s", escapeSparqlLiteral(filter)); //$NON-NLS-1$
			}
		}else
		{
			if(scope.equalsIgnoreCase("personal")){ //$NON-NLS-1$
				if(filter == null){
					return ALL_FLOATING_SPARQL_QUERY_FOR_PERSONAL.replaceFirst("%s", escapeSparqlLiteral(scope)).replaceFirst("%s", userUri); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
				{
					return ALL_FLOATING_SPARQL_QUERY_FOR_PERSONAL_FILTER.replaceFirst("%s", escapeSparqlLiteral(scope)).replaceFirst("%s", userUri).replaceFirst("%s", escapeSparqlLiteral(filter)).replaceFirst("%s", escapeSparqlLiteral(filter)); //$NON-NLS-1$
				}
			}
			else{
				if(filter == null){
					return ALL_FLOATING_SPARQL_QUERY_FOR_SHARED.replaceFirst("%s", escapeSparqlLiteral(scope)); //$NON-NLS-1$
				}
				else
				{
					return ALL_FLOATING_SPARQL_QUERY_FOR_SHARED_FILTER.replaceFirst("%s", escapeSparqlLiteral(scope)).replaceFirst("%s", escapeSparqlLiteral(filter)).replaceFirst("%s", escapeSparqlLiteral(filter)); //$NON-NLS-1$
				}
			}
		}
	}
	
	/**
	 * Only "personal" (case-insensitive) adds the owner pattern on the root folder, so for other
	 * scopes userUri is not used. The scope must not be null.
	 */
	private String getSparqlForQueryUnderNonpaRootFolder(String scope, String userUri, String filter) {
		if (scope.equalsIgnoreCase("personal")) { //$NON-NLS-1$
			if (filter == null) {
				return DEFAULT_SPARQL_QUERY_FOR_PERSONAL_NONPA_ROOT.replaceFirst("%s", escapeSparqlLiteral(scope)).replaceFirst("%s", userUri); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				return DEFAULT_SPARQL_QUERY_FOR_PERSONAL_NONPA_ROOT_FILTER.replaceFirst("%s", escapeSparqlLiteral(scope)).replaceFirst("%s", userUri).replaceFirst("%s", escapeSparqlLiteral(filter)).replaceFirst("%s", escapeSparqlLiteral(filter)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} 
		} else {
			if (filter == null) {
				return DEFAULT_SPARQL_QUERY_FOR_SHARED_NONPA_ROOT.replaceFirst("%s", escapeSparqlLiteral(scope)); //$NON-NLS-1$
			} else {
				return DEFAULT_SPARQL_QUERY_FOR_SHARED_NONPA_ROOT_FILTER.replaceFirst("%s", escapeSparqlLiteral(scope)).replaceFirst("%s", escapeSparqlLiteral(filter)).replaceFirst("%s", escapeSparqlLiteral(filter)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}
		
	/**
	 * Without a queryURI, it targets the storage resource behind the current request. Otherwise it
	 * maps the given URI into storage and drops its query part. It GETs RDF/XML, copies the status
	 * and ETag, sets the response body to the same RDF as JSON, and then walks the model to fill a
	 * QueryInfo.
	 */
	@Override
	public QueryInfo getQuery(HttpRequest request, HttpResponse response, String queryURI) throws RelmException {
		if (queryURI == null) {
			URI storageUri = JFSStorageUtil.getResourceUriInJfsStorage(request);
			queryURI = storageUri.toString();
		} else {
			URI storageUri = getResourceUriInStorage(queryURI);
			queryURI = storageUri.toString();
		}
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsGetRequest get = new JfsGetRequest(queryURI, "application/rdf+xml"); //$NON-NLS-1$
		JfsResponse res = null;
		try {
			// URL conversion in the response is turned off here; resource objects are mapped with
			// jpiToUrl in the loop below instead.
			get.setConvertURLsInResponse(false);
			res = client.execute(get);
			res.transferResponseStatusLine(response);
			String etag = res.getETag();
			response.addHeader("ETag", etag); //$NON-NLS-1$
			RDFEntity rdfEntity = RDFEntity.getRDFEntity(res.getResponse());
			RdfJsonEntity rdfJsonEntity = new RdfJsonEntity(rdfEntity, "application/json"); //$NON-NLS-1$
			response.setEntity(rdfJsonEntity);
			Model model = rdfEntity.getModel();
			QueryInfo qinfo = new QueryInfo();
			// Predicates that are not recognised are ignored. For single-valued fields, a repeated
			// predicate leaves whichever statement the iterator returns last. Each parameter
			// statement adds one ParameterInfo, built from the statement's object node and not
			// from the string o.
			for (StmtIterator iter = model.listStatements(); iter.hasNext();) {
				Statement statement = (Statement) iter.next();
				String p = statement.getPredicate().getURI();
				RDFNode onode = statement.getObject();
				String o;
				if (onode.isLiteral()) {
					o = onode.asLiteral().getString();
				} else if (onode.isResource()) {
					o = JFSUtil.jpiToUrl(onode.asResource().getURI());
				} else {
					continue;
				}
				if (TITLE.toString().equals(p)) {
					qinfo.name = o;
				} else if (OWNEDBY.toString().equals(p)) {
					qinfo.owner = o;
				} else if (SCOPE.toString().equals(p)) {
					qinfo.scope = o;
				} else if (SPARQL.toString().equals(p)) {
					qinfo.sparql = o;
				} else if (DESCRIPTION.toString().equals(p)) {
					qinfo.description = o;
				} else if (PARENTUUID.toString().equals(p)) {
					qinfo.parentUUID = o;
				} else if (PARAMETER.toString().equals(p)) {
					qinfo.parameters.add(extractParameterInfo(model, onode));
				}
			}
			return qinfo;
		} catch (JfsException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.releaseResponse(res);
		}
	}
	
	/*
	 * Extract parameter info from a resource node representing it. 
	 */
	private ParameterInfo extractParameterInfo(Model model, RDFNode onode) {
		assert onode.isAnon() : "Parameter resource node is not an anonymous node"; //$NON-NLS-1$
		Resource parameter = onode.asResource();
		Statement domain = parameter.getProperty(PARAMETER_CLASS);
		Statement name = parameter.getRequiredProperty(PARAMETER_NAME);
		Statement label = parameter.getRequiredProperty(PARAMETER_LABEL);
		Statement type = parameter.getRequiredProperty(PARAMETER_TYPE);
		ParameterInfo parameterInfo = new ParameterInfo(name.getString(), domain.getString(), type.getString(), label.getString());
		return parameterInfo;
	}

	/**
	 * Takes scope, and for personal roots the owner too, from the root folder above the target
	 * parentUUID, so a moved query follows its new root. With bCopy, saveQuery POSTs a new
	 * resource and the original stays; otherwise it PUTs over queryURI. getQuery writes to the
	 * same response first, and saveQuery then overwrites the status.
	 */
	public void moveQuery(HttpRequest request, HttpResponse response, String queryURI, String parentUUID, boolean bCopy) throws RelmException {

		FolderInfo rootFolder = ((JFSFolderStore) JFSFolderStore.getInstance()).getRootFolderByChildFolderUUID(request, response, "query", parentUUID);
		
		QueryInfo q = getQuery(request, response, queryURI);
		if (q == null) {
			throw new RmpsRuntimeException(new IOException("Query could not be read: " + queryURI)); //$NON-NLS-1$
		}
		q.parentUUID = parentUUID;
		q.scope = rootFolder.scope;
		if (rootFolder.scope.equalsIgnoreCase("personal")) {
			q.owner = rootFolder.owner;
		}
		saveQuery(request, response, q, bCopy, false, queryURI);
	}

	/**
	 * Creates the query with a POST and returns its front-end URI in a Location header.
	 */
	@Override
	public void addQuery(HttpRequest request, HttpResponse response, QueryInfo q) throws RelmException {
		saveQuery(request, response, q, true, true, null);
	}

	/**
	 * PUTs over the storage resource behind the request URI, since no explicit query URI is
	 * passed.
	 */
	@Override
	public void updateQuery(HttpRequest request, HttpResponse response, QueryInfo q) throws RelmException {
		saveQuery(request, response, q, false, false, null);
	}

	/**
	 * Builds a fresh RDF model for q and sends it in full, so any predicate not written here is
	 * absent from the stored resource after a save. The subject has an empty URI, and the entity
	 * is built with the request URI as its base.
	 */
	private void saveQuery(HttpRequest request, HttpResponse response, QueryInfo q, boolean create, boolean respondLocation, String queryURI) throws RelmException {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("dc", "http://purl.org/dc/terms/"); //$NON-NLS-1$ //$NON-NLS-2$
		model.setNsPrefix("relmquery", "http://relm.ibm.com/query/0.9/"); //$NON-NLS-1$ //$NON-NLS-2$
		Resource resource = model.createResource(""); //$NON-NLS-1$
		resource.addProperty(RDF_TYPE, model.createResource("http://relm.ibm.com/query/0.9/Query")); //$NON-NLS-1$
		resource.addLiteral(model.createProperty(TITLE.toString()), q.name);
		// Description falls back to "" and scope to "shared", so both predicates are always
		// written.
		resource.addLiteral(model.createProperty(DESCRIPTION.toString()), (q.description != null) ? q.description : ""); //$NON-NLS-1$
		// Owner is stored as a resource, not a literal, which is what the <%s> ownedBy pattern in
		// the SPARQL matches.
		resource.addProperty(model.createProperty(OWNEDBY.toString()), model.createResource(q.owner));
		resource.addLiteral(model.createProperty(SCOPE.toString()), (q.scope != null && q.scope.length() > 0) ? q.scope : ("shared")); //$NON-NLS-1$
		resource.addLiteral(model.createProperty(SPARQL.toString()), q.sparql);
		// addLiteral with a String gives an xsd:string typed literal, which the ^^xsd:string
		// parentUuid patterns expect.
		resource.addLiteral(model.createProperty(PARENTUUID.toString()), q.parentUUID);
		ArrayList<ParameterInfo> parameters = q.parameters;
		// The parameterized_query flag is written only when there is at least one parameter, so
		// ?parameterized stays unbound for plain queries. Two parameters, for example, give one
		// flag plus two blank-node parameter resources.
		if (parameters.size() > 0) {
			resource.addLiteral(PARAMETERIZED_QUERY, true);
			logger.trace(String.format("Saving a parameterized query with %s parameters", parameters.size())); //$NON-NLS-1$
		}
		for (ParameterInfo parameterInfo : parameters) {
			Resource parameter = model.createResource();
			parameter.addLiteral(PARAMETER_NAME, parameterInfo.name);
			parameter.addLiteral(PARAMETER_CLASS, parameterInfo.parameterClass);
			parameter.addLiteral(PARAMETER_TYPE, parameterInfo.type);
			parameter.addLiteral(PARAMETER_LABEL, parameterInfo.label);
			resource.addProperty(PARAMETER, parameter);
		}
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse res = null;
		try {
			String baseUri = request.getRequestLine().getUri();
			RDFEntity entity = RDFEntity.createRDFEntity(model, baseUri);
			JfsRequest req;
			// Updates send the client's ETag header value as the version, or "*" when the request
			// has none.
			if (create) {
				req = new JfsPostRequest(getStorageAreaUrl(), null, null);
			} else {
				Header etag = request.getFirstHeader("ETag"); //$NON-NLS-1$
				String etagStr = (etag != null ? etag.getValue() : "*"); //$NON-NLS-1$
				// For a move, the given URI is mapped into storage. Otherwise the request's
				// storage URI is rebuilt from scheme, authority and path only, which drops any
				// query string.
				if (queryURI != null) {
					URI u = getResourceUriInStorage(queryURI);
					req = new JfsPutRequest(u.toString(), etagStr);
				} else {
					URI u = JFSStorageUtil.getResourceUriInJfsStorage(request);
					// E.g.: trim query
					req = new JfsPutRequest(u.getScheme() + "://" + u.getAuthority() + u.getPath(), etagStr);
				}
			}
			req.addHeader("Content-Type", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			((HttpEntityEnclosingRequestBase) (req.getRequest())).setEntity(entity);
			res = client.execute(req);
			res.transferResponseStatusLine(response);
			String etag = res.getETag();
			response.addHeader("ETag", etag); //$NON-NLS-1$
			// The storage location of the new resource is turned into its front-end URI before it
			// is returned to the client.
			if (create && respondLocation) {
				String storageUri = res.getLocation();
				String resourceUri = JFSStorageUtil.getFrontUri(storageUri);
				response.addHeader("Location", resourceUri);
			}
			// Must follow a successful write so that the next SPARQL listing is sent with this
			// write's Last-Modified value.
			updateLastModified(res);
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		} catch (JfsException e) {
			throw new RmpsRuntimeException((JfsCommonException) e);
		} finally {
			client.releaseResponse(res);
		}
	}

	@Override
	public void deleteQuery(HttpRequest request, HttpResponse response, String queryURI) {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse res = null;
		try {
			Header etag = request.getFirstHeader("ETag"); //$NON-NLS-1$
			String etagStr = (etag != null ? etag.getValue() : "*"); //$NON-NLS-1$
			if (queryURI == null) {
				URI u = JFSStorageUtil.getResourceUriInJfsStorage(request);
				queryURI = u.toString();
			} else {
				URI u = getResourceUriInStorage(queryURI);
				queryURI = u.getScheme() + "://" + u.getAuthority() + u.getPath();
			}
			JfsDeleteRequest req = new JfsDeleteRequest(queryURI, etagStr);
			res = client.execute(req);
			res.transferResponseStatusLine(response);
			response.addHeader("ETag", res.getETag()); //$NON-NLS-1$
			updateLastModified(res);
		} catch (JfsException e) {
			throw new RmpsRuntimeException((JfsCommonException) e);
		} finally {
			client.releaseResponse(res);
		}
	}
	
	@Override
	public void deploySample(HttpRequest request, HttpResponse response, String folderName, File configFolder, String projectAreaUuid) throws RelmException, ProductDefinitionException {
		IBasicJfsClient jfsClient = JfsBasicClient.create(request);
		// The project id header is set before the permission check and before all later calls that
		// are given this request.
		request.setHeader("X-jazz-project-id", projectAreaUuid); //$NON-NLS-1$
		
		try {
			// If SecurityContext reports a missing project id, the check falls back to the JFS
			// security service with no project. The denial thrown inside the try also lands in the
			// generic catch and comes out wrapped in a second RmpsRuntimeException.
			if (!SecurityContext.get().isAllowedAction("com.ibm.relm.process.operations.query", "create")) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new RmpsRuntimeException(new RelmQueryPermissionException(Messages.getClientString("JFSQueryStore.noPermissionToCreateQuery"))); //$NON-NLS-1$
			}
		} catch (MissingProjectIdException e) {
			if (!jfsClient.getSecurityService().isActionAllowed("com.ibm.relm.process.operations.query", null, new String[]{"create"})) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new RmpsRuntimeException(new RelmQueryPermissionException(Messages.getClientString("JFSQueryStore.noPermissionToCreateQuery"))); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			throw new RmpsRuntimeException(ex);
		}
		
		FileQueryStore fileStore = new FileQueryStore(folderName, configFolder);
		Set<String> samples = fileStore.getAllQueries(request, response, null);
		// With no samples, it returns before creating the folder, so no empty folder is left
		// behind.
		if (samples.size() == 0) {
			return;
		}
		
		String userUri = JFSUtil.urlToJpi(jfsClient.getCurrentUserEntry().getUserUri());

		if(projectAreaUuid == null)
			projectAreaUuid = ""; //$NON-NLS-1$
		// A null projectAreaUuid becomes the empty string. The folder's folderUUID is read after
		// addFolder and becomes the parent of every sample.
		FolderInfo folder = new FolderInfo(null, folderName, "", null, userUri, userUri, "shared", projectAreaUuid); //$NON-NLS-1$ //$NON-NLS-2$
		JFSFolderStore.getInstance().addFolder(request, response, "query", folder);
		String folderUUID = folder.folderUUID;
		logger.debug("Created a folder [" + folderUUID + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String id : samples) {
			QueryInfo q = fileStore.getQuery(id);
			// A sample with no owner gets the current user's JPI URI, and a "private" scope is
			// stored as "personal", the value the listing code tests for.
			if (q.owner == null || q.owner.isEmpty()) {
				q.owner = userUri;
			}
			if ("private".equals(q.scope)) {
				q.scope = "personal"; //$NON-NLS-1$
			}
			q.parentUUID = folderUUID;
			logger.debug("Creating sample query [" + q.name + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			saveQuery(request, response, q, true, false, null);
			logger.debug("Done"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Looks up the single query resource behind the request URI. Example: /q/abc?x=1 becomes
	 * /q/abc, is converted to JPI form, and SIMPLE_SPARQL_QUERY is rewritten so that SELECT no
	 * longer lists ?uri and the pattern subject becomes that IRI. Only the first result row is
	 * returned, with its values mapped back to URLs. It returns null when nothing matches or
	 * reading fails.
	 */
	public Map<String, QueryResult.Binding> query(HttpRequest request) throws RelmException {
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			String queryUri = request.getRequestLine().getUri();
			int queryPos = queryUri.lastIndexOf('?');
			// A '?' at index 0 is kept, because only positions greater than zero are cut.
			if (queryPos > 0) {
				queryUri = queryUri.substring(0, queryPos);
			}
			queryUri = JFSUtil.urlToJpi(queryUri);

			String sparql = SIMPLE_SPARQL_QUERY.replaceFirst("\\?uri", "").replaceAll("\\?uri", Matcher.quoteReplacement('<' + escapeSparqlIri(queryUri) + '>'));
			jfsResponse = executeJfsQuery(client, sparql);
			IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
			Iterator iterator = results.iterator();
			if (!iterator.hasNext()) 
				return null;
			
			QueryResult result = (QueryResult) iterator.next();
			JFSUtil.mapQueryResultFromJpiToUrl(result, JFSUtil.getJpiMappingService());
			Map<String, QueryResult.Binding> bindings = result.getBindings();
			return bindings;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.releaseResponse(jfsResponse);
		}
		return null;
	}

	/*
	 * Percent-encode the characters that may not appear inside a SPARQL IRI reference.
	 */
	private static String escapeSparqlIri(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) { //$NON-NLS-1$
				sb.append(String.format("%%%02X", (int) c)); //$NON-NLS-1$
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Every SPARQL call sends the shared lastModified value, which is null before the first write.
	 */
	private JfsResponse executeJfsQuery(IBasicJfsClient client, String sparql) {
		return JFSUtil.executeConditionalSparqlRequest(client, getQueryUrl(), sparql, lastModified);
	}

	/**
	 * Save the Last-Modified header from the HTTP response of a storage
	 * operation, so that we can submit it in the next /sparql operation.
	 * 
	 * @param response
	 *            - HTTP response of a storage operation.
	 */
	private static void updateLastModified(JfsResponse response) {
		lastModified = response.getResponseHeaderValue("Last-Modified");
	}

	/**
	 * Reads the "uri" column of a result row; callers skip rows where this yields null.
	 */
	private String getQueryURI(Map<String, QueryResult.Binding> bindings) {
		QueryResult.Binding queryURI = bindings.get("uri");//$NON-NLS-1$
		return queryURI.getValue();
	}
	
	/**
	 * Cuts at the first '?', unlike query() and getUriWithoutQueryPart, which cut at the last one.
	 * It returns null when JFSStorageUtil finds no storage URI.
	 */
	private URI getResourceUriInStorage(String resourceUri) {
		String uri = JFSStorageUtil.getResourceUriInJfsStorage(resourceUri);
		if (uri != null) {
			int questionPos = uri.indexOf('?');
			if (questionPos >= 0) {
				uri = uri.substring(0, questionPos);
			}
			return URI.create(uri);
		} else {
			return null;
		}
	}

	/**
	 * A null or empty queryURI falls back to the request URI. The query part is removed before the
	 * root folder lookup.
	 */
	@Override
	public void checkQueryPermission(HttpRequest request, HttpResponse response, String queryURI) throws IOException, 
		RelmQueryPermissionException, RelmException {
		if (queryURI == null || queryURI.isEmpty()) {
			queryURI = request.getRequestLine().getUri();
		}
		queryURI = getUriWithoutQueryPart(queryURI);

		checkExactQueryPermission(request, response, queryURI);
		
	}

	/**
	 * The URIs are checked as given, without removing any query part, and the first denied URI
	 * stops the loop with an exception.
	 */
	public void checkBulkQueryPermissions(HttpRequest request, HttpResponse response, List<String> queriUris) throws IOException, 
		RelmQueryPermissionException, RelmException {
		for (String queryUri : queriUris) {
			checkExactQueryPermission(request, response, queryUri);
		}
	}

	/**
	 * Access is refused only when the item's root folder is personal and its owner differs from
	 * the current user, compared case-insensitively. Items under shared roots, and items with no
	 * root folder found, pass without error.
	 */
	private static void checkExactQueryPermission(HttpRequest request, HttpResponse response, String queryURI)
			throws RelmException, RelmQueryPermissionException {
		FolderInfo rootFolder = ((JFSFolderStore) JFSFolderStore.getInstance()).getRootFolderOfItem(request, response, "query", queryURI);
		if (rootFolder != null) {
			IBasicJfsClient jfsClient = JfsBasicClient.create(request);
			String userUri = jfsClient.getCurrentUserEntry().getUserUri();
			if ((rootFolder.scope.equalsIgnoreCase("personal")) && !userUri.equalsIgnoreCase(rootFolder.owner)) {
				throw new RelmQueryPermissionException(Messages.getClientString("JFSQueryStore.noPermissionToAccessQuery"));
			}
		}
	}

	/**
	 * Cuts at the last '?' only when it is not at index 0, so "?a" comes back unchanged.
	 */
	private String getUriWithoutQueryPart(String uri) {
		int questionPos = uri.lastIndexOf('?');
		if (questionPos > 0) {
			uri = uri.substring(0, questionPos);
		}
		return uri;
	}
}
