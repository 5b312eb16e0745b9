/*
 * Changes which parts a view holds: it adds parts that point at item versions, removes parts, and
 * moves parts from one view to another, each inside one retried ResourceTransaction. The
 * WithAutomaticCheckOut entry points do three things in order. They run the cycle check. When a
 * view is immutable, they derive a new owner item version through ItemVersionUtils and map the
 * view and part URIs onto its copies. They then call the transactional method with a cycle depth
 * of 0, so the check is not repeated. Each transactional method retries on commit conflicts,
 * re-reads the views on every attempt, builds delete, create and update requests, executes them
 * together, writes audit records and commits. The caller's ResourceCache is updated only after a
 * commit succeeds.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AbstractPdRdfResourceWithInfo;
import com.ibm.relm.productdefapi.CheckOutArguments;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.ViewResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * View utilities.
 */
final class ViewUtils
{
    // Class is not to be instantiated
    private ViewUtils() throws UnsupportedOperationException
    {
        // Any attempt to construct the class fails, so it is used only through its static helpers.
        throw new UnsupportedOperationException("Do not instantiate");  //$NON-NLS-1$
    }

    /**
     * Reads the cycle-check depth from the properties on every call. Because that read happens
     * while the arguments are evaluated, a bad or missing property value fails the request with
     * INVALID_PROPERTY_VALUE before any argument is checked.
     */
    static AbstractPdRdfResourceWithInfo<ViewResource> addRemoveChildrenWithAutomaticCheckOut(Uri viewUri,
                                                                                               Collection<Uri> itemVersionsToAdd,
                                                                                               PinnedMode pinnedMode,
                                                                                               Set<Uri> partsToRemove,
                                                                                               CheckOutArguments ownerCheckOutArguments,
                                                                                               ResourceCache resourceCache) throws ProductDefinitionException
    {
        return addRemoveChildrenWithAutomaticCheckOut(viewUri, itemVersionsToAdd, pinnedMode, partsToRemove,
                                                      ownerCheckOutArguments, resourceCache, getAddChildCheckForCyclesMaximumDepth());
    }

    /**
     * Adds parts for itemVersionsToAdd and removes partsToRemove from a view, checking the view's
     * owner out first if the view is immutable. The cycle check runs here, before checkout,
     * against the original view. addRemoveChildren is then called with depth 0, so the check is
     * not run again on the checked-out copy. The result wraps the updated view with the parent
     * item version info and the newly created parts.
     */
    static AbstractPdRdfResourceWithInfo<ViewResource> addRemoveChildrenWithAutomaticCheckOut(Uri viewUri,
                                                                                               Collection<Uri> itemVersionsToAdd,
                                                                                               PinnedMode pinnedMode,
                                                                                               Set<Uri> partsToRemove,
                                                                                               CheckOutArguments ownerCheckOutArguments,
                                                                                               ResourceCache resourceCache,
                                                                                               int checkForCyclesMaxDepth) throws ProductDefinitionException
    {
        validateAddRemoveChildrenArguments(viewUri, itemVersionsToAdd, pinnedMode, partsToRemove);

        // Checked after the general validation. A request whose collections are both empty
        // therefore fails with VIEW_REQUEST_HAS_NO_CHANGES even when this argument is also null.
        if (ownerCheckOutArguments == null)
        {
            throw new NullPointerException("null ownerCheckOutArguments"); //$NON-NLS-1$
        }

        // check new children not being added cyclically -- expensive
        if (!itemVersionsToAdd.isEmpty() && checkForCyclesMaxDepth > 0)
        {
            // Fetched without a cache; the cycle check only needs the item version that owns this
            // view.
            ViewResource view = ResourceUtils.getResource(viewUri, ViewResource.class);
            // Fresh cache for the walk. The cycle check adds item versions to it and drops views
            // and parts as it goes, so the caller's cache is left untouched.
            ResourceCache internalCache = new ResourceCache();

            // get the new child item versions (all at once for performance)
            ResourceUtils.getResources(itemVersionsToAdd, ItemVersionResource.class, internalCache);
            // The first level of the walk is read from internalCache, which is why the new
            // children are loaded into it just above. A cycle raises
            // PRODUCT_CANNOT_BE_CHILD_OF_ITSELF before anything is checked out.
            checkChildrenNotBeingAddedCyclically(view, itemVersionsToAdd, internalCache, checkForCyclesMaxDepth);
        }

        // If necessary, check out immutable view and return a view and part URIs based the checked out objects
        ParentItemVersionViewParts parentItemVersionviewParts = getViewAndPartsWithAutomaticCheckOut(viewUri, partsToRemove,
                                                                                                     ownerCheckOutArguments,
                                                                                                     resourceCache);

        // The last argument 0 skips the in-transaction cycle check, because the check already ran
        // above. The view and part URIs come from the checkout result, so they name the derived
        // copies whenever a checkout happened.
        ViewResourceWithAddedParts viewResourceWithAddedParts = addRemoveChildren(parentItemVersionviewParts.getViewUri(),
                                                                                  itemVersionsToAdd,
                                                                                  pinnedMode,
                                                                                  parentItemVersionviewParts.getPartUris(),
                                                                                  resourceCache,
                                                                                  0);

        // Save the parent item version and view info
        AbstractPdRdfResourceWithInfo<ViewResource> viewWithParent = new AbstractPdRdfResourceWithInfo<>(viewResourceWithAddedParts.getViewResource(),
                                                                                                         parentItemVersionviewParts);
        // Hands the caller the created parts alongside the view and its parent item version info.
        viewWithParent.setAddedPartResources(viewResourceWithAddedParts.getAddedPartResources());
        return viewWithParent;
    }

