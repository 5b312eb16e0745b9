package com.ibm.relm.ple.service.helper.json;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.helper.ProductBinding;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import org.apache.http.HttpResponse;

/**
 * Adds static senders that convert item versions to JSON and write them through RestServiceUtil.
 */
public class JsonRestServiceUtil extends RestServiceUtil {

	/**
	 * send the product in json format; a failed conversion is reported as an error message box
	 * @param response output stream to be used for results
	 * @param product the ItemVersionResource to be converted to json format
	 * @param jsonItemVersions the JsonItemVersions used to support conversion
	 */
	public static void sendJsonProduct(HttpResponse response, AbstractVersionedResource product, JsonItemVersions jsonItemVersions) {
		try {
			sendJsonObject(response, jsonItemVersions.resourceVersionAsJsonItemNoChildren(product, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, null));
		} catch (ProductDefinitionException e) {
			// A conversion failure reaches the client as an error message box with a localized
			// text, and the original exception is kept as the cause.
			throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("JsonRestServiceUtil.FailedToConvertResponse"), e);
		}
	}

	/**
	 * Sends the binding's part converted as a member of its product; a conversion failure is
	 * reported the same way as in sendJsonProduct.
	 */
	public static void sendJsonProductBinding(HttpResponse response, ProductBinding binding, JsonItemVersions jsonItemVersions) {
		try {
			sendJsonObject(response, jsonItemVersions.itemVersionAsJsonItemNoChildren(binding.part, binding.product, null));
		} catch (ProductDefinitionException e) {
			throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("JsonRestServiceUtil.FailedToConvertResponse"), e);
		}
	}
}
