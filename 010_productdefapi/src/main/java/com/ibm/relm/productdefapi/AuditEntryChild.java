package com.ibm.relm.productdefapi;

/**
 * Shared by added and removed child entries; identifies the affected child.
 */
public interface AuditEntryChild {
    
    /**
     * @return The identification of the affected child.
     */
    ResourceSummary getConceptSummary();

    /**
     * @return {@code true} if the child relationship being added or removed is a configuration version.
     */
    boolean isChildConfigurationVersion();
}
