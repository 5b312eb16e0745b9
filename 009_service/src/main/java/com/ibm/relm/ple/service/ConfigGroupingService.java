/*
 * Exposes configuration groupings over GET, POST and DELETE on the same "ple"/"config_grouping"
 * path, and hands all the work to a shared grouping helper. GET chooses an action from the
 * "method" parameter: list all groupings, preview the configuration versions a SPARQL query
 * returns, or load one grouping by query URI. POST creates or updates a grouping from the
 * request's JSON body and returns the helper's result. DELETE removes one grouping by query URI.
 * Both POST and DELETE call preventCSRF before touching any data.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.ConfigGroupingHelper;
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

public class ConfigGroupingService extends RmpsFrontService {

  private final ConfigGroupingHelper configGroupingHelper = ApiFactory.configGroupingHelper();

  public ConfigGroupingService() {
    registerRmpsService(Method.GET, "ple", "config_grouping");
    registerRmpsService(Method.POST, "ple", "config_grouping");
    registerRmpsService(Method.DELETE, "ple", "config_grouping");
  }

  @Override
  protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException {

    String method = getFirstParameter(request, "method");

    // A missing method becomes an empty string so the comparisons below cannot fail on null; that
    // request then falls through to the IllegalArgumentException.
    if (method == null) method = "";

    if (method.equals("loadGroupings")) {

        JSONArray configGoupings = configGroupingHelper.getConfigGroupings();
        RestServiceUtil.sendJsonArray(response, configGoupings);

    } else if (method.equals("previewGrouping")) {
        try {
            // The query service is built from a client created for this request, not from the
            // shared HTTP client.
            LqeSparqlService lqe = LqeSparqlService.create(JfsBasicClient
                  .create(request));
            String sparql = getRequiredParameter(request, "sparql");
            // Parameter values arrive as one JSON object string, which is parsed into a
            // name-to-value map for the query.
            String parametersValuesJson = getFirstParameter(request, "parameters");
            Map<String,Object> parameterValues = RestServiceUtil.parseJsonObject(parametersValuesJson);

            JSONArray jsonItemVersions = configGroupingHelper.getConfigVersionsForPreview(lqe, sparql, parameterValues);
            
            RestServiceUtil.sendJsonArray(response, jsonItemVersions);

        }  catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }

    } else if (method.equals("getGrouping")) {

      String uri = getRequiredParameter(request, "queryUri");

      JSONObject grouping = configGroupingHelper.getConfigGrouping(uri);

      RestServiceUtil.sendJsonObject(response, grouping);

    } else {
        throw new IllegalArgumentException("Invalid method passed to ConfigGroupingService.");
    }
  }

  @Override
  protected void rmpsPost(HttpRequest request, HttpResponse response)
              throws JfsException, RmpsRuntimeException {

    preventCSRF(request);

    JSONObject grouping = RestServiceUtil.getJsonObject(request);

    // The grouping returned by the helper replaces the one from the request, so the response shows
    // what the helper produced.
    grouping = configGroupingHelper.createUpdateConfigGrouping(grouping);

    RestServiceUtil.sendJsonObject(response, grouping);

  }

  @Override
  protected void rmpsDelete(HttpRequest request, HttpResponse response)
      throws JfsException, RmpsRuntimeException {

    preventCSRF(request);

    String uri = getRequiredParameter(request, "queryUri");

    configGroupingHelper.deleteConfigGrouping(new Uri(uri));

  }

}
