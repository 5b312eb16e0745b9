/*
 * Handles a POST that pins or unpins a link in a context part. The part context is built from two
 * required URIs. Two optional URIs then decide the action: an item version pins that version,
 * otherwise a branch pins that branch, and with neither present the part is unpinned.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.helper.PinHelper;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Service that will pin/unpin a link in a context part.
 * 
 */
public class PinService extends RmpsFrontService {

	private final PinHelper pinHelper = ApiFactory.pinHelper();

	@Override
	protected void rmpsPost(HttpRequest req, HttpResponse resp)
			throws JfsException, RmpsRuntimeException {
		final Uri contextConfigVersionUri = Param.requiredUri(req, Param.CONTEXT_CONFIG_VERSION_URI);
		final Uri contextPartUri = Param.requiredUri(req, Param.CONTEXT_PART_URI);
		// Both optional URIs are null when their parameters are absent, and which ones are present
		// selects the action below.
		final Uri itemVersionUri = Param.optionalUri(req, Param.ITEM_VERSION_URI);
		final Uri branchUri = Param.optionalUri(req, Param.BRANCH_URI);
		
		JazzHttpClient client = RELMConfig.sharedHttpClient();
		// The same PartContext, pairing the configuration version with the part, is passed to
		// whichever PinHelper call is made.
		PartContext partContext = new PartContext(contextConfigVersionUri, contextPartUri);
		
		// The item version takes precedence over the branch. If both URIs are sent, only
		// pinVersion runs and the branch is ignored; if neither is sent, unpin runs.
		if (itemVersionUri != null) {
			pinHelper.pinVersion(client, partContext, itemVersionUri);
		} else if (branchUri != null) {
			pinHelper.pinBranch(client, partContext, branchUri);
		} else {
			pinHelper.unpin(client, partContext);
		}
	}

}
