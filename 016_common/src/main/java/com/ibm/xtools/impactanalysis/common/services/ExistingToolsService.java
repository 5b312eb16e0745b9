/*
 * Queries the JFS SPARQL service for resources flagged as app info and returns one binding map per
 * match, holding the app URI, tool name and publisher. The service comes from the client passed to
 * either constructor. An optional publisher value narrows the results to one publisher; it is set
 * through the three-argument constructor or the setter. getExistingTools builds the prefixes, the
 * selected variables and a WHERE block, then runs the query synchronously.
 */
package com.ibm.xtools.impactanalysis.common.services;

import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.sparql.IJfsSparqlService;
import com.ibm.xtools.rmps.frontservice.common.sparql.IResultBinding;
import com.ibm.xtools.rmps.frontservice.common.sparql.ISparqlQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExistingToolsService {

	/**
	 * These variable names have no leading question mark; getExistingTools adds it wherever it
	 * uses them.
	 */
	public final static String appNameVariable="appName";
	public final static String appUriVariable="appUri";
	public final static String appPublisherVariable="appPublisher";

	IBasicJfsClient jfsClient;
	IJfsSparqlService sparqlService;

	public ExistingToolsService(IBasicJfsClient jfsClient) {
		this.jfsClient = jfsClient;
		this.sparqlService = jfsClient.getJfsSparqlService();
	}
	
	public ExistingToolsService(IBasicJfsClient jfsClient, String appPublisherParam, String friendRootServicesURL) {
		this.jfsClient = jfsClient;
		this.sparqlService = jfsClient.getJfsSparqlService();
		this.appPublisherParam = appPublisherParam;
	}
	
	private String appPublisherParam = null;
	public String getAppPublisherParam() {
		return appPublisherParam;
	}

	public void setAppPublisherParam(String appPublisherParam) {
		this.appPublisherParam = appPublisherParam;
	}
	
	public List<Map<String, IResultBinding>> getExistingTools (){
		
		Map<String, String> prefixes = new HashMap<String, String>();

		prefixes.put("rhAppInfo",
				"http://jazz.net/xmlns/rh/appInfo/1.0/");
		prefixes.put("rhmLD", "http://jazz.net/xmlns/rh/meta/ld/1.0/");
		prefixes.put("dcterms", "http://purl.org/dc/terms/");
		
		List<String> variables = new ArrayList<String>();
		variables.add("?" + appNameVariable );
		variables.add("?" + appUriVariable );
		variables.add("?" + appPublisherVariable );

		StringBuffer whereClause = new StringBuffer("{");
		
		// Only subjects with the typed boolean literal true match. The three patterns bind the
		// three selected variables.
		whereClause.append("?" + appUriVariable + " rhmLD:isAppInfo  \"true\"^^<http://www.w3.org/2001/XMLSchema#boolean> .\r\n");
		whereClause.append("?" + appUriVariable + " rhAppInfo:toolName  ?appName .\r\n");
		whereClause.append("?" + appUriVariable + " dcterms:publisher ?appPublisher .\r\n");
		
		// When the value is null, any publisher matches. Otherwise a second publisher triple
		// requires an exact literal match.
		if (this.appPublisherParam != null) {
			// escape the value so it stays inside the SPARQL string literal
			String escapedPublisher = appPublisherParam.replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("\n", "\\n").replace("\r", "\\r");
			// With the publisher a"b, the appended triple reads ?appUri dcterms:publisher "a\"b" .
			whereClause.append("?" + appUriVariable + " dcterms:publisher \"" + escapedPublisher + "\" .\r\n");
		}
		
		whereClause.append( "}\r\n");
		
		ISparqlQuery query = sparqlService.createSparqlQuery(prefixes, variables, whereClause.toString(), null, -1, false, null);
		// The call is synchronous and returns whatever list the service produces for the SELECT.
		List<Map<String, IResultBinding>> queryResult = sparqlService.executeSelectSparqlQuerySync(query);
		
		return queryResult;
		
	}


	
}