    /**
     * Shared by both add/remove paths. UNCHANGED is rejected here, although moveParts accepts it,
     * so only PINNED, UNPINNED and PINNED_IF_NOT_TIP_VERSION reach the transaction. A request with
     * both collections empty is treated as an internal error rather than a no-op.
     */
    private static void validateAddRemoveChildrenArguments(Uri viewUri,
                                                           Collection<Uri> itemVersionsToAdd,
                                                           PinnedMode pinnedMode,
                                                           Set<Uri> partsToRemove) throws ProductDefinitionException
    {
        if (viewUri == null)
        {
            throw new NullPointerException("null viewUri"); //$NON-NLS-1$
        }

        if (itemVersionsToAdd == null)
        {
            throw new NullPointerException("null itemVersionsToAdd"); //$NON-NLS-1$
        }

        if (pinnedMode == null)
        {
            throw new NullPointerException("null pinnedMode"); //$NON-NLS-1$
        }

        if (pinnedMode.equals(PinnedMode.UNCHANGED))
        {
            throw new IllegalArgumentException("pinnedMode cannot be " + pinnedMode.toString()); //$NON-NLS-1$
        }

        if (partsToRemove == null)
        {
            throw new NullPointerException("null partsToRemove"); //$NON-NLS-1$
        }

        if (itemVersionsToAdd.isEmpty() && partsToRemove.isEmpty())
        {
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.VIEW_REQUEST_HAS_NO_CHANGES));
        }
    }

    /**
     * Fetches the view by URI and delegates to the ViewResource overload.
     */
    static ParentItemVersionViewParts getViewAndPartsWithAutomaticCheckOut(Uri viewUri,
                                                                           Collection<Uri> partUris,
                                                                           CheckOutArguments checkOutArguments,
                                                                           ResourceCache resourceCache) throws ProductDefinitionException
    {
        ViewResource viewResource = ResourceUtils.getResource(viewUri, ViewResource.class);
        return getViewAndPartsWithAutomaticCheckOut(viewResource, partUris, checkOutArguments, resourceCache);
    }

    /**
     * Returns the view and part URIs to edit for a change on viewResource, whose owner is the item
     * version named in checkOutArguments. A mutable view is returned unchanged with derived set to
     * false. For an immutable view, the owner is derived using the arguments' branch dimensions,
     * pin mode and context parent part. The view of the same type in the derived item version, and
     * the matching parts in it, are then returned with derived set to true. resourceCache may be
     * null.
     */
    static ParentItemVersionViewParts getViewAndPartsWithAutomaticCheckOut(ViewResource viewResource,
                                                                           Collection<Uri> partUris,
                                                                           CheckOutArguments checkOutArguments,
                                                                           ResourceCache resourceCache) throws ProductDefinitionException
    {
        ItemVersionResource parentItemVersionResource = ResourceUtils.getResource(checkOutArguments.getItemVersionUri(), ItemVersionResource.class);
        // The owner's title is used only as the product name in the user-facing errors below.
        String productName = parentItemVersionResource.getTitleString();

        // Check the item version is the view's owner
        if (!viewResource.getItemVersion().equals(parentItemVersionResource.getFrontsideUri()))
        {
            // Raised before any checkout when the view's owning item version differs from this
            // item version's frontside URI.
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.VIEW_NOT_OWNED_BY_ITEM_VERSION,
                    Arrays.asList(viewResource.getFrontsideUriForErrorReporting(),
                                  parentItemVersionResource.getFrontsideUriForErrorReporting())));
        }

        // If the view is mutable, just return the parent item version URI, and the view and part URIs given.
        if (!viewResource.isImmutable())
        {
            // For a mutable view the parts are copied into a new set but not checked against the
            // view here; the transaction checks membership later.
            return new ParentItemVersionViewParts(parentItemVersionResource, false, viewResource, new HashSet<>(partUris));
        }

        // The view is immutable so check the parts belong to the view
        Set<Uri> partsNotInView = new HashSet<>(partUris);
        // Set difference: whatever remains is not a part of the immutable view. Example: requested
        // parts {a, b} against view parts {a, c} leave {b}, so the error below is raised.
        partsNotInView.removeAll(viewResource.getParts());
        if (!partsNotInView.isEmpty())
        {
            // Report the first part from partsNotInView -- doing so avoids returning a long list of parts.
            Uri firstPartNotInViewUri = partsNotInView.iterator().next();
            // The user message names only the first leftover part; the technical message carries
            // the whole leftover set.
            throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.PART_NOT_IN_VIEW_FOR_USER,
                            Arrays.asList(productName, PartUtils.getChildProductNameForPart(firstPartNotInViewUri))),
                                                               new PdError(ErrorDefinition.PART_NOT_IN_VIEW,
                            Arrays.asList(viewResource.getFrontsideUriForErrorReporting(), partsNotInView.toString()))));
        }

        // getViewForSpecifiedViewType and getPartUrisForParts read only from this cache, so a null
        // caller cache is replaced with a new one.
        ResourceCache internalCache = (resourceCache == null ? new ResourceCache() : resourceCache);

        // cache the parts
        if (!partUris.isEmpty())
        {
            // The original parts must be cached, because getPartUrisForParts reads their
            // equivalence ids from the cache.
            ResourceUtils.getResources(partUris, PartResource.class, internalCache);
        }

        // get the parent item version to check out
        ItemVersionResource checkedOutParentItemVersion = ItemVersionUtils.deriveItemVersionAndUpdateParents(parentItemVersionResource, null,
                                                                                                             checkOutArguments.getBranchDimensions(),
                                                                                                             checkOutArguments.getPinnedMode(),
                                                                                                             checkOutArguments.getContextParentPartUri(),
                                                                                                             internalCache);

        // get the checked out view with corresponding view type
        ViewResource checkedOutviewResource = getViewForSpecifiedViewType(viewResource.getViewType(),
                                                                          checkedOutParentItemVersion.getViews(),
                                                                          internalCache);

        // Get the corresponding parts in the checked out view
        Set<Uri> partsInCheckedOutView = (partUris.isEmpty() ? Uri.EMPTY_SET
                                                             : getPartUrisForParts(productName,
                                                                                   viewResource,
                                                                                   checkedOutviewResource,
                                                                                   partUris,
                                                                                   internalCache));

        // The derived item version, its view of the same type and the matching parts in that view
        // replace the originals for the caller.
        return new ParentItemVersionViewParts(checkedOutParentItemVersion, true, // parent item version is derived
                                              checkedOutviewResource, partsInCheckedOutView);

    }

    /**
     * Scans viewUris in order and returns the first view whose view type equals viewType. Every
     * scanned view must already be in resourceCache, otherwise an IllegalStateException is thrown.
     * Finding no view of the requested type also throws IllegalStateException.
     */
    static ViewResource getViewForSpecifiedViewType(Uri viewType,
                                                    Collection<Uri> viewUris,
                                                    ResourceCache resourceCache) throws ProductDefinitionException
    {
        // Find the view for the specified view type -- there should only
        // be one view of each view type associated to an item version.
        for (Uri newViewUri : viewUris)
        {
            ViewResource viewResource = resourceCache.getViewResource(newViewUri);
            if (viewResource == null)
            {
                throw new IllegalStateException("view is not in resource cache"); //$NON-NLS-1$
            }
            if (viewResource.getViewType().equals(viewType))
            {
                return viewResource;
            }
        }

        throw new IllegalStateException("Derived item version does not have a view of the same view type"); //$NON-NLS-1$
    }

    /**
     * Maps each part of viewResource1 listed in partUris to the parts of viewResource2 that share
     * its equivalence id, and returns the union. The parts of both views must be in resourceCache.
     * A part missing from viewResource1 is a user error; a part with no equivalent in
     * viewResource2 is an IllegalStateException. Each requested part scans every part of
     * viewResource2. Example: requesting {a} with equivalence id E, where view2 holds x with E and
     * y with F, returns {x}.
     */
    static Set<Uri> getPartUrisForParts(String productName,
                                        ViewResource viewResource1,
                                        ViewResource viewResource2,
                                        Collection<Uri> partUris,
                                        ResourceCache resourceCache) throws ProductDefinitionException
    {
        Set<Uri> correspondingPartUris = new HashSet<>();

        Set<Uri> partUrisInViewResource1 = viewResource1.getParts();
        Set<Uri> partUrisInViewResource2 = viewResource2.getParts();

        // Loop through the parts to return the corresponding part in viewResource2
        // based on their equivalence id
        for (Uri partUriInViewResource1 : partUris)
        {
            // Check the partUri is in view1
            if (!partUrisInViewResource1.contains(partUriInViewResource1))
            {
                throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.PART_NOT_IN_VIEW_FOR_USER,
                                Arrays.asList(productName, PartUtils.getChildProductNameForPart(partUriInViewResource1))),
                                                                   new PdError(ErrorDefinition.PART_NOT_IN_VIEW,
                                Arrays.asList(viewResource1.getFrontsideUriForErrorReporting(), partUriInViewResource1))));
            }

            PartResource partResourceInViewResource1 = resourceCache.getPartResource(partUriInViewResource1);
            if (partResourceInViewResource1 == null)
            {
                throw new IllegalStateException("Part in viewResource1 is not in resource cache"); //$NON-NLS-1$
            }
            String equivalenceId = partResourceInViewResource1.getEquivalenceId();

            // Check the corresponding part exists in the second view
            boolean foundCorrespondingPart = false;
            // The loop does not stop at the first match: every view2 part with the same
            // equivalence id is added to the result.
            for (Uri correspondingPartUri : partUrisInViewResource2)
            {
                PartResource partResourceInViewResource2 = resourceCache.getPartResource(correspondingPartUri);
                if (partResourceInViewResource2 == null)
                {
                    throw new IllegalStateException("Part in viewResource2 is not in resource cache"); //$NON-NLS-1$
                }

                if (partResourceInViewResource2.getEquivalenceId().equals(equivalenceId))
                {
                    correspondingPartUris.add(correspondingPartUri);
                    foundCorrespondingPart = true;
                }
            }
            if (!foundCorrespondingPart)
            {
                // this should never happen -- suggests inconsistent part/view caching
                throw new IllegalStateException("There is no corresponding part in viewResource2"); //$NON-NLS-1$
            }
        }

        return correspondingPartUris;
    }

    /**
     * Reads the cycle-check depth from the properties. Unlike on the automatic-checkout path, the
     * check then runs inside the transaction.
     */
    static ViewResourceWithAddedParts addRemoveChildren(Uri viewUri,
                                                        Collection<Uri> itemVersionsToAdd,
                                                        PinnedMode pinnedMode,
                                                        Set<Uri> partsToRemove,
                                                        ResourceCache resourceCache) throws ProductDefinitionException
    {
        return addRemoveChildren(viewUri, itemVersionsToAdd, pinnedMode, partsToRemove, resourceCache,
                                 getAddChildCheckForCyclesMaximumDepth());
    }

    /**
     * Runs addRemoveChildrenInTransaction in one ResourceTransaction and retries on commit
     * conflicts. A ProductDefinitionException rolls back and is rethrown as returned by
     * rollbackAndAbort. A CommitFailedException rolls back and retries until numberOfRetries
     * reaches maxRetries. Example: with maxRetries 2 the body runs up to three times, and the
     * third conflict aborts with the retry count. The same transaction object is reused across
     * attempts and closed once.
     */
    static ViewResourceWithAddedParts addRemoveChildren(Uri viewUri,
                                                        Collection<Uri> itemVersionsToAdd,
                                                        PinnedMode pinnedMode,
                                                        Set<Uri> partsToRemove,
                                                        ResourceCache resourceCache,
                                                        int checkForCyclesMaxDepth) throws ProductDefinitionException
    {
        validateAddRemoveChildrenArguments(viewUri, itemVersionsToAdd, pinnedMode, partsToRemove);

        // The name, built from the view URI, labels the transaction; the object is created once
        // for all attempts.
        ResourceTransaction transaction = new ResourceTransaction("Update view " + viewUri.asUriString()); //$NON-NLS-1$

        // loop attempting the transaction in case of transaction conflict
        int maxRetries = ProductDefinitionProperties.getMaxRetriesForTransactionConflict();
        int numberOfRetries = 0;
        try
        {
            while (true)
            {
                try
                {
                    // A new collector is made for each attempt and closed whether the attempt
                    // succeeds or fails; its extra content is filled only after a successful
                    // commit.
                    AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(resourceCache);

                    try
                    {
                        // Note: in the non-error case this throws CommitFailedException if transaction conflict
                        ViewResourceWithAddedParts viewResourceWithAddedParts = addRemoveChildrenInTransaction(viewUri,
                                                                                                               itemVersionsToAdd,
                                                                                                               pinnedMode,
                                                                                                               partsToRemove,
                                                                                                               resourceCache,
                                                                                                               transaction,
                                                                                                               checkForCyclesMaxDepth);

                        // Fill the additional cached content that was not returned to the application earlier.
                        collector.fillAdditionalContent();

                        return viewResourceWithAddedParts;
                    }
                    finally
                    {
                        collector.close();
                    }
                }
                catch (ProductDefinitionException exception)
                {
                    // rollback and rethrow the exception
                    throw transaction.rollbackAndAbort(exception);
                }
                catch (ResourceTransaction.CommitFailedException exception)
                {
                    // special case of commit exception -- can attempt a retry
                    if (numberOfRetries >= maxRetries)
                    {
                        // Retried too many times
                        throw transaction.rollbackAndAbort(exception, numberOfRetries);
                    }

                    // perform another retry
                    numberOfRetries++;
                    // Undoes this attempt's work before the loop re-reads the view and tries
                    // again.
                    transaction.rollback();
                }
            }
        }
        finally
        {
            // Runs on every exit: a return, a rethrown exception or an abort.
            transaction.close();
        }
    }

    /**
     * Performs one attempt of an add/remove and ends in a commit. The view is re-read here, so
     * each retry works on current state, and it must be mutable. Parts to remove and item versions
     * to add are loaded into a private cache, the cycle check runs when depth is above 0, and the
     * removed parts must belong to the view. Delete requests, create requests and one view update
     * are then executed together, audited and committed. The caller's cache is updated only after
     * the commit.
     */
    private static ViewResourceWithAddedParts addRemoveChildrenInTransaction(Uri viewUri,
                                                                             Collection<Uri> itemVersionsToAdd,
                                                                             PinnedMode pinnedMode,
                                                                             Set<Uri> partsToRemove,
                                                                             ResourceCache resourceCache,
                                                                             ResourceTransaction transaction,
                                                                             int checkForCyclesMaxDepth) throws ProductDefinitionException,
                                                                                                         ResourceTransaction.CommitFailedException
    {
        ViewResource viewResource = ResourceUtils.getResource(viewUri, ViewResource.class);

        // A view that is still immutable at this point is refused. The automatic-checkout path
        // avoids this by passing in the view from its checkout result.
        if (viewResource.isImmutable())
        {
            throw new ProductDefinitionUserException(
                    Arrays.asList(new PdError(ErrorDefinition.CANNOT_MODIFY_SNAPSHOT_PRODUCT),
                                  new PdError(ErrorDefinition.CANNOT_MODIFY_AN_IMMUTABLE_OBJECT, viewUri.asUriString())));
        }

        // Private to this attempt, so part and item version data is reloaded on every retry.
        ResourceCache internalCache = new ResourceCache();

        if (!partsToRemove.isEmpty())
        {
            // Get the part resources to check they belong to the view.
            PartUtils.getPartResources(partsToRemove, internalCache);
        }

        if (!itemVersionsToAdd.isEmpty())
        {
            // get the new child item versions (all at once for performance)
            ResourceUtils.getResources(itemVersionsToAdd, ItemVersionResource.class, internalCache);

            // check new children not being added cyclically -- expensive
            if (checkForCyclesMaxDepth > 0)
            {
                // The item versions just loaded form the first level of the walk; deeper item
                // versions are added to the same cache.
                checkChildrenNotBeingAddedCyclically(viewResource, itemVersionsToAdd, internalCache, checkForCyclesMaxDepth);
            }
        }

        // Runs after the loads and the cycle check; a part outside the view fails the whole
        // attempt with a user error.
        if (!partsToRemove.isEmpty())
        {
            // Check the parts are members of the view
            checkPartsAreMembersOfView(viewResource.getItemVersion(), partsToRemove, viewResource);
        }

        // The same object as viewResource, used through the internal interface for the part-list
        // and audit changes.
        InternalViewResource internalViewResource = viewResource;

        // One listener for every request in this attempt; it gathers audit data that is written
        // after the requests run.
        AuditStorageRequestListener auditListener = new AuditStorageRequestListener();

        List<AbstractResourceRequest> requests = new ArrayList<>();

        // Removal also edits the view's in-memory part list before the view's update request is
        // built below.
        if (!partsToRemove.isEmpty())
        {
            // Request to remove the parts and corresponding part auditing
            requests.addAll(getRequestsToRemoveParts(internalViewResource, partsToRemove, internalCache, auditListener,
                                                     transaction));
        }

        // Get item versions and branches from the cache if they are there, or
        // get them from the facade.
        Map<Uri, Uri> tipItemVersionForBranch = Collections.emptyMap();
        // Tip versions are needed only by modes that may bind a part to the tip. The branch set
        // comes from every item version now in internalCache: the ones being added, plus any the
        // cycle check loaded. For PINNED the map stays empty, and the null lookup below is not
        // used by that mode.
        if (pinnedMode.equals(PinnedMode.UNPINNED) || pinnedMode.equals(PinnedMode.PINNED_IF_NOT_TIP_VERSION))
        {
            Set<Uri> branchUris = new HashSet<>();
            for (ItemVersionResource itemVersionResource : internalCache.getResources(ItemVersionResource.class))
            {
                branchUris.add(itemVersionResource.getBranch());
            }
            tipItemVersionForBranch = ItemVersionUtils.getTipItemVersionsForBranches(branchUris, internalCache);
        }

        List<CreateResourceRequest> createPartRequests = new ArrayList<>();
        List<PartResource> partResources = new ArrayList<>();
        List<PartAuditInfo> addedPartAuditInfos = new ArrayList<>();
        // Builds one new part per element, so a duplicate in itemVersionsToAdd produces a separate
        // part.
        for (Uri itemVersionUri : itemVersionsToAdd)
        {
            ItemVersionResource itemVersionResource = internalCache.getItemVersionResource(itemVersionUri);
            Uri tipItemVersion = tipItemVersionForBranch.get(itemVersionResource.getBranch());

            // Example with a branch whose tip is v5. Under PINNED_IF_NOT_TIP_VERSION, adding v3
            // gives a part pinned to v3 and adding v5 gives an unpinned part. Under UNPINNED, the
            // tip replaces the requested version, so adding v3 yields an unpinned part on v5.
            boolean pinned = false;
            if (pinnedMode.equals(PinnedMode.PINNED))
            {
                pinned = true;
            }
            else if (pinnedMode.equals(PinnedMode.UNPINNED))
            {
                // Reads the branch tip from internalCache and uses it in place of the requested
                // item version.
                itemVersionResource = internalCache.getItemVersionResource(tipItemVersion);
            }
            else if (pinnedMode.equals(PinnedMode.PINNED_IF_NOT_TIP_VERSION))
            {
                pinned = !itemVersionResource.getFrontsideUri().equals(tipItemVersion);
            }
            else
            {
                // Reached only by a mode not handled above; validation has already rejected
                // UNCHANGED.
                throw new IllegalArgumentException("Invalid pinnedMode"); //$NON-NLS-1$
            }

            // The cached associated item version and owning view feed part auditing, so they are
            // set before the audit info is read below.
            InternalPartResource partResource = new PartResource(itemVersionResource, pinned);
            partResource.setCachedAssociatedItemVersion(internalViewResource.getItemVersion());
            partResource.setCachedOwningView(viewUri);
            partResources.add((PartResource) partResource);

            CreateResourceRequest createPartRequest = new CreateResourceRequest(partResource, transaction, auditListener);
            requests.add(createPartRequest);
            createPartRequests.add(createPartRequest);

            PartAuditInfo partAuditInfo = partResource.getPartAuditInfo();
            if (partAuditInfo != null)
            {
                addedPartAuditInfos.add(partAuditInfo);
            }
        }
        // Add the added part audit info to the view resource for auditing.
        internalViewResource.setCachedAddedPartAuditInfo(addedPartAuditInfos);

        // IDs for all new parts are allocated in one call. Only afterwards are the parts' new URIs
        // read and added to the view's part list.
        CounterResource.allocateIdsForResources(new ArrayList<>(partResources));
        for(PartResource partResource : partResources)
        {
            internalViewResource.addPart(partResource.getFrontsideUriForNewResource());
        }
        
        // Update the view
        viewResource.setModified();
        // The view is marked modified and gets a contributor before its update request is built
        // from its current state.
        viewResource.addContributor();
        // The view update is queued after the delete and create requests.
        requests.add(new UpdateResourceRequest(viewResource, transaction, auditListener));

        // Execute the requests and audit
        ProductDefinitionUtils.executeResourceRequests(requests);
        // Audit records are written in the same transaction after the requests run, so they commit
        // or roll back with the changes.
        auditListener.writeAuditResources(transaction);

        // Commit the transaction
        transaction.commit();

        // Cache the updated/added/deleted resources
        if (resourceCache != null)
        {
            // Runs only after a successful commit, so a failed or retried attempt leaves the
            // caller's cache as it was. A null caller cache is skipped.
            resourceCache.addResource(viewResource);
            resourceCache.removeResourcesForUris(partsToRemove);
            resourceCache.addResources(partResources);
        }

        return new ViewResourceWithAddedParts(viewResource, partResources);
    }

    /**
     * Raises PART_NOT_IN_VIEW when any of parts is missing from the view's part list. Example:
     * parts {a, b} against view parts {a} leave {b}, so the technical message shows b alone; two
     * or more leftovers are shown in the set's string form. The user message names only the first
     * leftover part and the owner's title.
     */
    private static void checkPartsAreMembersOfView(Uri ownerItemVersionUri,
                                                   Collection<Uri> parts,
                                                   InternalViewResource viewResource) throws ProductDefinitionException
    {
        //Check the parts all belong to the view 
        Set<Uri> partsNotInView = new HashSet<>(parts);
        partsNotInView.removeAll(viewResource.getParts());
        if (!partsNotInView.isEmpty())
        {
            String productName = ""; //$NON-NLS-1$

            // The owner is fetched only when the check has failed. If that fetch throws, the
            // exception is logged and productName keeps its initial value, so the part error is
            // still raised.
            try
            {
                // The product name is only for the error message so a failure to get it is not fatal.
                ItemVersionResource owner = ResourceUtils.getResource(ownerItemVersionUri, ItemVersionResource.class);
                productName = owner.getTitleString();
            }
            catch (ProductDefinitionException exception)
            {
                // Log the exception so can be seen when investigating debugging problems
                exception.log();
            }

            String badParts = (partsNotInView.size() == 1 ? partsNotInView.iterator().next().toString()
                                                          : partsNotInView.toString());
            Uri firstPartUri = partsNotInView.iterator().next();
            throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.PART_NOT_IN_VIEW_FOR_USER,
                            Arrays.asList(productName, PartUtils.getChildProductNameForPart(firstPartUri))),
                                                               new PdError(ErrorDefinition.PART_NOT_IN_VIEW,
                            Arrays.asList(viewResource.getFrontsideUriForErrorReporting(), badParts))));
        }
    }

    /**
     * Breadth-first walk from newChildrenUris down through each item version's views, their parts
     * and the parts' bound item versions. A cycle is any visited item version whose item is the
     * item that owns view. newChildrenUris must already be in resourceCache. A bound item version
     * already in the cache is not queued, so versions seen at an earlier level, or loaded before
     * the call, are skipped.
     */
    private static void checkChildrenNotBeingAddedCyclically(InternalViewResource view,
                                                             Collection<Uri> newChildrenUris,
                                                             ResourceCache resourceCache,
                                                             int checkForCyclesMaxDepth) throws ProductDefinitionException
    {
        // Get the parent's item
        ItemVersionResource owningItemVersion = ResourceUtils.getResource(view.getItemVersion(), ItemVersionResource.class);
        // Cycles are matched by item, not by item version: any version of the owning item found
        // below the view counts as a cycle.
        Uri owningItemUriOfView = owningItemVersion.getItem();

        // Loop through the item versions and their children until:
        //   a) cycle detected
        //   b) no more children to process
        //   c) max depth reached
        Set<Uri> childrenUrisToProcess = new HashSet<>(newChildrenUris);
        int depth = 0;

        // depth counts the levels checked. Example with checkForCyclesMaxDepth 2: level 0 checks
        // the new children and collects their parts' bound item versions, then depth becomes 1 and
        // that level is loaded. Level 1 is checked, depth becomes 2, and the loop ends without
        // loading the next level. A depth of 0 never enters the loop.
        while (!childrenUrisToProcess.isEmpty() && depth < checkForCyclesMaxDepth)
        {
            Set<Uri> nextChildrenUrisToProcess = new HashSet<>();
            for (Uri childUri : childrenUrisToProcess)
            {
                ItemVersionResource child = resourceCache.getItemVersionResource(childUri);

                // It is a cycle if this child is an instance of the item that owns the view.
                Uri childItemUri = child.getItem();
                if (childItemUri.equals(owningItemUriOfView))
                {
                    throw new ProductDefinitionUserException(
                            Arrays.asList(new PdError(ErrorDefinition.PRODUCT_CANNOT_BE_CHILD_OF_ITSELF),
                                          new PdError(ErrorDefinition.ITEM_VERSION_CANNOT_BE_A_CHILD_OF_ITSELF,
                                                      child.getFrontsideUriForErrorReporting())));
                }

                // Get the views of the children and their parts
                Set<Uri> childViewUris = child.getViews();
                // Loads all of this child's views in one batch before they are read from the
                // cache.
                ResourceUtils.getResources(childViewUris, ViewResource.class, resourceCache);

                Set<Uri> childPartUris = new HashSet<>();
                for (Uri childViewUri : childViewUris)
                {
                    ViewResource childView = resourceCache.getViewResource(childViewUri);
                    childPartUris.addAll(childView.getParts());
                }

                // get the parts all at once for performance
                ResourceUtils.getResources(childPartUris, PartResource.class, resourceCache);

                // Look for parts with a bound item version
                for (Uri childPartUri : childPartUris)
                {
                    PartResource childPart = resourceCache.getPartResource(childPartUri);
                    Uri boundItemVersionUri = childPart.getBoundItemVersion();
                    // A part without a bound item version adds nothing to the next level.
                    if (boundItemVersionUri == null)
                    {
                        continue; // no bound item version
                    }

                    // Save the bound item version of the part for the next level
                    if (!resourceCache.containsResource(boundItemVersionUri))
                    {
                        nextChildrenUrisToProcess.add(boundItemVersionUri);
                    }
                }

                // Remove views and parts to free memory as they will not be needed further.
                resourceCache.removeResourcesForUris(childViewUris);
                // Views and parts are dropped after each child, but item versions stay, acting as
                // the visited set for the containsResource test above.
                resourceCache.removeResourcesForUris(childPartUris);
            }

            // Next depth
            depth++;
            // On the last level the next set is neither loaded nor assigned, and the loop then
            // ends on the depth test.
            if (depth < checkForCyclesMaxDepth)
            {
                // Get all the children item versions you need to process next -- all at once for performance
                childrenUrisToProcess = nextChildrenUrisToProcess;
                // Batch-loads the next level, which the following pass reads from the cache.
                ResourceUtils.getResources(childrenUrisToProcess, ItemVersionResource.class, resourceCache);
            }
        }
    }

    /**
     * Removes partsToRemove from the view's in-memory part list and returns one delete request per
     * part, with audit data attached. Every part must already be in resourceCache. The view's
     * removed-part audit info is replaced with the collected list. The returned list cannot be
     * modified, so callers copy it into their own request list.
     */
    private static List<AbstractResourceRequest> getRequestsToRemoveParts(InternalViewResource viewResource,
                                                                          Set<Uri> partsToRemove,
                                                                          ResourceCache resourceCache,
                                                                          AuditStorageRequestListener auditListener,
                                                                          ResourceTransaction transaction) throws ProductDefinitionException

    {
        // The view is changed first; the caller queues its update request afterwards, so the
        // removal reaches storage with that update.
        viewResource.removeParts(partsToRemove);

        List<AbstractResourceRequest> requests = new ArrayList<>();

        // Delete each part
        List<PartAuditInfo> removedPartAuditInfos = new ArrayList<>();
        for (Uri partUri : partsToRemove)
        {
            InternalPartResource partResource = resourceCache.getPartResource(partUri);

            PartAuditInfo partAuditInfo = partResource.getPartAuditInfo();
            if (partAuditInfo != null)
            {
                removedPartAuditInfos.add(partAuditInfo);
            }

            // for part auditing
            partResource.setCachedAssociatedItemVersion(viewResource.getItemVersion());
            // The owning item version and view are cached on the part for auditing the delete.
            partResource.setCachedOwningView(viewResource.getFrontsideUri());

            requests.add(new DeleteResourceRequest(partResource, transaction, auditListener, false));
        }
        // Add the removed part audit info to the view resource for auditing.
        viewResource.setCachedRemovedPartAuditInfo(removedPartAuditInfos);

        return Collections.unmodifiableList(requests);
    }

    /**
     * Moves parts from one view to another, checking out either owner whose view is immutable. The
     * cycle check against the target view runs first. The source view is then checked out with the
     * parts, which maps them onto the derived copy, and the target view is checked out with no
     * parts. moveParts runs with depth 0 and a non-null cache. The results are built from views
     * read back from that cache: the source first, then the target with its new parts.
     */
    static List<AbstractPdRdfResourceWithInfo<ViewResource>> movePartsWithAutomaticCheckout(Uri fromViewUri,
                                                                                            Collection<Uri> partUris,
                                                                                            CheckOutArguments fromOwnerCheckOutArguments,
                                                                                            Uri toViewUri,
                                                                                            PinnedMode pinnedMode,
                                                                                            CheckOutArguments toOwnerCheckOutArguments,
                                                                                            ResourceCache resourceCache) throws ProductDefinitionException
    {
        validateMoveArguments(fromViewUri, partUris, toViewUri, pinnedMode);

        if (fromOwnerCheckOutArguments == null)
        {
            throw new NullPointerException("null fromOwnerCheckOutArguments"); //$NON-NLS-1$
        }

        if (toOwnerCheckOutArguments == null)
        {
            throw new NullPointerException("null toOwnerCheckOutArguments"); //$NON-NLS-1$
        }

        // check parts not being added cyclically -- expensive
        int checkForCyclesMaxDepth = getAddChildCheckForCyclesMaximumDepth();
        // The parts are loaded into a fresh cache, and checkPartsNotBeingAddedCyclically turns
        // them into item versions before the walk.
        if (checkForCyclesMaxDepth > 0)
        {
            ViewResource toView = ResourceUtils.getResource(toViewUri, ViewResource.class);
            ResourceCache internalCache = new ResourceCache();

            // get the parts all at once for performance and next level
            ResourceUtils.getResources(partUris, PartResource.class, internalCache);
            checkPartsNotBeingAddedCyclically(toView, partUris, internalCache, checkForCyclesMaxDepth);
        }

        // If necessary, check out immutable from view and return a view and part URIs based the checked out from view.
        ParentItemVersionViewParts fromParentItemVersionViewParts = getViewAndPartsWithAutomaticCheckOut(fromViewUri,
                                                                                                         partUris,
                                                                                                         fromOwnerCheckOutArguments,
                                                                                                         resourceCache);

        // If necessary, check out immutable to view and return a view and part URIs based the checked out in view.
        ParentItemVersionViewParts toParentItemVersionViewParts = getViewAndPartsWithAutomaticCheckOut(toViewUri,
                                                                                                       Uri.EMPTY_SET,
                                                                                                       toOwnerCheckOutArguments,
                                                                                                       resourceCache);

        // Replaced when null, because movePartsInTransaction stores both updated views here and
        // the results below are read from it.
        ResourceCache internalCache = (resourceCache == null ? new ResourceCache() : resourceCache);

        ViewResourceWithAddedParts toViewResourceWithAddedParts = moveParts(fromParentItemVersionViewParts.getViewUri(),
                                                                            fromParentItemVersionViewParts.getPartUris(),
                                                                            toParentItemVersionViewParts.getViewUri(),
                                                                            pinnedMode,
                                                                            internalCache,
                                                                            0);

        List<AbstractPdRdfResourceWithInfo<ViewResource>> viewsWithParent = new ArrayList<>();
        // Both views are read back by their possibly derived URIs.
        AbstractPdRdfResourceWithInfo<ViewResource> fromViewWithInfo = new AbstractPdRdfResourceWithInfo<>(internalCache.getViewResource(fromParentItemVersionViewParts.getViewUri()),
                                                                                                           fromParentItemVersionViewParts);
        viewsWithParent.add(fromViewWithInfo);

        AbstractPdRdfResourceWithInfo<ViewResource> toViewWithInfo = new AbstractPdRdfResourceWithInfo<>(internalCache.getViewResource(toParentItemVersionViewParts.getViewUri()),
                                                                                                         toParentItemVersionViewParts);
        toViewWithInfo.setAddedPartResources(toViewResourceWithAddedParts.getAddedPartResources());
        viewsWithParent.add(toViewWithInfo);

        return viewsWithParent;
    }

    /**
     * A move needs at least one part and two different views. pinnedMode may be UNCHANGED here,
     * unlike for add/remove.
     */
    private static void validateMoveArguments(Uri fromViewUri,
                                              Collection<Uri> partUris,
                                              Uri toViewUri,
                                              PinnedMode pinnedMode)
    {
        if (fromViewUri == null)
        {
            throw new NullPointerException("null fromViewUri"); //$NON-NLS-1$
        }

        if (partUris == null)
        {
            throw new NullPointerException("null partUris"); //$NON-NLS-1$
        }

        if (partUris.isEmpty())
        {
            throw new IllegalArgumentException("empty partUris"); //$NON-NLS-1$
        }

        if (toViewUri == null)
        {
            throw new NullPointerException("null toViewUri"); //$NON-NLS-1$
        }

        if (pinnedMode == null)
        {
            throw new NullPointerException("null pinnedMode"); //$NON-NLS-1$
        }

        if (toViewUri.equals(fromViewUri))
        {
            throw new IllegalArgumentException("toViewUri cannot be the same as toViewUri"); //$NON-NLS-1$
        }
    }

    /**
     * Reads the cycle-check depth from the properties, so the check runs inside the transaction.
     */
    static ViewResourceWithAddedParts moveParts(Uri fromViewUri,
                                                Collection<Uri> partUris,
                                                Uri toViewUri,
                                                PinnedMode pinnedMode,
                                                ResourceCache resourceCache) throws ProductDefinitionException
    {
        return moveParts(fromViewUri, partUris, toViewUri, pinnedMode, resourceCache,
                         getAddChildCheckForCyclesMaximumDepth());
    }

    /**
     * Uses the same retry scheme as addRemoveChildren. A ProductDefinitionException rolls back and
     * aborts; a CommitFailedException rolls back and retries up to maxRetries times. The single
     * transaction is closed in the outer finally.
     */
    static ViewResourceWithAddedParts moveParts(Uri fromViewUri,
                                                Collection<Uri> partUris,
                                                Uri toViewUri,
                                                PinnedMode pinnedMode,
                                                ResourceCache resourceCache,
                                                int checkForCyclesMaxDepth) throws ProductDefinitionException
    {
        validateMoveArguments(fromViewUri, partUris, toViewUri, pinnedMode);

        ResourceTransaction transaction = new ResourceTransaction("move parts from view " + fromViewUri.asUriString() //$NON-NLS-1$
                                                                  + "to view " + toViewUri.asUriString()); //$NON-NLS-1$

        // loop attempting the transaction in case of transaction conflict
        int maxRetries = ProductDefinitionProperties.getMaxRetriesForTransactionConflict();
        int numberOfRetries = 0;
        try
        {
            while (true)
            {
                try
                {
                    // A fresh collector for each attempt, closed in the finally and filled only
                    // after a commit.
                    AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(resourceCache);

                    try
                    {
                        // Note: in the non-error case this throws CommitFailedException if transaction conflict
                        ViewResourceWithAddedParts toViewWithAddedParts = movePartsInTransaction(fromViewUri,
                                                                                                 partUris,
                                                                                                 toViewUri,
                                                                                                 pinnedMode,
                                                                                                 resourceCache,
                                                                                                 transaction,
                                                                                                 checkForCyclesMaxDepth);

                        // Fill the additional cached content that was not returned to the application earlier.
                        collector.fillAdditionalContent();

                        return toViewWithAddedParts;
                    }
                    finally
                    {
                        collector.close();
                    }
                }
                catch (ProductDefinitionException exception)
                {
                    // rollback and rethrow the exception
                    throw transaction.rollbackAndAbort(exception);
                }
                catch (ResourceTransaction.CommitFailedException exception)
                {
                    // special case of commit exception -- can attempt a retry
                    if (numberOfRetries >= maxRetries)
                    {
                        // Retried too many times
                        throw transaction.rollbackAndAbort(exception, numberOfRetries);
                    }

                    // perform another retry
                    numberOfRetries++;
                    // Rolls back before the next attempt re-reads both views and the parts.
                    transaction.rollback();
                }
            }
        }
        finally
        {
            transaction.close();
        }
    }

    /**
     * Performs one attempt of a move. Both views and all the parts are fetched in one batch, both
     * views must be mutable, the parts must belong to the source view, and the cycle check runs
     * against the target unless depth is 0. Each part is deleted from the source, and a copy whose
     * pin state follows pinnedMode is created in the target. IDs are then allocated and both views
     * updated. All requests run together, audit records are written and the transaction commits
     * before the caller's cache is touched.
     */
    private static ViewResourceWithAddedParts movePartsInTransaction(Uri fromViewUri,
                                                                     Collection<Uri> partUris,
                                                                     Uri toViewUri,
                                                                     PinnedMode pinnedMode,
                                                                     ResourceCache resourceCache,
                                                                     ResourceTransaction transaction,
                                                                     int checkForCyclesMaxDepth) throws ProductDefinitionException,
                                                                                                 ResourceTransaction.CommitFailedException
    {

        ResourceCache internalCache = new ResourceCache();
        // Views first, then parts, all in one list, so a single execute call fetches everything.
        List<GetResourceRequest> getRequests = new ArrayList<>();
        // Get a list of get requests for the from and to views
        getRequests.addAll(GetResourceRequest.getGetResourceRequests(Arrays.asList(fromViewUri, toViewUri), ViewResource.class));

        // Get a list of get requests for the parts 
        getRequests.addAll(GetResourceRequest.getGetResourceRequests(partUris, PartResource.class));

        // Execute the requests and add the resources to internal cache
        ProductDefinitionUtils.executeResourceRequests(getRequests);
        // Every fetched resource goes into the private cache, and later steps read views and parts
        // only from there.
        for (GetResourceRequest getRequest : getRequests)
        {
            internalCache.addResource(getRequest.getResource());
        }

        // Get the views from the internal cache
        InternalViewResource fromViewResource = internalCache.getViewResource(fromViewUri);
        // A move edits both views in place, so either one being immutable fails the attempt.
        if (fromViewResource.isImmutable())
        {
            throw new ProductDefinitionUserException(
                    Arrays.asList(new PdError(ErrorDefinition.CANNOT_MODIFY_SNAPSHOT_PRODUCT),
                                  new PdError(ErrorDefinition.CANNOT_MODIFY_AN_IMMUTABLE_OBJECT, fromViewUri.asUriString())));
        }

        InternalViewResource toViewResource = internalCache.getViewResource(toViewUri);
        if (toViewResource.isImmutable())
        {
            throw new ProductDefinitionUserException(
                    Arrays.asList(new PdError(ErrorDefinition.CANNOT_MODIFY_SNAPSHOT_PRODUCT),
                                  new PdError(ErrorDefinition.CANNOT_MODIFY_AN_IMMUTABLE_OBJECT, toViewUri.asUriString())));
        }

        // Check the parts belong to the from view
        checkPartsAreMembersOfView(fromViewResource.getItemVersion(), partUris, fromViewResource);

        // Check the new parts are not being added cyclically -- expensive
        checkPartsNotBeingAddedCyclically(toViewResource, partUris, internalCache, checkForCyclesMaxDepth);

        // One listener gathers audit data for every delete, create and update in this attempt.
        AuditStorageRequestListener auditListener = new AuditStorageRequestListener();

        List<AbstractResourceRequest> requests = new ArrayList<>();

        // Request to remove parts from the from view
        requests.addAll(getRequestsToRemoveParts(fromViewResource, new HashSet<>(partUris), internalCache, auditListener,
                                                 transaction));

        // Request to add parts to the to view
        // Get item versions and branches from the cache if they are there, or
        // get them from the facade.
        Map<Uri, Uri> tipItemVersionForBranch = Collections.emptyMap();
        // UNPINNED and PINNED_IF_NOT_TIP_VERSION need the tip of every moved part's branch.
        if (pinnedMode.equals(PinnedMode.UNPINNED) || pinnedMode.equals(PinnedMode.PINNED_IF_NOT_TIP_VERSION))
        {
            Set<Uri> branchUris = new HashSet<>();
            for (Uri partUri : partUris)
            {
                PartResource partResource = internalCache.getPartResource(partUri);
                branchUris.add(partResource.getBranch());
            }
            tipItemVersionForBranch = ItemVersionUtils.getTipItemVersionsForBranches(branchUris, internalCache);
        }
        else if (pinnedMode.equals(PinnedMode.UNCHANGED))
        {
            // if one of the parts is not pinned -- need the tip version
            Set<Uri> branchUris = new HashSet<>();
            // Under UNCHANGED only unpinned parts are rebound to their branch tip, so pinned
            // parts' branches are left out of the lookup.
            for (Uri partUri : partUris)
            {
                PartResource partResource = internalCache.getPartResource(partUri);
                if (partResource.isPinned())
                {
                    continue; // a pinned part 
                }
                branchUris.add(partResource.getBranch());
            }
            tipItemVersionForBranch = ItemVersionUtils.getTipItemVersionsForBranches(branchUris, internalCache);
        }

        List<CreateResourceRequest> createPartRequests = new ArrayList<>();
        List<PartResource> newPartResources = new ArrayList<>();
        List<PartAuditInfo> addedPartAuditInfos = new ArrayList<>();
        // The original part is deleted and a copy created, so the moved part becomes a new
        // resource in the target view, starting from the original's fields.
        for (Uri partUri : partUris)
        {
            PartResource partResource = internalCache.getPartResource(partUri);
            Uri tipItemVersion = tipItemVersionForBranch.get(partResource.getBranch());

            // Create the new part resource by copying the part resource
            InternalPartResource newPartResource = partResource.copyResource(PartResource.class);
            newPartResource.setEquivalenceId();

            if (pinnedMode.equals(PinnedMode.PINNED))
            {
                newPartResource.setPinned(true);
            }
            else if (pinnedMode.equals(PinnedMode.UNPINNED))
            {
                newPartResource.setPinned(false);
                // An unpinned copy is rebound to the branch tip read from internalCache, even if
                // the original was bound to an older version.
                newPartResource.setBoundItemVersion(internalCache.getItemVersionResource(tipItemVersion));
            }
            else if (pinnedMode.equals(PinnedMode.PINNED_IF_NOT_TIP_VERSION))
            {
                // Pinned unless the part is already bound to the tip. Example with tip v5: a part
                // on v3 stays pinned to v3, while a part on v5 becomes unpinned and is rebound to
                // the tip resource.
                boolean pinned = !tipItemVersion.equals(partResource.getBoundItemVersion());
                newPartResource.setPinned(pinned);
                if (!pinned)
                {
                    // Set the bound item version in repository if now unpinned 
                    newPartResource.setBoundItemVersion(internalCache.getItemVersionResource(tipItemVersion));
                }
            }
            else if (pinnedMode.equals(PinnedMode.UNCHANGED))
            {
                // The copy keeps the original pin flag; only an unpinned copy is rebound to the
                // current tip.
                if (!newPartResource.isPinned())
                {
                    // Set the bound item version in repository if unpinned 
                    newPartResource.setBoundItemVersion(internalCache.getItemVersionResource(tipItemVersion));
                }
            }

            // The target's owning item version and view are cached on the copy for auditing the
            // create.
            newPartResource.setCachedAssociatedItemVersion(toViewResource.getItemVersion());
            newPartResource.setCachedOwningView(toViewUri);
            newPartResources.add((PartResource) newPartResource);

            CreateResourceRequest createPartRequest = new CreateResourceRequest(newPartResource, transaction, auditListener);
            requests.add(createPartRequest);
            createPartRequests.add(createPartRequest);

            PartAuditInfo partAuditInfo = newPartResource.getPartAuditInfo();
            if (partAuditInfo != null)
            {
                addedPartAuditInfos.add(partAuditInfo);
            }
        }
        // Add the added part audit info to the view resource for auditing.
        toViewResource.setCachedAddedPartAuditInfo(addedPartAuditInfos);
        
        // IDs for all copies are allocated in one call, before their URIs are read and added to
        // the target view.
        CounterResource.allocateIdsForResources(new ArrayList<>(newPartResources));
        
        for(PartResource partResource : newPartResources)
        {
            toViewResource.addPart(partResource.getFrontsideUriForNewResource());
        }
        
        // Update the views
        fromViewResource.setModified();
        fromViewResource.addContributor();

        toViewResource.setModified();
        toViewResource.addContributor();

        // The source update, then the target update, are queued after all the deletes and creates.
        requests.add(new UpdateResourceRequest(fromViewResource, transaction, auditListener));
        requests.add(new UpdateResourceRequest(toViewResource, transaction, auditListener));

        // Execute the requests and audit
        ProductDefinitionUtils.executeResourceRequests(requests);
        // Audit records are written inside the same transaction after the requests run.
        auditListener.writeAuditResources(transaction);

        // Commit the transaction
        transaction.commit();

        // Cache the updated/added/deleted resources
        if (resourceCache != null)
        {
            // Done only after the commit: both views are cached, the moved originals are removed
            // and the copies are added.
            resourceCache.addResource(fromViewResource);
            resourceCache.addResource(toViewResource);

            resourceCache.removeResourcesForUris(partUris);
            resourceCache.addResources(newPartResources);
        }

        return new ViewResourceWithAddedParts((ViewResource) toViewResource, newPartResources);
    }

    /**
     * Turns the moved parts into the item versions they would make children of the target view.
     * For each part this is its bound item version or, when it has none, the tip of its branch
     * from its item resource. These are batch-loaded into resourceCache and passed to
     * checkChildrenNotBeingAddedCyclically. Every part must already be in resourceCache, and a
     * depth of 0 returns at once.
     */
    private static void checkPartsNotBeingAddedCyclically(InternalViewResource view,
                                                          Collection<Uri> partUris,
                                                          ResourceCache resourceCache,
                                                          int checkForCyclesMaxDepth) throws ProductDefinitionException
    {
        if (checkForCyclesMaxDepth == 0)
        {
            return; // no checking required -- performance optimization
        }

        // Get the bound item versions for the new children
        Set<Uri> childItemVersionUris = new HashSet<>();
        for (Uri partUri : partUris)
        {
            PartResource part = resourceCache.getPartResource(partUri);
            Uri boundItemVersionUri = part.getBoundItemVersion();
            if (boundItemVersionUri != null)
            {
                childItemVersionUris.add(boundItemVersionUri);
            }
            else
            {
                // Get the tip version of the part's branch.
                InternalItemResource item = ResourceUtils.getResource(part.getItem(), ItemResource.class);
                Branch branch = item.getBranch(part.getBranch());
                childItemVersionUris.add(branch.getTipItemVersion());
            }
        }

        // Get the children item versions all at once for performance
        ResourceUtils.getResources(childItemVersionUris, ItemVersionResource.class, resourceCache);
        checkChildrenNotBeingAddedCyclically(view, childItemVersionUris, resourceCache, checkForCyclesMaxDepth);
    }

    /**
     * Reads add.child.check.cycle.max.depth and returns it as a non-negative level count; 0 turns
     * cycle checks off. A negative, non-numeric or missing value becomes INVALID_PROPERTY_VALUE,
     * carrying the raw value and the property name; Integer.parseInt throws NumberFormatException
     * for null.
     */
    private static int getAddChildCheckForCyclesMaximumDepth() throws ProductDefinitionException
    {
        String value = ProductDefinitionProperties.getInstance().getProperty("add.child.check.cycle.max.depth"); //$NON-NLS-1$
        try
        {
            int maxDepth = Integer.parseInt(value);
            if (maxDepth < 0)
            {
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INVALID_PROPERTY_VALUE, Arrays.asList(value,
                                                                                                                               "add.child.check.cycle.max.depth"))); //$NON-NLS-1$
            }
            return maxDepth;
        }
        catch (NumberFormatException e)
        {
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INVALID_PROPERTY_VALUE, Arrays.asList(value,
                                                                                                                           "add.child.check.cycle.max.depth"))); //$NON-NLS-1$
        }
    }

    /**
     * Pairs an updated view with the part resources created in it. Both must be non-null, and the
     * list is stored as the reference passed in.
     */
    static class ViewResourceWithAddedParts
    {
        private ViewResource viewResource;
        private List<PartResource> partResources;

        ViewResourceWithAddedParts(ViewResource viewResource,
                                   List<PartResource> partResources)
        {
            if (viewResource == null)
            {
                throw new NullPointerException("null viewResource"); //$NON-NLS-1$
            }
            if (partResources == null)
            {
                throw new NullPointerException("null partResources"); //$NON-NLS-1$
            }
            this.viewResource = viewResource;
            this.partResources = partResources;
        }

        ViewResource getViewResource()
        {
            return viewResource;
        }

        List<PartResource> getAddedPartResources()
        {
            return partResources;
        }
    }
}
