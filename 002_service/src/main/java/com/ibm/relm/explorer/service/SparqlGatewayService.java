/*
 * Handles GET and POST under relmui/sgw. GET picks one of three answers from its parameters. With
 * queryUri it returns that query's SPARQL text from the gateway; without buildUrl it lists every
 * gateway query as a JSON object; otherwise it returns the gateway build URL as plain text. POST
 * runs the CSRF check and reads a query name and SPARQL text from the request parameters.
 */
package com.ibm.relm.explorer.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.relm.explorer.service.impl.ServiceBase;
import com.ibm.relm.explorer.service.internal.SparqlGatewayUtils;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class SparqlGatewayService extends ServiceBase
{
    private static final String QUERY_PARAM_QUERY = "sparql"; //$NON-NLS-1$ 
    private static final String QUERY_PARAM_QUERYNAME = "queryName"; //$NON-NLS-1$ 
    private static final String QUERY_PARAM_QUERYURI = "queryUri"; //$NON-NLS-1$
    private static final String QUERY_PARAM_GETBUILDURL = "buildUrl"; //$NON-NLS-1$

    public SparqlGatewayService() {
    	registerRmpsService(RmpsFrontService.Method.GET, "relmui","sgw");
    	registerRmpsService(RmpsFrontService.Method.POST, "relmui","sgw");
    }

    @Override
    protected void relmGet(HttpRequest request, HttpResponse response)
        throws Exception
    {
    	Map<String,String[]> params = HttpRequestUtil.getRequestParameterMap(request);
    	String queryUri = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERYURI);
    	String getBuildUrl = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_GETBUILDURL);
    	
    	IBasicJfsClient client = JfsBasicClient.create(request);
    	
    	// queryUri takes precedence: a request carrying both queryUri and buildUrl gets the SPARQL
    	// text. When the gateway returns null, no entity is set and the response body stays empty.
    	if (queryUri != null)
    	{
    		String sparql = SparqlGatewayUtils.getSPARQL(client, queryUri);
    		
    		if (sparql != null)
    		{
    			StringEntity entity = new StringEntity(sparql, "UTF-8"); //$NON-NLS-1$
    			response.setEntity(entity);
    		}
    	}
    	else if (getBuildUrl == null)
    	{
        	JSONArray jsonArray = new JSONArray();
        	// The map is keyed by query URI, and each model is searched with that same URI to find
        	// the query's resource.
        	Map<String,Model> queries = SparqlGatewayUtils.getQueryList(client);
        	// Builds one JSON object per query. "uri" is always set; title and description are
        	// each added only when the query's resource holds that property.
        	Iterator<String> it = queries.keySet().iterator();
        	
        	while (it.hasNext())
        	{
        		String uri = it.next();
        		Model queryModel = queries.get(uri);
        		JSONObject json = new JSONObject();
        		json.put("uri",uri);
	    		Resource resource = queryModel.getResource(uri);
	    		
	    		if (resource != null)
	    		{
	    			if (resource.hasProperty(DCTerms.title))
	    				json.put("title", resource.getProperty(DCTerms.title).getString());
	    			if (resource.hasProperty(DCTerms.description))
	    				json.put("description", resource.getProperty(DCTerms.description).getString());
	    		}
	    		jsonArray.add(json);
	    	}
	    	
	        JSONEntity jsonEntity = JSONEntity.createJSONEntity(jsonArray);
	        response.setEntity(jsonEntity);
    	}
    	else
    	{
    		// Reached only when queryUri is absent and buildUrl is present; only the presence of
    		// buildUrl matters, not its value.
    		response.setEntity(new StringEntity(SparqlGatewayUtils.getSparqlBuildUrl(request)));
    	}
    }

    /**
     * Accepts a query name and SPARQL text; nothing is stored.
     */
    @Override
    protected void relmPost(HttpRequest request, HttpResponse response)
        throws Exception
    {
    	preventCSRF(request);
    	Map<String,String[]> params = HttpRequestUtil.getRequestParameterMap(request);
    	
   		String queryName = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERYNAME);
   		String sparql = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERY);
   		
   		// A null or empty name, or a missing sparql parameter, skips the block; an empty sparql
   		// string passes this test but not the inner length check.
   		if (queryName != null && queryName.length() > 0 && sparql != null)
   		{
   			if (sparql.length() > 0)
   			{
   			}
   		}
     }
}
