package com.ibm.relm.serverrename;

import com.ibm.team.jfs.app.util.jpimapping.IJPIMappingService;
import com.ibm.team.jfs.app.util.renamestatus.BaseServerRenameStatusService;

import org.apache.http.HttpRequest;
import org.apache.log4j.Logger;

/**
 * This provides the data required by the Jazz Foundation Server 
 * server rename user interface. This does not do actual mappings
 * on disk. 
 *
 */
public class ServerRenameStatusService extends BaseServerRenameStatusService {

    private static final Logger LOGGER = Logger.getLogger(ServerRenameStatusService.class);
    
    @Override
	public IJPIMappingService initializeServerRename(HttpRequest request) throws Exception {
    	LOGGER.trace("ServerRenameStatusService.initializeServerRename called.");
		
		// Throws IllegalStateException if the bundle is not started or no mapping service is
		// registered; the request is not used.
		IJPIMappingService jpiMappingService = ServerRenameBundleActivator.getOsgiService(IJPIMappingService.class);
	
		// getOsgiService never returns null, so toString here cannot fail.
		LOGGER.trace("Got com.ibm.team.jfs.app.util.jpimapping.IJPIMappingService: " + jpiMappingService.toString());
		
		return jpiMappingService;
	}
    
}
