/*
 * Runs one background thread that repeatedly creates an item version with a random title, checks
 * it in, and checks the checked-in version out three times, each along a different dimension with
 * one enumeration value. After each checkout it reads that dimension's oneGreaterThan and ends the
 * thread with an IllegalStateException if the value equals the time order dimension. The thread
 * copies the caller's thread context and HTTP client when it is built, then installs them on
 * itself at the start of run. It keeps going until a time limit counted from construction passes.
 * runTest only starts the thread and returns at once.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Test client for defect 87995
 *
 * A single creator thread repeatedly creates a new item version and
 * checks it out along three dimensions, checking each dimension's
 * vvc:oneGreaterThan. The thread runs for a fixed duration.
 */
class Defect87995Test implements DebugTest
{

    // Diretives
    
    private static final long DURATION_MINUTES = 10 * 60; // 10 hours
    
    /**
     * Worked as long arithmetic: 600 minutes * 60 * 1000 = 36,000,000 ms, which is ten hours.
     */
    private static final long DURATION_MILLIS = (long) DURATION_MINUTES * 60 * 1000;

    
    // Implemented methods

    public void runTest() throws ProductDefinitionException, IOException
    {
        // The test is to have just one creator thread.
        ProductCreatorThread thread;
        
        thread =
            new ProductCreatorThread("ProductCreator", DURATION_MILLIS);
        // Nothing joins the thread, so runTest returns while the work goes on, and results appear
        // only on standard output and error.
        thread.start();
    }

    
    // Nested classes

    // ProductCreatorThread class
    private static class ProductCreatorThread extends Thread
    {
        /**
         * Set once in the constructor to creation time plus the duration, so the limit counts from
         * when the thread is built, not from start().
         */
        private long  expiryTimeMillis;
        private HttpContext httpContext;
        private HttpClient httpClient;
        private ProductDefinitionApi pdApi;
        
        ProductCreatorThread(String name, long durationMillis)
        {
            super(name);
            // Built on the creating thread so that thread's context can serve as the parent; run
            // installs it on the new thread before any server call.
            httpContext = new BasicHttpContext(ThreadContext.get());
            httpClient = ProductDefinitionUtils.getHttpClient();
            expiryTimeMillis = System.currentTimeMillis() + durationMillis;
            pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
        }

        public void run()
        {
            System.out.println("Thread " + getName()  + " starting...");

            // Initialize client context for the thread
            ThreadContext.set(httpContext);
            ProductDefinitionUtils.setHttpClient(httpClient);

            // Create entities periodically until the time is up
            try
            {
                // The time is checked only before each pass, so a pass that begins just before
                // expiry still runs to its end, and the thread can outlast the limit by one pass.
                while (System.currentTimeMillis() <= expiryTimeMillis)
                {
                    // A new API operation is started for each loop iteration.
                    ProductDefinitionUtils.startApiOperation(httpClient, "createProduct", null);
                    try
                    {
                        createProduct();
                    }
                    finally
                    {
                        // Placed in finally so every started operation is closed, even when
                        // createProduct throws.
                        ProductDefinitionUtils.finalizeApiOperation();
                    }
                }
            }
            catch(ProductDefinitionException e)
            {
                // Only ProductDefinitionException is caught here; an IllegalStateException from a
                // failed check leaves run and ends the thread, though the finally still prints
                // completion.
                e.log();
            }
            finally
            {
                System.out.println("Thread " + getName()  + " completed.");
            }
        }
        
        private void createProduct()
            throws ProductDefinitionException
        {
            ResourceCache resourceCache = new ResourceCache();

            // Create item version
            String fiTitle = "test_" + UUID.randomUUID().toString();
            Uri fiUri;
            ItemVersionResource fi;

            fi = new ItemVersionResource(fiTitle);
            // The new version object's front-side URI is what gets checked in next.
            fiUri = pdApi.createItemVersion(httpClient, null, null, fi, null).getVersionedObject().getFrontsideUri();
            // fi is replaced by the cached resource for the returned URI, and all three checkouts
            // use that instance.
            // Only a checked-in version can be checked out.
            fi = pdApi.getResource(httpClient, pdApi.checkInItemVersion(httpClient, null, fiUri), ItemVersionResource.class);
            System.out.println(MessageFormat.format("Created item version {0}.", fiUri));

            // Check out item version using dimension 1
            VvcDimensionResource dimension;
            VvcEnumerationValueResource dimensionValue;
            Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues;
            Uri branchFiUri;
        
            dimension = new VvcDimensionResource("geo");
            dimensionValue = new VvcEnumerationValueResource("UK");
            dimensionsAndValues =
                Collections.singletonMap(dimension, dimensionValue);
            // Each of the three checkouts starts from the same checked-in version fi, so they make
            // three separate branches rather than a chain.
            branchFiUri = pdApi.checkOutItemVersion(httpClient,
                null,
                fi.getFrontsideUri(),
                dimensionsAndValues).getFrontsideUri();

            // Read from the dimension object passed in the map after the checkout call; a value
            // equal to the time order dimension counts as a failure.
            Uri oneGreaterThan = dimension.getOneGreaterThan();
            System.out.println(MessageFormat.format(
                "Checked out new item version {0}\n    using dimension {1} with vvc:oneGreaterThan {2}.",
                branchFiUri, dimension.getFrontsideUriForErrorReporting(), oneGreaterThan.asUriString()));
            if (oneGreaterThan.equals(RdfConstants.VVC_TIME_ORDER))
            {
                System.err.println("Incorrect oneGreaterThan");
                // This is not a ProductDefinitionException, so it skips run's catch and stops the
                // thread, and any later dimensions in this pass are not checked.
                throw new IllegalStateException();
            }

            // Check out item version using dimension 2
        
            dimension = new VvcDimensionResource("volts");
            dimensionValue = new VvcEnumerationValueResource("12");
            dimensionsAndValues =
                Collections.singletonMap(dimension, dimensionValue);
            branchFiUri = pdApi.checkOutItemVersion(httpClient,
                null,
                fi.getFrontsideUri(),
                dimensionsAndValues).getFrontsideUri();
            
            oneGreaterThan = dimension.getOneGreaterThan();
            System.out.println(MessageFormat.format(
                "Checked out new item version {0}\n    using dimension {1} with vvc:oneGreaterThan {2}.",
                branchFiUri, dimension.getFrontsideUriForErrorReporting(), oneGreaterThan.asUriString()));
            if (oneGreaterThan.equals(RdfConstants.VVC_TIME_ORDER))
            {
                System.err.println("Incorrect oneGreaterThan");
                throw new IllegalStateException();
            }

            // Check out item version using dimension 3
    
            dimension = new VvcDimensionResource("amps");
            dimensionValue = new VvcEnumerationValueResource("10");
            dimensionsAndValues =
                Collections.singletonMap(dimension, dimensionValue);
            branchFiUri = pdApi.checkOutItemVersion(httpClient,
                null,
                fi.getFrontsideUri(),
                dimensionsAndValues).getFrontsideUri();

            oneGreaterThan = dimension.getOneGreaterThan();
            System.out.println(MessageFormat.format(
                "Checked out new item version {0}\n    using dimension {1} with vvc:oneGreaterThan {2}.",
                branchFiUri, dimension.getFrontsideUriForErrorReporting(), oneGreaterThan.asUriString()));
            if (oneGreaterThan.equals(RdfConstants.VVC_TIME_ORDER))
            {
                System.err.println("Incorrect oneGreaterThan");
                throw new IllegalStateException();
            }

        }
    }

}
