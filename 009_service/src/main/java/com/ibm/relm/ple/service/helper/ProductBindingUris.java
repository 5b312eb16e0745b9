package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;

import java.util.Collection;
import java.util.Set;

/**
 * A helper class to keep track of URIs for product and part belonging to it.
 *
 */
public class ProductBindingUris {
    
    public final Uri partUri;
    public final Uri productUri;
    
    
    /**
     * The second argument is stored as the product URI.
     */
    public ProductBindingUris(Uri part, Uri child) {
        partUri = part;
        productUri = child;
    }

    
    /**
     * Only the part URIs are collected. The result is a set, so a part bound to several products
     * appears once.
     */
    public static Set<Uri> parts(Collection<? extends ProductBindingUris> partsAndChildren) {
        
        Set<Uri> partUris = New.hashSet(partsAndChildren.size());
        for (ProductBindingUris pair : partsAndChildren) {
            partUris.add(pair.partUri);
        }

        return partUris;
    }
    
}
