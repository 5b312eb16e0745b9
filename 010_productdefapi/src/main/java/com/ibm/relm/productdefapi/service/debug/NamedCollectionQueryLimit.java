/*
 * Repeatedly measures a query and a decomposition-tree load while the data keeps growing, and
 * never stops on its own. Each pass queries item versions by one fixed title, loads decomposition
 * trees for every match and prints the resource cache size. It then creates 100 more item versions
 * with that title. Only an exception from the API ends the loop.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;

/**
 * Repeatedly queries item versions by title, gets the decomposition trees for them and
 * reports the resource cache size, then creates 100 more item versions with that title.
 */
class NamedCollectionQueryLimit implements DebugTest {

  /**
   * Run the test.
   * @see com.ibm.relm.productdefapi.service.debug.DebugTest#runTest()
   */
  @Override
  public void runTest() throws ProductDefinitionException, IOException {
    
    HttpClient httpClient = ProductDefinitionUtils.getHttpClient();
    ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
    ResourceCache resourceCache = new ResourceCache();
    
    XmlLiteral title = new XmlLiteral("querylimit", false);
    Map<?, ?> queryConditions = Collections.singletonMap(RdfConstants.DCTERMS_TITLE, title.getLiteral());
    
    while (true) {
      System.out.println("\nQuerying...");
      // The query condition maps the Dublin Core title property to the literal text of the title.
      // The number of matches printed here is taken before any trees are loaded.
      Set<Uri> itemVersionUris = pdApi.queryItemVersions(httpClient, queryConditions, 0, resourceCache);
      System.out.println("Query found " + itemVersionUris.size() + " item versions.");
      
      // Clearing the cache after the query means the size printed later reflects what
      // getDecompositionTrees loaded. Each matched URI is given depth 0 in the map passed to it.
      resourceCache.clear();
      Map<Uri, Integer> itemVersionsDepthMap = new HashMap<Uri, Integer>();
      for (Uri itemVersionUri : itemVersionUris) {
        itemVersionsDepthMap.put(itemVersionUri, Integer.valueOf(0));
      }
      pdApi.getDecompositionTrees(httpClient, itemVersionsDepthMap, Uri.EMPTY_SET, resourceCache);
      System.out.println("getDecompositionTrees was successful.");
      
      System.out.println("Resource cache size=" + resourceCache.size());
      resourceCache.clear();
      
      for (int i = 1; i <= 100; i++) {
        // New versions get the escaped form of the title and no cache. Each pass therefore adds
        // 100 versions, which the following pass's query has to handle.
        Uri itemVersionUri = pdApi.createItemVersion(httpClient, new ItemVersionResource(title.getEscapedString()), null);
        System.out.println("Created " + itemVersionUri);
      }
    }
    
  }

}
