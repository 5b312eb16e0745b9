// Stand-in for the application server's static application context: the folders the application reads its files from.
package com.ibm.team.jfs.app;

import java.io.File;

public interface IAppStaticContext {

	/** The folders of the application, searched in order (e.g. for log4j.properties). */
	Iterable<File> getAppDirs();

	/** The folder holding the application's configuration files. */
	File getAppContextConfigDir();
}
