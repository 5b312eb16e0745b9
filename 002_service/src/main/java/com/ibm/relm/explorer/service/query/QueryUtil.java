/*
 * Runs SPARQL queries and full-text searches through LqeSparqlService and returns the results as
 * XML, JSON or CSV strings. JSON results go through one pipeline. The result is fetched or reused,
 * given a totalSize, and stored whole in a per-thread cache under a generated resultuuid. Then one
 * page is cut out, and its bindings are optionally reshaped into formatted columns by
 * PostProcessor. A full-text search takes two queries. The first is a text-match query whose hits
 * are filtered, deduplicated and turned into a VALUES block; the second joins titles, types and
 * scores for those hits. To page a cached result, a later request on the same thread must pass
 * back the resultuuid returned with an earlier page.
 */
package com.ibm.relm.explorer.service.query;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;

public class QueryUtil {
	
	private static Log logger = LogFactory.getLog(QueryUtil.class);
	
	/**
	 * SPARQL result content types
	 */
	private static final String CT_SPARQL_RESULT_JSON = "application/sparql-results+json";
	private static final String CT_SPARQL_RESULT_XML  = "application/sparql-results+xml";
	private static final String CT_SPARQL_RESULT_CSV  = "text/csv";
	
	/**
	 * Per-thread store of the last full, unpaged JSON result, with its resultuuid and totalSize.
	 * Every fresh execution in getJSONQueryResult or getFullTextSearchAs replaces it, so only the
	 * most recent result of a thread can be paged from cache.
	 */
	private static ThreadLocal<JSONObject> currentQueryResult = new ThreadLocal<JSONObject>();
	
	/**
	 * Keys of the SPARQL JSON results layout (head.vars and results.bindings), plus the top-level
	 * keys this class adds: totalSize, resultuuid and sparql.
	 */
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_VARS = "vars";
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_HEAD = "head";
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS = "bindings";
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_RESULTS  = "results";
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_TOTALSIZE  = "totalSize";
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_RESULTUUID  = "resultuuid";
	private static final String SPARQL_QUERY_RESULT_PROPERTIES_SPARQL  = "sparql";
	
