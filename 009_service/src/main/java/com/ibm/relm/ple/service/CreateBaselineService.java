/*
 * Handles a POST that creates a named baseline of a configuration version. It replies with a JSON
 * object whose "pathSegment" field describes the new baseline as a top-level configuration
 * version.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.helper.ConfigVersionHelper;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class CreateBaselineService extends RmpsFrontService {
    private final ConfigVersionHelper configVersionHelper = ApiFactory.configVersionHelper();
    private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();

    @Override
    protected void rmpsPost(HttpRequest request, final HttpResponse response) throws JfsException, RmpsRuntimeException {
        // Both parameters are read before any change is made.
        Uri configVersionUri = Param.requiredUri(request, "configVersionUri");

        String baselineName = getRequiredParameter(request, "baselineName");

        Uri baselineUri = configVersionHelper.createBaseline(RELMConfig.sharedHttpClient(), configVersionUri, baselineName);
        JSONObject result = new JSONObject();
        result.put("pathSegment", jsonItemVersions.pathSegmentForTopLevelConfigVersionUri(baselineUri));
        try {
            response.setEntity(JSONEntity.createJSONEntity(result));
        } catch (IOException e) {
            // A failure while building the response entity is rethrown unchecked with the same
            // message; by then the baseline has already been created.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
