/*
 * Wraps the product API's redaction calls and turns ProductDefinitionException into
 * MessageBoxException for the UI. performRedactions requires the "redact" product permission
 * before redacting the listed item versions. checkIncompleteRedaction asks which versions were not
 * fully redacted and returns them as JSON items with system properties only and no children, or an
 * empty array.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.json.JSONArray;

import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpClient;

public class RedactionHelper {
	
	private final ProductDefinitionApi api;
	private final JsonItemVersions jsonItemVersions;
	
	public RedactionHelper(ProductDefinitionApi api, JsonItemVersions jsonItemVersions) {
		this.api = api;
		this.jsonItemVersions = jsonItemVersions;
	}

	/**
	 * @param sharedHttpClient HTTP client
	 * @param uriList item versions to redact
	 */
	public void performRedactions(HttpClient sharedHttpClient, List<Uri> uriList) {
		SecurityContext.get().requireProductAction("redact");
		try {
			api.redactItemVersions(sharedHttpClient, uriList);
		} catch (ProductDefinitionException exception) {
			throw ExceptionMap.asMessageBoxException(exception);
		}
	}
	
	public JSONArray checkIncompleteRedaction(JazzHttpClient sharedHttpClient, List<Uri> uriList) {
		try {
			Set<Uri> missingVersionUris = api.determineIncompleteRedaction(sharedHttpClient, uriList);
			JSONArray missingVersions = new JSONArray();
			// Returning early skips fetching and converting an empty set.
			if (missingVersionUris.size() == 0)
				return missingVersions;
			// A fresh cache per call means the item versions converted below are only those this
			// fetch loaded.
			ResourceCache cache = new ResourceCache();
			api.getItemVersionsWithCachedDisplayOnlyProperties(sharedHttpClient, missingVersionUris, cache);
			return jsonItemVersions.resourceVersionsAsJsonItemsNoChildren(cache.getResources(ItemVersionResource.class), JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
	}
}
