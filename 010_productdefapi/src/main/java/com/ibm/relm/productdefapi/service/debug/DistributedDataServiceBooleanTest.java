/*
 * Exercises a distributed boolean value through the OSGi distributed data service. It gets two
 * holders under the same name, sets the value to false if none exists yet, then sets it to true
 * and back with compare-and-set, timing each step. After every step it prints both holders to show
 * whether the second sees the first one's changes. At the end it destroys each holder in turn and
 * prints the values again. A DistributedOperationException is rethrown wrapped in
 * ProductDefinitionInternalException.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.internal.PdBundleActivator;
import com.ibm.team.jfs.app.distributed.BooleanValueSerializer;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedValue;

import java.io.IOException;

/**
 * Test client to exercise ability to use IDistributedDataService in a ditributed OSGi cluster.
 */
class DistributedDataServiceBooleanTest implements DebugTest {

    // Implemented methods
    public void runTest() throws ProductDefinitionException, IOException {
        IDistributedDataService ddService;
        IDistributedValue<Boolean, DistributedOperationException> resourceLock;
        IDistributedValue<Boolean, DistributedOperationException> resourceLock2;
        long startTimeMillis;
        long duration;
        boolean result;
        
        ddService =
            PdBundleActivator.getOsgiService(IDistributedDataService.class);
        // Without the service the test prints an error and returns normally instead of throwing.
        if (ddService == null)
        {
            System.err.println("Could not get IDistributedDataService");
            return;
        }
        
        try {
            resourceLock =
                ddService.getValueHolder(
                    "RELM PD resource lock",
                    new BooleanValueSerializer());
            // Uses the same name as the first holder, so the two are expected to refer to one
            // shared value.
            resourceLock2 =
                ddService.getValueHolder(
                    "RELM PD resource lock",
                    new BooleanValueSerializer());
            // Sets false only when there is no value yet; an existing true or false is left as it
            // is, and the result is ignored.
            resourceLock.compareAndSet(null, Boolean.FALSE);
            System.out.println("Resource lock=" + Boolean.toString(resourceLock.get()));
            
            System.out.println("Setting resource lock...");
            startTimeMillis = System.currentTimeMillis();
            // Succeeds only while the value is still false; if something else holds the lock, the
            // value stays true and a failure is printed.
            result = resourceLock.compareAndSet(Boolean.FALSE, Boolean.TRUE);
            duration = System.currentTimeMillis() - startTimeMillis;
            if (result)
            {
                System.out.println("Set was successful");
            }
            else
            {
                System.out.println("Set was not successful");
            }
            System.out.println("Set took " + Long.toString(duration) + " milliseconds");
            System.out.println("Resource lock=" + Boolean.toString(resourceLock.get()));
            System.out.println("Resource lock2=" + Boolean.toString(resourceLock2.get()));
            
            System.out.println("Releasing resource lock...");
            startTimeMillis = System.currentTimeMillis();
            // Mirrors the set: it succeeds only if the value is currently true.
            result = resourceLock.compareAndSet(Boolean.TRUE, Boolean.FALSE);
            duration = System.currentTimeMillis() - startTimeMillis;
            if (result)
            {
                System.out.println("Release was successful");
            }
            else
            {
                System.out.println("Release was not successful");
            }
            System.out.println("Release took " + Long.toString(duration) + " milliseconds");
            System.out.println("Resource lock=" + Boolean.toString(resourceLock.get()));
            System.out.println("Resource lock2=" + Boolean.toString(resourceLock2.get()));
            
            System.out.println("Destroying resource lock...");
            resourceLock.destroy();
            // String.valueOf accepts a null Boolean, while Boolean.toString(boolean) would unbox
            // it and throw, so these prints still work if a destroyed value reads as null.
            System.out.println("Resource lock=" + String.valueOf(resourceLock.get()));
            System.out.println("Resource lock2=" + String.valueOf(resourceLock2.get()));
            
            System.out.println("Destroying resource lock2...");
            resourceLock2.destroy();
            System.out.println("Resource lock=" + String.valueOf(resourceLock.get()));
            System.out.println("Resource lock2=" + String.valueOf(resourceLock2.get()));
        } catch (DistributedOperationException e) {
            // Wrapping keeps runTest within its declared ProductDefinitionException.
            throw new ProductDefinitionInternalException(e);
        }
    }
}
