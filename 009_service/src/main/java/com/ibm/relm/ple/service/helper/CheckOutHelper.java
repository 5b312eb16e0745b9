/*
 * Checks out an item version through the product definition API and returns the new version, read
 * back from the resource cache that the check-out call fills.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import org.apache.http.client.HttpClient;

/**
 * Checks out a product version explicitly, keeping the pinned mode unchanged.
 */
public class CheckOutHelper {

    private final ProductDefinitionApi productApi;
    

    
    public CheckOutHelper(ProductDefinitionApi  p) {
        this.productApi = p;
    }


    
    public ItemVersionResource explicitCheckOut(HttpClient httpClient, Uri itemVersionUri, Uri parentPartUri) {

        try {
            ResourceCache cache = new ResourceCache();
            ItemVersionResource itemVersion = productApi.getResource(httpClient, itemVersionUri, ItemVersionResource.class);
            Uri newItemVersionUri = productApi.checkOutItemVersion(
                httpClient, itemVersion, null, PinnedMode.UNCHANGED, null, parentPartUri, cache);
            
            // The check-out call returns only the new URI; the new version is taken from the fresh
            // cache filled by that call rather than fetched again.
            itemVersion = cache.getItemVersionResource(newItemVersionUri);
            return itemVersion;
        }
        catch (ProductDefinitionException e) {
            // API failures are rethrown as message-box exceptions, so callers handle a single
            // error type.
            throw ExceptionMap.asMessageBoxException(e);
        } 
        
    }

}
