/*
 * Stress-tests the ordering of dimensions in the VVC configuration space. It first checks that the
 * current ordering is valid and stops if it is not. It then starts three worker threads that each
 * create an item version, fifty product-local dimensions and a vvc:Point over them, and two worker
 * threads that only create item versions. All workers run for ten minutes or until one of them
 * fails. Every worker holds the same list of all workers, so a ProductDefinitionException in one
 * asks the rest to stop. A monitor thread joins all workers, reports any recorded exceptions, and
 * runs the ordering check again.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.VvcAdminUtils;
import com.ibm.relm.productdefapi.internal.VvcConfigurationSpaceResource;
import com.ibm.relm.productdefapi.internal.VvcPointResource;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Test client for defect 88026
 *
 * This test creates some threads that create new VVC dimensions and
 * vvc:Points, and some threads that create item versions.  They run
 * for a fixed duration, then we check whether the configuration space
 * has a valid ordering.
 */
class Defect88026Test implements DebugTest
{

    // Diretives
    
    private static final int NUMBER_OF_DIMENSION_POINT_CREATOR_THREADS = 3;

    private static final int NUMBER_OF_ITEM_VERSION_CREATOR_THREADS = 2;

    private static final long DURATION_MINUTES = 10; // 10 minutes
    
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    private static final long DURATION_MILLIS = (long) DURATION_MINUTES * 60 * 1000;

    
    // Implemented methods

    public void runTest() throws ProductDefinitionException, IOException
    {
        boolean ready;
        
        ProductDefinitionUtils.getVvcServices();

        // An ordering that is already invalid ends the test here, before any worker is created, so
        // a later failure cannot come from the state the run began with.
        ready = configSpaceSpaceHasValidOrderedDimensions();
        if (!ready)
        {
            return;
        }

        // Create all the threads before starting any,
        // so each thread knows about all the other threads.
        List<StoppableThread> threads = new ArrayList<StoppableThread>();
        StoppableThread thread;
        String threadName;
        int i;
        
        for (i = 1; i <= NUMBER_OF_DIMENSION_POINT_CREATOR_THREADS; i++)
        {
            threadName = "DimensionPointCreator" + Integer.toString(i);
            // Every worker gets this same list object while it is still filling; it is complete
            // before the first start call, and Thread.start makes the additions visible to each
            // started thread.
            thread = new DimensionPointCreatorThread(threadName, DURATION_MILLIS, threads);
            threads.add(thread);
        }
        
        for (i = 1; i <= NUMBER_OF_ITEM_VERSION_CREATOR_THREADS; i++)
        {
            threadName = "ItemVersionCreator" + Integer.toString(i);
            thread = new ItemVersionCreatorThread(threadName, DURATION_MILLIS, threads);
            threads.add(thread);
        }
        
        // Started in list order: the dimension-point creators first, then the item-version
        // creators.
        for (StoppableThread t : threads)
        {
            t.start();
        }
        
        MonitorThread monitor = new MonitorThread(threads);
        // Started after all workers so that its joins cover every one; runTest returns without
        // waiting for the result.
        monitor.start();
    }

    // Static methods

