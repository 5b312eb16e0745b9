package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.AddRemoveHelper;
import com.ibm.relm.ple.service.helper.CheckOutArgs;
import com.ibm.relm.ple.service.helper.ConfigBinding;
import com.ibm.relm.ple.service.helper.CreateHelper;
import com.ibm.relm.ple.service.helper.RemoveType;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Adds or removes Item Versions.
 * Adds new ones as direct children of the given parent Item Version, or as Top Level Item Versions if no parent is given.
 */
public class ItemVersionService extends RmpsFrontService
{
	
	private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
	private final CreateHelper createHelper = ApiFactory.createHelper();
	private final AddRemoveHelper addRemoveHelper = ApiFactory.addRemoveHelper();
	
	/**
	 * Constructor registers service so the client can dispatch requests to this RMPS
	 */
	public ItemVersionService()
	{
		registerRmpsService(Method.POST, "ple", "item_version");
		registerRmpsService(Method.DELETE, "ple", "item_version");
	}
	
	/**
	 * Creates a new Item Version in the PLE Content
	 */
	@Override
	protected void rmpsPost(HttpRequest req, HttpResponse res) throws JfsException, RmpsRuntimeException {
		try
		{
			String newProductName = getRequiredParameter(req, "title");
			String parentProduct = getFirstParameter(req, "parentVersionUri");
			String parentViewUri = getFirstParameter(req, "parentViewUri");
			
			String parentPartString = getFirstParameter(req, "viewMemberUri");
			Uri parentPartUri = parentPartString == null ? null : new Uri(parentPartString);
			
			CheckOutArgs checkOutArgs = new CheckOutArgs(parentPartUri);
			ResourceCache cache = new ResourceCache();
			Map<Uri, Object> initialProperties = parseInitialProperties(req);
			JSONObject newJsonItemVersion;
			// A parentVersionUri creates a child under that parent in parentViewUri, using the
			// initial properties and check-out arguments. Without it, a floating top-level item
			// version is created from the title alone, and those two values are unused.
			if (parentProduct != null)
			{
				// The view is the context the child is created in, below the parent version unless the
				// parent is the view itself, as the current form of the call takes it. Without a view
				// the parent version is the context.
				Uri parentUri = new Uri(parentProduct);
				Uri viewUri = parentViewUri == null ? parentUri : new Uri(parentViewUri);
				PartResource newPart =
					createHelper.createChildItemVersion(RELMConfig.sharedHttpClient(), viewUri, parentUri.equals(viewUri) ? null : parentUri, 
							newProductName, initialProperties == null ? Collections.<Uri, Object> emptyMap() : initialProperties,
							Collections.<VvcDimensionResource, VvcEnumerationValueResource> emptyMap());
				// A child is returned as a view member together with its product. A floating root
				// is returned as a top-level item.
				newJsonItemVersion = jsonItemVersions.partAsPathSegmentItem(newPart);	
			}
			else
			{
				ConfigBinding newRoot = createHelper.createConfigVersion(RELMConfig.sharedHttpClient(), null, null,
						newProductName, Collections.<VvcDimensionResource, VvcEnumerationValueResource> emptyMap());
				newJsonItemVersion = jsonItemVersions.resourceVersionAsJsonItemNoChildren(newRoot.configVersion, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
			}
			
			RestServiceUtil.sendJsonObject(res, newJsonItemVersion);
		}
		catch (ProductDefinitionException e)
		{
			// Only ProductDefinitionException is turned into a message-box exception. Other
			// exceptions propagate unchanged.
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

	/**
	 * Returns null rather than an empty map when initialProperties is absent, and that null is
	 * passed on to the create call.
	 */
	private static Map<Uri, Object> parseInitialProperties(HttpRequest req) {
		String initialPropertiesString = getFirstParameter(req, "initialProperties");
		if (initialPropertiesString == null) {
			return null;
		}
		
		Map<String, Object> jsonProperties = RestServiceUtil.parseJsonObject(initialPropertiesString);
		
		Map<Uri, Object> properties = New.hashMap(jsonProperties.size());
		for (Map.Entry<String, Object> entry : jsonProperties.entrySet()) {
			// Each JSON key becomes a property Uri. The values are passed on as parsed, without
			// conversion.
			Uri propertyUri = new Uri(entry.getKey());
			Object value = entry.getValue();
			properties.put(propertyUri, value);
		}
		
		return properties;
	}

	/**
	 * Removes one or more top level Item Versions
	 */
	public void rmpsDelete(HttpRequest req, HttpResponse res) {
		Map<String, String[]> params = extractRequestParameters(req);
		// Every itemVersionUris value is removed in one call. Only the first viewMemberUri value
		// is used for the check-out.
		String[] itemVersionUris = params.get("itemVersionUris");
		String[] parentPartUriRaw = params.get("viewMemberUri");
		
		Uri parentPartUri = parentPartUriRaw == null ? null : new Uri(parentPartUriRaw[0]);
		CheckOutArgs checkOutArgs = new CheckOutArgs(parentPartUri);
		
		// Nothing is written to the response on success.
		// Top-level versions are top-level configuration versions, which the current form removes
		// and deletes as sites without a context.
		List<Site> topLevelSites = New.arrayList(itemVersionUris.length);
		for (Uri topLevelUri : asUris(itemVersionUris)) {
			topLevelSites.add(new Site(null, null, null, topLevelUri, null));
		}
		addRemoveHelper.removeAnything(RELMConfig.sharedHttpClient(), RemoveType.REMOVE_AND_DELETE, topLevelSites);
	}

	private static List<Uri> asUris(String[] itemVersionUris) {
		// Sized to the input so that one Uri is added per string, in request order.
		List<Uri> uris = New.arrayList(itemVersionUris.length);
		for (String uri : itemVersionUris) {
			uris.add(new Uri(uri));
		}
		return uris;
	}
}
