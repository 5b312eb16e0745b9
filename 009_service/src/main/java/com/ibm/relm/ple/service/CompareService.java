package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.helper.CompareHelper;
import com.ibm.relm.ple.service.helper.NoPredecessorsException;
import com.ibm.relm.ple.service.helper.json.JsonCompares;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdTreeNodeComparison;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

/**
 * REST service that compares two configuration versions.
 * <p>
 * HTTP arguments:
 * 
 * <pre>
 * leftConfigVersionUri=URI of first configuration version to compare
 * leftPartUri=URI of part that points to first configuration version, or null if the the configuration version is a top level configuration version
 * rightConfigVersionUri=URI of second configuration version to compare
 * rightPartUri=URI of part that points to second configuration version, or null if the the configuration version is a top level configuration version
 * </pre>
 * 
 * First performs the comparison, then formats the result.
 */
public class CompareService extends RmpsFrontService {

    private final static Logger log = Logger.getLogger(CompareService.class);
    private final CompareHelper compareHelper = ApiFactory.compareHelper();
    private final JsonCompares jsonCompares = ApiFactory.jsonCompares();

    public CompareService() {
    	registerRmpsService(Method.GET, "ple", "compare");
    }

    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException,
            RmpsRuntimeException {
        try {
            Uri leftConfigVersionUri = Param.requiredUri(request, "leftConfigVersionUri");
            Uri leftPartUri = Param.optionalUri(request, "leftPartUri");
            OptionalPartContext leftPartContext = new OptionalPartContext(leftConfigVersionUri, leftPartUri);

            Uri rightConfigVersionUri = Param.optionalUri(request, "rightConfigVersionUri");
            Uri rightPartUri = Param.optionalUri(request, "rightPartUri");

            // Only the left side is mandatory. If the right configuration version is absent, null
            // is passed to the comparison and rightPartUri is ignored.
            OptionalPartContext rightPartContext = (rightConfigVersionUri == null) ? null :  new OptionalPartContext(rightConfigVersionUri, rightPartUri);

            JSONObject jsonResult;
            try {
                // One cache is shared by the comparison and the JSON formatting, so the formatter
                // reads the resources the comparison has already loaded.
                ResourceCache cache = new ResourceCache();
                JazzHttpClient client = RELMConfig.sharedHttpClient();
                PdTreeNodeComparison comparison = compareHelper.compareConfigVersions(client, leftPartContext, rightPartContext, cache);
                jsonResult = jsonCompares.resourceComparisonAsTwoJsonTrees(client, comparison, cache);
                RestServiceUtil.sendJsonObject(response, jsonResult);
            } catch (NoPredecessorsException e) {
                jsonResult = new JSONObject();
                try {
                    jsonResult.put("noPredecessorTitle", e.getConfigVersionWithPredecessor().getTitleString());
                } catch (ProductDefinitionException pde) {
                    log.error(pde.toString(), pde);
                    throw new RuntimeException("The title of the configuration version without predecessors could not be read.", pde);
                }
                response.setEntity(JSONEntity.createJSONEntity(jsonResult));
            }
        } catch (IOException e) {
            throw new RuntimeException("The comparison result could not be sent to the web browser.", e);
        }
    }
}
