/*
 * Gets and sets one configuration switch for the DOORS integration. GET reads the property and
 * returns an object whose only field is the Boolean enabled. POST parses the required enabled
 * parameter, requires the caller to pass checkForJfsAdminUser, and saves the value as the string
 * true or false.
 */
package com.ibm.relm.ple.service.integrations;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collections;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Rest service for getting or setting the DOORS integration settings:
 * <ul><li>
 * enabled: A Boolean indicating whether the DOORS integration is enabled
 * </li></ul>
 * Supports GET/POST requests.
 */
public class DoorsSettingsService extends RmpsFrontService {
	/** Property key that tells whether the DOORS integration is enabled. */
	private static final String PROPERTY_KEY = "com.ibm.relm.integrations.doors";
	
	/**
	 * Used both as the POST parameter name and as the GET response field name.
	 */
	private static final String ENABLED = "enabled";
	
	public DoorsSettingsService() {
		registerRmpsService(Method.GET, "ple", "doors_settings");
		registerRmpsService(Method.POST, "ple", "doors_settings");
	}
	
	@Override
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		final String enabledString = ConfigUtil.getConfigurationPropertiesService().getString(PROPERTY_KEY);
		// parseBoolean gives false for a missing (null) property and for any text other than true,
		// ignoring case, so the integration reads as disabled until it is set.
		final boolean enabled = Boolean.parseBoolean(enabledString);		
		final JSONObject settings = new JSONObject();
		settings.put(ENABLED, enabled);
		
		RestServiceUtil.sendJsonObject(response, settings);
	}

	@Override
	protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		// Any value other than true, ignoring case, is stored as false, and the parameter is
		// parsed before the administrator check runs.
		boolean enabled = Boolean.parseBoolean(getRequiredParameter(request, ENABLED));
		
		try {
			checkForJfsAdminUser(request);
			RELMConfig.saveProperties(Collections.singletonMap(PROPERTY_KEY, String.valueOf(enabled)));
		}
		catch (IOException e) {
			throw new MessageBoxException(MessageBoxException.Type.ERROR,
					Messages.getClientString("DoorsSettingsService.FailedToSaveProperty"), e);
		}
	}
}
