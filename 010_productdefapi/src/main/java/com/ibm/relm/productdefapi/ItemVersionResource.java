package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.InternalItemVersionResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;

/**
 * Represents a published version. This resource is the base object for creation of mutable {@link ItemResource}s.
 */
public final class ItemVersionResource extends InternalItemVersionResource {

    /**
     * Create an minimal empty itemversion (discouraged)
     */
    public ItemVersionResource() {};

    /**
     * Create an minimal empty itemversion with the specified title
     * 
     * @param title
     */
    public ItemVersionResource(String title) {
        this(); // invoke the constructor above
        setTitleString(title);
    }

    public void validateRequiredStatements() throws ProductDefinitionException {
        // The required predicates come from the property key itemversion.requiredPredicates, so
        // changing them means changing that property, not this code.
        this.validateRequiredStatements(Uri.EMPTY,
            ProductDefinitionProperties.getUris("itemversion.requiredPredicates"));
    }
}
