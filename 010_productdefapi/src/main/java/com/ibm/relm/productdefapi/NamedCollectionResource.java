package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.InternalNamedCollectionResource;

/**
 * A collection of product definition Item and Configuration resources. NamedCollection resources are used
 * to group Item and Configuration resources that have some relation. For example, a collection of Items
 * can form a logical set (e.g. "List of Open Source Template Components" which are then used to set the
 * content of a generated "Attributions" document)
 */
public final class NamedCollectionResource extends InternalNamedCollectionResource {

    /**
     * Create an empty namedcollection
     */
    public NamedCollectionResource() {};

    /**
     * Create a namedcollection for the specified user and with the specified title
     * 
     * @param user the URI of the user that is to "own" the mutable namedcollection
     * @param collectionName the title of the collection
     */
    public NamedCollectionResource(Uri user, String collectionName) {
        this(); // invoke the constructor above
        // The owning user is recorded as a dcterms:creator statement pointing at the user URI. The
        // title is added after it.
        addStatementForObjectUri(RdfConstants.DCTERMS_CREATOR, user);
        setTitleString(collectionName);
    }
}
