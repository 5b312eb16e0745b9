/*
 * Records a configuration version in the "recently viewed" data when a POST names one in the
 * addItemVersionUri parameter. It hands that version, with the shared HTTP client, to the recents
 * helper taken once from ApiFactory. A POST without the parameter does nothing, and no request
 * gets a response body.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.RecentsHelper;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 *
 * Responds to POST operations to add a configuration version to the
 * "recently viewed" saved data.
 */
public class RecentlyViewedService extends RmpsFrontService {
	
	private final RecentsHelper recentsHelper;
	
	public RecentlyViewedService() {
		this.recentsHelper = ApiFactory.recentsHelper();
	}
	
	@Override
	protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException,
			RmpsRuntimeException {
		// The CSRF check comes first, ahead of reading parameters or touching the recents data.
		preventCSRF(request);
		try {
			final String addUri = getFirstParameter(request, "addItemVersionUri");
			if (addUri != null) {
				this.recentsHelper.addRecentConfigVersion(RELMConfig.sharedHttpClient(), new Uri(addUri));
			}
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}

		// no response
	}

}
