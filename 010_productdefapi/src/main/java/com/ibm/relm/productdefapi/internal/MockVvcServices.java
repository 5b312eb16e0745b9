/*
 * Sets up six JFS storage areas, one for each VVC resource kind, each under its own endpoint below
 * the product definition service root. It creates any that are missing, then wraps each area in a
 * resource service whose factory builds that kind's resource class. A listener on all six services
 * writes each newly created resource's frontside URI into its VVC model and then saves it. The
 * mapping service also gets a listener that runs before a mapping is created: it copies the
 * mapping's point into a new point stamped with a time order taken from a shared counter, and
 * points the mapping at the copy. The counter is advanced with a read, increment and conditional
 * write that retries on 412.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.team.vvc.shared.core.models.AbstractModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides an implementation of VariantConfigurationServices where the mock model will be used
 */
public class MockVvcServices implements IVvcServices {

	/**
	 * Computed once when the class loads; each area endpoint appends a kind to this, e.g. root +
	 * "/vvc/" + "dimensions".
	 */
	private static final String VVC_STORAGE_ENDPOINT = 
			ProductDefinitionUtils.getProductDefinitionServiceRootUrl() + "/" + "vvc/";
	private static final String VVC_ENUMERATION_VALUE_STORAGE_ENDPOINT = 
			VVC_STORAGE_ENDPOINT + "enumerations";
	private static final String VVC_DIMENSION_STORAGE_ENDPOINT = 
			VVC_STORAGE_ENDPOINT + "dimensions";
	private static final String VVC_CONFIGURATION_STORAGE_ENDPOINT = 
			VVC_STORAGE_ENDPOINT + "configurations";

	private static final String VVC_CONFIGURATION_SPACE_STORAGE_ENDPOINT = 
			VVC_STORAGE_ENDPOINT + "spaces";
	private static final String VVC_MAPPING_STORAGE_ENDPOINT = 
			VVC_STORAGE_ENDPOINT + "mappings";
	private static final String VVC_POINT_STORAGE_ENDPOINT =
			VVC_STORAGE_ENDPOINT + "points";

	/**
	 * Each storage area pairs with exactly one resource service below, and all six are configured
	 * alike with the "rdf" indexer and history mode "none".
	 */
	private final StorageArea configurationStorageArea;
	private final StorageArea configurationSpaceStorageArea;
	private final StorageArea enumerationValueStorageArea;
	private final StorageArea dimensionStorageArea;
	private final StorageArea mappingStorageArea;
	private final StorageArea pointStorageArea;
	/**
	 * Fixed-size list of all six areas, walked by createStorageAreas and deleteStorageAreas.
	 */
	private final List<StorageArea> storageAreas;

	private final IResourceService<AbstractVvcResource> configurationResourceService;
	private final IResourceService<AbstractVvcResource> configurationSpaceResourceService;
	private final IResourceService<AbstractVvcResource> enumerationValueResourceService;
	private final IResourceService<AbstractVvcResource> dimensionResourceService;
	private final IResourceService<AbstractVvcResource> mappingResourceService;
	private final IResourceService<AbstractVvcResource> pointResourceService;

	/**
	 * Filled only in the constructor, in the order configuration, configuration space, dimension,
	 * enumeration value, mapping, point; listeners are attached to each entry and it is exposed
	 * read-only by getServicesForMapping.
	 */
	private final List<IResourceService<? extends AbstractResource>> services = new ArrayList<IResourceService<? extends AbstractResource>>();

