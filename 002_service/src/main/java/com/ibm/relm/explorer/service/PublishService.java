/*
 * Serves POST requests registered under relmui/publish. After preventCSRF, the queries carried by
 * the request are registered with the SPARQL gateway, and the list that registration returns is
 * sent back as a JSON entity.
 */
package com.ibm.relm.explorer.service;

import com.ibm.relm.explorer.service.impl.ServiceBase;
import com.ibm.relm.explorer.service.internal.SparqlGatewayUtils;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * This Service handles requests for publishing queries to the SPARQL gateway
 */
public class PublishService extends ServiceBase
{
    private static Log logger = LogFactory.getLog(PublishService.class);
    
    public PublishService() 
    {
    	registerRmpsService(RmpsFrontService.Method.POST, "relmui","publish");
    }
    
    @Override
    protected void relmPost(HttpRequest request, HttpResponse response)
        throws Exception
    {
    	// Runs before any gateway call, so registration happens only if this check returns
    	// normally.
    	preventCSRF(request);
		JSONArray queryList = SparqlGatewayUtils.registerQueriesToSparqlGateway(request);
		
		JSONEntity postResponseEntity = JSONEntity.createJSONEntity(queryList);
		response.setEntity(postResponseEntity);
    }
 }