    private static boolean configSpaceSpaceHasValidOrderedDimensions() throws ProductDefinitionException
    {
        // Each check below sets this flag instead of returning, so every problem is printed in a
        // single pass; the method returns the flag's negation, true meaning valid.
        boolean failed = false;
        
        Uri configSpaceUri = VvcAdminUtils.getVvcConfigurationSpaceUri();
        System.out.println(MessageFormat.format("Checking config space {0}...", configSpaceUri));
        
        VvcConfigurationSpaceResource configSpace;
        configSpace = ResourceUtils.getResource(VvcAdminUtils.getVvcConfigurationSpaceUri(), VvcConfigurationSpaceResource.class);
        ResourceCache resourceCache = new ResourceCache();

        // Make sure configuration space has access to the time order dimension
        
        Set<Uri> dimensionUris = configSpace.getDimensionUris();
        // The time order dimension is removed from the set in place, so it is neither grouped nor
        // counted as a highest dimension; if it is missing that is a failure, but the remaining
        // checks still run.
        if (dimensionUris.contains(RdfConstants.VVC_TIME_ORDER))
        {
            System.out.println("Configuration space correctly has the time order dimension.");
            // Ignore time order dimension when detecting ordering issues.
            dimensionUris.remove(RdfConstants.VVC_TIME_ORDER);
        }
        else
        {
            System.err.println("Configuration space is missing the time order dimension.");
            failed = true;
        }

        // Get all dimensions and sort them as a map by their oneGreaterThan.
        // Make sure that no two dimensions have the same oneGreaterThan.
        
        ResourceUtils.getResources(dimensionUris, VvcDimensionResource.class, resourceCache);
        
        // Keys are oneGreaterThan targets, and each value lists the dimensions that point to that
        // target; getResources above has loaded every dimension into resourceCache, and the loop
        // reads them from there.
        Map<Uri, List<Uri>> dimensionsOneGreaterThan =
            new HashMap<Uri, List<Uri>>();
        for (Uri dimensionUri : dimensionUris)
        {
            // The cast relies on getResources having stored a VvcDimensionResource in the cache
            // for every URI in the set.
            VvcDimensionResource dimension = (VvcDimensionResource) resourceCache.getResource(dimensionUri);
            Uri oneGreaterThan = dimension.getOneGreaterThan();
            List<Uri> uris = dimensionsOneGreaterThan.get(oneGreaterThan);
            if (uris == null)
            {
                uris = new ArrayList<Uri>();
                dimensionsOneGreaterThan.put(oneGreaterThan, uris);
            }
            uris.add(dimensionUri);
        }
        
        for (Map.Entry<Uri, List<Uri>> entry : dimensionsOneGreaterThan.entrySet())
        {
            List<Uri> uris = entry.getValue();
            // Two or more dimensions sharing one oneGreaterThan means the order has forked, for
            // example B and C both pointing to A.
            if (uris.size() > 1)
            {
                System.err.println(MessageFormat.format(
                    "Dimensions {0} are both referencing the same oneGreaterThan of {1}.",
                    uris.toString(), entry.getKey()));
                failed = true;
            }
        }

        // Make sure that there is a unique dimension for which no other dimension 
        // has an oneGreaterThan reference to it.
        
        Set<Uri> highestOrderedDimensionUris = new HashSet<Uri>(dimensionUris);
        // Example: with A pointing to time order, B to A and C to B, the keys are {time order, A,
        // B}; taking them from {A, B, C} leaves {C}, a single top. If B and C both point to A, {B,
        // C} remains (size 2) and the check fails. An empty set of dimensions leaves size 0 and
        // also fails.
        highestOrderedDimensionUris.removeAll(dimensionsOneGreaterThan.keySet());
        if (highestOrderedDimensionUris.size() == 1)
        {
            System.out.println(MessageFormat.format("The highest ordered dimension is {0}.", highestOrderedDimensionUris.iterator().next()));
        }
        else
        {
            System.out.println(MessageFormat.format("The highest ordered dimensions are {0}.", highestOrderedDimensionUris.toString()));
            failed = true;
        }
        
        if (failed)
        {
            System.err.println("Configuration space ordering is not valid.");
        }
        else
        {
            System.out.println("Configuration space ordering is valid.");
        }

        return !failed;
    }

    
    // Nested classes

    /**
     * Base class for a stoppable thread that has an exception.
     */
    private static abstract class StoppableThread extends Thread
    {
        /**
         * Volatile because other workers call requestStop while the owning thread reads the flag
         * in its loop.
         */
        private volatile boolean stopRequested;
        /**
         * Used only in isStopRequested, which in this file is called only from the owning thread's
         * own run code.
         */
        private boolean stopIndicated;
        /**
         * Written by the thread itself when it fails and read by the monitor only after join,
         * which makes the write visible without volatile.
         */
        private ProductDefinitionException exception;
        
        StoppableThread(String name)
        {
            super(name);
            stopRequested = false;
            stopIndicated = false;
        }
        
        /**
         * Request that a thread stop
         */
        void requestStop()
        {
            stopRequested = true;
        }

        /**
         * @return true if stop requested.
         */
        boolean isStopRequested()
        {
            // The first call that sees the request prints the stopping message; later calls just
            // return the flag.
            if (stopRequested && !stopIndicated)
            {
                System.out.println(MessageFormat.format("{0}: Stopping...", getName()));

                // Only indicate we're stopping once per thread.
                stopIndicated = true;
            }
            return stopRequested;
        }

        ProductDefinitionException getException()
        {
            return exception;
        }
        
        void setException(ProductDefinitionException exception)
        {
            this.exception = exception;
        }
    }


    // DimensionPointCreatorThread class
    private static class DimensionPointCreatorThread extends StoppableThread
    {
        // Instance fields
        
        private long  expiryTimeMillis;
        private HttpContext httpContext;
        private HttpClient httpClient;
        private ProductDefinitionApi pdApi;
        private List <? extends StoppableThread> threads;
        
        DimensionPointCreatorThread(String name, long durationMillis, List<? extends StoppableThread> threads)
        {
            super(name);
            httpContext = new BasicHttpContext(ThreadContext.get());
            httpClient = ProductDefinitionUtils.getHttpClient();
            expiryTimeMillis = System.currentTimeMillis() + durationMillis;
            this.threads = threads;
            pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
        }

