package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Utilities for performing VVC administration-related operations.
 *
 */
public final class VvcAdminUtils {

	/// The name of the id of the singleton VvcAdmin resource
	private static final String VVC_ADMIN_RESOURCE_NAME = "VvcAdmin"; //$NON-NLS-1$

	/// The name of the configuration space the ProductDefinition creates if it needs to.
	private static final String RELM_CONFIG_SPACE_NAME = "RELM"; //$NON-NLS-1$

	/// The name of the dimension for product definition purposes that is created if it does not exist.
	private static final String RELM_PURPOSE_DIMENSION_NAME = "RELM Purpose"; //$NON-NLS-1$


	/**
	 * Comparator for ordering dimension values.
	 */
	private static class DimensionValueComparator implements Comparator<VvcEnumerationValueResource>
	{
		/// Cache of enumeration value resources accessed. Must include all values that will need to be reordered.
		private final ResourceCache resourceCache;

		/**
		 * Constructor
		 * @param resourceCache containing resources for all values of a single dimension.
		 */
		private DimensionValueComparator(ResourceCache resourceCache)
		{
			super();
			this.resourceCache = resourceCache;
		}

		@Override
		public int compare(VvcEnumerationValueResource dimValue1,VvcEnumerationValueResource dimValue2) {
			if (dimValue1.equals(dimValue2)) {
				return 0;
			}
			List<VvcEnumerationValueResource> lesserValuesOfDimValue1 = getLesserDimensionValues(dimValue1);
			List<VvcEnumerationValueResource> lesserValuesOfDimValue2 = getLesserDimensionValues(dimValue2);

			// dimValue2 lies somewhere below dimValue1 on its chain, so dimValue1 sorts after it.
			// This puts every lesser value ahead of the values that build on it.
			if (lesserValuesOfDimValue1.contains(dimValue2) ) {
				return 1;
			} else if ( lesserValuesOfDimValue2.contains(dimValue1)) {
				return -1;
			} else {
				// Values on separate chains, or where neither chain reaches the other, compare as
				// equal.
				return 0;
			}
		}

		private List<VvcEnumerationValueResource> getLesserDimensionValues(VvcEnumerationValueResource dimensionValue) {
			List<VvcEnumerationValueResource> lesserDimensionValues = new ArrayList<VvcEnumerationValueResource>();
			VvcEnumerationValueResource dimensionValueToProcess = dimensionValue;

			while(dimensionValueToProcess != null) {
				VvcEnumerationValueResource lesserDimension = null;
				// A stored link takes precedence over the in-memory lesser value, because only
				// values already held as resources have one. The target must be in the resource
				// cache for the walk to follow it.
				Uri oneGreaterThan = dimensionValueToProcess.getOneGreaterThan();
				if ( oneGreaterThan != null) {
					lesserDimension = (VvcEnumerationValueResource)resourceCache.getResource(oneGreaterThan);
				} else {
					lesserDimension = dimensionValueToProcess.getLesserEnumerationValue();
				}

				if (lesserDimension != null) {

					// The walk has looped back to where it started or to a value it has already
					// passed, as in A above B above A, so ordering is impossible. Stopping here
					// also keeps the walk from running forever on such a chain.
					if (lesserDimension == dimensionValue || lesserDimensionValues.contains(lesserDimension)) {
						// don't go down hill if you will get to where you started or have been before.
						throw new DimensionValueCircularityException(dimensionValue);
					} else {
						lesserDimensionValues.add(lesserDimension);
					}

				}

				// if there is no lesser dimension value then cause the while loop to exit.
				dimensionValueToProcess = lesserDimension;
			}
			return lesserDimensionValues;
		}
	}

	/**
	 * Cached VvcAdmin resource.
	 */
	private static VvcAdminResource cachedVvcAdminResource = null;

	/// True once MappingSkip is known to be enabled.
	private static Boolean skipMappingsEnabled = null;

	/** Prevent constructor causing intantiation. */
	private VvcAdminUtils() throws UnsupportedOperationException
	{
		// Throwing here also blocks instantiation through reflection.
		throw new UnsupportedOperationException("Do not instantiate"); //$NON-NLS-1$
	}

	/**
	 * Creates an empty VvcAdmin resource.
	 * @throws ProductDefinitionException if there is an error creating the resource.
	 */
	static void createVvcAdminResource() throws ProductDefinitionException {

		VvcAdminResource vvcAdminResource = new VvcAdminResource();
		vvcAdminResource.setResourceNameForCreate(VVC_ADMIN_RESOURCE_NAME);
		vvcAdminResource.setTitleString("RELM PD VVC admin"); //$NON-NLS-1$

		ProductDefinitionUtils.executeResourceRequest(new CreateResourceRequest(vvcAdminResource));
		// The created resource is cached, so the next lookup needs no fetch.
		cachedVvcAdminResource = vvcAdminResource;
	}

	/**
	 * Clears the cached VvcAdmin resource.
	 */
	public static void clearCachedVvcAdminResource() {
		cachedVvcAdminResource = null;
	}

	/**
	 * The resource is fetched once and reused until the cache is cleared, either after a 412 or
	 * through clearCachedVvcAdminResource.
	 */
	private static synchronized VvcAdminResource getVvcAdminResource() throws ProductDefinitionException {
		if (cachedVvcAdminResource == null) {
			final Uri adminUri = ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri(VVC_ADMIN_RESOURCE_NAME);

			GetResourceRequest getRequest = new GetResourceRequest(adminUri);
			ProductDefinitionUtils.executeResourceRequest(getRequest);
			cachedVvcAdminResource = (VvcAdminResource) getRequest.getResource();
		}
		return cachedVvcAdminResource;
	}

