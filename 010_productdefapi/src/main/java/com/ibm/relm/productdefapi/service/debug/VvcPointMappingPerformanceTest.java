/*
 * Measures how long the VVC services take to create points and mappings. runTest builds the shared
 * fixtures first: a shared dimension with one enumeration value, an item version, and the item URI
 * read back from it. It then runs NUMBER_OF_THREADS worker threads, each creating
 * NUMBER_OF_ITERATIONS point and mapping pairs. The workers append each create time to the two
 * lists in the outer instance. runTest reads those lists only after joining every worker. It then
 * prints the raw times, their averages and the total wall-clock duration.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.ApiMonitor;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.VvcAdminUtils;
import com.ibm.relm.productdefapi.internal.VvcMappingResource;
import com.ibm.relm.productdefapi.internal.VvcPointResource;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/*package*/ class VvcPointMappingPerformanceTest implements DebugTest {
  /**
   * Millisecond durations of single create calls, appended by the worker threads and read by
   * runTest after all joins.
   */
  private List<Long> pointCreateTimes = new ArrayList<Long>();
  private List<Long> mappingCreateTimes = new ArrayList<Long>();
  
  /**
   * Iterations per worker; the final per-iteration figure divides total wall time by this count
   * alone, whatever the thread count.
   */
  private static final int NUMBER_OF_ITERATIONS = 100;
  private static final int NUMBER_OF_THREADS = 1;

  /**
   * Runs the test, timing the creation of points and mappings and
   * printing the measured times and averages.
   */
  @Override
  public void runTest() throws ProductDefinitionException, IOException { 
    //
    // Initialize globals.
    //
    HttpClient httpClient = ProductDefinitionUtils.getHttpClient();
    // The calling thread's context is captured here and then wrapped separately for each worker.
    HttpContext httpContext = ThreadContext.get();

    //
    // Get the configuration space for the mappings in this test.
    //
    ProductDefinitionUtils.getVvcServices();
    Uri configSpaceUri = VvcAdminUtils.getVvcConfigurationSpaceUri();
    System.out.println("Using configSpaceUri " + configSpaceUri);
    
    //
    // Create a shared dimension (vvc:Dimension) with a single enumeration 
    // value (xml:enumerationValue).
    //
    ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
    // The current-millis suffix gives each run a dimension with a distinct title.
    VvcDimensionResource vvcDimension = new VvcDimensionResource("test_" + Long.toString(System.currentTimeMillis()));
    VvcEnumerationValueResource vvcEnumerationValue = new VvcEnumerationValueResource("test");
    Set<VvcEnumerationValueResource> vvcEnumerationValues = Collections.singleton(vvcEnumerationValue);
    // Creates the dimension and its single value; every point then uses the frontside URIs of
    // both.
    pdApi.updateCreateSharedDimension(httpClient, vvcDimension, vvcEnumerationValues);
    System.out.println("Shared dimension created at " + vvcDimension.getFrontsideUriForErrorReporting());
    System.out.println("Shared dimension value created at " + vvcEnumerationValue.getFrontsideUriForErrorReporting());
    
    //////////////////////////////////////////////////////////
    // Create an item version. Any will do, just for testing.
    //////////////////////////////////////////////////////////
    ResourceCache resourceCache = new ResourceCache();
    ItemVersionResource iVersion = new ItemVersionResource("test");
    // Only the frontside URI of the created versioned object is kept, as the version that each
    // mapping points to.
    Uri itemVersionUri = pdApi.createItemVersion(httpClient, null, null, iVersion, null).getVersionedObject().getFrontsideUri();
    System.out.println("Created item version at " + itemVersionUri);

    //
    // Use the item version to get the concept URI for its item.
    //
    Uri itemUri = pdApi.getResource(httpClient, itemVersionUri, ItemVersionResource.class).getItemUri();
    System.out.println("Its concept URI is " + itemUri);
    
    //
    // Instantiate all threads, but do not start them.
    //

    List<VvcPointMappingCreator> threads = new ArrayList<VvcPointMappingCreator>();
    // The workers are all built before startMillis is taken, so their construction is left out of
    // the measured duration.
    for (int i = 1; i <= NUMBER_OF_THREADS; i++) {
      VvcPointMappingCreator thread = new VvcPointMappingCreator(
          httpClient, httpContext, 
          NUMBER_OF_ITERATIONS, configSpaceUri,
          vvcDimension.getFrontsideUri(), vvcEnumerationValue.getFrontsideUri(),
          itemVersionUri, itemUri);
      threads.add(thread);
    }

    //
    // Start all threads.
    //
    long startMillis = System.currentTimeMillis();
    for (VvcPointMappingCreator thread : threads)
      thread.start();
    //
    // Wait for them all to complete.
    //
    for (VvcPointMappingCreator thread : threads) {
      // An interrupt during a join is ignored, and the loop moves on to the next thread.
      try {
        thread.join();
      } 
      catch (InterruptedException ie) {
        // does nothing
      }
    }
    long endMillis = System.currentTimeMillis();

    //
    // Report the results.
    //
    System.out.println("pointCreateTimes=" + pointCreateTimes);
    System.out.println("Average point create time=" + average(pointCreateTimes));
    System.out.println("mappingCreateTimes=" + mappingCreateTimes);
    System.out.println("Average mapping create time=" + average(mappingCreateTimes));
    System.out.println("Test duration=" + (endMillis - startMillis));
    // For example, 20000 ms over 100 iterations prints 200; long division drops any remainder.
    System.out.println("Iteration average over all threads=" + ((endMillis - startMillis) / (long) NUMBER_OF_ITERATIONS));
  }
  
  /*
   * Return average from list, or 0 for an empty list.
   */
  private long average(List<Long> longs) {
    // An empty list returns 0 instead of dividing by zero, which happens when a worker fails
    // before its first create.
    if (longs.isEmpty())
      return 0L;
    long total = (long) 0;
    for (Long myLong : longs) {
      total += myLong.longValue();
    }
    // Integer division truncates: times of 3 and 4 ms total 7, and 7 / 2 gives 3.
    return (total / (long) longs.size());
  }
  
  /**
   * Creates points and mappings, recording how long each creation takes.
   */
  private class VvcPointMappingCreator extends Thread {
    /**
     * The fields hold what the constructor receives, except that the context is wrapped; run reads
     * them on the worker thread.
     */
    private HttpClient httpClient;
    private HttpContext httpContext;
    private int numberOfIterations;
    private Uri configSpaceUri;
    private Uri dimensionUri;
    private Uri dimensionValueUri;
    private Uri itemVersionUri;
    private Uri itemUri;
    
    VvcPointMappingCreator(HttpClient httpClient, HttpContext httpContext, int numberOfIterations,
        Uri configSpaceUri, Uri dimensionUri, Uri dimensionValueUri, Uri itemVersionUri, Uri itemUri) {
      super("VvcPointMappingCreator");
      this.httpClient = httpClient;
      // A BasicHttpContext with a parent keeps attributes set by this worker local and falls back
      // to the shared context for lookups.
      this.httpContext = new BasicHttpContext(httpContext);
      this.numberOfIterations = numberOfIterations;
      this.configSpaceUri = configSpaceUri;
      this.dimensionUri = dimensionUri;
      this.dimensionValueUri = dimensionValueUri;
      this.itemVersionUri = itemVersionUri;
      this.itemUri = itemUri;
    }
    
    @Override
    public void run() {
      System.out.println("VvcPointMappingCreator starting...");
      // The client and the context are installed on the worker thread itself, before any request,
      // because run does not execute on the caller's thread.
      ProductDefinitionUtils.setHttpClient(httpClient);
      ThreadContext.set(httpContext);
      
      ApiMonitor apiMonitor = null;
      try {
        // One API operation spans every iteration, and it is ended in finally only if it was
        // actually started.
        apiMonitor = ProductDefinitionUtils.startApiOperation(httpClient, "debug", null);
        
        for (int i = 1; i <= numberOfIterations; i++) {
          //
          // Creates a simple point.
          //
          VvcPointResource point = new VvcPointResource(configSpaceUri);
          point.addDimensionEnumerationValue(this.dimensionUri, this.dimensionValueUri);
          // Only the create call is timed; building the resource is outside the measured span.
          long startMillis = System.currentTimeMillis();
          ResourceUtils.createResource(point);
          long endMillis = System.currentTimeMillis();
          pointCreateTimes.add(new Long(endMillis - startMillis));
          
          //
          // Create a mapping.
          //
          VvcMappingResource vvcMapping = new VvcMappingResource();
          vvcMapping.setConcept(this.itemUri);
          vvcMapping.setVersion(this.itemVersionUri);
          // The mapping uses the point's frontside URI from the create call just above, so the
          // point must be created first.
          vvcMapping.setPoint(point.getFrontsideUri());
          startMillis = System.currentTimeMillis();
          ResourceUtils.createResource(vvcMapping);
          endMillis = System.currentTimeMillis();
          mappingCreateTimes.add(new Long(endMillis - startMillis));
        }
      }
      catch (ProductDefinitionException pde) {
        // An exception ends this worker's remaining iterations, and the times recorded so far stay
        // in the lists.
        pde.log();
      }
      finally {
        if (apiMonitor != null)
          apiMonitor.endApiOperation();
      }
    }
  }

}
