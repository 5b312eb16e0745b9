/*
 * Handles POST requests that add or remove one favorite through the favorites helper, using the
 * shared HTTP client. If the request carries addItemVersionUri, that configuration is added as a
 * favorite; otherwise the removeUri value is removed. ProductDefinitionException is converted into
 * a message box exception for the UI.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * A user uses this service to add or remove favorites. 
 * 
 */
public class FavoritesService extends RmpsFrontService {
	public FavoritesService() {
		registerRmpsService(Method.POST,"ple","favorites");
	}

	protected void rmpsPost( HttpRequest request,HttpResponse response
							) throws JfsException, RmpsRuntimeException {
		// The CSRF check runs before any favorite is changed.
		preventCSRF(request);

		try {
			String addUri = getFirstParameter(request, "addItemVersionUri");
			// addItemVersionUri takes precedence, so when both parameters are sent only the add
			// happens.
			if (addUri != null) {
				ApiFactory.favoritesHelper().addFavoriteConfiguration(RELMConfig.sharedHttpClient(), new Uri(addUri));
			} else {
				String removeUri = getFirstParameter(request, "removeUri");
				ApiFactory.favoritesHelper().removeFavorite(RELMConfig.sharedHttpClient(), new Uri(removeUri));
			}
		}
		catch (ProductDefinitionException e) {
				// Convert to an exception the UI can display.
				throw ExceptionMap.asMessageBoxException(e);
		}
	}
}
