/*
 * Creates item versions from three threads while a fourth thread repeatedly reads the built-in
 * tracked resource set and walks its change log pages. The creator threads loop until their time
 * runs out, creating a titled item version on each pass and counting the outcomes. On each pass,
 * the consumer thread fetches the TRS document as RDF/XML and follows its change log link. It then
 * follows previous links until it reaches nil, a missing link, or the newest page it saw on an
 * earlier pass. After that it sleeps 30 seconds. All four threads use the same test duration, and
 * runTest returns right after starting them.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.TrackedResourceSetResource;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Create item versions many times concurrently
 * and monitor the TRS feed
 *
 */
public class ConcurrentItemVersionCreationWithTrs implements DebugTest {

    /**
     * Both properties below are built from this namespace. The consumer follows changeLog from the
     * TRS resource to its first change log page, then previous from each page to the next one
     * back.
     */
    private static final String NAMESPACE_TRS =
            "http://jazz.net/ns/trs#";
    private static final Property TRS_CHANGE_LOG =
            ResourceFactory.createProperty(NAMESPACE_TRS
                                           + "changeLog");
    private static final Property TRS_PREVIOUS =
            ResourceFactory.createProperty(NAMESPACE_TRS
                                           + "previous");

    /**
     * Runs three creator threads pausing 230, 290 and 430 ms, plus one TRS consumer, all limited
     * to 5 * 60 * 1000 = 300000 ms. Nothing waits for them to finish.
     */
    @Override
    public void runTest() {
        //
        // Run a set of threads that create item versions
        //
        final long testDurationMinutes = 5;
        final long testDurationMilliseconds = testDurationMinutes * 60 * 1000;
        ResourceCreatorThread thread1 = new ResourceCreatorThread("ResourceCreatorThread1",
                                                                  testDurationMilliseconds,
                                                                  230);
        ResourceCreatorThread thread2 = new ResourceCreatorThread("ResourceCreatorThread2",
                                                                  testDurationMilliseconds,
                                                                  290);
        ResourceCreatorThread thread3 = new ResourceCreatorThread("ResourceCreatorThread3",
                                                                  testDurationMilliseconds,
                                                                  430);

        //
        // Run a thread that looks for creation events to the PD Storage service TRS
        //
        TrsConsumerThread trsConsumerThread = new TrsConsumerThread(testDurationMilliseconds);

        thread1.start();
        thread2.start();
        thread3.start();
        trsConsumerThread.start();
    }

    /**
     * Creates item versions until its duration passes, sleeping the given number of milliseconds
     * between attempts. It counts successes and failures in fields that only its own run loop
     * writes.
     */
    private static class ResourceCreatorThread extends Thread {

        ResourceCreatorThread(final String threadName,
                              final long durationMilliseconds,
                              final long sleepMilliseconds) {
            super(threadName);
            this.durationMilliseconds = durationMilliseconds;
            this.sleepMilliseconds = sleepMilliseconds;
        }

        @Override
        public void run() {
            System.out.println("Thread " + getName() + " starting...");
            final HttpContext httpContext =
                    new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
            ThreadContext.set(httpContext);
            final HttpClient httpclient = ProductDefinitionUtils.getAdminHttpClient();
            final ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
            // Elapsed time is measured from when run starts, not from construction, so threads
            // started a little later also finish a little later.
            final Long startTimeMillis = System.currentTimeMillis();
            while (true) {
                //
                // See how long we have been running
                //
                final long duration = System.currentTimeMillis() - startTimeMillis;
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
                // An interrupted sleep is ignored, and the loop keeps going until the time limit.
                try {
                    Thread.sleep(this.sleepMilliseconds);
                }
                catch (InterruptedException e) {
                    // nothing
                }
            }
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

        private long numberOfResourcesCreated = 0L;
        private long numberOfErrors = 0L;
    }

    /**
     * Polls the built-in TRS and walks change log pages from newest back to the last page seen. It
     * times each fetch only through its printed GET lines and doesn't inspect page contents.
     */
    private static class TrsConsumerThread extends Thread {

        TrsConsumerThread(final long maxDurationMilliseconds) {
            super("TrsConsumerThread");
            this.maxDurationMilliseconds = maxDurationMilliseconds;
        }