	/**
	 * Constructor
	 * 
	 * @param jfsServices
	 *        The JFS used to store VVC resources
	 * @throws ProductDefinitionException
	 */
	public MockVvcServices(final JfsServices jfsServices) throws ProductDefinitionException {
		// Fails fast before the storage service URL is read.
		if (jfsServices == null) {
			throw new NullPointerException("null jfsServices");
		}

		// Create the storage area objects first

		final String storageServiceUrl = jfsServices.getStorageServiceUrl();

		this.configurationStorageArea = new StorageArea(
				"ibm.com.relm.vvc.configuration",
				storageServiceUrl, VVC_CONFIGURATION_STORAGE_ENDPOINT);
		this.configurationStorageArea.setLabel("RELM VVC Configuration");
		this.configurationStorageArea.setIndexer("rdf");
		this.configurationStorageArea.setHistoryMode("none");

		this.configurationSpaceStorageArea = new StorageArea(
				"ibm.com.relm.vvc.configurationSpace",
				storageServiceUrl, VVC_CONFIGURATION_SPACE_STORAGE_ENDPOINT);
		this.configurationSpaceStorageArea.setLabel("RELM VVC Configuration Space");
		this.configurationSpaceStorageArea.setIndexer("rdf");
		this.configurationSpaceStorageArea.setHistoryMode("none");

		this.enumerationValueStorageArea = new StorageArea(
				"ibm.com.relm.vvc.enumerationValue",
				storageServiceUrl, VVC_ENUMERATION_VALUE_STORAGE_ENDPOINT);
		this.enumerationValueStorageArea.setLabel("RELM VVC Enumeration Value");
		this.enumerationValueStorageArea.setIndexer("rdf");
		this.enumerationValueStorageArea.setHistoryMode("none");

		this.dimensionStorageArea = new StorageArea(
				"ibm.com.relm.vvc.dimension",
				storageServiceUrl, VVC_DIMENSION_STORAGE_ENDPOINT);
		this.dimensionStorageArea.setLabel("RELM VVC Dimension");
		this.dimensionStorageArea.setIndexer("rdf");
		this.dimensionStorageArea.setHistoryMode("none");

		this.mappingStorageArea = new StorageArea(
				"ibm.com.relm.vvc.mapping",
				storageServiceUrl, VVC_MAPPING_STORAGE_ENDPOINT);
		this.mappingStorageArea.setLabel("RELM VVC Mapping");
		this.mappingStorageArea.setIndexer("rdf");
		this.mappingStorageArea.setHistoryMode("none");

		this.pointStorageArea = new StorageArea(
				"ibm.com.relm.vvc.point",
				storageServiceUrl, VVC_POINT_STORAGE_ENDPOINT);
		this.pointStorageArea.setLabel("RELM VVC Point");
		this.pointStorageArea.setIndexer("rdf");
		this.pointStorageArea.setHistoryMode("none");

		// Must be assigned before createStorageAreas is called below, since that method iterates
		// this list.
		this.storageAreas = Arrays.asList(
				this.configurationStorageArea, this.configurationSpaceStorageArea,
				this.enumerationValueStorageArea,
				this.dimensionStorageArea,
				this.mappingStorageArea,
				this.pointStorageArea);

		// Ensure that all the storage areas exist

		createStorageAreas();

		// Now create the resource services:

		final IndexerDate jfsIndexerDate = ProductDefinitionUtils.getJfsIndexerDate();

		// All six services share the same JFS indexer date read once above.
		this.configurationResourceService = new VvcResourceService("VVC configuration",
				this.configurationStorageArea, new VvcResourceFactory(VvcConfigurationResource.class),
				null, jfsIndexerDate, null);
		this.services.add(this.configurationResourceService);

		this.configurationSpaceResourceService = new VvcResourceService("VVC configSpace",
				this.configurationSpaceStorageArea, new VvcResourceFactory(VvcConfigurationSpaceResource.class),
				null, jfsIndexerDate, null);
		this.services.add(this.configurationSpaceResourceService);

		this.dimensionResourceService = new VvcResourceService("VVC dimension",
				this.dimensionStorageArea, new VvcResourceFactory(VvcDimensionResource.class),
				null, jfsIndexerDate, null);
		this.services.add(this.dimensionResourceService);

		this.enumerationValueResourceService = new VvcResourceService("VVC enumValue",
				this.enumerationValueStorageArea, new VvcResourceFactory(VvcEnumerationValueResource.class),
				null, jfsIndexerDate, null);
		this.services.add(this.enumerationValueResourceService);

		this.mappingResourceService = new VvcResourceService("VVC mapping",
				this.mappingStorageArea, new VvcResourceFactory(VvcMappingResource.class),
				null, jfsIndexerDate, null);
		this.services.add(this.mappingResourceService);

		this.pointResourceService = new VvcResourceService("VVC varPoint",
				this.pointStorageArea, new VvcResourceFactory(VvcPointResource.class),
				null, jfsIndexerDate, null);
		this.services.add(this.pointResourceService);

		// A single instance serves all six services; it keeps no state of its own.
		final VvcCreateListener vvcCreateListener = new VvcCreateListener();
		for (final IResourceService<?> resourceService : this.services) {
			resourceService.getListenerHandler().addResourceServiceListener(vvcCreateListener);
		}

		// Only mapping requests get these extra listeners; MappingListener acts in beforeRequest,
		// while VvcCreateListener acts in afterRequest.
		final ResourceServiceListenerHandler listenerHandler = this.mappingResourceService.getListenerHandler();
		listenerHandler.addResourceServiceListener(new MappingListener());
		listenerHandler.addResourceServiceListener(new MappingCreationLogger());
	}

