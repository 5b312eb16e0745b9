package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

/**
 * An interface for a {@link Resource} which is automatically audited and, in
 * some cases, considered by Tracked Resource Set.
 */
public interface Auditable {

    /**
     * Return the {@link TrsChangeBuilder} for this resource.
     */
    TrsChangeBuilder getTrsChangeBuilder();

    /**
     * Return the {@link Uri} of the resource where this should be stored.
     */
    Uri getResourceFrontsideUriForAuditing() throws ProductDefinitionException;

    /**
     * Returns true when this should be considered by Tracked Resource Set.
     */
    boolean isTrsEnabled();

    /**
     * Returns true when this should be audited.
     */
    boolean isAuditEnabled();

    /**
     * Returns true when model comparison is enabled for this resource.
     */
    boolean isModelComparisonEnabled();

    /**
     * Return the {@code rdf:resource} value that should be used in the RDF type
     * associated with the resource when an instance is used for a resource
     * summary value.
     */
    Uri getRdfType() throws ProductDefinitionException;

    /**
     * Adds this created Auditable to the audit using the given change resource.
     * 
     * @throws ProductDefinitionException
     */
    public void addToAuditForCreate(TrsChangeResource trsChangeCreationResource)
            throws ProductDefinitionException;

    /**
     * Adds this modified Auditable to the audit using the given change resource.
     * 
     * @throws ProductDefinitionException
     */
    public void addToAuditForModify(TrsChangeResource trsChangeModificationResource)
            throws ProductDefinitionException;

    /**
     * Adds this deleted Auditable to the audit using the given change resource.
     * 
     * @throws ProductDefinitionException
     */
    public void addToAuditForDelete(TrsChangeResource trsChangeDeletionResource)
            throws ProductDefinitionException;
}
