package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.SnapshotResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.util.Collections;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Level;

/**
 * Simulates the error seen in JFS defect 71680: creates an item version and a snapshot
 * including it, checks the item version out and updates the title of the new version.
 */
class JfsDefect71680 implements DebugTest {

  /**
   * Run the test.
   * @see com.ibm.relm.productdefapi.service.debug.DebugTest#runTest()
   */
  @Override
  public void runTest() throws ProductDefinitionException {
    // suppress logging of API calls
    ProductDefinitionUtils.getLogger().setLevel(Level.OFF);
    // Both loggers stay off while the item version and snapshot are set up, so only the checkout
    // and update calls are logged.
    ProductDefinitionUtils.getServiceCallLogger().setLevel(Level.OFF);

    // get product definition API
    ProductDefinitionApi api = ProductDefinitionApiFactory.getProductDefinitionApi();
    HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
    ResourceCache cache = new ResourceCache();
    Uri itemVersion1Uri;
    ItemVersionResource itemVersion1Resource;

    // create the item version resource
    System.out.println("Creating item version...");
    itemVersion1Uri = api.createItemVersion(httpClient, new ItemVersionResource("test"), cache);
    // Taken from the cache that was passed to createItemVersion.
    itemVersion1Resource = cache.getItemVersionResource(itemVersion1Uri);

    // create a snapshot including the item version resource
    System.out.println("Creating snapshot...");
    api.createSnapshot(httpClient, new SnapshotResource("test"), Collections.singleton(itemVersion1Uri), cache);
    
    // get the item version resource fresh from the server
    System.out.println("Getting item version...");
    // Replaces the copy read before the snapshot existed, so the checkout starts from the server's
    // current state.
    itemVersion1Resource = api.getResource(httpClient, itemVersion1Uri, ItemVersionResource.class);

    // declare the new item version
    Uri itemVersion2Uri;
    ItemVersionResource itemVersion2Resource;

    // check out the item version with logging of API calls enabled
    System.out.println("Checking out item version...");
    // These levels are not reset at the end and remain in effect after the test.
    ProductDefinitionUtils.getLogger().setLevel(Level.TRACE);
    ProductDefinitionUtils.getServiceCallLogger().setLevel(Level.DEBUG);
    itemVersion2Uri = api.checkOutItemVersion(httpClient, itemVersion1Resource, null, null, null, null, cache);
    System.out.println("Item version " + itemVersion2Uri.asUriString() + " created.");

    // update the new version and report any failure
    try {
      // The new version is read from the cache that was passed to checkOutItemVersion.
      itemVersion2Resource = cache.getItemVersionResource(itemVersion2Uri);
      System.out.println("Updating title of new version...");
      itemVersion2Resource.setTitleString("updated");
      api.updateItemVersion(httpClient, itemVersion2Resource);
    } catch (ProductDefinitionException ex) {
      // Only a failure of the update is reported here. Failures in earlier calls propagate out of
      // runTest.
      System.err.println(ex.getMessage());
    }

    System.out.println("End of test.");
  }

}