	/**
	 * Returns how many areas were newly created, e.g. 2 if four of the six already existed, or 0
	 * if all did; an exception from one area stops the loop, so later areas are not attempted.
	 */
	public int createStorageAreas() throws ProductDefinitionException {
		int numberCreated = 0;

		for (final StorageArea storageArea : this.storageAreas) {
			final boolean created = StorageManagementUtils.createStorageArea(storageArea);
			if (created) {
				numberCreated++;
			}
		}

		return numberCreated;
	}

	/**
	 * Deletes all six areas in list order; the first exception stops the loop and leaves the
	 * remaining areas in place.
	 */
	public void deleteStorageAreas() throws ProductDefinitionException {
		for (final StorageArea storageArea : this.storageAreas) {
			StorageManagementUtils.deleteStorageArea(storageArea);
		}
	}

	@Override
	public IResourceService<AbstractVvcResource> getConfigurationResourceService() {
		return this.configurationResourceService;
	}

	@Override
	public IResourceService<AbstractVvcResource> getConfigurationSpaceResourceService() {
		return this.configurationSpaceResourceService;
	}

	@Override
	public IResourceService<AbstractVvcResource> getEnumerationValueResourceService() {
		return this.enumerationValueResourceService;
	}

	@Override
	public IResourceService<AbstractVvcResource> getDimensionResourceService() {
		return this.dimensionResourceService;
	}

	@Override
	public IResourceService<AbstractVvcResource> getMappingResourceService() {
		return this.mappingResourceService;
	}

	@Override
	public IResourceService<AbstractVvcResource> getPointResourceService() {
		return this.pointResourceService;
	}

	/**
	 * Returns an unmodifiable view of all the VVC resource services
	 */
	@Override
	public Collection<IResourceService<? extends AbstractResource>> getServicesForMapping() {
		// A read-only view of the live list, which changes only during construction.
		return Collections.unmodifiableList(this.services);
	}

	@Override
	public Uri getDimensionsQueryServiceUri() {
		// The mock has no query service, so callers on the mock must not ask for either query URI.
		throw new UnsupportedOperationException(
				"The dimensions query service does not exist in the mock VVC");
	}

	@Override
	public Uri getEnumerationValuesQueryServiceUri() {
		throw new UnsupportedOperationException(
				"The enumeration values query service does not exist in the mock VVC");
	}

	/**
	 * Manages the update of VVC resources to include their frontside URI after
	 * creation
	 */
	private static class VvcCreateListener implements IResourceServiceListener {

		@Override
		public void beforeRequest(final AbstractResourceRequest resourceRequest) throws ProductDefinitionException {
			// Don't care
		}

		/**
		 * Only a create that returned 201 is handled; the frontside URI exists only after
		 * creation, so it is written into the model and saved by a follow-up update in the same
		 * transaction.
		 */
		@SuppressWarnings("restriction")
		@Override
		public void afterRequest(final AbstractResourceRequest resourceRequest) throws ProductDefinitionException {
			final int statusCode = resourceRequest.getResponseStatusCode();
			// The follow-up is an UpdateResourceRequest, so when it passes through this listener
			// it does not match this branch again.
			if (resourceRequest instanceof CreateResourceRequest && statusCode == 201) {
				final AbstractVvcResource resource = (AbstractVvcResource) resourceRequest.getResource();
				final AbstractModel model = resource.getVvcObject();
				model.setUri(resource.getFrontsideUri().asUriString());

				// Need to update to get the URI set
				final UpdateResourceRequest updateRequest = new UpdateResourceRequest(resource,
						resourceRequest.getTransaction(), null);
				ProductDefinitionUtils.executeResourceRequest(updateRequest);
			}
		}
	}

	private static class MappingListener implements IResourceServiceListener {

