/*
 * Answers a GET by comparing the product tree at a configuration version and an optional part
 * through CompareHelper, with variability results included. It replies with that comparison
 * rendered as two JSON trees.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.helper.CompareHelper;
import com.ibm.relm.ple.service.helper.json.JsonCompares;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PdTreeNodeComparison;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class StreamCompareService extends RmpsFrontService
{
    /**
     * Both helpers are obtained once per service instance and reused across requests.
     */
    private final CompareHelper compareHelper = ApiFactory.compareHelper();
    private final JsonCompares jsonCompares = ApiFactory.jsonCompares();

    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response)
        throws JfsException, RmpsRuntimeException
    {
        // The configuration version is required, while the part URI is optional.
        Uri leftConfigVersionUri = Param.requiredUri(request, "leftConfigVersionUri");
        Uri leftPartUri = Param.optionalUri(request, "leftPartUri");

        PartContext streamPartContext = new PartContext(leftConfigVersionUri, leftPartUri);

        // One cache is passed to both the comparison and the JSON rendering, so the two steps work
        // from the same loaded resources.
        ResourceCache cache = new ResourceCache();
        // The shared client serves both the comparison and the rendering calls.
        JazzHttpClient client = RELMConfig.sharedHttpClient();

        PdTreeNodeComparison comparison =
            compareHelper.compareWithVariabilityResults(client, streamPartContext, cache);

        RestServiceUtil.sendJsonObject(response,
            jsonCompares.resourceComparisonAsTwoJsonTrees(client, comparison, cache));
    }
}
