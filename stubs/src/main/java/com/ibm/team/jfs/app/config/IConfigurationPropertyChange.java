// Stand-in for the application server's configuration change: adds, replaces or removes one setting.
package com.ibm.team.jfs.app.config;

import java.util.Map;

public interface IConfigurationPropertyChange {

	String getPropertyName();

	/** @return the new value, or null when the setting is removed */
	String getNewValue();

	/** Applies this change to the given settings. */
	void applyTo(Map<String, String> properties) throws ConfigurationPropertyException;
}
