/*
 * Reads and writes three on/off integration switches, one per SettingType, each stored as a
 * configuration property under the shared prefix plus the constant's lower-case name. GET reads
 * every key and returns a JSON object keyed by the lower-case names. POST first passes
 * checkForJfsAdminUser, then writes all three values from one JSON parameter in a single save.
 * Both paths refresh the ConditionFactory variability flag from the stored variable_include
 * property, and POST also purges caches through CacheNotifier.
 */
package com.ibm.relm.ple.service.integrations;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.helper.CacheNotifier;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.variability.ConditionFactory;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Rest service for getting or setting whether integrations (product export, advanced import, variability) are
 * enabled. Supports GET/POST requests.
 */
public class AdvancedSettingsService extends RmpsFrontService {
	private static final String PLE = "ple";
	private static final String ADVANCED_SETTINGS = "advanced_settings";
	/**
	 * Put in front of each setting's lower-case name to form its property key.
	 */
	private static final String PROPERTY_SUFFIX = "com.ibm.relm.integrations.";
	
	/**
	 * Integrations that can be individually enabled/disabled.
	 */
	public enum SettingType {
		PRODUCT_EXPORT,
		ADVANCED_IMPORT,
		VARIABLE_INCLUDE;
		
		/**
		 * Get this integration's configuration property key.
		 * @return The property key.
		 */
		public String getPropertyKey() {
			// Example: ADVANCED_IMPORT yields com.ibm.relm.integrations.advanced_import, because
			// toString lower-cases the constant name.
			return new StringBuilder(PROPERTY_SUFFIX).append(this.toString()).toString();
		}

		@Override
		public String toString() {
			// The lower-case name is also the JSON field name that GET and POST use, so renaming a
			// constant changes both the stored key and the request and response format.
			return this.name().toLowerCase();
		}
	}
	
	public AdvancedSettingsService() {
		registerRmpsService(Method.GET, PLE, ADVANCED_SETTINGS);
		registerRmpsService(Method.GET, PLE, ADVANCED_SETTINGS, "*");
		registerRmpsService(Method.POST, PLE, ADVANCED_SETTINGS);
		registerRmpsService(Method.POST, PLE, ADVANCED_SETTINGS, "*");
	}

	@Override
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		updateConditionParser();
		final JSONObject settings = new JSONObject();
		
		for (SettingType type : SettingType.values()) {
			String propertyKey = type.getPropertyKey();
			String propertyValue = ConfigUtil.getConfigurationPropertiesService().getString(propertyKey); 
			// Boolean.valueOf gives false for a missing (null) property and for any text other
			// than true, ignoring case.
			settings.put(type.toString(), Boolean.valueOf(propertyValue));
		}
		
		RestServiceUtil.sendJsonObject(response, settings);
	}

	@Override
	protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		String settingsJson = getRequiredParameter(request, "settings");
		JSONObject settings = RestServiceUtil.parseJsonObject(settingsJson);
		
		try {
			checkForJfsAdminUser(request);
			
			SettingType[] settingTypes = SettingType.values();
			Map<String, String> properties = New.hashMap(settingTypes.length);
			
			for (SettingType type : settingTypes) {
				// Each of the three lower-case names is expected in the posted object as a JSON
				// Boolean, since the cast and the toString call need a non-null Boolean.
				Boolean enable = (Boolean) settings.get(type.toString());
				properties.put(type.getPropertyKey(), enable.toString());
			}
			
			RELMConfig.saveProperties(properties);
			// Refreshes the variability flag from the configuration after the save, before the
			// caches are purged.
			updateConditionParser();
			CacheNotifier.instance().purgeAll();
		}
		catch (IOException e) {
			throw new MessageBoxException(MessageBoxException.Type.ERROR,
					Messages.getClientString("AdvancedSettingsService.FailedToSaveProperty"), e);
		}
	}
	
	/**
	 * Updates the variability condition parser based on the {@code com.ibm.relm.integrations.variable_include} property.
	 */
	private void updateConditionParser() {
		String variabilityEnabled = ConfigUtil.getConfigurationPropertiesService().getString(
				SettingType.VARIABLE_INCLUDE.getPropertyKey());
		ConditionFactory.setIsVariabilityEnabled(Boolean.parseBoolean(variabilityEnabled));
	}
}
