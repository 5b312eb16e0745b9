// Stand-in for the application server's configuration update: changes collected and then written together.
package com.ibm.team.jfs.app.config;

public interface IConfigurationUpdate {

	void addUpdate(IConfigurationPropertyChange change) throws ConfigurationPropertyException;

	/** Applies all collected changes; the argument is an optional progress monitor. */
	void apply(Object progressMonitor) throws ConfigurationPropertyException;
}
