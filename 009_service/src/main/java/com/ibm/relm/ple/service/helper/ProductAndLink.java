/*
 * Immutable pair of an item version URI and the URI of one of its links, with a toString that
 * shows both values.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.Uri;

/**
 * Represents a product and one of its bindings to another product/artifact.
 */
public class ProductAndLink {
    
    /**
     * Both fields are set once in the constructor and never change, and neither is checked for
     * null.
     */
    private final Uri itemVersionUri;
    private final Uri linkUri;

    public ProductAndLink(Uri itemVersionUri, Uri linkUri) {
        this.itemVersionUri = itemVersionUri;
        this.linkUri = linkUri;
    }

    public Uri getItemVersionUri() {
        return itemVersionUri;
    }

    public Uri getLinkUri() {
        return linkUri;
    }

    @Override
    public String toString() {
        return "ProductAndLink [itemVersionUri=" + itemVersionUri + ", linkUri=" + linkUri + "]";
    }    
}
