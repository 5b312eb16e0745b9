/*
 * Creates one item version, then has four threads repeatedly read it, change its description and
 * write it back for five minutes. The read, change and write steps overlap between threads. Each
 * ResourceUpdaterThread runs a loop of getResource, setUserProperty and updateItemVersion, with a
 * per-thread pause between the read and the write. That pause widens the window in which another
 * thread can update the same resource. The only thing the threads share is the item version URI.
 * Each keeps its own success and error counts, and prints them when its time runs out.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Test the ability to update the same item version resource multiple times
 * concurrently
 *
 */
public class ConcurrentItemVersionUpdate implements DebugTest {

    /**
     * Repeats a read, modify and write cycle on one item version until its duration passes. The
     * pause after each read is set per thread so that updates from different threads interleave.
     */
    private static class ResourceUpdaterThread extends Thread {

        //------------------------------------------------------------------------------
        ResourceUpdaterThread(final String threadName,
                              final long durationMilliseconds,
                              final Uri itemVersionUri,
                              final long sleepAfterGetMilliseconds) {
            super(threadName);
            this.durationMilliseconds = durationMilliseconds;
            this.itemVersionUri = itemVersionUri;
            this.sleepAfterGetMilliseconds = sleepAfterGetMilliseconds;
        }

        //------------------------------------------------------------------------------
        @Override
        public void run() {
            System.out.println("Thread " + getName() + " starting...");
            final HttpContext httpContext =
                    new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
            ThreadContext.set(httpContext);
            final HttpClient httpclient = ProductDefinitionUtils.getAdminHttpClient();
            final ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
            final Long startTimeMillis = System.currentTimeMillis();
            while (true) {
                //
                // See how long we have been running
                //
                final long duration = System.currentTimeMillis() - startTimeMillis;
                // Strictly greater than the duration. There is no pause between iterations other
                // than the optional post-read sleep, so thread 1 with a 0 ms pause loops as fast
                // as the server responds.
                if (duration > this.durationMilliseconds) {
                    break;
                }
                //
                // Get the item version
                //
                try {
                    // A fresh copy is read on every pass, so each update starts from whatever the
                    // last writer stored. A failed read is only printed, not counted as an error,
                    // and the loop retries at once.
                    final ItemVersionResource itemVersionResource = pdApi.getResource(httpclient,
                                                                                      this.itemVersionUri,
                                                                                      ItemVersionResource.class);
                    //
                    // Update a value
                    //
                    itemVersionResource.setUserProperty(RdfConstants.DCTERMS_DESCRIPTION,
                                                        "Updated by thread " + getName());
                    // Sleep a little while before updating
                    if (this.sleepAfterGetMilliseconds > 0) {
                        // Holding the stale copy for 10, 60 or 130 ms lets other threads write in
                        // between, so this thread's update is based on an older state.
                        DebugUtils.sleepForMillis(this.sleepAfterGetMilliseconds);
                    }
                    try {
                        // Only failures of this write are counted in numberOfErrors. Failed reads
                        // never reach this point.
                        pdApi.updateItemVersion(httpclient, null, itemVersionResource);
                        this.numberOfResourcesUpdated++;
                    }
                    catch (ProductDefinitionException e) {
                        this.numberOfErrors++;
                        System.err.println(e.getMessage());
                    }
                }
                catch (ProductDefinitionException e) {
                    // Report the failed read and try again
                    System.err.println(e.getMessage());
                }
            }
            System.out.print(getSummary());
        }  // end run

        /**
         * Reports successful writes and failed writes. Failed reads appear only as printed
         * messages.
         */
        private String getSummary() {
            final StringBuilder buff = new StringBuilder();
            buff.append("Thread ").append(getName()).append(":").append('\n');
            buff.append("    Successful updates= ").append(this.numberOfResourcesUpdated)
                .append('\n');
            buff.append("    Number of errors=").append(this.numberOfErrors).append('\n');
            return buff.toString();
        }

        private long durationMilliseconds;
        private Uri itemVersionUri;
        private long sleepAfterGetMilliseconds;

        private long numberOfResourcesUpdated = 0L;
        private long numberOfErrors = 0L;
    }

    /**
     * Creates the target item version on the calling thread first, so the resource exists before
     * any updater starts. The calling thread's ThreadContext is set for that create call.
     */
    @Override
    public void runTest()
            throws ProductDefinitionException, IOException {
        //
        // Create an item version to be updated
        //
        final HttpContext httpContext =
                new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
        ThreadContext.set(httpContext);
        final HttpClient httpclient = ProductDefinitionUtils.getAdminHttpClient();
        final ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
        // The frontside URI of the new versioned object is what every updater reads and writes.
        final Uri itemVersionUri = pdApi.createItemVersion(httpclient, null, null,
                                                           new ItemVersionResource("test"),
                                                           null).getVersionedObject().getFrontsideUri();
        System.out.println("Created item version " + itemVersionUri.asUriString());
        //
        // Run a set of threads that modify this item version
        //
        ResourceUpdaterThread thread1 = new ResourceUpdaterThread("resourceUpdater1",
                                                                  this.testDurationMilliseconds,
                                                                  itemVersionUri,
                                                                  0);
        ResourceUpdaterThread thread2 = new ResourceUpdaterThread("resourceUpdater2",
                                                                  this.testDurationMilliseconds,
                                                                  itemVersionUri,
                                                                  10);
        ResourceUpdaterThread thread3 = new ResourceUpdaterThread("resourceUpdater3",
                                                                  this.testDurationMilliseconds,
                                                                  itemVersionUri,
                                                                  60);
        ResourceUpdaterThread thread4 = new ResourceUpdaterThread("resourceUpdater4",
                                                                  this.testDurationMilliseconds,
                                                                  itemVersionUri,
                                                                  130);
        // The four threads pause 0, 10, 60 and 130 ms after each read. runTest returns without
        // waiting for them.
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
    }

    /**
     * 5 * 60 * 1000 = 300000 ms, passed to every updater thread.
     */
    private long testDurationMilliseconds = 5 * 60 * 1000;
}
