package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Returns the Find Use information of an Item Version or an artifact.
 */
public class FindUseStoreService extends RmpsFrontService {

	private final ProductDefinitionApi productApi = ApiFactory.productDefinitionApi();
	private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
	
	/**
	 * Construct and register the service so it can be launched.
	 */
	public FindUseStoreService() {
		registerRmpsService(Method.GET, "ple", "find_use_tree");
	}

	/**
	 * Invoked when the service is registered for the Method.GET type of HTTP call
	 * @param httpRequest - is the HTTP request to process
	 * @param httpResponse - is the HTTP response to build in the process of handling the request
	 */
	@Override
	protected void rmpsGet(HttpRequest httpRequest, HttpResponse httpResponse) throws JfsException, RmpsRuntimeException
	{		
		try
		{
			String findUseItemVersionUri = getFirstParameter(httpRequest, "findUseItemVersionUri");
			Uri findUseArtifactUri = Param.optionalUri(httpRequest, "findUseArtifactUri");
			Uri privateBaseline = Param.optionalUri(httpRequest, "privateBaseline");
			String itemVersionUri = getFirstParameter(httpRequest, "itemVersionUri");
		
			// The first parameter present decides the mode: findUseItemVersionUri wins over
			// findUseArtifactUri, and only when both are absent is itemVersionUri used for the
			// metadata lookup.
			if (findUseItemVersionUri != null)
			{
				findUseOfProduct(findUseItemVersionUri, httpResponse);
			}
			else if (findUseArtifactUri != null)
			{
				findUseOfArtifact(findUseArtifactUri, privateBaseline, httpResponse);
			}
			else 
			{
				// The client locale is read only in this branch, since only the metadata lookup
				// localizes its output.
				Locale locale = JfsBasicClient.create(httpRequest).getLocale();
				doGetProductVersion(locale, itemVersionUri, httpResponse);
			}
		}
		catch (RmpsRuntimeException rmpsRt)
		{
			// Rethrown unchanged so the catch-all below does not wrap it a second time.
			throw rmpsRt;
		}		
		catch (Throwable t)
		{
			// Every other failure, checked exceptions and errors included, leaves this method as
			// an RmpsRuntimeException.
			throw new RmpsRuntimeException(t);
		}
	}

	private void findUseOfProduct(String findUseItemVersionUri, HttpResponse httpResponse)
			throws ProductDefinitionException, IOException
	{
		// The same cache goes to the parent lookup and to the JSON conversion, so both work from
		// one set of loaded resources.
		ResourceCache cache = new ResourceCache();
		List<ItemVersionResource> parentItemVersions = ApiFactory.findUseHelper().findImmediateProductParents(
				RELMConfig.sharedHttpClient(), new Uri(findUseItemVersionUri), cache);
		JSONArray parentRefs = jsonItemVersions.resourceVersionsAsJsonItemsNoChildren(parentItemVersions,
				JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
		httpResponse.setEntity(JSONEntity.createJSONEntity(parentRefs));
	}
	
	private void findUseOfArtifact(Uri artifactUri, Uri optionalPrivateBaseline, HttpResponse httpResponse) 
		throws ProductDefinitionException, IOException
	{
		ResourceCache cache = new ResourceCache();
		List<AbstractVersionedResource> parentItemVersions = New.arrayList();
		for (Uri parentUri : ApiFactory.findUseHelper().findImmediateArtifactParents(RELMConfig.sharedHttpClient(), artifactUri)) {
			parentItemVersions.add(productApi.getResource(RELMConfig.sharedHttpClient(), parentUri, AbstractVersionedResource.class));
		}
		
		// A parent is kept once for each of its links that points at this artifact and has a
		// matching private baseline, so a parent with two such links appears twice.
		List<AbstractVersionedResource> filteredParentVersions = New.arrayList(parentItemVersions.size());
		for (AbstractVersionedResource parent : parentItemVersions)
		{
			for (ArtifactLink link : parent.getArtifactLinks())
			{
				if (link.getArtifactUri().equals(artifactUri))
				{
					Uri existingPrivateBaseline = link.getPrivateBaseline();
					// With no baseline requested, only links without a private baseline match.
					// With one requested, only links carrying an equal baseline match.
					if (optionalPrivateBaseline == null && existingPrivateBaseline == null)
					{
						filteredParentVersions.add(parent);
					}
					else if (optionalPrivateBaseline != null && optionalPrivateBaseline.equals(existingPrivateBaseline))
					{
						filteredParentVersions.add(parent);
					}
				}
			}
		}
		
		JSONArray parentRefs = jsonItemVersions.resourceVersionsAsJsonItemsNoChildren(filteredParentVersions,
				JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
		httpResponse.setEntity(JSONEntity.createJSONEntity(parentRefs));
	}

	/**
	 * Returns metadata about the requested Item Version.
	 * @param locale - is used to localize some components in the meta data
	 * @param itemVersionUriString - the address of the requested Item Version
	 * @param httpResponse - this is the response to return to the caller
	 * @throws IOException
	 * @throws ProductDefinitionException
	 */
	private void doGetProductVersion(Locale locale, String itemVersionUriString,
			HttpResponse httpResponse) throws IOException, ProductDefinitionException
	{
		ResourceCache cache = new ResourceCache();
		Uri itemVersionUri = new Uri(itemVersionUriString);
		
		// Load one level of the decomposition tree into the cache
		productApi.getItemVersionWithCachedDisplayOnlyProperties(RELMConfig.sharedHttpClient(), itemVersionUri, cache);
		
		// Relies on the depth-1 decomposition load above having put this item version into the
		// cache.
		ItemVersionResource itemVersion = cache.getItemVersionResource(itemVersionUri);
		JSONObject usedItemVersion = jsonItemVersions
				.resourceVersionAsJsonItemWithLinks(itemVersion, JsonItemVersions.IncludeProperties.USER_AND_SYSTEM, cache);

		httpResponse.setEntity(JSONEntity.createJSONEntity(usedItemVersion));
	}

}
