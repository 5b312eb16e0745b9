package com.ibm.relm.productdefapi;

/**
 * Enumeration of options for additional information to be returned to the REST client.
 */
public enum AdditionalCacheContent {
    /**
     * Include additional information about the users mentioned in the result.
     */
    JAZZ_USER_INFO,
    /**
     * Include additional information about pairs of dimension and enumeration attribute values.
     */
    DIMENSION_VALUE_PAIR_INFO
}
