package com.ibm.relm.productdefapi;

/**
 * The scopes of resources.
 */
public enum ResourceScope {

    /**
     * The resource belongs to an Item Version.
     */
    ITEM_VERSIONS,
    /**
     * The resource belongs to a Configuration Version.
     */
    CONFIGURATION_VERSIONS,
    /**
     * The resource belongs to both an Item and a Configuration Version.
     */
    ITEM_VERSIONS_AND_CONFIGURATION_VERSIONS
}
