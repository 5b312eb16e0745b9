package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers only. The private constructor blocks instances.
 */
final class ItemUtils {

	private ItemUtils() throws UnsupportedOperationException {
		// This throws even when the constructor is reached through reflection.
		throw new UnsupportedOperationException("Do not instantiate");
	}

	/**
	 * Creates a new branch on the item, using the specified branch dimensions.
	 * <p/>
	 * Product-local dimensions used by the branch are added to the item, and the
	 * VVC point for the new branch is created.
	 * 
	 * @param itemResource
	 * @param branchDimensions
	 * @return the new branch
	 * @throws ProductDefinitionException - if the branch dimensions are not valid for
	 *         the item, or if a branch with the specified dimensions and values
	 *         already exists
	 */
	static Branch createNewBranch(InternalItemResource itemResource,
			Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions)
			throws ProductDefinitionException {
		// All validation runs before anything is written. Dimensions and values are then created
		// or updated, and only non-shared dimensions are recorded on the item. The branch and its
		// VVC point are created last.
		BranchUtils.checkBranchDimensions(itemResource, branchDimensions);
		// A null existing branch means any matching branch on the item counts as a conflict.
		checkBranchWillBeUniqueForItem(itemResource, branchDimensions, null);
		BranchUtils.createOrUpdateVvcDimensionsAndEnumerationValues(itemResource, branchDimensions);
		for (VvcDimensionResource dimension : branchDimensions.keySet()) {
			if (!dimension.isShared()) {
				itemResource.addLocalDimensionUri(dimension.getFrontsideUri());
			}
		}
		Branch branch = itemResource.addBranch(new PointDescriptor(branchDimensions));
		branch.createVvcPoint();
		return branch;
	}

	/**
	 * This function throws {@link ProductDefinitionException} if a branch by the same dimension/value pairs
	 * already exists on the item, other than the given existing branch.
	 * If any dimension or value does not exist yet, no check is made.
	 * 
	 * @param itemResource
	 * @param branchDimensions
	 * @param existingBranch
	 * @throws ProductDefinitionException
	 */
	private static void checkBranchWillBeUniqueForItem(InternalItemResource itemResource,
			Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions,
			Branch existingBranch) throws ProductDefinitionException {
		// Gather the incoming branch point
		Map<Uri, Uri> existingDimAndEnumValues = new HashMap<Uri, Uri>();
		Iterator<Map.Entry<VvcDimensionResource, VvcEnumerationValueResource>> entryIter = branchDimensions.entrySet().iterator();
		while (entryIter.hasNext()) {
			Map.Entry<VvcDimensionResource, VvcEnumerationValueResource> entry = entryIter.next();
			VvcDimensionResource vvcDimension = entry.getKey();
			VvcEnumerationValueResource enumValue = entry.getValue();

			// If any dimension or value does not exist yet, no existing branch can use it, so the
			// check is skipped entirely.
			if (vvcDimension.resourceExists() && enumValue.resourceExists()) {
				existingDimAndEnumValues.put(vvcDimension.getFrontsideUri(), enumValue.getFrontsideUri());
			} else {
				return;
			}
		}

		// Check if that branch point already exists on the item
		Branch branch = itemResource.getBranchMatchingPointDescriptor(new PointDescriptor(branchDimensions));
		// A matching branch is allowed only when it is the branch being updated.
		if (branch != null && (existingBranch == null || !existingBranch.equals(branch))) {
			throw new ProductDefinitionUserException(Arrays.asList(
					new PdError(ErrorDefinition.BRANCH_ALREADY_EXISTS_FOR_USER),
					new PdError(ErrorDefinition.BRANCH_ALREADY_EXISTS, branch.getAbsoluteBranchUri()
							.asUriString())));
		}
	}

