package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that validate and then create or update the dimensions and enumeration values
 * attached to a branch. Instantiation always throws.
 */
final class BranchUtils {
	private BranchUtils() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Do not instantiate");
	}
	
	/**
	 * Check that the supplied dimensions are suitable for branching from this
	 * concept resource. Check that no existing resources have unsaved changes,
	 * and that there are no name clashes between shared or local dimensions.
	 * 
	 * @param conceptResource the resource from which we're branching
	 * @param branchDimensions the dimensions which have been specified for this branch
	 * @throws ProductDefinitionException in case of error
	 */
	static void checkBranchDimensions(AbstractConceptResource conceptResource,
			Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions)
			throws ProductDefinitionException {
		// One cache is shared by every lookup in this check, so resources fetched for the view are
		// reused when the enumeration values are checked below.
		ResourceCache resourceCache = new ResourceCache();
		
		// Collect dimensions and enumeration values for the view which is branching.
		// Remember which enumeration values belong to each dimension to avoid recalculating.
		Map<Uri, Set<Uri>> enumerationValueUrisForDimensionUri = getVvcDimensionsAndEnumerationValuesForConcept(conceptResource, resourceCache);
		// getLocalDimensionNames throws IllegalStateException for any dimension that is not
		// cached. The call above caches every key of this map, so it must run first.
		Set<String> existingLocalDimensionNames = getLocalDimensionNames(enumerationValueUrisForDimensionUri.keySet(), resourceCache);
		
		// Keep track of the names of shared and local dimensions for new dimensions
		Set<String> newOrChangedLocalDimensionNames = new HashSet<String>();
		Set<String> newOrChangedSharedDimensionNames = new HashSet<String>();
		// New shared names are checked both against the shared scope and against earlier entries
		// of this same map. A repeated name throws on its second occurrence.
		DimensionScopeResource sharedScope = DimensionScopeResource.getSharedDimensionScope();
		
		// Check each branch dimension
		for (Map.Entry<VvcDimensionResource, VvcEnumerationValueResource> entry : branchDimensions.entrySet()) {
			// Check that no existing dimension has unsaved changes
			VvcDimensionResource dimension = entry.getKey();
			// Only resources that already exist are refused for unsaved changes. New, unsaved
			// dimensions and values are what a branch may create.
			if (dimension.resourceExists() && dimension.hasUnsavedChanges()) {
				// If existing dimension has unsaved changes then it cannot be used for
				// branch operation until the user has stored the changes.
				throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.CANNOT_MODIFY_EXISTING_DIMENSION_OR_DIMENSION_VALUE_FOR_BRANCH_OPERATION,
						dimension.getFrontsideUriForErrorReporting()));
			}
			// Check that no existing dimension value has unsaved changes
			VvcEnumerationValueResource enumerationValue = entry.getValue();
			if (enumerationValue.resourceExists() && enumerationValue.hasUnsavedChanges()) {
				// If existing dimension value has unsaved changes then it cannot be used for
				// branch operation until the user has stored the changes.
				throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.CANNOT_MODIFY_EXISTING_DIMENSION_OR_DIMENSION_VALUE_FOR_BRANCH_OPERATION,
						enumerationValue.getFrontsideUriForErrorReporting()));
			}
			
			// Dimensions must have names
			String dimensionName = dimension.getTitle();
			// Only a null title is rejected here.
			if (dimensionName == null) {
				throw new ProductDefinitionUserException(Arrays.asList(
						new PdError(ErrorDefinition.DIMENSION_IS_MISSING_NAME_FOR_USER),
						new PdError(ErrorDefinition.DIMENSION_MUST_HAVE_TITLE_FOR_LOG, dimension.getFrontsideUriForErrorReporting()) 
						));
			}
			
			// If the dimension does not exist (new dimension) then its name must be unique
			// If the dimension exists and its name has changed then its name must be unique.
			// Shared and local dimensions are unique for a different scope, so they must be
			// managed separately.
			if (!dimension.resourceExists() || dimension.isRenamed()) {
				// Existing dimensions that keep their name are not re-checked, so their current
				// names never clash with themselves.
				if (dimension.isShared()) {
					sharedScope.checkNameIsUnique(dimensionName);
					if (newOrChangedSharedDimensionNames.contains(dimensionName)) {
						throw new ProductDefinitionUserException(Arrays.asList(
								new PdError(ErrorDefinition.DIMENSION_NAME_IS_NOT_UNIQUE, dimensionName),
								new PdError(ErrorDefinition.DIMENSION_NAME_IS_NOT_UNIQUE_FOR_SCOPE, sharedScope.getTitleString())
								));
					}
					// Remember this dimension name for uniqueness checks
					newOrChangedSharedDimensionNames.add(dimensionName);
				} else {
					// Local names must differ from the titles of the concept's existing local
					// dimensions and from other new or renamed local names in this map.
					if (existingLocalDimensionNames.contains(dimensionName) || newOrChangedLocalDimensionNames.contains(dimensionName)) {
						throw new ProductDefinitionUserException(Arrays.asList(
								new PdError(ErrorDefinition.DIMENSION_NAME_IS_NOT_UNIQUE, dimensionName),
								new PdError(ErrorDefinition.DIMENSION_NAME_IS_NOT_UNIQUE_FOR_SCOPE, conceptResource.getFrontsideUriForErrorReporting())
								));
					}
					// Remember this dimension name for uniqueness checks
					newOrChangedLocalDimensionNames.add(dimensionName);
				}
			}
			
			// See what enumeration values already exist for the dimension.
			Set<Uri> existingEnumerationValueUrisForDimension = Uri.EMPTY_SET;
			// A new dimension has no existing values, so the empty set is kept.
			if (dimension.resourceExists()) {
				Uri dimensionUri = dimension.getFrontsideUri();
				if (dimension.isShared()) {
					// Shared dimension: ask the VVC server for all of its enumeration values
					existingEnumerationValueUrisForDimension = ProductDefinitionUtils.getVvcApi().getEnumerationValuesForDimension(dimensionUri);
					
					// Loads the shared dimension's values into the cache, because only the
					// concept's local dimensions and values were cached above.
					ResourceUtils.getResources(existingEnumerationValueUrisForDimension, VvcEnumerationValueResource.class, resourceCache);
				} else {
					// An existing local dimension that is not one of the concept's local
					// dimensions has no entry in the map.
					existingEnumerationValueUrisForDimension = enumerationValueUrisForDimensionUri.get(dimensionUri);
					if (existingEnumerationValueUrisForDimension == null) {
						// No enumeration values belong to this dimension within the view
						existingEnumerationValueUrisForDimension = Collections.emptySet();
					} 
				}
			}
			
			// Check enumeration values
			VvcAdminUtils.checkEnumerationValuesForDimension(dimension,
					Collections.singleton(entry.getValue()),
					existingEnumerationValueUrisForDimension,
					resourceCache);
		}
	}

	/**
	 * Get the set of all VVC dimensions and enumeration values which are local to
	 * the supplied concept resource.
	 * 
	 * @param conceptResource the concept for which to collect dimensions
	 * @param resourceCache a location for caching collected resources
	 * @return a map of dimensions URIs to enumeration value URIs belonging to those dimensions
	 * @throws ProductDefinitionException if an error occurs
	 */
	static Map<Uri, Set<Uri>> getVvcDimensionsAndEnumerationValuesForConcept(
			AbstractConceptResource conceptResource,
			ResourceCache resourceCache) throws ProductDefinitionException {
		
		Set<Uri> localDimensions = conceptResource.getLocalDimensionUris();
		
		// Collect all enumeration values for all local dimensions of the concept
		Set<Uri> enumerationValues = new HashSet<Uri>();
		
		// Every local dimension gets an entry, even with no values, so the key set covers all
		// local dimensions.
		Map<Uri, Set<Uri>> enumerationValuesForDimensions = new HashMap<Uri, Set<Uri>>();
		for (Uri dimensionUri : localDimensions) {
			// Get enumeration values for each dimension
			Set<Uri> enumerationValueUris = ProductDefinitionUtils.getVvcApi().getEnumerationValuesForDimension(dimensionUri);
			
			// Collect all enumeration values for all local dimensions of the concept
			enumerationValues.addAll(enumerationValueUris);
			
			// Remember which enumeration values belong to this dimension
			enumerationValuesForDimensions.put(dimensionUri, enumerationValueUris);
		}
		
		// Retrieve all dimension and enumeration value resources into the cache
		ResourceUtils.getResources(localDimensions, VvcDimensionResource.class, resourceCache);
		// Both resource kinds are fetched in two batches after the loop rather than once per
		// dimension.
		ResourceUtils.getResources(enumerationValues, VvcEnumerationValueResource.class, resourceCache);
		return enumerationValuesForDimensions;
	}

	/**
	 * Get the set of local dimension names, given a set of dimension
	 * URIs from the cache. Any uncached resources are reported as
	 * exceptions.
	 * 
	 * @param dimensionUris the set of dimensions for which to retrieve names
	 * @param resourceCache the global resource cache
	 * @return a set of local dimension names
	 */
	static Set<String> getLocalDimensionNames(Collection<Uri> dimensionUris,
			ResourceCache resourceCache) {
		
		// Collect all local dimension names
		Set<String> names = new HashSet<String>(dimensionUris.size());
		// Every URI must already be in the cache. Shared and untitled dimensions add no name.
		for (Uri dimensionUri : dimensionUris) {
			VvcDimensionResource dimension = (VvcDimensionResource) resourceCache.getResource(dimensionUri);
			if (dimension == null) {
				throw new IllegalStateException("dimension not in resource cache");
			}
			if (!dimension.isShared()) {
				String name = dimension.getTitle();
				if (name != null) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/**
	 * Create or update VVC dimension resources and their enumeration values so that they
	 * exist in VVC.
	 * 
	 * @param item the workspace item that owns the local variant dimensions and enumeration values.
	 * @param branchDimensions the map of variant dimensions and enumeration values to create or update
	 * @throws ProductDefinitionException in case of error
	 */
	static void createOrUpdateVvcDimensionsAndEnumerationValues(InternalItemResource item,
			Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions)
					throws ProductDefinitionException {
		
		// Fails before any dimension is created or updated.
		if (branchDimensions == null) {
			throw new NullPointerException("null branchDimensions");
		}
		for (Map.Entry<VvcDimensionResource, VvcEnumerationValueResource> entry : branchDimensions.entrySet()) {
			VvcDimensionResource dimensionResource = entry.getKey();
			// An existing dimension is written only when it has unsaved changes. Otherwise it is
			// used as is.
			if (dimensionResource.resourceExists()) {
				if (dimensionResource.hasUnsavedChanges()) {
					// Dimension needs updating
					VvcAdminUtils.updateDimension(dimensionResource);
				}
			} else {
				// Dimension needs creating
				if (dimensionResource.isShared()) {
					// Create resource as a shared dimension
					VvcAdminUtils.createSharedDimension(dimensionResource);
				} else {
					// Local dimension is namespaced by the owning item
					dimensionResource.setNamespacePrefix(item.getIdentifier());
					dimensionResource.setNamespaceUri(item.getFrontsideUri());
	
					VvcAdminUtils.createDimensionAsHighestOrdered(dimensionResource);
				}
			}
			
			// Check whether enumeration value dimension is already set
			VvcEnumerationValueResource enumerationValue = entry.getValue();
			// An explicit dimension link is kept. Otherwise the value is linked to the dimension's
			// frontside URI, read after the dimension was created or updated above.
			if (enumerationValue.getDimension() == null) {
				enumerationValue.setDimension(dimensionResource.getFrontsideUri());
			}
		}
		
		// Update all enumeration values
		VvcAdminUtils.createUpdateDimensionValues(branchDimensions.values());
	}

}