		@Override
		public void beforeRequest(final AbstractResourceRequest resourceRequest) throws ProductDefinitionException {
			// Only mapping creations are altered; updates, gets and deletes pass through
			// untouched.
			if (!(resourceRequest instanceof CreateResourceRequest)) {
				return;
			}
			// The cast relies on this listener being registered only on the mapping service.
			final VvcMappingResource mappingResource = (VvcMappingResource) resourceRequest.getResource();
			final Uri pointUri = mappingResource.getPoint();
			// A null or empty point URI throws, which stops the mapping create before it is sent.
			if (pointUri != null && !pointUri.isEmpty()) {
				final GetResourceRequest getVpRequest = new GetResourceRequest(pointUri);
				ProductDefinitionUtils.executeResourceRequest(getVpRequest);
				// The cast assumes the point URI resolves to a point resource.
				final VvcPointResource pointResource = (VvcPointResource) getVpRequest.getResource();

				// A new point is created instead of editing the fetched one, so each mapping gets
				// its own point with its own time order; no request here updates the fetched
				// point.
				final VvcPointResource newPointResource = new VvcPointResource();
				newPointResource.setConfigurationSpace(pointResource.getConfigurationSpace());
				final Map<Uri, Object> dimensionEnumerationValues = pointResource.getDimensionEnumerationValues();

				final BigInteger timeOrder = allocateVvcTimeOrder();
				// Adds the time-order entry, or replaces one copied from the fetched point.
				dimensionEnumerationValues.put(RdfConstants.VVC_TIME_ORDER, timeOrder);
				newPointResource.setDimensionEnumerationValues(dimensionEnumerationValues);

				final CreateResourceRequest createNewVpRequest = new CreateResourceRequest(newPointResource);
				ProductDefinitionUtils.executeResourceRequest(createNewVpRequest);

				// Because this runs before the create, the mapping is stored already referencing
				// the new point.
				mappingResource.setPoint(newPointResource.getFrontsideUri());
			} else {
				throw new IllegalStateException("Mapping does not have a point URI");
			}
		}

		@Override
		public void afterRequest(final AbstractResourceRequest resourceRequest) {
			// Don't care
		}

		/**
		 * Optimistic counter update: read the counter, write value plus one, and return the value
		 * read. E.g. a stored 5 returns 5 and leaves 6; with no stored value, returns 1 and leaves
		 * 2. If the attempt limit is zero or less, the loop never runs and the final exception is
		 * thrown at once.
		 */
		private BigInteger allocateVvcTimeOrder() throws ProductDefinitionException {
			final Uri counterUri = CounterResource.getBuiltInCounterFrontsideUri();
			final int maximumUpdateAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();
			for (int count = 0; count < maximumUpdateAttempts; count++) {
				// Get the counter

				final GetResourceRequest getCounterRequest = new GetResourceRequest(counterUri);
				ProductDefinitionUtils.executeResourceRequest(getCounterRequest);
				final CounterResource counterResource = getCounterRequest.getCounterResource();

				// Get the next counter value from the resource

				final Literal literal = counterResource.getObjectLiteral(RdfConstants.VVC_TIME_ORDER, false);
				BigInteger timeOrder;
				if (literal == null) {
					timeOrder = new BigInteger("1");
				} else {
					try {
						// A time-order literal that is not an integer becomes an internal
						// exception naming the counter URI and the time-order property.
						timeOrder = ModelUtils.getBigIntegerFromLiteral(literal);
					} catch (final ModelUtils.IncorrectDataTypeException exception) {
						throw new ProductDefinitionInternalException(exception.getError(
								counterUri.asUriString(), Uri.EMPTY.asResource(),
								RdfConstants.VVC_TIME_ORDER.asProperty()));
					}
				}

				// Modify the counter resource model to hold the next counter
				// value
				final BigInteger nextTimeOrder = timeOrder.add(new BigInteger("1"));
				// Removing first keeps exactly one time-order value on the counter instead of
				// piling up old ones.
				counterResource.removeStatements(RdfConstants.VVC_TIME_ORDER);
				counterResource.addStatementForObjectTypedLiteral(RdfConstants.VVC_TIME_ORDER, nextTimeOrder);

				// Update the counter resource. A 412 status code means a
				// concurrent update happened, so retry; any other failure is
				// rethrown.

				try {
					final UpdateResourceRequest updateCounterRequest = new UpdateResourceRequest(counterResource);
					ProductDefinitionUtils.executeResourceRequest(updateCounterRequest);

					return timeOrder;
				} catch (final ProductDefinitionException exception) {
					// 412 means the counter changed since it was read, so the loop fetches it
					// again and retries; any other status is rethrown at once.
					final int statusCode = exception.getStatusLineForFirstInternalError().getStatusCode();
					if (statusCode != 412) {
						throw exception;
					}
				}
			}

			// Reached only when every attempt ended in 412.
			throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
					"Exceeded " + Integer.toString(maximumUpdateAttempts) + " attempts to update counter "
							+ "counter"));
		}
	}
}
