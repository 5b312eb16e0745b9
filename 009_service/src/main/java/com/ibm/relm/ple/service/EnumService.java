/*
 * Serves enumeration data over HTTP. A GET returns either the full enumeration list or one
 * enumeration chosen by the "uri" parameter. A POST applies updates, deletions and external
 * additions and removals in one call, then answers with the refreshed full list. Both handlers
 * pass the shared HTTP client from RELMConfig to a single EnumHelper from ApiFactory. Each handler
 * turns ProductDefinitionException into a message box exception the UI can show, and wraps
 * IOException raised while building the JSON entity.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.EnumHelper;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.IJSONSerializable;
import com.ibm.team.json.JSONArray;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Collections;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

/**
 * Service that reads and updates enumerations.
 */
public class EnumService extends RmpsFrontService {

	private static final Logger log = Logger.getLogger(EnumService.class);

	private final EnumHelper enumHelper = ApiFactory.enumHelper();
	
	/**
	 * Binds both GET and POST on the "ple"/"enum" path to this service.
	 */
	public EnumService() {
		registerRmpsService(Method.POST, "ple", "enum");
		registerRmpsService(Method.GET, "ple", "enum");
	}

	
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		Uri uri = Param.uri(getFirstParameter(request,"uri"));

		// Every branch below assigns this before serialization unless the helper throws.
		IJSONSerializable json = null;

		try {
			// With no usable "uri" parameter, the whole enumeration list is returned instead of a
			// single entry.
			if(uri == null) {
				log.debug("EnumService GET - Retrieving enumerations");
				json = enumHelper.getEnumerations(RELMConfig.sharedHttpClient());				
			}
			else {
				String enumType = getFirstParameter(request,"enumType");
				// Any enumType other than "external" reads a regular enumeration, including when
				// the parameter is absent; for example, enumType=internal and no enumType both end
				// up here.
				if (!"external".equals(enumType))
					json = enumHelper.getEnumeration(RELMConfig.sharedHttpClient(), uri);
				else if (enumType.equals("external")) {
					log.debug("EnumService GET - Retrieving external enumeration: " + uri);
					json = enumHelper.getExternalEnumeration(RELMConfig.sharedHttpClient(), uri);
				}
			}
		} catch (ProductDefinitionException e) {
			// Convert to an exception the UI can display.
			throw ExceptionMap.asMessageBoxException(e);
		}

		try {
			response.setEntity(JSONEntity.createJSONEntity(json));
		} catch (java.io.IOException e) {
			throw MessageBoxException.wrap(e);
		}
	}


	protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		preventCSRF(request);
		log.debug("EnumService POST - Setting enumerations");

		String jEnumsToUpdate = getFirstParameter(request,"enumsToUpdate");
		// A missing enumsToUpdate becomes an empty array, so applyChanges never receives null for
		// it.
		JSONArray enumsToUpdate = jEnumsToUpdate == null ? new JSONArray(0) : RestServiceUtil.parseJsonArray(jEnumsToUpdate);

		List<String> enumUrisToDelete = getListForParam(request, "enumUrisToDelete");
		List<String> externalEnumUrisToAdd = getListForParam(request, "externalEnumUrisToAdd");
		List<String> externalEnumUrisToDelete = getListForParam(request, "externalEnumUrisToDelete");
		
		JSONArray json = null;
		try {
			// All four change sets go to the helper in a single call; any of them may be empty.
			enumHelper.applyChanges(RELMConfig.sharedHttpClient(), enumsToUpdate, enumUrisToDelete, externalEnumUrisToAdd, externalEnumUrisToDelete);
			log.debug("Saved enumerations");

			// Re-reads every enumeration after saving, so the client gets the stored state after
			// the change rather than an echo of its own input.
			json = enumHelper.getEnumerations(RELMConfig.sharedHttpClient());
		} catch (ProductDefinitionException e) {
			// Convert to an exception the UI can display.
			throw ExceptionMap.asMessageBoxException(e);
		}

		try {
			response.setEntity(JSONEntity.createJSONEntity(json));
		} catch (java.io.IOException e) {
			throw MessageBoxException.wrap(e);
		}
	}


	private static List<String> getListForParam(HttpRequest request, String param) {		
		final List<String> list;

		String jParam = getFirstParameter(request, param);

		// An absent parameter yields an immutable empty list, so callers never see null.
		if(jParam == null) list = Collections.emptyList();
		else list = RestServiceUtil.parseJsonArray(jParam);
		return list;
	}
}