        public void run()
        {
            System.out.println("Thread " + getName()  + " starting...");

            // Initialize client context for the thread
            ThreadContext.set(httpContext);
            ProductDefinitionUtils.setHttpClient(httpClient);

            try
            {
                // The loop ends at the time limit, or when another worker failed and called
                // requestStop.
                while (System.currentTimeMillis() <= expiryTimeMillis && !isStopRequested())
                {
                    // A new API operation is started for each loop iteration.
                    ProductDefinitionUtils.startApiOperation(httpClient, "createDimensionsAndPoint", null);
                    try
                    {
                        createDimensionsAndPoint();
                    }
                    finally
                    {
                        ProductDefinitionUtils.finalizeApiOperation();
                    }
                }
            }
            catch(ProductDefinitionException e)
            {
                // Recorded before the others are stopped, so the monitor can report it once the
                // joins return.
                setException(e);
                e.log();
                // Stop all the other threads
                for (StoppableThread thread : threads)
                {
                    // Thread.currentThread() is this worker, so it asks only the others to stop;
                    // it is already leaving its own loop.
                    if (!thread.equals(Thread.currentThread()))
                    {
                        // Only a ProductDefinitionException leads to this broadcast; any other
                        // exception ends just this thread.
                        thread.requestStop();
                    }
                }
            }
            finally
            {
                System.out.println("Thread " + getName()  + " completed.");
            }
        }
        
        private void createDimensionsAndPoint()
            throws ProductDefinitionException
        {
            // Stop checks come before each server call in this method; returning normally lets
            // run's loop see the flag and exit without recording an exception.
            if (isStopRequested())
            {
                return;
            }
            
            ResourceCache resourceCache = new ResourceCache();
            
            // Create item version
            String fiTitle = "test_" + Long.toString(System.currentTimeMillis());
            Uri fiUri = pdApi.createItemVersion(
                httpClient, null, null, new ItemVersionResource(fiTitle), null).getVersionedObject().getFrontsideUri();
            // The item URI is read back from the new version, so the dimensions below become local
            // to that item.
            Uri itemUri = pdApi.getResource(httpClient, fiUri, ItemVersionResource.class).getItemUri();

            System.out.println(MessageFormat.format("{0}: Created item version at {1}.", getName(), fiUri));
            
            
            Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues =
                new HashMap<VvcDimensionResource, VvcEnumerationValueResource>();
            VvcPointResource point = new VvcPointResource();
    
            // Fifty dimensions per pass, and each one's only enumeration value takes the same
            // random title as the dimension.
            for (int i = 1; i <= 50; i++)
            {
                VvcDimensionResource dimension;
                VvcEnumerationValueResource dimensionValue;
                String title;

                // Create a new dimension and make it applicable to the item
                title = "test_" + UUID.randomUUID().toString();
                dimension = new VvcDimensionResource(title);
                dimensionValue = new VvcEnumerationValueResource(title);
                if (isStopRequested())
                {
                    return;
                }
                // Creates the dimension as local to the item, with dimensionValue as its only
                // value; the oneGreaterThan printed below is read from the dimension object after
                // this call.
                pdApi.updateCreateProductLocalDimension(httpClient, itemUri, dimension, Collections.singleton(dimensionValue));
                dimensionsAndValues.put(dimension, dimensionValue);
                Uri oneGreaterThan = dimension.getOneGreaterThan();
                System.out.println(MessageFormat.format("{0}: Created dimension at {1} with oneGreaterThan {2}.", getName(), dimension.getFrontsideUri(), oneGreaterThan));
                // Unlike the checks in the monitor's final validation, a suspect value here is
                // only printed and the pass goes on.
                if (RdfConstants.VVC_TIME_ORDER.equals(oneGreaterThan))
                {
                    System.err.println("Dimension oneGreaterThan seems to be wrong!");
                }

                ThreadContext.set(httpContext);
                ProductDefinitionUtils.setHttpClient(httpClient);
            
                // Add the collected dimension values to the point
                for (Map.Entry<VvcDimensionResource, VvcEnumerationValueResource> entry : dimensionsAndValues.entrySet())
                {
                    // Each pass adds every pair collected so far, not just the new one; the point
                    // stores front-side URIs, so each dimension and value must have been created
                    // first.
                    point.addDimensionEnumerationValue(entry.getKey().getFrontsideUri(), entry.getValue().getFrontsideUri());
                }
            }
            
            // Create the point.
            try
            {
                if (isStopRequested())
                {
                    return;
                }
                // The point is tied to the configuration space only just before creation, after
                // the last stop check.
                point.setConfigurationSpace(VvcAdminUtils.getVvcConfigurationSpaceUri());
                ResourceUtils.createResource(point);
                System.out.println(MessageFormat.format("{0}: Created point at {1}.", getName(), point.getFrontsideUriForErrorReporting()));
            }
            catch (ProductDefinitionException e)
            {
                // Rethrown so that run records the exception and stops the other workers.
                System.err.println("Creation of vvc:Point failed:\n" + e.getMessage());
                throw e;
            }
        }
    }

