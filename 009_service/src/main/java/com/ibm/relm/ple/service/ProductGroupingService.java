/*
 * Serves product groupings over GET, POST and DELETE on one registered path, and each handler
 * passes straight through to ProductGroupingHelper. GET switches on a "method" parameter to list
 * all groupings, to preview the item versions a SPARQL query selects, or to fetch one grouping by
 * URI. POST sends a JSON body to be created or updated and returns the helper's result. DELETE
 * removes a grouping by URI and writes nothing back.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.ProductGroupingHelper;
import com.ibm.relm.ple.service.helper.json.JsonRestServiceUtil;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ProductGroupingService extends RmpsFrontService
{
	
	private final ProductGroupingHelper productGroupingHelper = ApiFactory.productGroupingHelper();

	
	public ProductGroupingService() 
	{
		registerRmpsService(Method.GET, "ple", "product_grouping");
		registerRmpsService(Method.POST, "ple", "product_grouping");
		registerRmpsService(Method.DELETE, "ple", "product_grouping");
	}
	
	protected void rmpsGet(HttpRequest req, HttpResponse res) throws JfsException {
		
		JSONArray jsonResourceSetArray;
		String method = getFirstParameter(req, "method");
		// A missing method becomes empty, so the equals checks below cannot throw and the request
		// falls through to the invalid-method error.
		if (method == null) {
			method = "";
		}
		if (method.equals("loadGroupings"))
		{
			jsonResourceSetArray = productGroupingHelper.getProductGroupings();
			JsonRestServiceUtil.sendJsonArray(res, jsonResourceSetArray);
		} 
		else if (method.equals("previewGrouping"))
		{
			try
			{
				// The query service is built from a client created from the incoming request, so
				// the preview runs against that request.
				LqeSparqlService lqe = LqeSparqlService.create(JfsBasicClient.create(req));
				String sparql = getRequiredParameter(req, "sparql");
				
				// Values for the query's parameters arrive as one optional JSON object string.
				String parametersValuesJson = getFirstParameter(req, "parameters");
				Map<String, Object> parameterValues = JsonRestServiceUtil.parseJsonObject(parametersValuesJson);
				
				JSONArray jsonItemVersions = productGroupingHelper.getPreviewItemVersions(lqe, sparql, parameterValues);
				RestServiceUtil.sendJsonArray(res, jsonItemVersions);
			}
			catch (ProductDefinitionException e)
			{
				throw ExceptionMap.asMessageBoxException(e);
			}
		}
		else if (method.equals("getGrouping"))
		{
			String uri = getRequiredParameter(req, "queryUri");
			JSONObject grouping = productGroupingHelper.getProductGrouping(uri);
			RestServiceUtil.sendJsonObject(res, grouping);
		}
		else
		{
			throw new IllegalArgumentException("Invalid method passed to ProductGroupingService.");
		}
	}
	
	protected void rmpsPost(HttpRequest req, HttpResponse res) throws JfsException, RmpsRuntimeException {
		JSONObject grouping = JsonRestServiceUtil.getJsonObject(req); 
		// The response carries the grouping the helper returns, not the posted body.
		grouping =  productGroupingHelper.createUpdateProductGrouping(grouping);
		JsonRestServiceUtil.sendJsonObject(res, grouping);
	}

	/**
	 * Delete a product grouping construct
	 */
	@Override
	protected void rmpsDelete(HttpRequest req, HttpResponse res) throws JfsException, RmpsRuntimeException 
	{
		String uri = getRequiredParameter(req, "queryUri");
		productGroupingHelper.deleteProductGrouping(new Uri(uri));
	}

}
