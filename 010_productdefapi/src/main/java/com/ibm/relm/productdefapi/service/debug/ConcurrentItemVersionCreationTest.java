/*
 * Runs a load test that creates item versions from five threads at the same time for a fixed
 * period. Each ResourceCreatorThread sets up its own HTTP context, registers it as the
 * ThreadContext, and then loops: it checks elapsed time, creates one item version through
 * ProductDefinitionApi, counts the success or failure, and pauses. The threads share no state, and
 * each keeps its own counters. runTest only starts the threads. Each thread prints its summary
 * when its own time runs out.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class ConcurrentItemVersionCreationTest implements DebugTest {

    /**
     * Starts five creator threads that each run for 5 * 60 * 1000 = 300000 ms, pausing 3, 7, 13,
     * 17 and 23 ms between creates. The method returns as soon as the threads are started and
     * never joins them, so the summaries appear later on standard output as each thread finishes.
     */
    @Override
    public void runTest() {
        //
        // Run a set of threads
        //
        final long threadDuration = 5 * 60 * 1000;
        ResourceCreatorThread thread1 = new ResourceCreatorThread("thread1",
                                                                  threadDuration,
                                                                  3);
        ResourceCreatorThread thread2 = new ResourceCreatorThread("thread2",
                                                                  threadDuration,
                                                                  7);
        ResourceCreatorThread thread3 = new ResourceCreatorThread("thread3",
                                                                  threadDuration,
                                                                  13);
        ResourceCreatorThread thread4 = new ResourceCreatorThread("thread4",
                                                                  threadDuration,
                                                                  17);
        ResourceCreatorThread thread5 = new ResourceCreatorThread("thread5",
                                                                  threadDuration,
                                                                  23);
        thread1.start();
        thread2.start();
        thread3.start();
        thread4.start();
        thread5.start();
    }

    /**
     * One load-generating thread. Its counters are written only by its own run loop, and
     * getSummary reads them once that loop has exited.
     */
    private static class ResourceCreatorThread extends Thread {

        //------------------------------------------------------------------------------
        ResourceCreatorThread(final String threadName,
                              final long durationMilliseconds,
                              final long sleepMilliseconds) {
            super(threadName);
            this.durationMilliseconds = durationMilliseconds;
            this.sleepMilliseconds = sleepMilliseconds;
        }

        //------------------------------------------------------------------------------
        @Override
        public void run() {
            System.out.println("Thread " + getName() + " starting...");
            // Each thread wraps the admin context in its own BasicHttpContext and sets it as the
            // ThreadContext before any API call. Attributes written during this thread's requests
            // land in the child context, while lookups still fall back to the admin context.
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
                // The comparison is strictly greater than, so the loop ends at the first check
                // after 300000 ms. A create that starts just before the deadline still runs to
                // completion.
                if (duration > this.durationMilliseconds) {
                    break;
                }
                //
                // Create a test resource
                //
                final String title = "Thread " + getName()
                                     + " resource " + Long.toString(numberOfResourcesCreated + 1);
                try {
                    pdApi.createItemVersion(httpclient, null, null,
                                            new ItemVersionResource(title),
                                            null);
                    numberOfResourcesCreated++;
                }
                catch (ProductDefinitionException e) {
                    System.err.println(e.getMessage());
                    numberOfErrors++;
                }
                // An interrupt only cuts this pause short and the loop continues, so interrupting
                // the thread doesn't stop it.
                try {
                    Thread.sleep(this.sleepMilliseconds);
                }
                catch (InterruptedException e) {
                    // nothing
                }
            }
            // The summary is printed once, after the deadline has passed.
            System.out.print(getSummary());
        }  // end run

        //------------------------------------------------------------------------------
        public String getSummary() {
            final StringBuilder buff = new StringBuilder();
            buff.append("Thread ").append(getName()).append(":").append('\n');
            buff.append("    Created ").append(this.numberOfResourcesCreated).append('\n');
            buff.append("    Number of errors=").append(this.numberOfErrors).append('\n');
            return buff.toString();
        }

        private long durationMilliseconds;
        private long sleepMilliseconds;

        /**
         * Successful creates and failed creates for this thread alone.
         */
        private long numberOfResourcesCreated = 0L;
        private long numberOfErrors = 0L;
    }

}
