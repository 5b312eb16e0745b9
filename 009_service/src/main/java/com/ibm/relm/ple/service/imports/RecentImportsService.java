/*
 * Answers GET requests with a one-field JSON object telling whether any recently imported
 * baselines exist. The check is handed to a helper that ApiFactory supplies once, when the service
 * is built, and each request passes that helper the configuration's shared HTTP client.
 */
package com.ibm.relm.ple.service.imports;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.helper.RecentImportedBaselinesHelper;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Rest service to determine if there are any recently-imported baselines. Returns an object with a Boolean
 * {@code hasRecentlyImportedBaselines}.
 */
public class RecentImportsService extends RmpsFrontService {
	private final RecentImportedBaselinesHelper recentImportedBaselinesHelper =
			ApiFactory.recentImportedBaselinesHelper();

	@Override
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		// The helper does the whole lookup, and this method only puts its Boolean under the
		// hasRecentlyImportedBaselines key.
		final boolean hasRecents = recentImportedBaselinesHelper.hasRecents(RELMConfig.sharedHttpClient());
		final JSONObject result = new JSONObject();
		result.put("hasRecentlyImportedBaselines", hasRecents);

		RestServiceUtil.sendJsonObject(response, result);
	}
}
