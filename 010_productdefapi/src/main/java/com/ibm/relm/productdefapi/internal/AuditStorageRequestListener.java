package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ResourceRequestListener} that is given the successful performance of
 * AQR storage requests for {@link Auditable} product definition resources.
 */
class AuditStorageRequestListener implements ResourceRequestListener {

    /** All change resources created due to the storage requests. */
    private List<TrsChangeResource> allTrsChangeResources = new ArrayList<TrsChangeResource>();

    /** The subset of changes that are for resources exposed by TRS. */
    private List<TrsChangeResource> trsExposedChangeResources = new ArrayList<TrsChangeResource>();

    /**
     * Constructor.
     */
    AuditStorageRequestListener() {
    }

    /**
     * Called after each successful storage request. Resources that are not Auditable, and requests
     * that are not create, update or delete, add nothing.
     */
    @Override
    public void storageRequestExecutedSuccessfully(AbstractResourceRequest request)
            throws ProductDefinitionException {
        AbstractResource resource = request.getResource();

        // only care about auditable product definition resources
        if (!(resource instanceof Auditable))
            return;

        Auditable auditable = (Auditable) resource;
        TrsChangeBuilder trsChangeBuilder = auditable.getTrsChangeBuilder();

        // build the change for the resource
        TrsChangeResource trsChangeResource = null;
        if (request instanceof CreateResourceRequest) {
            trsChangeResource = trsChangeBuilder.buildTrsChangeResourceResourceForCreate(resource);
        } else if (request instanceof UpdateResourceRequest) {
            trsChangeResource = trsChangeBuilder.buildTrsChangeResourceResourceForUpdate(resource);
        } else if (request instanceof DeleteResourceRequest) {
            trsChangeResource = trsChangeBuilder.buildTrsChangeResourceResourceForDelete(resource);
        }
        // A builder may return null when no change is needed. Exposed changes go into both lists
        // as the same objects, so marking the subset later changes objects that are also written.
        if (trsChangeResource != null) {
            allTrsChangeResources.add(trsChangeResource);
            if (trsChangeResource.isForTrsExposedResource())
                trsExposedChangeResources.add(trsChangeResource);
        }
    }

    /**
     * Used to write all the audit resources needed as a result of the storage
     * requests being listened to.
     * 
     * @param resourceTransaction
     *            The AQR transaction in which to perform the writes. May be
     *            {@code null}.
     * @throws ProductDefinitionException
     *             if there is a failure.
     */
    void writeAuditResources(ResourceTransaction resourceTransaction) throws ProductDefinitionException {
        // If nothing was recorded, there are no IDs to allocate, no writes and no TRS update
        // request.
        if (allTrsChangeResources.isEmpty())
            return;

        // Allocate IDs for the new TRS change resources.
        CounterResource.allocateIdsForResources(allTrsChangeResources);

        // Mark the change resources for the TRS-exposed resources as being in
        // the TRS backlog before they are created.
        for (TrsChangeResource trsChangeResource : trsExposedChangeResources)
            trsChangeResource.setInTrsBacklog();

        // The ID allocation and backlog marking above must come first, because the create requests
        // are built from these resources. The writes join the given transaction, or run on their
        // own when it is null.
        ProductDefinitionUtils.executeResourceRequests(CreateResourceRequest.getCreateResourceRequests(
                allTrsChangeResources, resourceTransaction, null));

        // Without a transaction the writes are already done, so the update is requested at once.
        // Otherwise it waits for the commit listener, so it cannot run before the change resources
        // are committed.
        if (resourceTransaction == null) {
            // Request a TRS update now.
            TrackedResourceSetUpdater.requestTrsUpdate(false);
        } else {
            // Add a commit listener to the transaction so that a TRS update can be requested
            // after the transaction has been completed.
            resourceTransaction.addCommitListener(TrsCommitListener.getInstance());
        }
    }
}
