package com.ibm.relm.frontservice;

import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.team.jfs.app.IAppInitializer;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;

import java.io.File;
import java.io.IOException;

import org.apache.http.params.HttpParams;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.Platform;

/**
 * This class is used by JazzFs to perform static initialization.
 */
public final class RmpsAppInitializer implements IAppInitializer {

	/**
	 * Logging is configured first so that messages from the context binding reach the configured
	 * log. BasicRmpsConfig is bound before RELMConfig.
	 */
	@Override
	public void init(HttpParams params, IAppStaticContext context) throws IOException {
		// initialize log
		loadLoggingProperties(context);

		// initialize static content
		BasicRmpsConfig.bindStaticContext(context);
		RELMConfig.bindStaticContext(context);
	}

	/**
	 * Loads logging properties, first from the log4j.configuration system
	 * property in development mode, then from the application directories.
	 */
	private void loadLoggingProperties(IAppStaticContext context) {
		String configPath = null;
		// In development mode the log4j.configuration property only records the path. It stops the
		// app-directory search, but PropertyConfigurator is not called for it here.
		if (Platform.inDevelopmentMode()) {
			configPath = System.getProperty("log4j.configuration");
		}

		if (configPath == null && context != null) {
			// The first app directory holding log4j.properties wins.
			for (File appDir : context.getAppDirs()) {
				File file = new File(appDir, "log4j.properties");
				if (file.exists()) {
					configPath = file.getAbsolutePath();
					PropertyConfigurator.configure(configPath);
					break;
				}
			}
		}

		if (configPath != null) {
			RmpsLog log = RmpsLog.getLog(getClass());
			if (log.isInfoEnabled()) {
				log.info(Messages.getServerString("RmpsAppInitializer.LoadedLog4jProperties", configPath)); //$NON-NLS-1$
			}
		}
	}

}