    // ItemVersionCreatorThread class
    private static class ItemVersionCreatorThread extends StoppableThread
    {
        private long  expiryTimeMillis;
        private HttpContext httpContext;
        private HttpClient httpClient;
        private ProductDefinitionApi pdApi;
        private List <? extends StoppableThread> threads;
        
        ItemVersionCreatorThread(String name, long durationMillis, List<? extends StoppableThread> threads)
        {
            super(name);
            httpContext = new BasicHttpContext(ThreadContext.get());
            httpClient = ProductDefinitionUtils.getHttpClient();
            expiryTimeMillis = System.currentTimeMillis() + durationMillis;
            this.threads = threads;
            pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
        }

        public void run()
        {
            System.out.println("Thread " + getName()  + " starting...");

            // Initialize client context for the thread
            ThreadContext.set(httpContext);
            ProductDefinitionUtils.setHttpClient(httpClient);

            // Create item versions periodically until the time is up
            try
            {
                // Creates one item version per pass, with no dimensions or point; stop requests
                // are noticed only between passes.
                while (System.currentTimeMillis() <= expiryTimeMillis && !isStopRequested())
                {
                    // Create item version
                    String fiTitle = "test_" + UUID.randomUUID().toString();
                    Uri fiUri;
        
                    ItemVersionResource fi = new ItemVersionResource(fiTitle);
                    fiUri = pdApi.createItemVersion(httpClient, null, null, fi, null).getVersionedObject().getFrontsideUri();
                    System.out.println(MessageFormat.format("{0}: Created item version {1}.", getName(), fiUri));
                }
            }
            catch(ProductDefinitionException e)
            {
                // Recorded for the monitor, then every other worker is asked to stop, the same way
                // the dimension-point creators do it.
                setException(e);
                e.log();
                // Stop all the other threads
                for (StoppableThread thread : threads)
                {
                    if (!thread.equals(Thread.currentThread()))
                    {
                        thread.requestStop();
                    }
                }
            }
            finally
            {
                System.out.println("Thread " + getName()  + " completed.");
            }
        }
        
    }

    
    // MonitorThread class
    private static class MonitorThread extends Thread
    {
        private List<StoppableThread> threads;
        private HttpContext httpContext;
        private HttpClient httpClient;
        
        MonitorThread(List<StoppableThread> threads)
        {
            this.threads = threads;
            // Copies the context of the thread that builds the monitor; run installs it before the
            // final check makes any server calls.
            httpContext = new BasicHttpContext(ThreadContext.get());
            httpClient = ProductDefinitionUtils.getHttpClient();
        }

        public void run()
        {
            // Initialize client context for the thread
            ThreadContext.set(httpContext);
            ProductDefinitionUtils.setHttpClient(httpClient);

            boolean passed = true;
            
            // Wait for all threads to stop
            for (StoppableThread thread : threads)
            {
                try
                {
                    // Waits for each worker in list order; once all have returned, every exception
                    // they set is visible here. An interrupt skips ahead to the next worker
                    // without waiting further for this one.
                    thread.join();
                }
                catch (InterruptedException e)
                {
                    // Ignore it
                }
            }
            System.out.println("All threads stopped.");
            
            // Check results
            
            for (StoppableThread thread : threads)
            {
                // A non-null value means the worker's loop ended on a ProductDefinitionException.
                ProductDefinitionException exception = thread.getException();
                if (exception != null)
                {
                    System.err.println(MessageFormat.format("{0} reported exception {1}.", thread.getName(), exception.getMessage()));
                    passed = false;
                }
            }
            
            try
            {
                boolean configSpaceOK;
                
                // Runs the same ordering check as runTest, now after every worker has stopped.
                configSpaceOK = checkConfigSpace();
                if (!configSpaceOK)
                {
                    passed = false;
                }
            }
            catch (ProductDefinitionException e)
            {
                // Failing to run the check at all also counts as a test failure.
                System.err.println(e.getMessage());
                passed = false;
            }

            if (passed)
            {
                System.out.println("Test completed with no errors.");
            }
            else
            {
                System.err.println("Test completed with one or more errors.");
            }
        }
        
        private boolean checkConfigSpace()
            throws ProductDefinitionException
        {
            boolean configSpaceOK;
            
            // The check runs inside its own API operation, which the finally closes even if the
            // check throws.
            ProductDefinitionUtils.startApiOperation(httpClient, "checkConfigSpace", null);
            try
            {
                configSpaceOK = configSpaceSpaceHasValidOrderedDimensions();
            }
            finally
            {
                ProductDefinitionUtils.finalizeApiOperation();
            }
            
            return configSpaceOK;
        }
    }
}
