/*
 * Static factory that hands out ProductDefinitionApi instances and cannot itself be instantiated.
 */
package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.ProductDefinitionApiImpl;

/**
 * Convenience factory for product definition APIs.
 */
public final class ProductDefinitionApiFactory {
    
    private ProductDefinitionApiFactory() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Do not instantiate.");
    }
    
    /**
     * Returns a new ProductDefinitionApiImpl on every call. No instance is cached or shared.
     */
    public static ProductDefinitionApi getProductDefinitionApi() {
        return new ProductDefinitionApiImpl();
    }
}
