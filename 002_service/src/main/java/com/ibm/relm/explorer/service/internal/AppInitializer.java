/*
 * Runs at application start. It registers two public storage areas under "relmui", one for view
 * definitions ("config") and one for queries ("query"), and then enables storage initialization
 * when a RELMConfig instance exists.
 */
package com.ibm.relm.explorer.service.internal;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.team.jfs.app.IAppInitializer;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.InitializationException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.params.HttpParams;

public class AppInitializer implements IAppInitializer {
	
	private static Log logger = LogFactory.getLog(AppInitializer.class);
	
	public AppInitializer() {
		
	}
	
	public void init(HttpParams params, IAppStaticContext staticCtx) throws InitializationException, IOException {
		logger.debug("Register Storage Areas for views and queries");
		
		RELMStorageAreaManager.registerPublicStorageArea("RELM View Definitions", "relmui", "config", true,  RELMStorageAreaManager.Indexer.all );
		// Queries use the rdf indexer, whereas view definitions use the all indexer.
		RELMStorageAreaManager.registerPublicStorageArea("RELM Queries", "relmui", "query", true, RELMStorageAreaManager.Indexer.rdf );
		
		// Without a configuration instance the areas are still registered, but initialization is
		// not enabled.
		if(RELMConfig.getInstance() != null)
			RELMStorageAreaManager.enableInitialize();
	}

	
}
