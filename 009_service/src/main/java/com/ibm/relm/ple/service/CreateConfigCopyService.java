/*
 * Handles a POST that copies a configuration version located by the request's site, applying an
 * optional title and a required list of dimensions. It replies with the copy as a JSON path
 * segment item.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.helper.ConfigVersionHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class CreateConfigCopyService extends RmpsFrontService {
    final ConfigVersionHelper configVersionHelper = ApiFactory.configVersionHelper();
    final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();

    @Override
    protected void rmpsPost(HttpRequest request, HttpResponse response)
            throws JfsException, RmpsRuntimeException {

    	// The site supplies both the part context and the configuration version URI passed to the
    	// copy call.
    	Site site = Param.siteFromRequest(request);

    	String title = getOptionalParameter(request,"title");

        String dimensionsStr = this.getRequiredParameter(request, "dimensions");
        // dimensions must be a JSON array string, and each element is passed to the helper as a
        // JSONObject.
        List<JSONObject> dimensionsJson = RestServiceUtil.parseJsonArray(dimensionsStr);

        ConfigurationVersionResource configVersionCopy =
            configVersionHelper.createConfigCopy(RELMConfig.sharedHttpClient(), site.getPartContext(), site.configVersionUri(), title, dimensionsJson);

        // Because the first argument is null, the copied configuration version alone is given to
        // build the item.
        JSONObject pathSegmentItem = jsonItemVersions.configVersionAsPathSegmentItem(null, configVersionCopy);
        RestServiceUtil.sendJsonObject(response, pathSegmentItem);
    }

}
