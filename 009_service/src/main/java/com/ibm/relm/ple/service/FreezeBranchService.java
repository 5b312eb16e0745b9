/*
 * Handles one POST endpoint that either freezes a branch at an explicit item version or unfreezes
 * it under a pinning mode, passing both to a helper from ApiFactory. Only the unfreeze path writes
 * a body: the resulting item version as JSON.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.helper.FreezeBranchHelper;
import com.ibm.relm.ple.service.helper.json.JsonRestServiceUtil;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class FreezeBranchService extends RmpsFrontService {


	private final FreezeBranchHelper freezeBranchHelper = ApiFactory.freezeBranchHelper();

	public FreezeBranchService() {
		registerRmpsService(Method.POST, "ple", "freeze_branch");
	}

	protected void rmpsPost(HttpRequest req, HttpResponse res) throws JfsException, RmpsRuntimeException {

		String branch = getRequiredParameter(req, "branchUri");
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
		// takes the unfreeze path.
		boolean freeze = Boolean.parseBoolean(getRequiredParameter(req, "freeze")); 
		
		if (freeze)
		{
			String itemVersionUri = getRequiredParameter(req, "itemVersionUri");

			freezeBranchHelper.freezeBranchExplicit(new Uri(itemVersionUri), new Uri(branch));
		}
		else
		{
			String pinningString = getRequiredParameter(req, "pinnedMode");
			// valueOf needs the exact constant name and throws IllegalArgumentException for any
			// other string.
			PinnedMode pinnedMode = PinnedMode.valueOf(pinningString);
			ItemVersionResource itemVersion = freezeBranchHelper.unfreezeBranch(new Uri(branch), pinnedMode);
			JsonRestServiceUtil.sendJsonProduct(res, itemVersion, ApiFactory.jsonItemVersions());
		}
	}
}
