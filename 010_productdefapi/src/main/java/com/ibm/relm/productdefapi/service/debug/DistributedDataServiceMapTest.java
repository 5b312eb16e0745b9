/*
 * Looks up the distributed data service, prints its node id, then opens the map named "lock" with
 * string keys and boolean values. It prints the value stored under key "a" three times: before any
 * change, after a replace call and after a remove call. A distributed failure is rethrown as a
 * ProductDefinitionInternalException, while a missing service only prints an error.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.internal.PdBundleActivator;
import com.ibm.team.jfs.app.distributed.BooleanValueSerializer;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringKeySerializer;

import java.io.IOException;

/**
 * Class for invoking IDistributedDataService on a JFS server
 * 
 */
public class DistributedDataServiceMapTest implements DebugTest {

    @Override
    public void runTest() throws ProductDefinitionException, IOException {

	final IDistributedDataService distributedDataService = PdBundleActivator.getOsgiService(IDistributedDataService.class);
	// Returns early without throwing, so a caller sees no failure when the service is absent.
	if (distributedDataService == null) {
	    System.err.println("Could not get IDistributedDataService");
	    return;
	}

	System.out.println("nodeId=" + distributedDataService.humanReadableNodeId());

	try {
	    IDistributedMap<String, Boolean, DistributedOperationException> resourceLockMap = distributedDataService.getMap("lock", new StringKeySerializer(), new BooleanValueSerializer());
	    Boolean locked = resourceLockMap.get("a");
	    System.out.println("Resource lock for 'a'=" + locked);

	    // Called with null and true for key "a"; the value is read back right after so the output
	    // shows what this call changed.
	    resourceLockMap.replace("a", null, true);
	    locked = resourceLockMap.get("a");
	    System.out.println("Resource lock for 'a'=" + locked);

	    resourceLockMap.remove("a", true);
	    locked = resourceLockMap.get("a");
	    System.out.println("Resource lock for 'a'=" + locked);

	} catch (DistributedOperationException e) {
	    throw new ProductDefinitionInternalException(e);
	}

    }
}