	/**
	 * Get the VvcAdmin resource after making sure the built-in VVC resources exist.
	 * The admin HTTP client and context are used while doing so.
	 * @return VvcAdmin that has the built-in values set
	 * @throws ProductDefinitionException if the built-in resources could not be created
	 * within the maximum number of attempts or there is another error.
	 */
	private static synchronized VvcAdminResource getPopulatedVvcAdminResource() throws ProductDefinitionException {
		// All attempts run with the admin HTTP client and context. The caller's client and context
		// are restored in the finally block, on return and on exception alike.
		final int maxAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();
		final HttpClient originalClient = ProductDefinitionUtils.getHttpClient();
		final HttpContext originalContext = ThreadContext.get();
		ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
		ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
		try {
			for (int count = 0; count < maxAttempts; count++) {
				final VvcAdminResource vvcAdminResource = createBuiltInVvcResources();
				if (vvcAdminResource != null) {
					return vvcAdminResource;
				}
			}
		} finally {
			ProductDefinitionUtils.setHttpClient(originalClient);
			ThreadContext.set(originalContext);
		}

		// out of retries: the VvcAdmin resource kept being updated by someone else.
		final Uri vvcAdminResourceUri = getVvcAdminResource().getFrontsideUri();
		throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
			new PdError(ErrorDefinition.RESOURCE_CONTENTION),
			new PdError(ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE, Arrays.asList(new Object[] {
					vvcAdminResourceUri.asUriString(),
					Integer.valueOf(maxAttempts)}))}));
	}

	/**
	 * Attempt to create the built-in VVC resources if they don't already exist.
	 * It is unusual that this method needs to run more than once.
	 * @return VvcAdmin that has the built-in values set or null if failed to create the resources in this execution.
	 * @throws ProductDefinitionException if there is a permanent error which could not be resolved
	 * by running this method again.
	 */
	private static synchronized VvcAdminResource createBuiltInVvcResources() throws ProductDefinitionException {

		VvcAdminResource vvcAdminResource = getVvcAdminResource();
		boolean adminResourceNeedsUpdating = false;

		// existing configuration space

		Uri relmConfigSpaceUri = vvcAdminResource.getVvcConfigurationSpaceUri();
		// This is the first-time setup. The purpose dimension goes directly above time order, the
		// new space holds both dimensions, and the admin resource is written at once. Because the
		// highest-ordered and purpose dimension URIs are then set, the two blocks below are
		// skipped.
		if (relmConfigSpaceUri == null) {

			// The new dimension must be below something. The currrent logic uses the lowest ordered built-in dimension.
			VvcDimensionResource pdPurposeDimension = new VvcDimensionResource(RELM_PURPOSE_DIMENSION_NAME);
			pdPurposeDimension.setOneGreaterThan(RdfConstants.VVC_TIME_ORDER);
			ResourceUtils.createResource(pdPurposeDimension);
			Uri pdPurposeDimensionUri = pdPurposeDimension.getFrontsideUri();
			vvcAdminResource.setPdPurposeDimensionUri(pdPurposeDimensionUri);
			vvcAdminResource.setHighestOrderedDimensionUri(pdPurposeDimensionUri);

			// Create a new configuration space whose name includes the current date and time.
			final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss"); //$NON-NLS-1$ //  Use the date so there is greater certainty that the name is unique
			final String title = RELM_CONFIG_SPACE_NAME + " " + dateFormat.format(new Date()); //$NON-NLS-1$
			final VvcConfigurationSpaceResource configSpaceResource = new VvcConfigurationSpaceResource(title);
			configSpaceResource.setDimensionUris(Arrays.asList(
				RdfConstants.VVC_TIME_ORDER, pdPurposeDimensionUri));
			ProductDefinitionUtils.executeResourceRequest(new CreateResourceRequest(configSpaceResource));
			relmConfigSpaceUri = configSpaceResource.getFrontsideUri();
			vvcAdminResource.setVvcConfigurationSpaceUri(relmConfigSpaceUri);
			ResourceUtils.updateResource(vvcAdminResource);
		}

		// determine highest ordered dimension
		if (vvcAdminResource.getHighestOrderedDimensionUri() == null) {
			VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();

			final Set<Uri> highestDimensionUris = vvcApi.getHighestOrderDimensionUris(relmConfigSpaceUri);
			Uri dimensionUri;
			// When the space reports no highest-ordered dimension, time order is used as the base.
			if (highestDimensionUris.isEmpty()) {
				dimensionUri = RdfConstants.VVC_TIME_ORDER;
			} else {
				// If there is more than one highest ordered dimension, an arbitrary one is used.
				dimensionUri = highestDimensionUris.iterator().next();

			}

			vvcAdminResource.setHighestOrderedDimensionUri(dimensionUri);
			ResourceUtils.updateResource(vvcAdminResource);
		}

		// "RELM Purpose" dimension
		Uri pdPurposeDimensionUri = vvcAdminResource.getPdPurposeDimensionUri();
		if (pdPurposeDimensionUri == null) {
			Uri neverMatchDimensionUri = vvcAdminResource.getNeverMatchVvcDimensionUri();
			if (neverMatchDimensionUri == null) {
				// No never-match dimension has been created,
				// so create a new dimension to be used for the built-in purpose.

				VvcDimensionResource titleOnlyDimension = new VvcDimensionResource(RELM_PURPOSE_DIMENSION_NAME);
				// This call already writes the admin resource with the new highest-ordered
				// dimension. The purpose URI set next goes out with the update at the end.
				createDimensionAsHighestOrdered(vvcAdminResource, relmConfigSpaceUri, titleOnlyDimension);
				pdPurposeDimensionUri = titleOnlyDimension.getFrontsideUri();
				vvcAdminResource.setPdPurposeDimensionUri(pdPurposeDimensionUri);
			} else {
				// Reuse the never-match dimension for purpose.

				final VvcDimensionResource neverMatchDimension = ResourceUtils.getResource(
						neverMatchDimensionUri, VvcDimensionResource.class);

				// ensure dimension is ordered above the lowest built-in dimension
				if (neverMatchDimension.getOneGreaterThan() == null) {
					neverMatchDimension.setOneGreaterThan(RdfConstants.VVC_TIME_ORDER);
				}

				// rename the dimension to the purpose dimension name
				neverMatchDimension.setTitle(RELM_PURPOSE_DIMENSION_NAME);
				ResourceUtils.updateResource(neverMatchDimension);

				// delete any data that is obsolete from the use of the never-match dimension
				vvcAdminResource.removeObsoleteData();

				vvcAdminResource.setPdPurposeDimensionUri(neverMatchDimensionUri);
				pdPurposeDimensionUri = neverMatchDimensionUri;
			}
			adminResourceNeedsUpdating = true;
		}

		// dimension value for purpose
		Uri pdPurposeBaseValueUri = vvcAdminResource.getPdPurposeBaseValueUri();
		if (pdPurposeBaseValueUri == null) {
			VvcEnumerationValueResource basePurpose = new VvcEnumerationValueResource("base purpose"); //$NON-NLS-1$
			basePurpose.setDimension(pdPurposeDimensionUri);
			ResourceUtils.createResource(basePurpose);
			pdPurposeBaseValueUri = basePurpose.getFrontsideUri();
			vvcAdminResource.setPdPurposeBaseValueUri(pdPurposeBaseValueUri);
			adminResourceNeedsUpdating = true;
		}

		// build point that just has base value for purpose dimension
		Uri pointUri = vvcAdminResource.getBasePurposePointUri();
		if (pointUri == null) {
			VvcPointResource basePoint = new VvcPointResource(relmConfigSpaceUri);
			basePoint.addDimensionEnumerationValue(pdPurposeDimensionUri, pdPurposeBaseValueUri);
			ResourceUtils.createResource(basePoint);
			vvcAdminResource.setBasePurposePointUri(basePoint.getFrontsideUri());
			adminResourceNeedsUpdating = true;
		}

		// Nothing new was created, so the admin resource is returned without a write and cannot
		// fail with 412.
		if (!adminResourceNeedsUpdating) {
			return vvcAdminResource;
		}

		try {
			ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(vvcAdminResource));
		} catch (ProductDefinitionException exception) {
			StatusLine statusLine = exception.getStatusLineForFirstInternalError();
			// Only 412 Precondition Failed, meaning the stored copy changed since it was fetched,
			// is treated as retryable. A missing status line or any other status is passed on to
			// the caller.
			if (statusLine == null || statusLine.getStatusCode() != HttpStatus.SC_PRECONDITION_FAILED) {
				throw exception;
			}

			// the vvcAdmin resource was updated by someone else.
			// Make sure that the next access to the VvcAdmin resource will get a copy with the latest etag.
			cachedVvcAdminResource = null;
			return null; // indicate to try again
		}

		return vvcAdminResource;
	}

	/**
	 * Get the RELM configuration space that is created by Product Definition the first time it is used.
	 * @return config space uri
	 * @throws ProductDefinitionException if there is an internal error.
	 */
	public static Uri getVvcConfigurationSpaceUri() throws ProductDefinitionException {

		// Each public getter goes through getPopulatedVvcAdminResource, so the first call in a
		// process may create the space, the dimension, the value and the point.
		return getPopulatedVvcAdminResource().getVvcConfigurationSpaceUri();
	}

	/**
	 * Get the highest ordered dimension used for the RELM configuration space.
	 * @return dimension uri
	 * @throws ProductDefinitionException if there is an internal error.
	 */
	public static Uri getHighestOrderedDimensionUri() throws ProductDefinitionException {
		return getPopulatedVvcAdminResource().getHighestOrderedDimensionUri();
	}

	/**
	 * Get the pd purpose dimension for the RELM configuration space.
	 * @return dimension uri
	 * @throws ProductDefinitionException if there is an internal error.
	 */
	public static Uri getPdPurposeDimensionUri() throws ProductDefinitionException {
		return getPopulatedVvcAdminResource().getPdPurposeDimensionUri();
	}

	/**
	 * Get the base pd purpose dimension value for the RELM configuration space.
	 * @return dimension value uri
	 * @throws ProductDefinitionException if there is an internal error.
	 */
	public static Uri getPdPurposeBaseValueUri() throws ProductDefinitionException {
		return getPopulatedVvcAdminResource().getPdPurposeBaseValueUri();
	}
	/**
	 * Get the point uri that is the pd purpose dimension with base value for purpose.
	 * @return point uri
	 * @throws ProductDefinitionException if there is an internal error.
	 */
	public static Uri getBasePurposePointUri() throws ProductDefinitionException {
		return getPopulatedVvcAdminResource().getBasePurposePointUri();
	}

	/**
	 * Create the dimension so it is immediately greater than the highest
	 * current dimension.
	 *
	 * @param dimensionResource ready to be created except for setOneGreaterThan.
	 * @throws ProductDefinitionException if there is an error.
	 */
	static void createDimensionAsHighestOrdered(
			VvcDimensionResource dimensionResource)
				throws ProductDefinitionException {

		// The configuration space URI comes from a second call to getPopulatedVvcAdminResource.
		// That call normally finds everything cached.
		createDimensionAsHighestOrdered(
				getPopulatedVvcAdminResource(),
				getVvcConfigurationSpaceUri(),
				dimensionResource);
	}

	private static synchronized void createDimensionAsHighestOrdered(
			VvcAdminResource vvcAdmin,
			Uri relmConfigSpaceUri,
			VvcDimensionResource dimensionResource)
				throws ProductDefinitionException
	{
		Uri highestOrderedDimension = vvcAdmin.getHighestOrderedDimensionUri();
		// A null value here means the admin resource was never populated. Callers must go through
		// getPopulatedVvcAdminResource or createBuiltInVvcResources first.
		if (highestOrderedDimension == null) {
			throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
					"createDimensionAsHighestOrdered: highest ordered dimension in VvcAdmin is null")); //$NON-NLS-1$
		}
		// The new dimension is chained directly above the current top and becomes the new top
		// below. The next dimension is then chained above this one.
		dimensionResource.setOneGreaterThan(highestOrderedDimension);

		// Use AuditStorageRequestListeners to update the audit table only when the operation is successful.
		final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();

		// calling method has not created this dimension yet
		ProductDefinitionUtils.executeResourceRequest(
				new CreateResourceRequest(dimensionResource, null, auditListener));
		// Audit rows are written only after the create succeeds; an exception from the request
		// skips them.
		auditListener.writeAuditResources(null);

		// The vvc configuration space resource is updated before the admin resource.
		final VvcConfigurationSpaceResource configSpaceResource =
				ResourceUtils.getResource(relmConfigSpaceUri, VvcConfigurationSpaceResource.class);
		configSpaceResource.addDimension(dimensionResource.getFrontsideUri());
		ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(configSpaceResource));

		vvcAdmin.setHighestOrderedDimensionUri(dimensionResource.getFrontsideUri());
		ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(vvcAdmin));
	}

	/**
	 * Create a new shared dimension if no shared dimension with the requested title exists,
	 * and add it to the shared dimension scope.
	 * The dimension must have a non-blank title.
	 * <p>
	 * Updates of the shared dimension scope are retried if someone else changed it first.
	 *
	 *
	 * @param dimension resource that has not yet been created or had a shared dimension
	 * scope setup with it.
	 * @throws ProductDefinitionException if there is an error
	 */
	static void createSharedDimension(VvcDimensionResource dimension) throws ProductDefinitionException
	{
		if (dimension.resourceExists()) {
			throw new IllegalArgumentException("dimension already exists"); //$NON-NLS-1$
		}
		if (!dimension.isShared()) {
			throw new IllegalArgumentException("dimension is not shared"); //$NON-NLS-1$
		}

		final String title = dimension.getTitle();
		// A title made only of whitespace is rejected just like a missing one.
		if (title == null || title.trim().isEmpty() ) {
			throw new ProductDefinitionUserException(
					new PdError(ErrorDefinition.DIMENSION_IS_MISSING_NAME_FOR_USER));
		}

		final int numTries = ProductDefinitionProperties.getIfMatchMaximumAttempts();
		for (int count = 0; count < numTries; count++) {
			try {
				// this throws ProductDefinitionException if name is not unique
				final DimensionScopeResource scope = DimensionScopeResource.getSharedDimensionScope();
				scope.checkNameIsUnique(dimension.getTitle());

				// After a 412 from the scope update, the dimension already exists, so a retry adds
				// it to the scope without creating it again.
				if (!dimension.resourceExists()) {
					createDimensionAsHighestOrdered(dimension);
				}
				scope.addDimension(dimension);
				ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(scope));
				DimensionAndValueDisplaynameCache.setCachedValue(dimension);
				return;
			} catch (ProductDefinitionException exception) {
				StatusLine statusLine = exception.getStatusLineForFirstInternalError();
				if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED) {
					// Someone else changed the DimensionScope resource first
					// Try again.
				} else {
					throw exception;
				}
			}
		}

		// out of retries is as if current Dimension Scope is continuously being updated by other threads.
		throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
			new PdError(ErrorDefinition.RESOURCE_CONTENTION),
			new PdError(ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE, Arrays.asList(
					DimensionScopeResource.getSharedDimensionScopeUri().asUriString(),
					numTries))}));
	}

	/**
	 * Updates a dimension where the resource has been updated from the previous contents. If the
	 * dimension is shared, the name will be changed in the dimension scope rather than just setting
	 * the name. When this method returns, the dimension is no longer considered to have unsaved
	 * changes.
	 *
	 * @param dimension to update
	 * @throws ProductDefinitionException if dimension could not be updated
	 */
	static void updateDimension(VvcDimensionResource dimension)
			throws ProductDefinitionException {

		if (!dimension.resourceExists()) {
			throw new IllegalArgumentException("dimension does not exist"); //$NON-NLS-1$
		}

		// This is captured before any request is sent, so rename handling uses the state the
		// dimension had on entry.
		final boolean renamed = dimension.isRenamed();
		final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();

		if (dimension.isShared()) {
			final int numTries = ProductDefinitionProperties.getIfMatchMaximumAttempts();
			for (int count = 0; count < numTries; count++) {
				boolean scopeUpdateFailed = false;
				try {
					final DimensionScopeResource scope = DimensionScopeResource.getSharedDimensionScope();
					scope.renameDimension(dimension);
					ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(scope));
				} catch (ProductDefinitionException exception) {
					StatusLine statusLine = exception.getStatusLineForFirstInternalError();
					if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED) {
						// Someone else changed the DimensionScope resource first
						// Try again.
						scopeUpdateFailed = true;
						if (count + 1 >= numTries) {
							// out of retries is as if current Dimension Scope is continuously being updated by other threads.
							throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
								new PdError(ErrorDefinition.RESOURCE_CONTENTION),
								new PdError(ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE, Arrays.asList(
										DimensionScopeResource.getSharedDimensionScopeUri().asUriString(),
										numTries))}));
						}
					} else {
						throw exception;
					}
				}

				if (!scopeUpdateFailed) {
					if (renamed) {
						DimensionAndValueDisplaynameCache.setCachedValue(dimension);
					}

					// Update the dimension after dimension scope so that if the dimension scope
					// update fails, the dimension won't get changed and then the state will look
					// partially updated.
					ProductDefinitionUtils.executeResourceRequest(
							new UpdateResourceRequest(dimension, null, auditListener));
					dimension.setUnsavedChanges(false);
					auditListener.writeAuditResources(null);
					break;
				}
			}
		} else {
			ProductDefinitionUtils.executeResourceRequest(
					new UpdateResourceRequest(dimension, null, auditListener));
			if (renamed) {
				DimensionAndValueDisplaynameCache.setCachedValue(dimension);
			}
			dimension.setUnsavedChanges(false);
			auditListener.writeAuditResources(null);
		}

		// Versioned resources that use this dimension get their branch names recomputed after the
		// dimension itself is stored.
		if (renamed) {
			updateBranchNamesForRenamedDimension(dimension.getFrontsideUri());
		}
	}

	/**
	 * Create or update a set of dimension values.
	 *
	 * @param dimensionValues to be created or updated. Does nothing if empty.
	 * Each must specify their dimension and title.
	 * Lesser dimension values must already exist or be processed earlier in this call.
	 *
	 * @throws ProductDefinitionException if there is an error.
	 */
	static void createUpdateDimensionValues(
			Collection<VvcEnumerationValueResource> dimensionValues)
					throws ProductDefinitionException {

		// An empty collection returns before any validation or request.
		if (dimensionValues.isEmpty()) {
			return;
		}

		for (VvcEnumerationValueResource dimensionValue : dimensionValues) {
			if (dimensionValue.getTitle() == null) {
				throw new IllegalArgumentException("dimension value has no title"); //$NON-NLS-1$
			}
			if (dimensionValue.getDimension() == null) {
				throw new IllegalArgumentException("dimension value has no dimension"); //$NON-NLS-1$
			}
		}

		// lesser dimension values must be created before the values that refer to them.
		Map<Uri,List<VvcEnumerationValueResource>> valuesForDimensionMap =
			new HashMap<Uri, List<VvcEnumerationValueResource>>();

		// sort into all the dimension values that are for a particular dimension.
		// getOrderedDimensionValues() allows unordered dimension values, but those values
		// must be for a single dimension.
		for (VvcEnumerationValueResource dimensionValue : dimensionValues) {
			Uri dimensionUri = dimensionValue.getDimension();
			List<VvcEnumerationValueResource> dimensionValuesForDimension =
					valuesForDimensionMap.get(dimensionUri);
			if (dimensionValuesForDimension == null) {
				dimensionValuesForDimension = new ArrayList<VvcEnumerationValueResource>();
				valuesForDimensionMap.put(dimensionUri, dimensionValuesForDimension);
			}
			dimensionValuesForDimension.add(dimensionValue);
		}

		final List<VvcEnumerationValueResource> orderedDimensionValues = new ArrayList<VvcEnumerationValueResource>();
		for (List<VvcEnumerationValueResource> dimensionValuesForADimension : valuesForDimensionMap.values()) {
			orderedDimensionValues.addAll(getOrderedDimensionValues(dimensionValuesForADimension));
		}

		// audit resources are written once at the end.
		final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
		try {
			// Create or update the enumeration values.
			// An update request is only executed when hasUnsavedChanges is true or if the resource does not yet exist.
			//
			// The lesser dimension value is referenced by the Uri of its resource.
			//
			final Set<Uri> renamedEnumerationValueUris = new HashSet<Uri>();
			for (VvcEnumerationValueResource dimensionValue : orderedDimensionValues) {
				// Existing values with no unsaved changes are skipped and send no request.
				if (!dimensionValue.resourceExists() || dimensionValue.hasUnsavedChanges()) {
					VvcEnumerationValueResource lesserEnumerationValue = dimensionValue.getLesserEnumerationValue();
					if (lesserEnumerationValue != null) {
						// The ordering guarantees that a lesser value in this batch was created
						// earlier in the loop. The link is stored as that value's frontside URI.
						if (lesserEnumerationValue.resourceExists()) {
							dimensionValue.setOneGreaterThan(lesserEnumerationValue.getFrontsideUri());
						} else {
							throw new IllegalStateException("lesser dimension value has not yet been created"); //$NON-NLS-1$
						}
					}

					final boolean renamed = dimensionValue.isRenamed();
					if (renamed) {
						renamedEnumerationValueUris.add(dimensionValue.getFrontsideUri());
						DimensionAndValueDisplaynameCache.setCachedValue(dimensionValue);
					}
					// Existence is checked again here to choose between creating and updating the
					// value.
					final AbstractResourceRequest request = dimensionValue.resourceExists() ?
							new UpdateResourceRequest(dimensionValue, null, auditListener) :
								new CreateResourceRequest(dimensionValue, null, auditListener);

					ProductDefinitionUtils.executeResourceRequest(request);
					DimensionAndValueDisplaynameCache.setCachedValue(dimensionValue);
					dimensionValue.setUnsavedChanges(false);
					renamedEnumerationValueUris.add(dimensionValue.getFrontsideUri());
				}
			}

			if (!renamedEnumerationValueUris.isEmpty()) {
				updateBranchNamesForRenamedDimensionValues(renamedEnumerationValueUris);
			}
		} finally {
			// The audit is written even when a request fails part way, so the requests that did
			// complete are still recorded.
			auditListener.writeAuditResources(null);
		}
	}

	/**
	 * Returns the ordered list of dimension values.
	 * The existing values of the dimension are taken into account when ordering.
	 *
	 * @param dimensionValues to sort; must all be for same dimension (perhaps not yet created).
	 * @return sorted list with lesser dimension values before any that have lesser ones in the unsorted list.
	 *
	 * @throws ProductDefinitionException if there is an error
	 * @throws IllegalArgumentException if the dimensions values are for different dimensions or
	 * a new dimension value has a lesser dimension value that is not included in dimensionValues
	 * @throws NullPointerException if dimensionValues is null
	 */
	static List<VvcEnumerationValueResource> getOrderedDimensionValues(Collection<VvcEnumerationValueResource> dimensionValues)
			throws ProductDefinitionException {

		// Copy into a list.
		final List<VvcEnumerationValueResource> unorderedDimensionValues = new ArrayList<VvcEnumerationValueResource>(dimensionValues);
		// An empty input returns a new empty list without contacting VVC.
		if (unorderedDimensionValues.isEmpty() ) {
			return unorderedDimensionValues;
		}

		final ResourceCache resourceCache = new ResourceCache();
		Uri dimensionUri = null;

		// Verify that dimension and lesser dimension value are confined to dimensionValues;
		// populate a cache to map from URI to dimension value
		for (VvcEnumerationValueResource dimensionValue : unorderedDimensionValues) {
			if (dimensionUri == null) {
				dimensionUri = dimensionValue.getDimension();
			}

			// If the first value has no dimension, dimensionUri stays null and this line throws
			// NullPointerException. A later value with no dimension fails the comparison and
			// raises IllegalArgumentException instead.
			if (!dimensionUri.equals(dimensionValue.getDimension())) {
				throw new IllegalArgumentException("dimension values are for more than one dimension"); //$NON-NLS-1$
			}

			// Existing values are cached under their URI so that the comparator can resolve
			// oneGreaterThan links. A new value has no URI, so its lesser value must be in the
			// same call.
			if (dimensionValue.resourceExists()) {

				// existing resource with not-yet-changed contents
				resourceCache.addResource(dimensionValue);

			} else {
				VvcEnumerationValueResource lesserEnumerationValue = dimensionValue.getLesserEnumerationValue();

				// it is not OK for this resource to refer to another dimension value
				// (whether that other value already exists or not)
				// unless that dimension value is also in dimensionValues.
				if (lesserEnumerationValue != null && !unorderedDimensionValues.contains(lesserEnumerationValue)) {
					throw new IllegalArgumentException(
							"A lesser enumeration value was specified but not included in dimensionValues"); //$NON-NLS-1$
				}
			}
		}

		final List<VvcEnumerationValueResource> allDimensionValues = new ArrayList<VvcEnumerationValueResource>(unorderedDimensionValues);
		// Every other stored value of the dimension is loaded so that chains passing through
		// untouched values are still followed. New values placed above existing ones then sort
		// after them.
		final Set<Uri> allDimensionValueUris = ProductDefinitionUtils.getVvcApi().getEnumerationValuesForDimension(dimensionUri);
		for (Uri dimensionValueUri : allDimensionValueUris) {
			if (!resourceCache.containsResource(dimensionValueUri) ) {
				final VvcEnumerationValueResource existingDimensionValue =
						ResourceUtils.getResource(dimensionValueUri, VvcEnumerationValueResource.class);
				allDimensionValues.add(existingDimensionValue);
				resourceCache.addResource(existingDimensionValue);
			}
		}

		final DimensionValueComparator dimensionValueComparator = new DimensionValueComparator(resourceCache);
		try {
			// The circularity is reported with the title of the value whose chain looped back on
			// itself.
			Collections.sort(allDimensionValues, dimensionValueComparator);
		} catch (DimensionValueCircularityException exception) {
			throw new ProductDefinitionUserException(new PdError(
					ErrorDefinition.DIMENSION_VALUE_ORDERING_CIRCULARITY, exception.getDimensionValue().getTitle()));
			}

		// Only return dimension values this routine was called for.
		// The sorting is important as it includes the order of dimension values of the set being
		// processed compared to those dimension values is the dimension that were not being
		// processed.
		final List<VvcEnumerationValueResource> orderedDimensionValues = new ArrayList<VvcEnumerationValueResource>();
		for (VvcEnumerationValueResource dimensionValue : allDimensionValues) {
			// Only the requested values are returned, filtered by the caller's collection, but
			// they keep the order worked out against the whole dimension.
			if (dimensionValues.contains(dimensionValue) ) {
				orderedDimensionValues.add(dimensionValue);
			}
		}

		return orderedDimensionValues;
	}

	/**
	 * This is unchecked so that it can be thrown out of Comparator.compare, which cannot declare
	 * checked exceptions. It is caught around the sort and turned into a user error.
	 */
	private static class DimensionValueCircularityException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		private final VvcEnumerationValueResource dimensionValue;

		DimensionValueCircularityException(VvcEnumerationValueResource dimensionValue) {
			super();
			this.dimensionValue = dimensionValue;
		}

		VvcEnumerationValueResource getDimensionValue() {
			return this.dimensionValue;
		}
	}

	/**
	 * Get the shared dimensions and their associated dimension values (enumeration values).
	 *
	 * @param resourceCache using same resources as in this call is OK and faster if the resource cache
	 * is being used by the caller for multiple API requests.
	 * @return the result set
	 * @throws ProductDefinitionException if there is a problem
	 * @throws NullPointerException if resourceCache is null
	 *
	 */
	static Map<Uri, Set<Uri>> getSharedDimensionsAndEnumerationValues(ResourceCache resourceCache) throws ProductDefinitionException	{

		// The null check is explicit so the documented NullPointerException occurs before the
		// shared scope is fetched.
		if (resourceCache == null) {
			throw new NullPointerException("null resourceCache"); //$NON-NLS-1$
		}

		final Map<Uri,Set<Uri>> dimensionsAndValues = new HashMap<Uri, Set<Uri>>();

		final DimensionScopeResource scope = DimensionScopeResource.getSharedDimensionScope();
		final Map<Uri,String> sharedDimensions = scope.getDimensions();

		for (Uri dimensionUri : sharedDimensions.keySet()) {
			final VvcDimensionResource dimension = ResourceUtils.getResource(dimensionUri, VvcDimensionResource.class);
			resourceCache.addResource(dimension);

			final Set<Uri> enumerationValueUris = getDimensionValues(dimensionUri, resourceCache);

			// Each value set is wrapped read-only, and so is the whole map.
			dimensionsAndValues.put(dimensionUri, Collections.unmodifiableSet(enumerationValueUris));
		}

		return Collections.unmodifiableMap(dimensionsAndValues);
	}

	/**
	 * Get the values (uris) of a dimension.
	 * @param dimensionUri uri of the dimension
	 * @param resourceCache to receive the loaded dimension value resources
	 * @return set of dimension value uris
	 */
	private static Set<Uri> getDimensionValues(Uri dimensionUri, ResourceCache resourceCache) throws ProductDefinitionException {

		final Set<Uri> enumerationValueUris = ProductDefinitionUtils.getVvcApi().getEnumerationValuesForDimension(dimensionUri);
		// This call only fills the cache; the URI set from VVC is what gets returned.
		ResourceUtils.getResources(enumerationValueUris, VvcEnumerationValueResource.class, resourceCache);
		return enumerationValueUris;
	}

	/**
	 * Checks that an add or update of enumeration values is valid
	 * for the specified dimension.
	 *
	 * @param dimension resource; not null
	 * @param newOrModifiedEnumerationValues not null.
	 * @param existingEnumerationValueUrisForDimension the enumeration values already bound to the dimension.
	 * @param resourceCache is a cache of enumeration value resources. It must include all of the
	 * existing enumeration values.
	 *
	 * @throws ProductDefinitionUserException if one of the dimension values has no title or a title that
	 * is not unique for the dimension
	 * @throws ProductDefinitionInternalException if there is already an enumeration value
	 * that is being bound to a new dimension or it is being bound to a dimension with a
	 * different uri.
	 */
	static void checkEnumerationValuesForDimension(VvcDimensionResource dimension,
			Collection<VvcEnumerationValueResource> newOrModifiedEnumerationValues,
			Set<Uri> existingEnumerationValueUrisForDimension,
			ResourceCache resourceCache)
		throws ProductDefinitionException
	{

		if (!dimension.resourceExists()) {
			// New dimension cannot allow reuse of existing enumeration values.
			for (Uri enumerationValueUri : existingEnumerationValueUrisForDimension) {
				final VvcEnumerationValueResource enumerationValue = (VvcEnumerationValueResource) resourceCache.getResource(enumerationValueUri);
				if (enumerationValue.resourceExists()) {
					throw new ProductDefinitionInternalException(new PdError(
							ErrorDefinition.EXISTING_ENUMERATION_VALUE_USED_WITH_NEW_DIMENSION,
							Arrays.asList(new String[] { dimension.getTitle(), enumerationValue.getFrontsideUriForErrorReporting()}) ));
				}
			}
		}

		// populate title information for the existing set of enumeration values.
		// This is used to check that a new one does not duplicate the title
		// of an existing one.
		final Set<String> existingDimensionValues = new HashSet<String>();
		for (Uri enumerationValueUri : existingEnumerationValueUrisForDimension) {
			final VvcEnumerationValueResource enumerationValue = (VvcEnumerationValueResource) resourceCache.getResource(enumerationValueUri);

			if (enumerationValue == null) {
				// The cache must hold every existing value of the dimension; see the resourceCache
				// parameter.
				throw new IllegalStateException("enumeration value resource not in cache."); //$NON-NLS-1$
			}

			final String title = enumerationValue.getTitle();
			if (title == null) {
				// Existing enumeration values must have names.
				throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
						new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
						new PdError(ErrorDefinition.ENUMERATION_VALUE_MUST_HAVE_TITLE_FOR_LOG,
								Arrays.asList(new String[] {
										enumerationValue.getFrontsideUriForErrorReporting(),
										dimension.getFrontsideUriForErrorReporting()}) )}));
			}

			existingDimensionValues.add(title);
		}

		// Compare each of the new or modified enumeration values to that set of enumeration values:
		//
		// - they must have a title
		//
		// - if they already exist, the dimension must exist and be the same as their dimension
		//
		// - if they are new or renamed, their title must be distinct from the set

		final String dimensionTitle = dimension.getTitle();
		final Set<String> newDimensionValues = new HashSet<String>();
		for (VvcEnumerationValueResource enumerationValue : newOrModifiedEnumerationValues) {
			final String title = enumerationValue.getTitle();

			if (title == null) {
				throw new ProductDefinitionUserException(Arrays.asList(new PdError[] {
						new PdError(ErrorDefinition.DIMENSION_VALUE_IS_MISSING_FOR_USER, dimensionTitle),
						new PdError(ErrorDefinition.ENUMERATION_VALUE_MUST_HAVE_TITLE_FOR_LOG,
								Arrays.asList(new String[] {
										enumerationValue.getFrontsideUriForErrorReporting(),
										dimension.getFrontsideUriForErrorReporting()}) )}));
			}

			// Make sure that it isn't being added to a new dimension or moved to a different dimension.
			if (enumerationValue.resourceExists() ) {
				if (!dimension.resourceExists()) {
					throw new ProductDefinitionInternalException(new PdError(
							ErrorDefinition.EXISTING_ENUMERATION_VALUE_USED_WITH_NEW_DIMENSION,
							Arrays.asList(new String[] { enumerationValue.getFrontsideUriForErrorReporting(), dimension.getTitle()}) ));
				}
				if (!dimension.getFrontsideUri().equals(enumerationValue.getDimension()) ) {
					throw new ProductDefinitionInternalException(new PdError(
							ErrorDefinition.ENUMERATION_VALUE_USED_FOR_DIFFERENT_DIMENSION,
							Arrays.asList(new Serializable[] {
									enumerationValue.getFrontsideUriForErrorReporting(),
									enumerationValue.getDimension(),
									dimension.getFrontsideUriForErrorReporting()}) ));
				}
			}

			// this check is for titles in the dimension that are being renamed or are new
			if ( (!enumerationValue.resourceExists() || enumerationValue.isRenamed())
					&& (existingDimensionValues.contains(title) ||
						newDimensionValues.contains(title)) ) {
				throw new ProductDefinitionUserException(
					Arrays.asList(new PdError[] {
						new PdError(ErrorDefinition.DIMENSION_VALUE_IS_NOT_UNIQUE_FOR_DIMENSION_FOR_USER,
						Arrays.asList(new String[] { dimensionTitle, enumerationValue.getTitle()})),
						new PdError(ErrorDefinition.ENUMERATION_VALUE_TITLE_IS_NOT_UNIQUE_FOR_DIMENSION, Arrays.asList(new String[] {
								dimension.getFrontsideUriForErrorReporting(),
								title}) ) }));
			}

			newDimensionValues.add(title);
		}
	}

	/**
	 * Update or create a shared dimension and its new or modified dimension values.
	 * A new dimension without a namespace prefix is marked as shared.
	 *
	 * @param dimension is the new or modified resource
	 * @param dimensionValues the list of new or modified enumeration values; may be null or empty
	 *
	 * @throws ProductDefinitionException if there is an error
	 * @throws IllegalArgumentException if the dimension exists and is not shared
	 */
	public static void updateCreateSharedDimension(VvcDimensionResource dimension,
		Collection<VvcEnumerationValueResource> dimensionValues) throws ProductDefinitionException {

		// An existing dimension must already be shared. A new one with no namespace prefix is made
		// shared here. A new one that has a prefix reaches createSharedDimension unshared and is
		// rejected there.
		if (dimension.resourceExists()) {
			if (!dimension.isShared()) {
				throw new IllegalArgumentException("dimension is not shared"); //$NON-NLS-1$
			}
		} else {
			if (dimension.getNamespacePrefix() == null) {
				dimension.setShared();
			}
		}

		final String dimensionTitle = dimension.getTitle();
		// Only a null title is rejected here. A blank title on a new dimension is caught in
		// createSharedDimension.
		if (dimensionTitle == null) {
			throw new ProductDefinitionUserException(Arrays.asList(new PdError[] {
					new PdError(ErrorDefinition.DIMENSION_IS_MISSING_NAME_FOR_USER),
					new PdError(ErrorDefinition.DIMENSION_MUST_HAVE_TITLE_FOR_LOG,
									dimension.getFrontsideUriForErrorReporting())}));
		}

		// contains existing resources whether or not their contents have been changed since fetch.
		final ResourceCache resourceCache = new ResourceCache();

		// All values are validated before anything is written, so an invalid value leaves both the
		// dimension and its values untouched.
		if (dimensionValues != null && !dimensionValues.isEmpty()) {
			Set<Uri> existingEnumerationValueUris =
					dimension.resourceExists() ? getDimensionValues(dimension.getFrontsideUri(), resourceCache) : Uri.EMPTY_SET;

			checkEnumerationValuesForDimension(dimension, dimensionValues, existingEnumerationValueUris, resourceCache);
		}

		// The dimension must exist before its values so that its frontside URI can be assigned to
		// them below.
		if (!dimension.resourceExists()) {
			// The dimension is created before its dimension values.
			createSharedDimension(dimension);
		} else if (dimension.hasUnsavedChanges()) {
			updateDimension(dimension);
		}

		if (dimensionValues != null && !dimensionValues.isEmpty()) {
			for (VvcEnumerationValueResource dimensionValue : dimensionValues) {
				// Values given without a dimension are bound to this dimension.
				if (dimensionValue.getDimension() == null) {
					dimensionValue.setDimension(dimension.getFrontsideUri());
				}
			}
			createUpdateDimensionValues(dimensionValues);
		}
	}

	private static void updateBranchNamesForRenamedDimension(Uri dimensionUri)
			throws ProductDefinitionException {

		final Set<Uri> versionUris = QueryUtils.queryVersionedResourcesUsingDimension(dimensionUri);
		for (Uri versionUri : versionUris) {
			updateBranchName(versionUri);
		}
	}

	private static void updateBranchNamesForRenamedDimensionValues(Collection<Uri> enumerationValueUris)
			throws ProductDefinitionException {

		// A set is used so that a version using several renamed values is updated only once.
		final Set<Uri> versionUris = new HashSet<Uri>();
		for (Uri enumerationValueUri : enumerationValueUris) {
			versionUris.addAll(QueryUtils.queryVersionedResourcesUsingEnumerationValue(enumerationValueUri));
		}
		for (Uri versionUri : versionUris) {
			updateBranchName(versionUri);
		}
	}

	private static void updateBranchName(final Uri versionUri) throws ProductDefinitionException {
		// Each version is updated in its own transaction. An exception stops the loop, leaving any
		// remaining versions unchanged.
		final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {

			@Override
			Object runInTransaction() throws ProductDefinitionException {
				final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
				ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);

				final AbstractVersionedResource versionedResource = ResourceUtils
						.getResource(versionUri, AbstractVersionedResource.class);
				final PointDescriptor pointDescriptor = versionedResource.getPointDescriptor();
				// The branch name is derived again from the point descriptor's dimension and value
				// pairs.
				versionedResource.setBranchName(pointDescriptor.getVvcDimensionEnumerationValuePairMap().getBranchName());
				resourceRequestCache.addUpdateRequest(versionedResource);
				resourceRequestCache.executeRequests();

				return null;
			}
		};

		transactionRunnable.execute("update branch name"); //$NON-NLS-1$
	}

	/**
	 * Enable skipping mapping of certain resources. Once this method completes,
	 * the skip mapping feature is enabled.
	 *
	 * Does nothing if a prior attempt determined that skip mappings is enabled.
	 *
	 * @throws ProductDefinitionException if skip mapping cannot be enabled.
	 */
	static synchronized void enableSkipMappingsIfNotSet()
			throws ProductDefinitionException {

		// A null or false flag means enabling has not yet been confirmed. Once it is true, later
		// calls skip VVC entirely.
		if (skipMappingsEnabled == null || !skipMappingsEnabled) {
			final VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
			if (!vvcApi.isSkipMappingsEnabled() ) {
				vvcApi.enableSkipMappings();
				// VVC is asked again after enabling, and the flag is set only if it confirms.
				if (!vvcApi.isSkipMappingsEnabled()) {
					throw new ProductDefinitionInternalException(
							new PdError(ErrorDefinition.VVC_SKIP_MAPPINGS_NOT_ENABLED_FOR_LOG));
				}
			}
			skipMappingsEnabled = true;
		}
	}

}
