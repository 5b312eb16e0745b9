// Stand-in for the application server's access to the application's configuration properties: the host's settings file.
package com.ibm.team.jfs.app;

import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;

import standin.host.AppSettings;

public final class ConfigUtil {

	private ConfigUtil() {
	}

	public static IConfigurationPropertiesService getConfigurationPropertiesService() {
		return AppSettings.getInstance();
	}
}
