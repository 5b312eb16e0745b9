/*
 * Debug test that creates and checks in a root item version, then checks it out onto a new branch
 * keyed by a dimension with a non-ASCII title. It then loads the checked-out version's cached
 * display-only properties and prints them. Each step uses the URI returned by the previous one, so
 * the calls must run in this order.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class CheckOutNewBranchWithCJKTDimensionTitle implements DebugTest {

	@Override
	public void runTest() throws ProductDefinitionException, IOException {
		HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
		ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi(); 

		// 1. create a root item
		ResourceCache resourceCache = new ResourceCache();
		// The new version's frontside URI is taken from the versioned object of the creation
		// result.
		Uri itemVersionUri = pdApi.createItemVersion(httpClient, null, null, new ItemVersionResource("test"), null).getVersionedObject().getFrontsideUri();
		// Only a checked-in version can be checked out.
		ItemVersionResource itemVersionResource = pdApi.getResource(httpClient, pdApi.checkInItemVersion(httpClient, null, itemVersionUri), ItemVersionResource.class);
		System.out.println("Created " + itemVersionUri.asUriString());
		
		// 2. check out item with new branch UNPINNED
		Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions = new HashMap<VvcDimensionResource, VvcEnumerationValueResource>();
		// Unicode escapes give a non-ASCII dimension title whatever the encoding of the source
		// file.
		String dimensionTitle = "\u3082\u3067\u308b";
		branchDimensions.put(new VvcDimensionResource(dimensionTitle), new VvcEnumerationValueResource("value1"));
		// The check-out starts from the checked-in version's frontside URI, and the single-entry
		// map requests a new branch on that dimension with value1.
		Uri newBranchItemVersionUri = pdApi.checkOutItemVersion(httpClient, null, itemVersionResource.getFrontsideUri(), branchDimensions).getFrontsideUri();
		System.out.println("Check out created " + newBranchItemVersionUri);
		
		// get the decomposition to force the check out
		pdApi.getItemVersionWithCachedDisplayOnlyProperties(httpClient, newBranchItemVersionUri, resourceCache);
		// The resource is read back from the cache that the previous call filled, looked up by the
		// new branch URI.
		ItemVersionResource checkedOutItemVersionResource = resourceCache.getItemVersionResource(newBranchItemVersionUri);
		Map<String, Object> displayOnlyProperties = checkedOutItemVersionResource.getCachedDisplayOnlyProperties();
		System.out.println("Checked out item version display only properties: " + displayOnlyProperties.toString());
	}
	
}
