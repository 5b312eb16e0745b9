package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.CheckOutArgs;
import com.ibm.relm.ple.service.helper.PropertyHelper;
import com.ibm.relm.ple.service.helper.json.JsonRestServiceUtil;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Applies properties for the named Item Version and returns a ProductBinding with the updated state to be exchanged over JSON.
 */
public class ItemVersionPropertiesService extends RmpsFrontService
{
	
	private final PropertyHelper propertyHelper = ApiFactory.propertyHelper();
	
	/**
	 * Constructor registers service so the client can dispatch requests to this RMPS
	 */
	public ItemVersionPropertiesService() {
		registerRmpsService(Method.POST, "ple", "item_version_properties");
	}

	/**
	 * Save the properties into the referenced Item Version
	 */
	protected void rmpsPost(HttpRequest req, HttpResponse res) throws JfsException, RmpsRuntimeException {
		Uri itemVersionUri = new Uri(getRequiredParameter(req, "itemVersionUri"));
		// Both lists are required even when empty: deleteProperties as a JSON array and
		// saveProperties as a JSON object of string values.
		List<String> deleteProperties = RestServiceUtil.parseJsonArray(getRequiredParameter(req, "deleteProperties"));
		Map<String, String> saveProperties = RestServiceUtil.parseJsonObject(getRequiredParameter(req, "saveProperties"));
		
		String partString = getFirstParameter(req, "partUri");
		// partUri is optional. Without it, the check-out arguments carry a null part.
		Uri partUri = partString == null ? null : new Uri(partString);
		CheckOutArgs checkOutArgs = new CheckOutArgs(partUri);
		
		// The response carries the binding returned after the change, not the request's values.
		// The part is read in the context of the configuration version that owns it, as the current form of the call takes it.
		Uri contextUri = checkOutArgs.part() == null ? itemVersionUri : partOwnerUri(checkOutArgs.part());
		AbstractVersionedResource updated = propertyHelper.updateProperties(RELMConfig.sharedHttpClient(), new OptionalPartContext(contextUri, checkOutArgs.part()), saveProperties, deleteProperties, new ResourceCache());
		JsonRestServiceUtil.sendJsonProduct(res, updated, ApiFactory.jsonItemVersions());
	}

	private Uri partOwnerUri(Uri partUri) {
		try {
			return ApiFactory.productDefinitionApi().getResource(RELMConfig.sharedHttpClient(), partUri, PartResource.class).getOwnerUri();
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
	}
}
