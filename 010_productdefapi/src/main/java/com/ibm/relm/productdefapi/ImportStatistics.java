package com.ibm.relm.productdefapi;

import java.util.Set;

/**
 * Counts and URIs describing one import. ImportResultResource stores them as RDF statements and
 * returns new sets on each read. Every getter may throw ProductDefinitionException, so callers
 * must handle it even for plain counts.
 */
public interface ImportStatistics {

    /**
     * Get the number of products created by the import into the containing product definition.
     * <p>
     * A product is one or more Item resources in a specific dimension on the product definition that do not exist in the same dimension on any other product definition.
     * 
     * @return
     * @throws ProductDefinitionException
     */
    public long getNumberOfProductsCreated() throws ProductDefinitionException;

    /**
     * Get the number of products skipped by the import into the containing product definition.
     * <p>
     * A product is one or more Item resources in a specific dimension on the product definition that already exist in the same dimension on the product definition.
     * 
     * @return
     * @throws ProductDefinitionException
     */
    public long getNumberOfProductsSkipped() throws ProductDefinitionException;

    /**
     * Gets the number of 'visible' resources created, including ItemResources and their associated sub-resources (touch points, implementations content)
     */
    public long getNumberOfPdResourcesCreated() throws ProductDefinitionException;

    /**
     * Gets the imported {@link ItemVersionResource}s URIs.
     */
    public Set<Uri> getImportedItemVersionUris() throws ProductDefinitionException;

    /**
     * Gets the imported {@link ConfigurationVersionResource}s URIs.
     */
    public Set<Uri> getImportedConfigurationVersionUris() throws ProductDefinitionException;

    /**
     * Gets the URIs of the imported {@link ItemVersionResource}s that are not a child of another
     * imported one.
     */
    public Set<Uri> getImportedRootItemVersionUris() throws ProductDefinitionException;
}