	/**
	 * Creates or updates a dimension used on branches for an item.
	 * 
	 * This is for product-local dimensions only.
	 * <ul>
	 * <li>If the dimension exists, it updates the dimension and the enumeration values</li>
	 * <li>If the dimension does not exist, it creates it and the enumeration
	 * values, and adds the dimension URI to the item.</li>
	 * </ul>
	 * 
	 * @param itemUri
	 * @param dimensionResource
	 * @param enumerationValueResources
	 * @throws ProductDefinitionException
	 */
	static void updateCreateProductLocalDimension(Uri itemUri, VvcDimensionResource dimensionResource,
			Collection<VvcEnumerationValueResource> enumerationValueResources)
					throws ProductDefinitionException {
		// Preconditions are checked before the item lock is taken.
		if (itemUri == null) {
			throw new NullPointerException("null itemUri");
		}
		if (dimensionResource == null) {
			throw new NullPointerException("null dimension");
		}
		if (dimensionResource.isShared()) {
			throw new IllegalArgumentException("dimension is not product-local");
		}
		String dimensionTitle = dimensionResource.getTitle();
		// The title is required because the uniqueness check below compares titles.
		if (dimensionTitle == null) {
			throw new ProductDefinitionUserException(Arrays.asList(
					new PdError(ErrorDefinition.DIMENSION_IS_MISSING_NAME_FOR_USER),
					new PdError(ErrorDefinition.DIMENSION_MUST_HAVE_TITLE_FOR_LOG,
							dimensionResource.getFrontsideUriForErrorReporting())));
		}

		// Lock the item while its dimensions are changed
		UriLock lock = LockUtils.grantLock(itemUri);
		// The finally block releases the lock on every path, including a thrown exception.
		try {
			ResourceCache resourceCache = new ResourceCache();

			// Get the item object
			InternalItemResource item = ResourceUtils.getResource(itemUri, ItemResource.class);

			// Get the dimension uris for the item and check for uniqueness of dimension names
			Set<Uri> dimensionUris = item.getLocalDimensionUris();
			// Names are compared only on create or rename. Otherwise the stored title is unchanged
			// and was already unique.
			if (!dimensionResource.resourceExists() || dimensionResource.isRenamed()) { // This is a create, or has a name change
				// Check for uniqueness of dimension names if the dimension is being added
				// or renamed; otherwise, this check isn't needed
				ResourceUtils.getResources(dimensionUris, VvcDimensionResource.class, resourceCache);

				// Check the uniqueness of the name for the item
				for (Uri dimensionUri : dimensionUris) {
					// getResources above filled the cache, so this lookup finds every dimension.
					VvcDimensionResource dimension = (VvcDimensionResource) resourceCache
							.getResource(dimensionUri);
					String title = dimension.getTitle();
					// The comparison is exact and case-sensitive. dimensionTitle is non-null, so a
					// stored dimension without a title simply does not match.
					if (dimensionTitle.equals(title)) {
						throw new ProductDefinitionUserException(Arrays.asList(
								new PdError(ErrorDefinition.DIMENSION_NAME_IS_NOT_UNIQUE, dimensionTitle),
								new PdError(ErrorDefinition.DIMENSION_NAME_IS_NOT_UNIQUE_FOR_SCOPE, Arrays
										.asList(new Serializable[]{dimensionTitle, itemUri}))));
					}
				}
			}

			// Verify enumerations
			if (enumerationValueResources != null && !enumerationValueResources.isEmpty()) {
				// If the dimension is being updated, then get its list of values -- otherwise, no values exist
				Set<Uri> enumerationValueUris = Uri.EMPTY_SET;
				// A new dimension has no existing values, so the empty set is kept. An existing
				// dimension must belong to this item.
				if (dimensionResource.resourceExists()) {
					if (!dimensionUris.contains(dimensionResource.getFrontsideUri())) {
						throw new ProductDefinitionInternalException(new PdError(
								ErrorDefinition.DIMENSION_IS_FOR_DIFFERENT_ITEM, Arrays.asList(
										dimensionResource.getFrontsideUriForErrorReporting(),
										itemUri.asUriString())));
					}
					enumerationValueUris = ProductDefinitionUtils.getVvcApi().getEnumerationValuesForDimension(
							dimensionResource.getFrontsideUri());
					ResourceUtils.getResources(enumerationValueUris, VvcEnumerationValueResource.class,
							resourceCache);
				}

				// Values are validated before the dimension or any value is written.
				VvcAdminUtils.checkEnumerationValuesForDimension(dimensionResource,
						enumerationValueResources, enumerationValueUris, resourceCache);
			}

			// If the dimension already exists, just ensure everything related to the dimension is set correctly
			if (dimensionResource.resourceExists()) {
				// An existing dimension is written back only when it has unsaved changes.
				if (dimensionResource.hasUnsavedChanges()) {
					VvcAdminUtils.updateDimension(dimensionResource);
				}
			} else {
				// Set up the namespace prefix and namespace uri
				dimensionResource.setNamespacePrefix(item.getIdentifier());
				dimensionResource.setNamespaceUri(itemUri);

				// Create the dimension, add the uri to the item, and execute it
				VvcAdminUtils.createDimensionAsHighestOrdered(dimensionResource);
				// The item is saved only after the dimension has been created, so it never
				// references a dimension that failed to be created.
				item.addLocalDimensionUri(dimensionResource.getFrontsideUri());
				ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(item));
			}

			// Create or update the enumeration values
			if (enumerationValueResources != null && !enumerationValueResources.isEmpty()) {
				// For any enumeration values without a dimension, set their dimension
				for (VvcEnumerationValueResource enumerationValueResource : enumerationValueResources) {
					// Values already tied to a dimension keep it. Only values without a dimension
					// are attached to this one.
					if (enumerationValueResource.getDimension() == null) {
						enumerationValueResource.setDimension(dimensionResource.getFrontsideUri());
					}
				}

				VvcAdminUtils.createUpdateDimensionValues(enumerationValueResources);
			}
		} finally {
			LockUtils.releaseLock(lock);
		}
	}

	/**
	 * Changes the dimensions and values of an existing branch of an item. The dimensions and values
	 * are checked as for a new branch, created or updated where needed, and the branch gets the new
	 * point descriptor. The item versions on the branch then get the new point descriptor and
	 * branch name.
	 * 
	 * @param branchUri the absolute URI of the branch
	 * @param branchDimensions the dimensions and values that make up the branch from now on
	 * @throws ProductDefinitionException - if the branch does not exist, if the dimensions are not
	 *         valid for the item, or if another branch of the item has these dimensions and values
	 */
	static void updateBranch(Uri branchUri, Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions)
			throws ProductDefinitionException {
		if (branchUri == null) {
			throw new NullPointerException("null branchUri");
		}
		if (branchDimensions == null) {
			throw new NullPointerException("null branchDimensions");
		}
		Uri itemUri = Branch.getItemUriFromAbsoluteBranchUri(branchUri);

		// Lock the item while its branch is changed
		UriLock lock = LockUtils.grantLock(itemUri);
		try {
			InternalItemResource item = ResourceUtils.getResource(itemUri, ItemResource.class);
			Branch branch = item.getBranch(branchUri);
			if (branch == null) {
				throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.RESOURCE_DOES_NOT_EXIST,
						branchUri.asUriString()));
			}
			BranchUtils.checkBranchDimensions(item, branchDimensions);
			checkBranchWillBeUniqueForItem(item, branchDimensions, branch);
			BranchUtils.createOrUpdateVvcDimensionsAndEnumerationValues(item, branchDimensions);
			for (VvcDimensionResource dimension : branchDimensions.keySet()) {
				if (!dimension.isShared()) {
					item.addLocalDimensionUri(dimension.getFrontsideUri());
				}
			}
			item.updateBranch(branch, branchDimensions);
			ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(item));
		} finally {
			LockUtils.releaseLock(lock);
		}

		final PointDescriptor pointDescriptor = new PointDescriptor(branchDimensions);
		final Set<Uri> itemVersionUris = QueryUtils.queryItemVersionsForBranch(branchUri);
		if (itemVersionUris.isEmpty()) {
			return;
		}
		final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {

			@Override
			Object runInTransaction() throws ProductDefinitionException {
				final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
				ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
				for (Uri itemVersionUri : itemVersionUris) {
					final AbstractVersionedResource itemVersion = ResourceUtils.getResource(itemVersionUri,
							AbstractVersionedResource.class);
					itemVersion.setPointDescriptor(pointDescriptor);
					itemVersion.setBranchName(pointDescriptor.getVvcDimensionEnumerationValuePairMap().getBranchName());
					resourceRequestCache.addUpdateRequest(itemVersion);
				}
				resourceRequestCache.executeRequests();
				return null;
			}
		};
		transactionRunnable.execute("update branch"); //$NON-NLS-1$
	}

	/**
	 * Gets all item URIs that have local dimensions.
	 * If one is not interested in the resources themselves, but rather just the URIs, simply pass
	 * {@code null} as the cache.
	 * 
	 * @param nullableResourceCache - a cache to populate with the fetched item resources, or {@code null}
	 * @return the item URIs
	 */
	static Set<Uri> getItemsWithLocalDimensions(ResourceCache nullableResourceCache) throws ProductDefinitionException {
		// Collecting into a set removes items returned in more than one result row.
		Set<Uri> itemUris = new HashSet<Uri>();
		Map<String, Object> sparqlArgs = new HashMap<String, Object>();
		sparqlArgs.put("item", new SparqlVariable("item"));
		List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
				SparqlQuery.ITEMS_WITH_LOCAL_DIMENSIONS, sparqlArgs);
		for (QueryResult result : queryResults) {
			String itemUriString = ((QueryResult.Binding) result.getBindings().get("item")).getValue();
			itemUris.add(new Uri(itemUriString));
		}

		// With a null cache, only the URIs are returned and no item resources are fetched.
		if (nullableResourceCache != null) {
			// Fetch and cache all of the item resources
			ResourceUtils.getResources(itemUris, ItemResource.class, nullableResourceCache);
		}
		return itemUris;
	}

	/**
	 * Gets all dimensions and their values for a given item.
	 * 
	 * @param itemUri
	 * @return
	 * @throws ProductDefinitionException
	 */
	static Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getLocalDimensionsAndValues(Uri itemUri)
			throws ProductDefinitionException {
		// No lock is taken here. Each dimension and value is fetched one resource at a time, and a
		// dimension without values maps to an empty set.
		InternalItemResource itemResource = ResourceUtils.getResource(itemUri, ItemResource.class);
		Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimAndValuesMap = new HashMap<VvcDimensionResource, Set<VvcEnumerationValueResource>>();

		VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
		for (Uri localDimensionUri : itemResource.getLocalDimensionUris()) {
			VvcDimensionResource vvcDimension = ResourceUtils.getResource(localDimensionUri,
					VvcDimensionResource.class);
			Set<VvcEnumerationValueResource> vvcValues = new HashSet<VvcEnumerationValueResource>();

			Set<Uri> vvcValueUris = vvcApi.getEnumerationValuesForDimension(localDimensionUri);
			for (Uri vvcValueUri : vvcValueUris) {
				VvcEnumerationValueResource vvcValue = ResourceUtils.getResource(vvcValueUri,
						VvcEnumerationValueResource.class);
				vvcValues.add(vvcValue);
			}
			dimAndValuesMap.put(vvcDimension, vvcValues);
		}
		return dimAndValuesMap;
	}
}
