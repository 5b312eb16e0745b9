/*
 * Handles a POST that patches a baseline. It reads the target site from JSON, an optional title
 * and a required JSON array of configuration dimension markers. ConfigVersionHelper.patchBaseline
 * then produces a patched configuration version within the site's part context and configuration
 * version. That result is sent back to the client as a single path-segment JSON object.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.helper.ConfigVersionHelper;
import com.ibm.relm.ple.service.helper.RecentsHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Patch baseline.
 *
 */
public class PatchBaselineService extends RmpsFrontService {

	/**
	 * These helpers are obtained from ApiFactory when each service instance is created.
	 */
	final ConfigVersionHelper configVersionHelper = ApiFactory.configVersionHelper();
	final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
	final RecentsHelper recentsHelper = ApiFactory.recentsHelper();
	

	@Override
	protected void rmpsPost(HttpRequest req, HttpResponse resp) throws JfsException, RmpsRuntimeException {
		Site site = Param.siteFromRequest(req);
		String title = getOptionalParameter(req, Param.TITLE);
		
		// Json array of config dim markers; e.g. [ { "id": "Configuration%20Dimension_02qnsfzkEeKbboyqcgSYwQ", "value": "<none>"}, { "id": "Configuration%20Dimension_vNTqMfzlEeKbboyqcgSYwQ", "value": "<any>"} ]
		String dimensionsStr = getRequiredParameter(req, Param.DIMENSIONS);
		// Each element of the dimensions array becomes one JSONObject; the two-element example in
		// the comment above gives a list of two objects.
		List<JSONObject> dimensionsJson = RestServiceUtil.parseJsonArray(dimensionsStr);
		
		// The patch starts from the site's configuration version and part context and uses the
		// shared HTTP client.
		ConfigurationVersionResource patchedConfigVersion = configVersionHelper.patchBaseline(RELMConfig.sharedHttpClient(), 
				site.getPartContext(), site.configVersionUri(), title, dimensionsJson);

		// The client receives the new patched version, not the site's original configuration
		// version.
		JSONObject pathSegmentItem = jsonItemVersions.configVersionAsPathSegmentItem(null, patchedConfigVersion);
		RestServiceUtil.sendJsonObject(resp, pathSegmentItem);		
	}
}