        //------------------------------------------------------------------------------
        @Override
        public void run() {
            // These fields are set at the start of run rather than in the constructor, so the time
            // limit counts from when the thread actually starts. durationHasEnded and getModel
            // read them, so they must be assigned before the loop.
            this.httpContext =
                    new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
            this.httpClient = ProductDefinitionUtils.getAdminHttpClient();
            this.startTimeMilliseconds = System.currentTimeMillis();
            //
            // Get the built-in TRS directly
            // and walk the changes
            //
            final Uri trsUri = TrackedResourceSetResource.getBuiltInTrackedResourceSetUri();
            // Persists across passes as the stop marker: the newest change log page reached on the
            // last pass that found a new page. It is null on the first pass, so the first walk
            // goes all the way back to nil or a missing link.
            Uri mostRecentChangeLogUri = null;
            try {
                while (true) {
                    if (durationHasEnded()) {
                        break;
                    }

                    // Records the first page reached in this pass, which is the page the TRS
                    // currently links to as its change log.
                    Uri mostRecentChangeLogUriThisIteration = null;
                    Model model = getModel(trsUri);
                    //
                    // Get most recent change log
                    //
                    Resource changeLogResource =
                            ModelUtils.getResourceForSubjectAndPredicate(model,
                                                                         trsUri.asResource(),
                                                                         TRS_CHANGE_LOG,
                                                                         false);
                    // A missing changeLog statement gives null, which skips the walk for this
                    // pass.
                    Uri changeLogUri = (changeLogResource == null) ? null : new Uri(changeLogResource.getURI());
                    // Example: pass 1 walks C3, C2, C1 and stops at nil, recording C3. On pass 2
                    // the TRS points at C5, so it walks C5 and C4 and stops at C3 without fetching
                    // it. If the TRS still points at C3, the loop body never runs.
                    while ((changeLogUri != null)
                           && !changeLogUri.equals(RdfConstants.RDF_NIL)
                           && !changeLogUri.equals(mostRecentChangeLogUri)) {
                        if (mostRecentChangeLogUriThisIteration == null) {
                            mostRecentChangeLogUriThisIteration = changeLogUri;
                        }
                        // Returning here still runs the finally block, so "TrsConsumerThread
                        // ended." is printed on every exit path.
                        if (durationHasEnded()) {
                            return;
                        }
                        //
                        // See if this change log has anything interesting 
                        // - for now just see how long it takes
                        //

                        //
                        // Walk back to previous change log
                        //
                        model = getModel(changeLogUri);
                        // Follows the previous link of the page just fetched. A page without one
                        // yields null and ends the walk.
                        changeLogResource = ModelUtils.getResourceForSubjectAndPredicate(model,
                                                                                         changeLogUri.asResource(),
                                                                                         TRS_PREVIOUS,
                                                                                         false);
                        changeLogUri = (changeLogResource == null) ? null : new Uri(changeLogResource.getURI());
                    }
                    // The marker changes only when the walk visited at least one page, so a pass
                    // with nothing new keeps the old marker.
                    if (mostRecentChangeLogUriThisIteration != null) {
                        mostRecentChangeLogUri = mostRecentChangeLogUriThisIteration;
                    }
                    //
                    // Wait for a period of time before trying again
                    //
                    System.out.println("TrsConsumer sleeping for 30 seconds...");
                    // The deadline is checked only at the top of the pass and inside the walk, so
                    // the thread can outlive the test duration by up to this 30 second sleep.
                    DebugUtils.sleepForMillis(30 * 1000);
                }
            }
            catch (ModelUtils.BadStatementException e) {
                e.printStackTrace();
            }
            catch (ProductDefinitionException e) {
                e.printStackTrace();
            }
            finally {
                System.out.println("TrsConsumerThread ended.");
            }
        }

        /**
         * Uses greater than or equal, unlike the creator threads' strictly greater check. It is
         * measured from startTimeMilliseconds, which is set in run.
         */
        private boolean durationHasEnded() {
            final long currentDurationMilliseconds =
                    System.currentTimeMillis() - this.startTimeMilliseconds;
            if (currentDurationMilliseconds >= this.maxDurationMilliseconds) {
                return true;
            }
            return false;
        }

        /**
         * Fetches a URI as RDF/XML with this thread's client and context and parses the body into
         * a Jena model. A non-200 status or an I/O failure becomes a
         * ProductDefinitionInternalException.
         */
        private Model getModel(final Uri uri)
                throws ProductDefinitionException {
            final HttpGet get = new HttpGet(uri.asUriString());
            HttpResponse response = null;
            get.addHeader("Accept", "application/rdf+xml");
            try {
                System.out.println("GET " + uri.asUriString());
                response = httpClient.execute(get, this.httpContext);
                // Any status other than 200 is an error, including other 2xx codes. The error
                // carries the request and response details.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.COULD_NOT_GET_RESOURCE,
                                                                             uri
                                                                             .asUriString(),
                                                                             get,
                                                                             response));
                }
                // Load model from the response.
                final RdfJsonEntity entity = new RdfJsonEntity(response.getEntity(),
                                                               "application/rdf+xml");
                // The model is built from the entity here, before the finally block passes the
                // response to consumeEntity.
                return entity.getModel();
            }
            catch (IOException e) {
                throw new ProductDefinitionInternalException(e);
            }
            finally {
                // response is still null if execute threw, so consumeEntity is skipped in that
                // case.
                if (response != null) {
                    ProductDefinitionUtils.consumeEntity(response);
                }
            }
        }

        private long maxDurationMilliseconds;
        private long startTimeMilliseconds;
        private HttpContext httpContext;
        private HttpClient httpClient;
    }
}
