// Stand-in for the application server's configuration service: the app's settings (the host backs it with a settings file).
package com.ibm.team.jfs.app.config;

import java.util.Map;

public interface IConfigurationPropertiesService {

	/** @return the value of the setting, or null when it is not set */
	String getString(String name);

	/** @return all settings (a copy) */
	Map<String, String> getAllProperties();

	/** Re-reads the persisted settings. */
	void ensureUpToDate() throws ConfigurationPropertyException;

	/** Starts a set of changes that {@link IConfigurationUpdate#apply(Object)} writes together. */
	IConfigurationUpdate createUpdate(boolean persist) throws ConfigurationPropertyException;
}
