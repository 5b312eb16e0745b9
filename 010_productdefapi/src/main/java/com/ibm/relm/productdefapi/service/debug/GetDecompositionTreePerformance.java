/*
 * Measures how long getDecompositionTree takes on a generated item version tree while two
 * background threads keep creating item versions. runTest silences the logger, builds the tree
 * through createTree, starts the creator threads, then times ten calls on the root URI and writes
 * an API monitor report to a results file after each call. The finally block writes the average,
 * signals both threads to stop, closes the file, waits for the threads and restores the logger
 * level, so this cleanup happens even when tree creation or a call fails.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ApiMonitor;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test the performance of getDecompositionTree on a 'deep' tree
 */
public class GetDecompositionTreePerformance implements DebugTest {

    private static final String SEPARATOR_LINE = "----------------------------------------------------------------------\n";

    /**
     * With depth 6 and 2 children per parent, createTree builds 1 + 2 + 4 + 8 + 16 + 32 = 63 item
     * versions.
     */
    private static final int TREE_DEPTH = 6;
    private static final int CHILDREN_PER_PARENT = 2;

    private static final int NUMBER_OF_ITERATIONS = 10;

    @Override
    public void runTest() throws ProductDefinitionException, IOException {

        final Logger logger = ProductDefinitionUtils.getLogger();
        // Saved so the finally block can put the logger back to the level it had before the test.
        final Level originalLevel = logger.getLevel();

        logger.setLevel(Level.OFF); // Don't pollute performance measurements with logging
        final HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
        final ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();

        final String filename = DebugUtils.getResultsFilename("GetDecompositionTree");
        final PrintStream resultsStream = new PrintStream(new FileOutputStream(filename), false, "UTF-8");

        resultsStream.println(MessageFormat.format("Performance test of getDecompositionTree for a tree of depth {0} and {1} children per parent.\n\n", TREE_DEPTH, CHILDREN_PER_PARENT));

        // Start a couple of threads to create resources while performance tests are running.
        //
        final ResourceCreatorThread resourceCreator1 = new ResourceCreatorThread();
        final ResourceCreatorThread resourceCreator2 = new ResourceCreatorThread();

        // Accumulates only the time spent inside getDecompositionTree; tree creation, the start-up
        // pause and report writing are excluded.
        long totalDurationMillis = 0;
        try {
            // Create a moderately complex item version hierarchy
            //
            final Uri rootUri = createTree(httpClient, pdApi, TREE_DEPTH, CHILDREN_PER_PARENT);

            resourceCreator1.start();
            resourceCreator2.start();

            // Give them a couple of seconds to get started
            DebugUtils.sleepForMillis(2000);

            final ApiMonitor apiMonitor = ProductDefinitionUtils.getApiMonitor();

            for (int count=1; count <= NUMBER_OF_ITERATIONS; ++count) {
                // A new cache is made for each call so no iteration gets the cache object filled
                // by the previous one.
                final ResourceCache resourceCache = new ResourceCache();
                final long startTimeMillis = System.currentTimeMillis();
                pdApi.getDecompositionTree(httpClient, rootUri, -1, Uri.EMPTY_SET, resourceCache);
                totalDurationMillis += (System.currentTimeMillis() - startTimeMillis);

                resultsStream.println(SEPARATOR_LINE);
                resultsStream.println(apiMonitor.getReport(true));
            }
        }
        finally {
            resultsStream.println(SEPARATOR_LINE);
            // Integer division by the fixed iteration count drops fractions of a millisecond; for
            // example a total of 12345 ms gives 1234 ms.
            final long averageTime = totalDurationMillis / NUMBER_OF_ITERATIONS;
            resultsStream.println(MessageFormat.format("Average API execution time was {0}.", DebugUtils.getTimeSeconds(averageTime)));

            // Stop creating resources
            //
            resourceCreator1.requestStop();
            resourceCreator2.requestStop();
            resultsStream.close();
            
            DebugUtils.waitForThreadsToComplete(resourceCreator1, resourceCreator2);
            logger.setLevel(originalLevel);
        }

        System.out.println("Results written to " + filename);
    }

    /**
     * Builds the tree level by level: the root is depth 1, and for each following depth every item
     * version of the previous level gets childrenPerParent new children. The children are linked
     * to the parent by updating the parent's first view with their URIs. Returns the root URI.
     */
    private Uri createTree(HttpClient httpClient, ProductDefinitionApi pdApi, int treeDepth, int childrenPerParent) throws ProductDefinitionException {
        System.out.println("Creating tree with depth " + Integer.toString(treeDepth) + " and " + Integer.toString(childrenPerParent) + " children per parent...");
        List<ItemVersionResource> parentItemVersionResources = new ArrayList<ItemVersionResource>();
        List<ItemVersionResource> childItemVersionResources = new ArrayList<ItemVersionResource>();
        final ResourceCache resourceCache = new ResourceCache();

        final Uri rootUri = pdApi.createItemVersion(httpClient, new ItemVersionResource("root"), resourceCache);
        // The parent list holds resources read back from the cache, because their views are needed
        // to attach children.
        parentItemVersionResources.add(resourceCache.getItemVersionResource(rootUri));
        for (int depth=2; depth <= treeDepth; ++depth) {

            childItemVersionResources.clear();

            for (final ItemVersionResource parentItemVersionResource : parentItemVersionResources) {
                // Takes the first view the parent reports; children are added to that view only.
                final Uri viewUri = parentItemVersionResource.getViews().iterator().next();

                List<Uri> childUris = new ArrayList<Uri>();
                for (int width=1; width <= childrenPerParent; ++width) {
                    final String title = "Depth " + Integer.toString(depth) + " Width " + Integer.toString(width);
                    final Uri childUri = pdApi.createItemVersion(httpClient, new ItemVersionResource(title), resourceCache);
                    childUris.add(childUri);
                    childItemVersionResources.add(resourceCache.getItemVersionResource(childUri));
                }
                pdApi.updateView(httpClient, viewUri, childUris, PinnedMode.UNPINNED, Uri.EMPTY_SET, null);
            }
            // The children just created become the parents for the next depth; for example at
            // depth 3 the two depth-2 items each get two children, giving four.
            parentItemVersionResources.clear();
            parentItemVersionResources.addAll(childItemVersionResources);
        }

        System.out.println("Tree creation completed.");
        return rootUri;
    }

    /**
     * Continuously create resources on a background thread.
     */
    private static class ResourceCreatorThread extends Thread {
        /**
         * Volatile so the stop flag written by the test thread is seen by this thread's loop.
         */
        private volatile boolean stopRequested = false;

        @Override
        public void run() {
            System.out.println("ResourceCreator starting...");
            // Each worker builds its own context from the admin context and sets it on this thread
            // before any API call.
            final HttpContext httpContext = new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
            ThreadContext.set(httpContext);
            final HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
            final ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();

            while (!stopRequested) {
                try {
                    Uri uri;
                    // Null is passed instead of a cache; a failed create is printed and the loop
                    // keeps going until stop is requested.
                    uri = pdApi.createItemVersion(httpClient, new ItemVersionResource("test"), null);
                    System.out.println("Created " + uri.asUriString());
                }
                catch (final ProductDefinitionException e) {
                    System.err.println(e.getMessage());
                }
            }
            System.out.println("ResourceCreator stopped.");
        }

        void requestStop() {
            stopRequested = true;
        }
    }
}
