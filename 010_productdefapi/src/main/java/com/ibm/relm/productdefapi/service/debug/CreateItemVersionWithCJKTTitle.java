/*
 * Creates a single item version whose title is made of non-ASCII characters written as Unicode
 * escapes, then prints the new frontside URI and the title. It uses the admin HTTP client and sets
 * no ThreadContext of its own.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;

import org.apache.http.client.HttpClient;

/**
 * Test creation of an item version with a title in Chinese-Japanese-Korean
 *
 */
class CreateItemVersionWithCJKTTitle implements DebugTest {

    @Override
    public void runTest()
            throws ProductDefinitionException, IOException {
        final HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
        final ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
        // Written as escapes so the title doesn't depend on the encoding of this source file.
        final String title = "\u5146\u5147\u5148\u5149";
        // The frontside URI of the new versioned object is what gets printed.
        final Uri itemVersionUri = pdApi.createItemVersion(httpClient, null, null,
                                                           new ItemVersionResource(title),
                                                           null).getVersionedObject().getFrontsideUri();
        System.out.println("Created item version " + itemVersionUri
                           + " with title \"" + title + "\".");
    }
}