	/**
	 * Executes the sparql query and return the ResultSet 
	 */
	public static ResultSet getQueryResult(IBasicJfsClient jfs, String sparql,
			String pagesize, String pageindex) throws HttpInternalServerErrorException{
		
		try {
			// Returns the raw Jena ResultSet with no parameter substitution, paging or caching;
			// only a JfsException is mapped to an HTTP 500 error.
			LqeSparqlService lqe = LqeSparqlService.create(jfs);
			ResultSet rs = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, sparql);
			
			return rs;
			
		} catch (JfsException e) {
			throw new HttpInternalServerErrorException(Messages.getClientString("QueryUtil.failedToExecuteQuery"),e);
		}
	}
	
	/**
	 * Executes the sparql query and return the result set in XML
	 */
	public static String getQueryResultAsXML(IBasicJfsClient jfs, String sparql, 
			HashMap<String, Object> paramValues, boolean format, String pagesize, String pageindex, String queryuuid) throws HttpInternalServerErrorException{
		
		return getQueryResultAs(jfs, sparql, paramValues, format, pagesize, pageindex, queryuuid, CT_SPARQL_RESULT_XML, null, null);
	}
	
	/**
	 * Executes the sparql query and return the result set in JSON
	 */
	public static String getQueryResultAsJSON(IBasicJfsClient jfs, String sparql, 
														HashMap<String, Object> paramValues, boolean format, String pagesize, String pageindex, String queryuuid) throws HttpInternalServerErrorException{
		
		return getQueryResultAs(jfs, sparql, paramValues, format, pagesize, pageindex, queryuuid, CT_SPARQL_RESULT_JSON, null, null);
	}
	
	/**
	 * Executes the sparql query and return the result set in CSV
	 */
	public static String getQueryResultAsCSV(IBasicJfsClient jfs, String sparql, 
			HashMap<String, Object> paramValues, boolean format, String pagesize, String pageindex, String queryuuid, String timezone, Locale locale) throws HttpInternalServerErrorException{
		
		// Only the CSV variant takes a timezone and locale, which are passed on to
		// CSVUtils.generateCSV.
		return getQueryResultAs(jfs, sparql, paramValues, format, pagesize, pageindex, queryuuid, CT_SPARQL_RESULT_CSV, timezone, locale);
	}
	
	/**
	 * Executes the full text search and return the result set in XML
	 */
	public static String getFullTextSearchAsXML(IBasicJfsClient jfs, String text, boolean format, String pagesize, String pageindex, String scope, boolean allowMultiple, String resultuuid) throws HttpInternalServerErrorException{
		
		return getFullTextSearchAs(jfs, text, format, pagesize, pageindex, scope, allowMultiple, resultuuid, CT_SPARQL_RESULT_XML);
	}
	
	/**
	 * Executes the full text search and return the result set in JSON
	 */
	public static String getFullTextSearchAsJSON(IBasicJfsClient jfs, String text, boolean format, String pagesize, String pageindex, String scope, boolean allowMultiple, String resultuuid) throws HttpInternalServerErrorException{
		
		return getFullTextSearchAs(jfs, text, format, pagesize, pageindex, scope, allowMultiple, resultuuid, CT_SPARQL_RESULT_JSON);
	}
	
	/**
	 * Executes the sparql query. Returns the total size and the paging result set in the specified format
	 */
	private static String getQueryResultAs(IBasicJfsClient jfs, String sparql, 
			HashMap<String, Object> paramValues, boolean format, String pagesize, String pageindex, String resultuuid, String contentType, String timezone, Locale locale) throws HttpInternalServerErrorException{
		
		try {
			String result = null;
		
			// CSV always renders the whole result. Paging and resultuuid are passed as null, so
			// the cache is never hit and this run replaces the thread's cached result.
			if(contentType.equals(CT_SPARQL_RESULT_CSV)) {
				JSONObject json = getJSONQueryResult(jfs, sparql, paramValues, format, null, null, null);
				result = CSVUtils.generateCSV(json, timezone, locale);
			} else if(contentType.equals(CT_SPARQL_RESULT_JSON)) {
				// JSON goes through the cached, paged pipeline, and toString serializes whichever
				// page or formatted view comes back.
				JSONObject json = getJSONQueryResult(jfs, sparql, paramValues, format, pagesize, pageindex, resultuuid);
				result = json.toString();
			} else {
				// Any other type (here XML) is fetched straight from LQE in that type after
				// parameter substitution, with no cache, paging or formatting.
				LqeSparqlService lqe = LqeSparqlService.create(jfs);
				sparql = LqeSparqlService.replaceQueryParameters(sparql, paramValues);
				result = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, sparql,
						contentType);
			}
			
			return result;
		} catch (JfsException e) {
			// Transport failures and parse failures both surface as the same localized 500 error.
			throw new HttpInternalServerErrorException(Messages.getClientString("QueryUtil.failedToExecuteQuery"),e);
		} catch (IOException e) {
			throw new HttpInternalServerErrorException(Messages.getClientString("QueryUtil.failedToExecuteQuery"),e);
		}
		
	}
	
	/**
	 * Executes the sparql query and return a JSONObject
	 */
	private static JSONObject getJSONQueryResult(IBasicJfsClient jfs, String sparql, 
														HashMap<String, Object> paramValues, boolean format, String pagesize, String pageindex, String resultuuid) throws JfsException, IOException{
		// A non-null resultuuid that matches the last result stored for this thread skips the
		// query entirely. The cached object already carries its resultuuid, sparql key and
		// property labels.
		JSONObject json = _getCachedQueryResult(resultuuid);
		if(null==json) {
			// The previous result is dropped first, so a failing query cannot leave an older
			// result to be served for its old resultuuid.
			currentQueryResult.remove();
			
			LqeSparqlService lqe = LqeSparqlService.create(jfs);
			sparql = LqeSparqlService.replaceQueryParameters(sparql, paramValues);
			String result = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, sparql,	CT_SPARQL_RESULT_JSON);
			
			try{
				// LQE is asked for SPARQL JSON results; if the body does not parse as JSON, the
				// catch block reads it as RDF instead.
				json = JSONObject.parse(new StringReader(result));
			} catch (IOException e) {
				// not JSON: read it as RDF and convert the model to JSON
				Model model = ModelFactory.createDefaultModel();
				RDFReader reader = model.getReader();
				reader.read(model,new StringReader(result), "");
				JSONEntity j = JSONEntity.createJSONEntity(model);
				json = (JSONObject)j.getJSON();
			}
			
			// This runs before caching, so property labels are looked up once per execution rather
			// than once per page.
			decorateJsonWithLabelsForPropertyUris(json, jfs);
			
			// The random resultuuid is what a caller sends back to page through this result
			// without re-querying. The sparql key records the query after parameter substitution.
			json.put(SPARQL_QUERY_RESULT_PROPERTIES_RESULTUUID, UUID.randomUUID().toString());
			json.put(SPARQL_QUERY_RESULT_PROPERTIES_SPARQL, sparql);
		}
		
		// This is recomputed on every call, including cache hits, from the full binding list
		// before paging.
		_addTotalSize(json);
		
		// The full result is cached before paging so that later pages can be cut from it.
		currentQueryResult.set(json);
		
		// When it slices, paging returns a clone with a new results object, so the cached object
		// keeps all its bindings.
		json = _pagingJsonQueryResult(json, pagesize, pageindex);
		
		// Format and label directives are read from the query text by PostProcessor and applied to
		// the current page only.
		if(format) {
			List<String> formats = PostProcessor.getFormats(sparql);
			List<String> labels = PostProcessor.getLabels(sparql);
			json = postProcess(formats, labels, json);
		}
		
		return json;
	}
	
	/**
	 * Adds a 'label' entry to each binding whose 'property' value is a URI, naming the predicate
	 * through the product definition API. When a lookup throws ProductDefinitionException, it is
	 * logged and that binding gets no label. A result without a 'results' object is left
	 * unchanged.
	 */
	private static void decorateJsonWithLabelsForPropertyUris(JSONObject json, IBasicJfsClient jfs) {
		HttpClient httpClient = BasicRmpsConfig.createInstance().getJazzHttpClient();
		ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
		
		JSONObject results = (JSONObject)json.get(SPARQL_QUERY_RESULT_PROPERTIES_RESULTS);
		
		if(null!=results) {
			JSONArray bindings = (JSONArray)results.get(SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS);
			for(Object binding : bindings) {
				JSONObject bindingJson = (JSONObject)binding;
				JSONObject property = (JSONObject)bindingJson.get("property");
				if(null!=property && "uri".equals(property.get("type"))) {
					String uriString = property.get("value").toString();
					
					if(null!=uriString) {
						try {
							String propertyLabel = pdApi.getPropertyNameForPredicate(httpClient, new Uri(uriString));
							property.put("label", propertyLabel);
						} catch (ProductDefinitionException exception) {
							exception.log();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Sets totalSize to the number of bindings in the full result. With no results object, no
	 * bindings array or zero bindings, the key is not added, so an empty result carries no
	 * totalSize.
	 */
	private static void _addTotalSize(JSONObject json) {
		int totalSize = 0;
		JSONObject resultsObject = (JSONObject) json.get(SPARQL_QUERY_RESULT_PROPERTIES_RESULTS);
		if(null!=resultsObject) {
			JSONArray bindings = (JSONArray) resultsObject.get(SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS);
			if(null!=bindings) {
				totalSize = bindings.size();
			}
		}
		if(totalSize>0){
			
			logger.trace("Adding total size: " + totalSize);
			json.put(SPARQL_QUERY_RESULT_PROPERTIES_TOTALSIZE, totalSize);
		}
	}
	
	/**
	 * Slices one page out of results.bindings. Both pagesize and pageindex must be non-null for
	 * paging to happen; otherwise the json is returned as it is. Non-numeric strings make
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static JSONObject _pagingJsonQueryResult(JSONObject json, String pagesize, String pageindex) throws IOException{
		JSONObject resultsObject = (JSONObject) json.get(SPARQL_QUERY_RESULT_PROPERTIES_RESULTS);
		if(null!=resultsObject){	
			JSONArray bindings = (JSONArray) resultsObject.get(SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS);
			if(null!=bindings && null!=pagesize && null!=pageindex) {
				logger.trace("Paging the query result: index=" + pageindex + ", pagesize=" + pagesize);
				json = (JSONObject) json.clone();
				int size = Integer.parseInt(pagesize);
				// Example: pagesize "10" and pageindex "2" give offset 20 and copy bindings 20 to
				// 29. Fewer are copied if the list is shorter, and none if the offset is past the
				// end.
				int offset = size * Integer.parseInt(pageindex);
				
				// A size of zero or less leaves the clone with all its bindings.
				if ( size > 0 ) { 
					JSONArray newBindings = new JSONArray(size);
					for (int i = 0 ; i < size && offset + i < bindings.size() ; i++) {
						newBindings.add(i, bindings.get(offset + i));
					}                     
					
					// The replacement results object holds only the page's bindings; no other keys
					// of the original results object are carried over.
					JSONObject newResultsObject = new JSONObject();
					newResultsObject.put(SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS, newBindings);
					
					json.put(SPARQL_QUERY_RESULT_PROPERTIES_RESULTS, newResultsObject);
				}
			}
		}
		
		
		return json;
	}
	
	/**
	 * Returns the previous cached query result, if resultuuid specified and equals to the one of previous execution. 
	 */
	private static JSONObject _getCachedQueryResult(String resultuuid){
		
		// Without a resultuuid, or when it differs from the last stored one, this returns null and
		// the caller runs the query again.
		if(null!=resultuuid) {
		
			JSONObject prevResult = currentQueryResult.get();
			if(null!=prevResult) {
				if(resultuuid.equals(prevResult.get(SPARQL_QUERY_RESULT_PROPERTIES_RESULTUUID))){
					logger.trace("Use cached query result for paging.");
					return prevResult;
				}
			}
		}
		
		return null;
	}
	
	
	/** 
	 * Generates every binding in the JSONObject, by applying 'formats' 
	 */
	private static JSONObject postProcess(List<String> formats, List<String> labels, JSONObject jsonObject) throws IOException {
		logger.trace("Start post processing for query result.");
		
		int numLabels = labels.size();
		
		if(formats.size() > 0 ) {
			// The method works on a clone, so the passed object, which can be the cached result
			// itself when no paging happened, keeps its head and bindings.
			JSONObject newJsonObject = (JSONObject)jsonObject.clone();
			
			JSONArray vars = null;
			JSONObject headsObject = (JSONObject)jsonObject.get(SPARQL_QUERY_RESULT_PROPERTIES_HEAD);
			if(null!=headsObject) {
				vars = (JSONArray)headsObject.get(SPARQL_QUERY_RESULT_PROPERTIES_VARS);
			}
			
			JSONArray newVars = new JSONArray();
			for( int i = 0 ; i < formats.size() ; i ++) {
				// With three formats and labels ["Name"], this yields the vars "Name", "1" and
				// "2".
				newVars.add(i < numLabels ? labels.get(i) :  Integer.toString(i-numLabels+1));
			}
			JSONObject newHeadObject = new JSONObject( );
			newHeadObject.put(SPARQL_QUERY_RESULT_PROPERTIES_VARS, newVars);
			newJsonObject.put(SPARQL_QUERY_RESULT_PROPERTIES_HEAD, newHeadObject);
			
			JSONObject resultsObject = (JSONObject)jsonObject.get(SPARQL_QUERY_RESULT_PROPERTIES_RESULTS);
			if(null!=resultsObject) {
				JSONArray bindings = (JSONArray)resultsObject.get(SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS);
				JSONArray newBindings = new JSONArray(bindings.size());
				for( int i = 0 ; i < bindings.size() ; i ++) {
					JSONObject refBinding = (JSONObject) bindings.get(i);
					JSONObject binding = new JSONObject();
					
					for(int j=0; j < formats.size(); j++) {
						// Each format is evaluated against the original vars and binding, so a
						// format can combine any of the original columns.
						JSONObject val = PostProcessor.format(formats.get(j), vars, refBinding);
						binding.put(newVars.get(j), val);
					}
					newBindings.add(binding);
				}
				
				JSONObject newResultsObject = new JSONObject();
				newResultsObject.put(SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS, newBindings);
				newJsonObject.put(SPARQL_QUERY_RESULT_PROPERTIES_RESULTS, newResultsObject);
			}
			logger.trace("End post processing.");
			return newJsonObject;
		} else { // no formats - no post processing logic applies
			logger.trace("No format in the query.");
			return jsonObject;
		}
	}
	
	/**
	 * Executes the full text search and return the result set in ContentType 
	 */
	private static String getFullTextSearchAs(IBasicJfsClient jfs, String text, boolean format, String pagesize, String pageindex, String scope, boolean allowMultiple, String resultuuid, String contentType) throws HttpInternalServerErrorException{
		
		try {
			logger.trace("Execute full text search.");
			
			// Only JSON results use the per-thread cache; XML always runs both queries again.
			JSONObject json = null;
			if(contentType.equals(CT_SPARQL_RESULT_JSON)) {
				json = _getCachedQueryResult(resultuuid);
			}
			
			String result = null;
			if(null==json){
				// Clears the previous result before a new search, as in getJSONQueryResult.
				currentQueryResult.remove();
						
				// Get subject, predicate, object and score of the same artifact in the same graph
				String sparql = fullTextSearchQueryTemplate;
				
				// Wildcards are added to the user's text first. The text is then escaped for the
				// quoted literal of the textMatch triple and fills the template's single %s.
				String escapedText = FmtUtils.stringEsc(injectWildcardsToImproveSearchString(text, true));
				
				logger.trace("Search text is [" + text + "], Escaped text is [" + escapedText + "]");
				// fill in actual text to search for
				sparql = String.format(sparql, escapedText);
				
				logger.trace("SPARQL for full text search is:");
				logger.trace(sparql);
				
				LqeSparqlService lqe = LqeSparqlService.create(jfs);
				// The full-text query yields subject, predicate, object and score hits in
				// descending score order. getBindingResult feeds them into a second query, which
				// produces the response body in contentType.
				ResultSet resultSet = lqe.executeQuery(LqeSparqlService.QueryType.FULL_TEXT, sparql);
				
				result = getBindingResult(lqe, resultSet, contentType, scope, allowMultiple);
			}
			
			if(contentType.equals(CT_SPARQL_RESULT_JSON)) {
				
				if(null==json) {
					// Fresh search results get a new resultuuid; unlike query results, no sparql
					// key is stored.
					json = JSONObject.parse(new StringReader(result));
					json.put(SPARQL_QUERY_RESULT_PROPERTIES_RESULTUUID, UUID.randomUUID().toString());
				}
				
				_addTotalSize(json);
				
				currentQueryResult.set(json);
			
				json = _pagingJsonQueryResult(json, pagesize, pageindex);
				
				// Fixed five-column layout for search hits: artifact link, type, property, content
				// and score. The localized labels match the formats by position.
				if(format) {
					List<String> formats = new Vector<String>();
					formats.add("?{graph:link:?shortTitle: ?title}");
					formats.add("?{type:uri:prefixed}");
					formats.add("?{property:uri:prefixed}");
					formats.add("?{content}");
					formats.add("?{score}");
					
					List<String> labels = new Vector<String>();
					labels.add(Messages.getClientString("QueryUtil.SearchResultColumn_Artifact"));
					labels.add(Messages.getClientString("QueryUtil.SearchResultColumn_Type"));
					labels.add(Messages.getClientString("QueryUtil.SearchResultColumn_Property"));
					labels.add(Messages.getClientString("QueryUtil.SearchResultColumn_Content"));
					labels.add(Messages.getClientString("QueryUtil.SearchResultColumn_Score"));
					
					json = postProcess(formats, labels, json);
					
					// This must run after postProcess, because it relies on the results.bindings
					// layout built there, where every value is a JSON object.
					stripLeadingColons(json);
				}
				
				result = json.toString();
			}
			
			return result;
		} catch (JfsException e) {
			throw new HttpInternalServerErrorException(Messages.getClientString("QueryUtil.failedToExecuteFullTextSearch"),e);
		} catch (IOException e) {
			throw new HttpInternalServerErrorException(Messages.getClientString("QueryUtil.failedToExecuteQuery"),e);
		}
		
		
	}
	
	/**
	 * Removes a leading ": " from the labels of all binding values.
	 */
	private static void stripLeadingColons( JSONObject jsonResults )
	{
		// Changes the binding values in place and assumes that a results object with a bindings
		// array is present.
		JSONObject results = (JSONObject) jsonResults.get( SPARQL_QUERY_RESULT_PROPERTIES_RESULTS );
		JSONArray bindings = (JSONArray) results.get( SPARQL_QUERY_RESULT_PROPERTIES_BINDINGS );
		for ( Object b : bindings )
		{
			@SuppressWarnings("unchecked")
			Map<Object, Object> binding = (Map<Object, Object>) b;
			for ( Object v : binding.values() )
			{
				JSONObject valueProperties = (JSONObject) v;
				String label = (String) valueProperties.get( "label" );
				if ( label != null && label.startsWith( ": " ) )
				{
					valueProperties.put( "label", label.substring( 2 ) );
				}
			}
		}
	}
	
	/**
	 * Matches product definition part resources (URIs ending in /productdef/resource/part_<number>),
	 * which are left out of the search results.
	 */
	private static final Pattern PD_PART_URI_RE = Pattern.compile( "/productdef/resource/part_\\d+$" ); 
	/**
	 * Full-text query: textMatch binds each matching ?object with its ?score, and the GRAPH
	 * pattern finds the triple and graph that hold it. The %s receives the escaped search text.
	 */
	private static final String fullTextSearchQueryTemplate =
			"SELECT ?subject ?predicate ?object ?graph ?score\n" +
					"WHERE {\n" +
					"\t(?object ?score) <http://jazz.net/ns/fts#textMatch> \"%s\" .\n" +
					"\tGRAPH ?graph {\n" +
					"\t\t?subject ?predicate ?object .\n" +
					"\t}\n" +
					"}\n" +
					"ORDER BY Desc(?score)";
	
	/**
	 * Second-stage query: the first %s takes an optional type filter, and the second takes the
	 * VALUES rows built from the full-text hits. ?sortOrder holds each hit's position, so ORDER BY
	 * keeps the first query's score ranking. The OPTIONAL patterns add title, short title and type
	 * from the same graph.
	 */
	private static final String bindingsQueryTemplate = 
			"PREFIX dcterms: <http://purl.org/dc/terms/>\n" +
							 "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
							 "PREFIX oslc: <http://open-services.net/ns/core#>\n" +
							 "SELECT DISTINCT ?artifact ?title ?shortTitle ?type ?property ?content ?score ?graph\n" +
							 "WHERE\n" +
							 "{\n" +
							 "GRAPH ?graph {\n" +
							 "\tOPTIONAL { ?artifact dcterms:title ?title . }\n" +
							 "\tOPTIONAL { ?artifact oslc:shortTitle ?shortTitle . }\n" +
							 "\tOPTIONAL { ?artifact rdf:type ?type . }\n" +
							 "\t%s" + 
							 "}\n" +
							 "}\n" +
							 "ORDER BY Asc(?sortOrder)\n" +
							 "VALUES (?artifact ?property ?content ?score ?sortOrder) \n" +
							 "{\n" +
							 "\t%s \n" +
							 "}\n";
	
	/**
	 * Turns the full-text hits into VALUES rows and runs the second query. A hit is skipped when
	 * checkSolution rejects it, when allowMultiple is false and its subject was already seen, when
	 * its subject URI is a product definition part, or when its subject cannot be written as a
	 * URI. Each kept row reads ( subject predicate object score n ), where each node is written by
	 * appendRDFNode and n counts kept rows from 0.
	 */
	private static String getBindingResult(LqeSparqlService lqe, ResultSet resultSet, String contentType, String scope, boolean allowMultiple ) throws JfsException {
		
	
		
		// create one bindings entity, every result corresponds to one binding
		StringBuilder bindings = new StringBuilder();		
		try {
			Set<RDFNode> subjects = null;
			
			// remove the same item returned from different projects
			if( !allowMultiple )
			{
				// Hits arrive in descending score order, so deduplication keeps each subject's
				// highest-scoring hit.
				subjects = new HashSet<RDFNode>();
			}
			
			// Counts only the rows actually appended, so sortOrder values run consecutively from
			// 0.
			int i=0;
			while(resultSet.hasNext()) {
				QuerySolution solution = resultSet.next();

				if ( ! checkSolution( solution ) )
					continue;
				
				RDFNode subject = solution.get("subject");
				if ( subjects != null )
				{
					if( subjects.contains(subject) )
					{
						continue;
					} else {
						subjects.add(subject);
					}
				}
				String subjectUri = subject.asResource().getURI();
				if ( PD_PART_URI_RE.matcher( subjectUri ).find() )
				{
					continue;
				}
								
				StringBuilder buf = new StringBuilder();
				
				// construct binding
				buf.append("(");
				if(!appendRDFNode( buf, subject ))
					continue;
				appendRDFNode( buf, solution.get("predicate") );
				appendRDFNode( buf, solution.get("object") );
				appendRDFNode( buf, solution.get("score") );
				buf.append(" ").append(i).append(")");
				
				
				bindings.append(buf);
				i++ ;
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}
				
		String filter = "";
		if ( scope != null && ( scope.equals( "cm" ) || scope.equals("rm") || scope.equals("qm") ) ){
			// filter it with open-service type namespace
			filter = "FILTER regex (str(?type), \"http://open-services.net/ns/" + scope + "#\")";		
		}		
		
		String bindingsSparql = String.format(bindingsQueryTemplate, filter, bindings.toString());
		
		logger.trace("SPARQL with bindings is:");
		logger.trace(bindingsSparql);
		
		return lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, bindingsSparql, contentType);	
	}

	private static boolean checkSolution( QuerySolution solution )
	{
		RDFNode subjectNode = solution.get( "subject" );
		if ( subjectNode == null || !subjectNode.isURIResource() )
		{
			return false;
		}
		
		String subjectUri = subjectNode.asResource().getURI();
		if ( subjectUri.startsWith( "http://open-services.net/ns/" ) )
		{
			// Skip results that fall in the OSLC default namespace.
			return false;
		}
		
		return true;
	}
	
	/**
	 * @return false if can't form a valid URI
	 */
	private static boolean appendRDFNode(StringBuilder buff, RDFNode node) {
		
		// Writes a resource as <uri> after a java.net.URI parse check, and a literal as an
		// escaped, quoted lexical form, each with a leading space. Literals lose their datatype
		// and language tag. A null node, a resource without a URI or an unparsable URI returns
		// false and appends nothing.
		if(null==node) {
			return false;
		} else {
			
			if( node.isResource()) {
				try {
					String originalUri = node.asResource().getURI();
					if(originalUri != null)
					{
						String validatedUri = new URI(originalUri).toString();				
						buff.append(" <").append(validatedUri).append('>');
					} else {
						return false;
					}
				} catch (URISyntaxException e) {
					logger.warn(e);
					return false;
				}					
			} else if ( node.isLiteral()) {
				String literal = node.asLiteral().getLexicalForm();
				buff.append(" \"").append(FmtUtils.stringEsc(literal)).append('"');
			}
			
			return true;
		}
	}

	/**
	 * Pattern.COMMENTS makes the spaces in the pattern ignored. A token is therefore either a
	 * double-quoted phrase or a run of characters other than whitespace, underscore and colon, and
	 * those separators never reach the search string.
	 */
	private static final Pattern WORDS_RE = Pattern.compile(
			" \"[^\"]*\" " +
					" | " +
					" [^\\s_:]+ ",
					Pattern.COMMENTS );

	/**
	 * Adds a trailing wildcard to each unquoted token of two or more characters that has no
	 * asterisk, and with forLqe also keeps the plain token. For example, "foo a" becomes "foo* foo
	 * a", while a quoted phrase or "x*" passes through unchanged.
	 */
	private static String injectWildcardsToImproveSearchString(String query, boolean forLqe) {
		query = query.trim();
		StringBuilder newQuery = new StringBuilder();
		Matcher m = WORDS_RE.matcher(query);
		while (m.find()) {
			String part = m.group();
			newQuery.append(part);
			
			// No wildcards for too short tokens, tokens that already contain an asterisk, or quoted phrases.
			if ((part.length() >= 2) & (!part.contains("*")) && !part.startsWith("\"")) { 
				newQuery.append("* ");
				// for LQE, also keep the search term without the wildcard
				if( forLqe )
					newQuery.append(part);
			}
			
			newQuery.append(" ");
		}
		return newQuery.toString().trim();
	}
}
