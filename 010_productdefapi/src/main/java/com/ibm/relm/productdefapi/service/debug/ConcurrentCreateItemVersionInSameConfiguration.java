/*
 * Debug test that stresses concurrent writes: it creates one configuration version, then runs five
 * threads that keep adding item versions to it for a fixed time. The test hands the HttpClient to
 * the threads through ProductDefinitionUtils, which must be set before the threads are
 * constructed. The threads share an AtomicInteger for the overall count. The main thread joins
 * them all and prints the total, while each thread prints its own count when it stops.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class ConcurrentCreateItemVersionInSameConfiguration implements DebugTest {

    /**
     * Each thread measures this 30-second window from the moment its own run starts, not from a
     * common start time.
     */
    private static final long TEST_DURATION_MILLIS = 30000L;              // test duration in milliseconds
    
    ConcurrentCreateItemVersionInSameConfiguration() {
    }
    
    @Override
    public void runTest() throws ProductDefinitionException, IOException {
        HttpClient httpClient = ProductDefinitionUtils.getHttpClient();
        ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
        
        // Create a configuration version to hold items
        String comment = "Test at " + new Date().toString();
        ConfigurationVersionResource configVersionResource = new ConfigurationVersionResource(comment);
        // Only the frontside URI of the new version is kept; every creator thread adds its items
        // to this one configuration.
        Uri configVersionUri = pdApi.createConfigurationVersion(httpClient, null, null, configVersionResource, null)
            .getVersionedObject().getFrontsideUri();
        System.out.println("Created configuration version at " + configVersionUri);

        // Must come before the CreatorThread constructors run, because each constructor reads the
        // client back through getHttpClient.
        ProductDefinitionUtils.setHttpClient(httpClient);       // so threads can find the HttpClient

        // Create several threads to add item versions to the configuration
        AtomicInteger numberOfProductsCreated = new AtomicInteger(0);
        List<CreatorThread> threads = new ArrayList<CreatorThread>();
        // Builds the threads creator1 through creator5 before any of them starts, all sharing the
        // same counter.
        for (int i = 1; i <= 5; i++) {
            String name = "creator" + i;
            threads.add(new CreatorThread(name, configVersionUri, numberOfProductsCreated));
        }
        
        // Start the threads and wait for them to complete
        for (CreatorThread thread : threads) {
            thread.start();
        }
        // An interrupt while joining is ignored, so the loop goes on to join the remaining threads
        // before the total is printed.
        for (CreatorThread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // just continue
            }
        }

        System.out.println("Total of " + numberOfProductsCreated + " products were created.");
    }

    /**
     * This thread creates Product Definition items in the specified configuration.
     */
    private static class CreatorThread extends Thread {

        /**
         * All four fields are fixed in the constructor, which runs on the thread that creates the
         * CreatorThread, not on the new thread.
         */
        private final HttpContext httpContext;
        private final HttpClient httpClient;
        private final Uri configVersionUri;
        private final AtomicInteger numberOfProductsCreated;
        
        CreatorThread(String name, Uri configVersionUri, AtomicInteger numberOfProductsCreated) {
            super(name);
            this.configVersionUri = configVersionUri;
            this.numberOfProductsCreated = numberOfProductsCreated;
            // Wraps the creating thread's current context as the parent, giving each worker its
            // own context object that can still read values from the parent.
            this.httpContext = new BasicHttpContext(ThreadContext.get());
            this.httpClient = ProductDefinitionUtils.getHttpClient();
        }
        
        @Override
        public void run() {
                // Installs the context captured at construction on this thread before any API call
                // is made.
                ThreadContext.set(httpContext);
                ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
                long startTime = System.currentTimeMillis();
                int numberCreatedByThisThread = 0;
                try {
                    // Creates items back to back until 30 seconds have passed; a single call that
                    // runs long can push the end past that point.
                    while (System.currentTimeMillis() - startTime < TEST_DURATION_MILLIS) {
                        // For the first item of the thread named creator3 this gives "Product 1
                        // created by creator3".
                        String name = "Product " + Integer.toString(numberCreatedByThisThread + 1) + " created by " + getName();
                        ItemVersionResource product = new ItemVersionResource(name);

                        pdApi.createItemVersion(httpClient, configVersionUri, null, product, null);
                        
                        // The shared total and the per-thread count are increased only after
                        // createItemVersion returns without an exception.
                        numberOfProductsCreated.incrementAndGet();
                        numberCreatedByThisThread++;
                    }
                } catch (ProductDefinitionException e) {
                    e.log();
                } finally {
                    // Printed from finally, so the count is reported whether the loop ran out of
                    // time or stopped on an exception.
                    System.out.println(getName() + " created " + Integer.toString(numberCreatedByThisThread) + " item versions.");
                }
        }
    }
}
