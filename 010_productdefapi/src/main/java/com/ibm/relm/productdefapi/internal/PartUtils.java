package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.AbstractPdRdfResourceWithInfo;
import com.ibm.relm.productdefapi.CheckOutArguments;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.ViewResource;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for operations on part resources.
 */
final class PartUtils {
  /**
   * Shown to users in error messages whenever a product name cannot be determined. Name lookups
   * never return null or throw.
   */
  private static final  String UNKNOWN_PRODUCT_NAME_FOR_PART = "?"; //$NON-NLS-1$

  /**
   * Throwing here also blocks instantiation through reflection.
   */
  private PartUtils() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Do not instantiate"); //$NON-NLS-1$
  }

  /**
   * Updates the bound item version for the parts to the tip version of their branches.
   Both <code>partResources</code>
   * and <code>resourceCache</code> must be non-null.
   * @param partResources Part resources (must be non-null).
   * @param existingPartModels True if the part resource models contain data, false if they are empty.
   * @param resourceCache Resource cache used to store additional data obtained during the update (must be non-null).
   * @throws ProductDefinitionException Thrown if there is an error.
   */
  static void updatePartsToUseTipVersions(Collection<PartResource> partResources, boolean existingPartModels, ResourceCache resourceCache)
      throws ProductDefinitionException {
    if (partResources == null) throw new NullPointerException("null partResources"); //$NON-NLS-1$
    if (resourceCache == null) throw new NullPointerException("null resourceCache"); //$NON-NLS-1$

    // The cached owning view and item version are refreshed only when the models already hold
    // data. Empty models skip the view query.
    if (existingPartModels) {
      updateCachedViewAndAssociatedItemVersionForParts(partResources);
    }

    /* Find the tip version of all the branches referenced by the parts */
    Map<Uri, Uri> tipItemVersionForBranch = ItemVersionUtils.getTipItemVersionsForBranches(getBranchUrisForParts(partResources), resourceCache);

    for (PartResource partResource: partResources) {
      Uri tipVersion = tipItemVersionForBranch.get(partResource.getBranch());
      ItemVersionResource tipItemVersionResource = resourceCache.getItemVersionResource(tipVersion);
      partResource.setBoundItemVersion(tipItemVersionResource);
    }
  }

  /**
   * Use a version of an item on a part. The part may be unpinned (using the tip version) or pinned
   to a specific item version.
   Unpinned parts always get the latest changes made to them.
   * @param partUri URI of the part (required).
   * @param itemVersionUri URI of the item version (optional - required if <code>pinnedMode</code>
   {@link PinnedMode#PINNED} or
   * {@link PinnedMode#PINNED_IF_NOT_TIP_VERSION}).
   * @param pinnedMode Indicates whether the part should be pinned to the specified item version or used without
   pinning it to an item version (required).
   * @param resourceCache If non-null, the updated part is added to the resource cache.
   * @return The new part resource.
   * @throws ProductDefinitionException Thrown if there is an error setting the item version on the part.
   */
  static PartResource useVersion(Uri partUri, Uri itemVersionUri, PinnedMode pinnedMode, ResourceCache resourceCache) throws ProductDefinitionException {
    if (partUri == null) throw new NullPointerException("null partUri"); //$NON-NLS-1$
    if (pinnedMode == null) throw new NullPointerException("null pinnedMode"); //$NON-NLS-1$

    int maxIfMatchAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();
    int numberOfIfMatchAttempts = 0;

    int maxCommitRetries = ProductDefinitionProperties.getMaxRetriesForTransactionConflict();
    int numberOfCommitRetries = 0;

    ResourceTransaction transaction = new ResourceTransaction("useVersion " + partUri.asUriString()); //$NON-NLS-1$
    try {
      while (true) {
        // Reset on every pass so the catch blocks can tell a failure that happened before the
        // update request was built from one the server answered.
        UpdateResourceRequest updateRequest = null;
        try {
          /* Load the resources */
          PartResource partResource = getPartResource(partUri);
          if (partResource.isImmutable()) {
            // An immutable part belongs to a snapshot product. The user-facing error names the
            // owner product and is followed by a detailed error carrying the part URI.
            throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.CANNOT_MODIFY_SNAPSHOT_PRODUCT, getOwnerProductNameForPart(partUri)),
                new PdError(ErrorDefinition.CANNOT_MODIFY_AN_IMMUTABLE_OBJECT, partResource.getFrontsideUriForErrorReporting())));
          }

          /* Get the specified item version, if required */
          ItemVersionResource itemVersionResource = null;
          if (itemVersionUri != null) {
            itemVersionResource = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
          }

          /* Find the view owning the part and the item version associated with the view, and ensure they are in the cache on the part */
          updateCachedViewAndAssociatedItemVersionForParts(Collections.singleton(partResource));

          /*
           * Determine the branch for the changed part, which will be the branch from the item version if one is
           * specified, or else the branch for the part.
           */
          Uri newBranchUri = partResource.getBranch();
          // A supplied item version may sit on a different branch from the part. In that case the
          // tip is looked up on the item version's branch.
          if (itemVersionResource != null) {
            newBranchUri = itemVersionResource.getBranch();
          }

          /*
           * Find the tip version for the branch, if the part is not pinned or will not be pinned after the changes
           * have been made.
           */
          ItemVersionResource tipItemVersionResource = null;
          // The tip is needed only for modes that may end up unpinned. PINNED and UNCHANGED never
          // look it up.
          if (pinnedMode.equals(PinnedMode.UNPINNED) || pinnedMode.equals(PinnedMode.PINNED_IF_NOT_TIP_VERSION)) {
            // Tip lookups go into a throwaway cache. The only thing taken from it is the tip item
            // version resource for the single branch.
            ResourceCache internalCache = new ResourceCache();
            Map<Uri, Uri> tipItemVersionForBranch = ItemVersionUtils.getTipItemVersionsForBranches(Collections.singleton(newBranchUri), internalCache);
            tipItemVersionResource = internalCache.getItemVersionResource(tipItemVersionForBranch.get(newBranchUri));
          }

          /* Set the new item version for the part, if required. If pinned, set the bound item version. */
          if (pinnedMode.equals(PinnedMode.PINNED)) {
            partResource.setPinned(true);
            partResource.setBoundItemVersion(itemVersionResource);
          } else if (pinnedMode.equals(PinnedMode.UNPINNED)) {
            partResource.setPinned(false);
            partResource.setBoundItemVersion(tipItemVersionResource);
          } else if (pinnedMode.equals(PinnedMode.PINNED_IF_NOT_TIP_VERSION)) {
            // The chosen item version is bound in both outcomes. Only the pinned flag depends on
            // whether it equals the branch tip, which is compared by frontside URI.
            boolean isTip = tipItemVersionResource.getFrontsideUri().equals(itemVersionUri);

            /*
             * Put the part into pinned mode if the specified item version is not the tip version for the branch,
             * otherwise unpin it. The specified item version becomes the bound item version in both cases.
             */
            partResource.setPinned(isTip ? false : true);
            partResource.setBoundItemVersion(itemVersionResource);
          } else if (pinnedMode.equals(PinnedMode.UNCHANGED)) {
            // UNCHANGED keeps the pinned flag as it is and replaces only the bound item version.
            partResource.setBoundItemVersion(itemVersionResource);
          }

          /* Add the changes to the transaction */
          partResource.setModified();
          partResource.addContributor();

          AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
          updateRequest = new UpdateResourceRequest(partResource, transaction, auditListener);

          ProductDefinitionUtils.executeResourceRequest(updateRequest);

          /* Storage of the resource succeeded, so store the audit record for the change */
          auditListener.writeAuditResources(transaction);

          transaction.commit();

          /* Add the new resources to the cache */
          if (resourceCache != null) {
            AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(resourceCache);
            try {
              // The part is added while the collector is open so that the extra content it gathers
              // relates to this part. The finally block closes the collector even if filling
              // fails.
              resourceCache.addResource(partResource);
              collector.fillAdditionalContent();
            } finally {
              collector.close();
            }
          }
          return partResource;
        } catch (ProductDefinitionException exception) {
          /* If any error other than an if-match failure, throw the exception */
          if (updateRequest == null) {
            // The failure happened before an update request existed, for example the
            // immutable-part check or a missing item version. It is never a precondition failure,
            // so it is not retried.
            throw transaction.rollbackAndAbort(exception);
          } else if (!updateRequest.hasResponse()) {
            // The request was built but got no response, so there is no status code to tell
            // whether this was an If-Match conflict.
            throw transaction.rollbackAndAbort(exception);
          } else {
            int statusCode = updateRequest.getResponseStatusCode();
            // 412 is the HTTP status for a failed If-Match precondition. Only that case loops
            // back: the part is reloaded and the change is applied again on the newer stored
            // state. Any other status aborts.
            if (statusCode != 412) {
              throw transaction.rollbackAndAbort(exception);
            } else {
              ++numberOfIfMatchAttempts;
              // The count includes the first failure. With a maximum of 3, the third 412 aborts,
              // so at most three update attempts are made.
              if (numberOfIfMatchAttempts >= maxIfMatchAttempts) {
                throw transaction.rollbackAndAbort(exception);
              }
            }
          }
        } catch (ResourceTransaction.CommitFailedException exception) {
          // The comparison is strict and the counter is incremented after the check. With a
          // maximum of 3, the fourth commit failure still retries and the fifth aborts.
          if (numberOfCommitRetries > maxCommitRetries) {
            // rollbackAndAbort returns the exception to throw, with the retry count attached.
            throw transaction.rollbackAndAbort(exception, numberOfCommitRetries);
          }
          ++numberOfCommitRetries;
        }
      }
    } finally {
      // Runs on every exit: after a successful commit, after an abort, and after an unexpected
      // runtime exception.
      transaction.close();
    }
  }

  /**
   * Obtains the specified part resource.
   * @param partUri URI of the part resource (must be non-null).
   * @return The part resource.
   * @throws ProductDefinitionUserException Thrown if the part is not in this view.
   * @throws ProductDefinitionException Thrown if there is an error.
   */
  private static PartResource getPartResource(Uri partUri) throws ProductDefinitionException {
    PartResource partResource;
    try {
      partResource = ResourceUtils.getResource(partUri, PartResource.class);
    } catch(ProductDefinitionException exception) {
      /* Only translate Resource does not exist */
      if (ErrorDefinition.RESOURCE_DOES_NOT_EXIST.equals(exception.getFirstInternalErrorDefinition())) {
        /* Report the owner and child product names for the part */
        throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.PART_NOT_IN_VIEW_FOR_USER, Arrays.asList(
            getOwnerProductNameForPart(partUri), getChildProductNameForPart(partUri))), exception.getFirstInternalError()));
      } else {
        // Errors other than a missing resource propagate unchanged.
        throw exception;
      }
    }
    return partResource;
  }

  /**
   * Gets the specified part resources.
   @param partUris Uris of the parts (must be non-null).
   * @param resourceCache Cache used to store resources (must be non-null).
   * @throws ProductDefinitionUserException Thrown if a part is not in this view.
   * @throws ProductDefinitionException Thrown if there is an error.
   */
  static void getPartResources(Collection<Uri> partUris, ResourceCache resourceCache) throws ProductDefinitionException {
    // All parts are fetched in one batch. A single missing part fails the whole call, and the
    // parts already fetched are not added to the cache.
    List<GetResourceRequest> getRequests = GetResourceRequest.getGetResourceRequests(partUris, PartResource.class);
    try {
      ProductDefinitionUtils.executeResourceRequests(getRequests);
      for (GetResourceRequest getRequest: getRequests) {
        resourceCache.addResource(getRequest.getPartResource());
      }
    } catch (ProductDefinitionException exception) {
      /* Only translate Resource does not exist */
      if (ErrorDefinition.RESOURCE_DOES_NOT_EXIST.equals(exception.getFirstInternalErrorDefinition())) {
        /* Find one of the parts that was not found */
        Uri partUri = null;
        for (GetResourceRequest getRequest: getRequests) {
          // A 404 marks a part that was not found. Only the first one is named in the error. If no
          // request shows 404, both product names stay "?".
          if (getRequest.getResponseStatusCode() == 404) {
            partUri = getRequest.getFrontsideUri();
            break;
          }
        }

        /* Report the owner and child product names for the part, if one was found */
        String ownerProductname = UNKNOWN_PRODUCT_NAME_FOR_PART;
        String childProductName = UNKNOWN_PRODUCT_NAME_FOR_PART;
        if (partUri != null) {
          ownerProductname = getOwnerProductNameForPart(partUri);
          childProductName = getChildProductNameForPart(partUri);
        }
        throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.PART_NOT_IN_VIEW_FOR_USER, Arrays.asList(
            ownerProductname, childProductName)), exception.getFirstInternalError()));
      } else {
        throw exception;
      }
    }
  }

  /**
   * Use a version of an item on a part. The part may be unpinned (using the tip version) or pinned
   to a specific item version.
   Unpinned parts always get the latest changes made to them.
   * This uses automatic check-out to create a new view and parts.
   * @param partUri URI of the part (required).
   * @param itemVersionUri URI of the item version (optional - required if <code>pinnedMode</code>
   {@link PinnedMode#PINNED} or
   * {@link PinnedMode#PINNED_IF_NOT_TIP_VERSION}).
   * @param pinnedMode Indicates whether the part should be pinned to the specified item version or used without
   pinning it to an item version (required).
   * @param ownerCheckOutArguments Arguments for the automatic check-out to perform for the owner of the part
   (required).
   * @param resourceCache If non-null, the updated part is added to the resource cache.
   * @return New part resource (can be accessed via the returned
   {@link AbstractPdRdfResourceWithInfo#getUpdatedPartResource()}).
   * @throws ProductDefinitionException Thrown if there is an error.
   */
  static AbstractPdRdfResourceWithInfo<PartResource> useVersionWithAutomaticCheckOut(Uri partUri, Uri itemVersionUri,
      PinnedMode pinnedMode, CheckOutArguments ownerCheckOutArguments, ResourceCache resourceCache) throws ProductDefinitionException {
    if (partUri == null) throw new NullPointerException("null partUri"); //$NON-NLS-1$
    if (pinnedMode == null) throw new NullPointerException("null pinnedMode"); //$NON-NLS-1$
    // An owner item version URI is needed to locate the view that holds the part.
    if (ownerCheckOutArguments == null) throw new NullPointerException("null parentCheckOutArguments"); //$NON-NLS-1$

    ItemVersionResource itemVersionResource = ResourceUtils.getResource(ownerCheckOutArguments.getItemVersionUri(),
        ItemVersionResource.class);

    /* Find the view of the owner item version that contains the part */
    ViewResource viewResource = getOwnerViewResourceForPart(itemVersionResource, partUri);

    // This may check out a new item version and view for the owner. The part is then changed in
    // that checked-out copy.
    ParentItemVersionViewParts parentItemVersionViewParts = ViewUtils.getViewAndPartsWithAutomaticCheckOut(viewResource,
        Collections.singleton(partUri), ownerCheckOutArguments, resourceCache);

    /* Change the part */
    PartResource partResource = useVersion(parentItemVersionViewParts.getPartUris().iterator().next(), itemVersionUri,
        pinnedMode, resourceCache);

    AbstractPdRdfResourceWithInfo<PartResource> partResourceWithInfo = new AbstractPdRdfResourceWithInfo<PartResource>(
        partResource, parentItemVersionViewParts);
    partResourceWithInfo.setUpdatedPartResource(partResource);

    return partResourceWithInfo;
  }

  /**
   * Obtains the owner view resource of the specified part that is contained in the specified item version resource.
   @param itemVersionResource Resource of the item version that owns the part (must be non-null).
   * @param partUri URI of the part (must be non-null).
   * @return The view resource for the part.
   * @throws ProductDefinitionUserException Thrown if the part is not one of the views in the item version.
   * @throws ProductDefinitionException Thrown if there is an error.
   */
  static ViewResource getOwnerViewResourceForPart(ItemVersionResource itemVersionResource, Uri partUri)
      throws ProductDefinitionException {
    /* Find the view owning the part, and also validate that the part does belong to this item version */
    for (Uri viewUri: itemVersionResource.getViews()) {
      // Views are loaded one at a time. The first view whose parts include the URI is returned,
      // which also confirms that the part belongs to this item version.
      ViewResource viewResource = ResourceUtils.getResource(viewUri, ViewResource.class);
      if (viewResource.getParts().contains(partUri)) {
        return viewResource;
      }
    }

    /* Part does not belong to the view */
    throw new ProductDefinitionUserException(Arrays.asList(
        new PdError(ErrorDefinition.PART_NOT_IN_VIEW_FOR_USER, Arrays.asList(itemVersionResource.getTitleString(),
            getChildProductNameForPart(partUri))),
        new PdError(ErrorDefinition.PART_NOT_OWNED_BY_ITEM_VERSION, Arrays.asList(partUri.asUriString(),
            itemVersionResource.getFrontsideUriForErrorReporting()))));
  }

  /**
   * Sets the pinned status of the part.
   * This uses automatic check-out to create a new view and parts if required.
   * <p>
   * Sets the pinned status of the part, creating parent item version and view if required. If changing the pinned mode
   from pinned to unpinned,
   * the item version for the part is changed to the tip version of the branch for the part. When pinned mode is changed
   from unpinned to pinned,
   * the part is left with the current bound item version, but no longer will change with any versions of the item or the
   branch.
   * @param partUri URI of the part (required).
   * @param pinned True if part is pinned, false if is not pinned (pinned parts retain a specific item version,
   unpinned parts float with the tip
   * version of branch).
   * @param ownerCheckOutArguments Arguments for the automatic check-out to perform for the owner of the part
   (required).
   * @param resourceCache If non-null, the updated part is added to the resource cache.
   * @return New part resource (can be accessed via the returned
   {@link AbstractPdRdfResourceWithInfo#getUpdatedPartResource()}).
   * @throws ProductDefinitionException Thrown if there is an error.
   */
  static AbstractPdRdfResourceWithInfo<PartResource> setPinnedWithAutomaticCheckOut(Uri partUri, boolean pinned,
      CheckOutArguments ownerCheckOutArguments, ResourceCache resourceCache) throws ProductDefinitionException {
    if (partUri == null) throw new NullPointerException("null partUri"); //$NON-NLS-1$
    if (ownerCheckOutArguments == null) throw new NullPointerException("null parentCheckOutArguments"); //$NON-NLS-1$

    ItemVersionResource itemVersionResource = ResourceUtils.getResource(ownerCheckOutArguments.getItemVersionUri(),
        ItemVersionResource.class);

    /* Find the view of the owner item version that contains the part */
    ViewResource viewResource = getOwnerViewResourceForPart(itemVersionResource, partUri);

    ParentItemVersionViewParts parentItemVersionViewParts = ViewUtils.getViewAndPartsWithAutomaticCheckOut(viewResource,
        Collections.singleton(partUri), ownerCheckOutArguments, resourceCache);

    /* Pin or unpin the part */
    PartResource partResource = setPinned(parentItemVersionViewParts.getPartUris().iterator().next(), pinned,
        resourceCache);

    AbstractPdRdfResourceWithInfo<PartResource> partResourceWithInfo = new AbstractPdRdfResourceWithInfo<PartResource>(
        partResource, parentItemVersionViewParts);
    partResourceWithInfo.setUpdatedPartResource(partResource);

    return partResourceWithInfo;
  }

  /**
   * Sets the pinned status of the part.
   * <p>
   * Sets the pinned status of the part. If changing the pinned mode from pinned to unpinned,
   * the item version for the part is changed to the tip version of the branch for the part. When pinned mode is changed
   from unpinned to pinned,
   * the part is left with the current bound item version, but no longer will change with any versions of the item or the
   branch.
   * @param partUri URI of the part (required).
   * @param pinned True if part is pinned, false if is not pinned (pinned parts retain a specific item version,
   unpinned parts float with the tip
   * version of branch).
   * @param resourceCache If non-null, the updated part is added to the resource cache.
   * @return The part resource.
   * @throws ProductDefinitionException Thrown if there is an error.
   */
  static PartResource setPinned(Uri partUri, boolean pinned, ResourceCache resourceCache) throws ProductDefinitionException {
    if (partUri == null) throw new NullPointerException("null partUri"); //$NON-NLS-1$

    ResourceTransaction transaction = new ResourceTransaction("Set pinned part " + partUri.asUriString()); //$NON-NLS-1$

    int maxIfMatchAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();
    int numberOfIfMatchAttempts = 0;

    int maxCommitRetries = ProductDefinitionProperties.getMaxRetriesForTransactionConflict();
    int numberOfCommitRetries = 0;

    try {
      while (true) {
        UpdateResourceRequest updateRequest = null;
        try {
          /* Load the resources */
          PartResource partResource = getPartResource(partUri);

          if (partResource.isImmutable()) {
            throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.CANNOT_MODIFY_SNAPSHOT_PRODUCT, getOwnerProductNameForPart(partUri)),
                new PdError(ErrorDefinition.CANNOT_MODIFY_AN_IMMUTABLE_OBJECT, partResource.getFrontsideUriForErrorReporting())));
          }

          /* Find the view owning the part and the item version associated with the view, and ensure they are in the cache on the part */
          updateCachedViewAndAssociatedItemVersionForParts(Collections.singleton(partResource));

          boolean currentlyPinned = partResource.isPinned();
          // When the flag already matches, nothing is stored or committed. The freshly loaded part
          // is still added to the cache and returned.
          if (pinned != currentlyPinned) {
            /* Part is being pinned or unpinned */
            partResource.setPinned(pinned);

            /* If the local parts are being unpinned, the bound item version must be changed to be the tip version of the branch */
            if (pinned == false) {
              // Passing true makes the callee repeat the owning-view query for this part. The
              // throwaway cache keeps the tip item version lookups out of the caller's cache.
              updatePartsToUseTipVersions(Arrays.asList(partResource), true, new ResourceCache());
            }

            /* Put the changes in the transaction */
            partResource.setModified();
            partResource.addContributor();

            AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
            updateRequest = new UpdateResourceRequest(partResource, transaction, auditListener);
            ProductDefinitionUtils.executeResourceRequest(updateRequest);

            /* Storage of the resource succeeded, so store the audit record for the change */
            auditListener.writeAuditResources(transaction);

            transaction.commit();
          }

          /* Add the new resources to the cache */
          if (resourceCache != null) {
            AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(resourceCache);
            try {
              resourceCache.addResource(partResource);
              collector.fillAdditionalContent();
            } finally {
              collector.close();
            }
          }

          return partResource;
        } catch (ProductDefinitionException exception) {
          /* If any error other than an if-match failure, throw the exception */
          if (updateRequest == null) {
            throw transaction.rollbackAndAbort(exception);
          } else if (!updateRequest.hasResponse()) {
            throw transaction.rollbackAndAbort(exception);
          } else {
            int statusCode = updateRequest.getResponseStatusCode();
            if (statusCode != 412) {
              throw transaction.rollbackAndAbort(exception);
            } else {
              ++numberOfIfMatchAttempts;
              if (numberOfIfMatchAttempts >= maxIfMatchAttempts) {
                throw transaction.rollbackAndAbort(exception);
              }
            }
          }
        } catch(ResourceTransaction.CommitFailedException exception) {
          if (numberOfCommitRetries > maxCommitRetries) {
            throw transaction.rollbackAndAbort(exception, numberOfCommitRetries);
          } else {
            ++numberOfCommitRetries;
          }
        }
      }
    } finally {
      transaction.close();
    }
  }

  /**
   * Obtains the branch URIs for the parts.
   * @param partResources The part resources (must be non-null).
   * @return The branch URIs.
   * @throws ProductDefinitionException Thrown if there is an error obtaining the branch URIs.
   */
  static Set<Uri> getBranchUrisForParts(Collection<? extends PartResource> partResources) throws ProductDefinitionException {
    Set<Uri> branchUris = new HashSet<Uri>();
    for (PartResource partResource: partResources) {
      branchUris.add(partResource.getBranch());
    }
    return branchUris;
  }

  /**
   * Queries for the view and associated item version for the specified parts, by querying the property graph.
   e.g. query:
   *
   <p>
    <pre>
    PREFIX relm-item: <http://open-services.net/ns/rm#>
    PREFIX relm-req: <http://open-services.net/ns/rm#>
    PREFIX oslc_auto: <http://open-services.net/ns/auto#>
    PREFIX oslc: <http://open-services.net/ns/core#>
    SELECT DISTINCT ?view ?partVariable ?itemVersion
    WHERE {
    ?view oslc_auto:expressesPart ?partVariable
    ?view relm-req:hasParentItemVersion ?itemVersion
    VALUES ?partVariable {<https://server.example/rdm/web/folders/folder1/artifacts/artifact1/part/part1>}
    }
    </pre>
   * </p>
   * @param partUris URI of the parts (must be non-null).
   * @return Map from part URI to ViewAndItemVersion, for each part that is in a view.
   * @throws ProductDefinitionException Thrown if there is an error.
   */
  static Map<Uri, ViewAndItemVersion> queryViewAndItemVersionForParts(Collection<Uri> partUris) throws ProductDefinitionException {
    Map<Uri, ViewAndItemVersion> viewForPart = new HashMap<Uri, ViewAndItemVersion>();

    Map<String, Object> queryArguments = new HashMap<String, Object>();
    // The collection of part URIs becomes the VALUES list in the query. The other entries bind the
    // result variables that are read back below by the same names.
    queryArguments.put("part", partUris); //$NON-NLS-1$
    queryArguments.put("view", new SparqlVariable("view")); //$NON-NLS-1$ //$NON-NLS-2$
    queryArguments.put("itemVersion", new SparqlVariable("itemVersion")); //$NON-NLS-1$ //$NON-NLS-2$
    queryArguments.put("partVariable", new SparqlVariable("partVariable")); //$NON-NLS-1$ //$NON-NLS-2$

    List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.VIEW_AND_PARENT_ITEM_VERSION_FOR_PARTS,
        queryArguments);
    for (QueryResult queryResult: queryResults) {
      Map<String, QueryResult.Binding> bindings = queryResult.getBindings();
      QueryResult.Binding viewBinding = bindings.get("view"); //$NON-NLS-1$
      QueryResult.Binding partBinding = bindings.get("partVariable"); //$NON-NLS-1$
      QueryResult.Binding itemVersionBinding = bindings.get("itemVersion"); //$NON-NLS-1$
      // Rows missing any of the three bindings are skipped. Such a part is then absent from the
      // map, and callers treat that as having no owning view.
      if ((viewBinding != null) && (partBinding != null) && (itemVersionBinding != null)) {
        Uri view = new Uri(viewBinding.getValue());
        Uri part = new Uri(partBinding.getValue());
        Uri itemVersion = new Uri(itemVersionBinding.getValue());
        // If a part appears in more than one row, the last row read wins.
        viewForPart.put(part, new ViewAndItemVersion(view, itemVersion));
      }
    }
    return viewForPart;
  }

  /**
   * Updates the cached owning view and associated item version for the specified part resources. This queries the
   server for the view and
   * associated item version, which are then set in the part resources.
   @param partResources The part resources to be updated with the view and associated item version (required).
   * @throws ProductDefinitionException Thrown if there is an error.
   */
  private static void updateCachedViewAndAssociatedItemVersionForParts(Collection<? extends PartResource> partResources)
      throws ProductDefinitionException {
    /* Obtain a map from part URI to part resource */
    Map<Uri, PartResource> partResourceForUri = new HashMap<Uri, PartResource>();
    // Parts are keyed by frontside URI. If two resources share a URI, only the last one is kept
    // and updated.
    for (PartResource partResource: partResources) {
      partResourceForUri.put(partResource.getFrontsideUri(), partResource);
    }

    /* Query for the parent item versions and views for the parts, and set them on the part resources. */
    Map<Uri, ViewAndItemVersion> viewAndItemVersionForPart = queryViewAndItemVersionForParts(partResourceForUri.keySet());
    for (Map.Entry<Uri, PartResource> entry: partResourceForUri.entrySet()) {
      Uri partUri = entry.getKey();
      PartResource partResource = entry.getValue();
      ViewAndItemVersion viewAndItemVersion = viewAndItemVersionForPart.get(partUri);
      // Every part must have an owning view. One part without a view aborts the whole update with
      // an internal error, even after the other parts were matched.
      if (viewAndItemVersion == null) {
        throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
            "Part " + partUri + " has no owning view and associated item version")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      partResource.setCachedOwningView(viewAndItemVersion.getView());
      partResource.setCachedAssociatedItemVersion(viewAndItemVersion.getItemVersion());
    }
  }

  /**
   * Obtains the product/component name for the part used in error messages for the user.
   * Does not throw an exception, as name is being fetched in order to report an error.
   * @param partUri The URI of a child part.
   * @return The current product name of the child part (e.g. to be used in an error message), or
   * {@link #UNKNOWN_PRODUCT_NAME_FOR_PART} if some problem occurred.
   */
  static String getChildProductNameForPart(Uri partUri) {
    try {
      PartResource partResource = ResourceUtils.getResource(partUri, PartResource.class);

      /* Use the name of the bound item version, otherwise fall-back to the item */
      String productName = null;
      Uri boundItemVersionUri = partResource.getBoundItemVersion();
      if (boundItemVersionUri != null) {
        productName = getProductNameForItemVersionOrItem(boundItemVersionUri);
      }

      if (productName == null) {
        productName = getProductNameForItemVersionOrItem(partResource.getItem());
      }
      // The bound item version's title is preferred. If it cannot be read, the item's title is
      // used, and "?" only when both fail.
      return productName == null ? UNKNOWN_PRODUCT_NAME_FOR_PART : productName;
    } catch (ProductDefinitionException e) {
      /* Fall through to obtain the product name */
    }

    /* May be a placeholder part that needs to be created, so check if there is TRS change creation info for the part */
    try {
      /* Get the TRS change creation entries for the part. There may be none if the part has no owner. */
      List<TrsChangeCreationResource> trsCreationResources = ResourceUtils.getTrsChangeCreationResources(partUri);
      if (trsCreationResources.isEmpty()) {
        return UNKNOWN_PRODUCT_NAME_FOR_PART;
      }
      // Only the first change creation entry is consulted, even when there are several.
      TrsChangeCreationResource trsCreationResource = trsCreationResources.get(0);

      /* Obtain the product name from the part item version in the TRS creation resource */
      Uri itemVersionUri = trsCreationResource.getPartItemVersion();
      String productName = null;
      if (itemVersionUri != null) {
        productName = getProductNameForItemVersionOrItem(itemVersionUri);
      }
      /* If there is no item version or could not get it, obtain the product name from the part item in the TRS creation resource */
      if (productName == null) {
        Uri itemUri = trsCreationResource.getPartItem();
        if (itemUri != null) {
          productName = getProductNameForItemVersionOrItem(itemUri);
        }
      }

      return productName == null ? UNKNOWN_PRODUCT_NAME_FOR_PART : productName;
    } catch (ProductDefinitionException exception) {
      /* If there is any error obtaining the product names, fall through */
    }

    // Reached only when the change creation lookup itself failed. Error reporting never receives
    // an exception from here.
    return UNKNOWN_PRODUCT_NAME_FOR_PART;
  }

  /**
   * Obtains the product/component name of the owner of the specified part, for use in error messages for the user.
   * Does not throw an exception, as name is being fetched in order to report an error.
   * @param partUri The URI of a child part.
   * @return The current product name of the owner of the child part (e.g. to be used in an error message), or
   * {@link #UNKNOWN_PRODUCT_NAME_FOR_PART} if some problem occurred.
   */
  static String getOwnerProductNameForPart(Uri partUri) {
    /* Find the view and associated item version for the part by querying the property graph */
    try {
      Map<Uri, ViewAndItemVersion> viewAndItemVersionForParts = queryViewAndItemVersionForParts(Collections.singleton(partUri));
      ViewAndItemVersion viewAndItemVersion = viewAndItemVersionForParts.get(partUri);
      if (viewAndItemVersion != null) {
        /* Obtain the product name */
        String productName = getProductNameForItemVersionOrItem(viewAndItemVersion.getItemVersion());
        return productName == null ? UNKNOWN_PRODUCT_NAME_FOR_PART : productName;
      }
    } catch (ProductDefinitionException e) {
      // A failed query returns "?" at once, without trying the change creation entries. The
      // fallback below is reached only when the query succeeds but does not list the part.
      return UNKNOWN_PRODUCT_NAME_FOR_PART;
    }

    /* May be a placeholder part that needs to be created, so check if there is TRS change creation info for the part */
    try {
      /* Get the TRS change creation entries for the part. There may be none if the part has no owner. */
      List<TrsChangeCreationResource> trsCreationResources = ResourceUtils.getTrsChangeCreationResources(partUri);
      if (trsCreationResources.isEmpty()) {
        return UNKNOWN_PRODUCT_NAME_FOR_PART;
      }
      TrsChangeCreationResource trsCreationResource = trsCreationResources.get(0);

      /* Obtain the product name from the changeAssociatedItemVersion in the TRS creation resource */
      Uri ownerItemVersionUri = trsCreationResource.getChangeAssociatedItemVersion();
      // The owner name comes only from the change-associated item version. Without it there is
      // nothing else to try.
      if (ownerItemVersionUri == null) {
        return UNKNOWN_PRODUCT_NAME_FOR_PART;
      }
      String productName = getProductNameForItemVersionOrItem(ownerItemVersionUri);

      return productName == null ? UNKNOWN_PRODUCT_NAME_FOR_PART : productName;
    } catch (ProductDefinitionException exception) {
      /* If there is any error obtaining the product names, fall through */
    }

    return UNKNOWN_PRODUCT_NAME_FOR_PART;
  }

  /**
   * Obtains the title of an item version or item.
   * @param uri The URI of an item version or item (must be non-null).
   * @return The name of the product, or <code>null</code> if unable to obtain.
   */
  private static String getProductNameForItemVersionOrItem(Uri uri) {
    try {
      AbstractPdRdfResource resource = ResourceUtils.getResource(uri, AbstractPdRdfResource.class);
      return resource.getTitleString();
    } catch(ProductDefinitionException exception) {
      /* If the resource does not exist, try to get its title from the change creation info */
      if (exception.getFirstInternalErrorDefinition().equals(ErrorDefinition.RESOURCE_DOES_NOT_EXIST)) {
        try {
          /* Change creation info may have the title of the item version or item */
          List<TrsChangeCreationResource> trsCreationResources = ResourceUtils.getTrsChangeCreationResources(uri);
          if (trsCreationResources.isEmpty()) {
            return null;
          }

          // The title is read from the triples stored on the first change creation entry, which
          // can still be present when the resource itself does not exist.
          Set<Triple> existingTriples = trsCreationResources.get(0).getExistingTriples();
          Model model = ModelUtils.createModelFromTriples(existingTriples);
          Literal titleLiteral = ModelUtils.getLiteralForPredicate(model, RdfConstants.DCTERMS_TITLE, true);
          // The stored title is an XML literal, so it is unescaped before it is shown to the user.
          return XmlLiteral.getUnescapedString(titleLiteral);
        } catch (ProductDefinitionException e) {
          /* Unable to find the title */
        } catch (ModelUtils.BadStatementException e) {
          /* Unable to read the title statement */
        }
      }
    }
    // Reached for any load error other than a missing resource, or when the fallback finds no
    // readable title.
    return null;
  }

  /**
   * Simple class to hold the view and associated item version for a part.
   */
  static class ViewAndItemVersion {
    private Uri view;
    private Uri itemVersion;

    /**
     * Create a view and item version.
     * @param view View for the part.
     * @param itemVersion Associated item version for the view.
     */
    ViewAndItemVersion(Uri view, Uri itemVersion) {
      this.view = view;
      this.itemVersion = itemVersion;
    }

    /**
     * Returns the view.
     * @return The view.
     */
    Uri getView() {
      return view;
    }

    /**
     * Returns the item version associated with the view.
     * @return The item version associated with the view.
     */
    Uri getItemVersion() {
      return itemVersion;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ViewAndItemVersion("); //$NON-NLS-1$
      builder.append(view);
      builder.append(',');
      builder.append(itemVersion);
      builder.append(')');
      return builder.toString();
    }

    @Override
    public boolean equals(Object otherObject) {
      // Both fields are compared null-safely, so two instances with null in the same places are
      // equal.
      if (otherObject instanceof ViewAndItemVersion) {
        ViewAndItemVersion otherViewAndItemVersion = (ViewAndItemVersion)otherObject;
        if (view == null) {
          if (otherViewAndItemVersion.view != null) {
            return false;
          }
        } else {
          if (!view.equals(otherViewAndItemVersion.view)) {
            return false;
          }
        }
        if (itemVersion == null) {
          if (otherViewAndItemVersion.itemVersion != null) {
            return false;
          } else {
            return true;
          }
        } else {
          return itemVersion.equals(otherViewAndItemVersion.itemVersion);
        }
      }
      return false;
    }

    @Override
    public int hashCode() {
      int result = 0;
      // The two hashes are summed, so swapping view and item version gives the same hash. This
      // stays consistent with equals, which still tells them apart.
      result += view == null ? 0 : view.hashCode();
      result += itemVersion == null ? 0 : itemVersion.hashCode();
      return result;
    }
  }
}
