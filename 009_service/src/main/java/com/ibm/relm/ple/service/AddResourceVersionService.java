/*
 * Handles a POST that adds an existing resource version to a target site and replies with the
 * resulting part as a JSON path-segment item. The constructor copies three shared helpers from
 * ApiFactory, so it must run after Activator.start has registered them. The flow reads the two
 * required parameters and adds through AddRemoveHelper. It then re-reads the new part from the
 * server by the URI returned, converts it and sends it.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.AddRemoveHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class AddResourceVersionService extends RmpsFrontService {

	final ProductDefinitionApi api;
	final AddRemoveHelper addRemoveHelper;
	final JsonItemVersions jsonItemVersions;

	public AddResourceVersionService() {
		this.api = ApiFactory.productDefinitionApi();
		this.addRemoveHelper = ApiFactory.addRemoveHelper();
		this.jsonItemVersions = ApiFactory.jsonItemVersions();
	}

	@Override
	protected void rmpsPost(HttpRequest request, HttpResponse response)
			throws JfsException, RmpsRuntimeException {
		// toSite is JSON text turned into a Site by Site.siteFromJson.
		Uri addResourceVersion = Param.requiredUri(request, "addResourceVersionUri");
		Site toSite = Site.siteFromJson(getRequiredParameter(request, "toSite"));

		// Called outside the try, so only the part lookup and JSON conversion pass through the
		// ExceptionMap translation below.
		VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource> parentInfo = addRemoveHelper
				.addResourceVersionToSite(RELMConfig.sharedHttpClient(), addResourceVersion, toSite);
		try {
			Uri newPartUri = parentInfo.getPartUri();
			PartResource newPart = api.getResource(RELMConfig.sharedHttpClient(), newPartUri, PartResource.class);
			JSONObject pathSegmentItem = jsonItemVersions.partAsPathSegmentItem(newPart);
			RestServiceUtil.sendJsonObject(response, pathSegmentItem);
		} catch (ProductDefinitionException e) {
			// The mapped exception must be unchecked or one of the declared types, since rmpsPost
			// declares only JfsException and RmpsRuntimeException.
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

}
