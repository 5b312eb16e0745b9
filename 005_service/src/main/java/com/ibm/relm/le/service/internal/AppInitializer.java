/*
 * Registers the lifecycle element storage area when the application starts and, once the shared
 * configuration exists, turns on the storage manager's initialization callback. Registration
 * always runs before the callback is enabled.
 */
package com.ibm.relm.le.service.internal;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.team.jfs.app.IAppInitializer;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.InitializationException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.params.HttpParams;

/**
 * FrontService application initializer.
 * 
 * @see IAppInitializer
 * 
 */
public class AppInitializer implements IAppInitializer {
    
    private static Log logger = LogFactory.getLog(AppInitializer.class);
    
    /**
     * Initialize the service.
     * @see IAppInitializer#init(HttpParams, IAppStaticContext)
     */
    public void init(HttpParams params, IAppStaticContext context)
            throws InitializationException, IOException {
        
        logger.info("Register Storage Areas for Lifecycle Element");
        // The context strings "relmle" and "le" equal Constants.RELM_LE_CONTEXT and
        // Constants.SERVICE_CONTEXT, and Indexer.all is passed as the indexer choice.
        RELMStorageAreaManager.registerPublicStorageArea("RELM Lifecycle Element Definitions", "relmle", "le", true, 
        														RELMStorageAreaManager.Indexer.all);	

        // check if RELMConfig initialized, if so then enable the initialization callback
		if (RELMConfig.getInstance() != null) {
			// Skipped when no configuration instance exists yet, so only the registration runs.
			RELMStorageAreaManager.enableInitialize();
		}

       
    }
}
