package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.StatusLine;

/**
 * Holds counters as typed literals, one per counter predicate. The built-in counter is one shared
 * resource from which resource ids are allocated.
 */
public class CounterResource extends AbstractPdRdfResource {
	static final String BUILT_IN_COUNTER_RESOURCE_NAME = "counter";
	private static volatile String builtInCounterGuid = null;
	private static volatile CounterResource builtInCounter = null;
	/**
	 * counterLock guards builtInCounter. builtInCounterGuid is written under the class lock by the
	 * synchronized static methods.
	 */
	private static Object counterLock = new Object();

	CounterResource() throws ProductDefinitionException {
		super(RdfConstants.PD_EXT_RDF_TYPE_COUNTER,
				Uri.EMPTY,
				ModelFactory.createDefaultModel());
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_COUNTER);
	}

	CounterResource(String resourceName) throws ProductDefinitionException {
		this();
		setResourceNameForCreate(resourceName);
	}

	CounterResource(String resourceName,
			Model model,
			Uri frontsideUri,
			String eTag)
			throws ProductDefinitionException {
		super(RdfConstants.PD_EXT_RDF_TYPE_COUNTER, Uri.EMPTY, model);

		// A resource name is required.
		if (resourceName == null) {
			throw new NullPointerException("null resourceName");
		}
		setResourceNameForCreate(resourceName);
	}

	BigInteger getCounter(Uri counterPredicate) throws ProductDefinitionException {
		Literal literal = getObjectLiteral(counterPredicate, false);
		try {
			// A missing literal means the counter was never used, so it reads as zero.
			return (literal == null) ? BigInteger.ZERO : ModelUtils.getBigIntegerFromLiteral(literal);
		} catch (ModelUtils.IncorrectDataTypeException exception) {
			throw new ProductDefinitionInternalException(Arrays.asList(
				new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
				exception.getError(getFrontsideUriForErrorReporting(), Uri.EMPTY, counterPredicate)
				));
		}
	}

	void setCounter(Uri counterPredicate,
			BigInteger value) {
		// Existing statements are removed first, so the predicate holds exactly one value.
		removeStatements(counterPredicate);
		addStatementForObjectTypedLiteral(counterPredicate, value);
		if (counterPredicate.equals(RdfConstants.PD_VIEW)) {
			// The view counter is now held under the normal predicate, so drop any
			// value held under the extended predicate.
			removeStatements(RdfConstants.PD_EXT_VIEW);
		}
	}
	
	BigInteger allocateCounter(Uri counterPredicate,
			long quantity) throws ProductDefinitionException {
		// Reserves a block of quantity values and returns its first. For example, last allocated
		// 41 and quantity 3 stores 44 and returns 42, giving 42, 43 and 44.
		if (quantity < 1) throw new IllegalArgumentException("Invalid quantity: " + Long.toString(quantity));
		BigInteger lastAllocated = getCounter(counterPredicate);
		BigInteger quantityBigInteger = new BigInteger(Long.toString(quantity));
		BigInteger newValue = lastAllocated.add(quantityBigInteger);
		setCounter(counterPredicate, newValue);
		return lastAllocated.add(BigInteger.ONE);
	}

	@Override
	protected boolean setIdentifier() throws ProductDefinitionException {
		String identifier = getIdentifier();
		// The "relm_" prefix marks a generated GUID. Returns true only when a new one was
		// assigned.
		if (identifier != null && identifier.startsWith("relm_")) {
			// Identifier already set for this resource
			return false;
		}
		setIdentifier("relm_" + UUID.randomUUID().toString());
		return true;
	}

	/**
	 * Create the built-in counter on the Product Definition server.
	 * 
	 * @throws ProductDefinitionException in case of error
	 */
	public synchronized static void createBuiltInCounter() throws ProductDefinitionException {
		CounterResource counterResource = new CounterResource(BUILT_IN_COUNTER_RESOURCE_NAME);
		// Set the GUID of this repository on the built-in counter object.
		counterResource.setIdentifier();
		CreateResourceRequest request = new CreateResourceRequest(counterResource);
		ProductDefinitionUtils.executeResourceRequest(request);
		// The GUID is cached only after the create request succeeds.
		builtInCounterGuid = counterResource.getIdentifier();
	}
	
	/**
	 * Allocate identifiers for all of the supplied resources.
	 * Use cached information from the last counter resource
	 * retrieval if it is available, to make the common case
	 * update be a single transaction.
	 * 
	 * @param resources the resources for which to allocate counters
	 * @throws ProductDefinitionException if an error occurs
	 */
	static void allocateIdsForResources(Collection<? extends AbstractPdRdfIdResource> resources) throws ProductDefinitionException {

		// Only one user at a time can update the built-in counter, therefore we
		// take the built-in counter lock to allocate counters.
		long startTime = System.currentTimeMillis();
		// This lock serialises callers in this JVM only. Changes by other writers show up as a 412
		// on the update.
		synchronized(counterLock) {
			long acquisitionDuration = System.currentTimeMillis() - startTime;
			ProductDefinitionUtils.getApiMonitor().addCounterLockWaitTimeMillis(acquisitionDuration);

			// The cached counter may be stale. A 412 below refetches it.
			if (builtInCounter == null) {
				builtInCounter = ResourceUtils.getResource(getBuiltInCounterFrontsideUri(), CounterResource.class);
			}
			
			// Resources are grouped by predicate, so each counter moves once per attempt by the
			// size of its group.
			Map<Uri, List<AbstractPdRdfIdResource>> counterMap = getCounterMap(resources);

			// Do a maximum number of attempts to update the built-in counter.
			int maximumUpdateAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();
			for (int i = 0; i < maximumUpdateAttempts; i++) {
				// Allocate all counters locally
				Map<Uri, BigInteger> allocation = allocateCounters(builtInCounter, counterMap);

				// Update built-in counter, containing all allocated counters.
				// A precondition failure means the counter was changed since it was retrieved.
				try {
					UpdateResourceRequest request = new UpdateResourceRequest(builtInCounter);
					ProductDefinitionUtils.executeResourceRequest(request);
					// Ids are assigned only after the server accepts the new counter values, so a
					// failed update leaves the resources untouched.
					assignCountersToResources(counterMap, allocation);
					return;
				} catch (ProductDefinitionException exception) {
					StatusLine statusLine = exception.getStatusLineForFirstInternalError();
					// Only a 412 precondition failure is retried. Any other failure propagates.
					if (statusLine != null && statusLine.getStatusCode() == 412) {
						// Retrieve the built-in counter resource again, because someone else changed it under us
						builtInCounter = ResourceUtils.getResource(getBuiltInCounterFrontsideUri(), CounterResource.class);
					} else {
						throw exception;
					}
				}
			}
	
			// Still getting precondition failures, so stop trying.
			throw new ProductDefinitionInternalException(Arrays.asList(
					new PdError(ErrorDefinition.RESOURCE_CONTENTION),
					new PdError(ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE,
							Arrays.<Object>asList(getBuiltInCounterFrontsideUri().asUriString(), maximumUpdateAttempts))
					));
		}
	}
	
	/**
	 * Return the frontside URI of the built-in counter.
	 * @return the URI
	 */
	static Uri getBuiltInCounterFrontsideUri() {
		// The name of the built-in counter is fixed, so its URI can be computed directly.
		return ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri(BUILT_IN_COUNTER_RESOURCE_NAME);
	}

	/**
	 * Allocate an identifier for the supplied resource.
	 * Use cached information from the last counter resource
	 * retrieval if it is available, to make the common case
	 * update be a single transaction.
	 * 
	 * @param resource the resource for which to allocate a counter
	 * @throws ProductDefinitionException if an error occurs
	 */
	public static void allocateIdForResource(AbstractPdRdfIdResource resource) throws ProductDefinitionException {
		Collection<AbstractPdRdfIdResource> resources = Arrays.asList(resource);
		allocateIdsForResources(resources);
	}

	private static Map<Uri, List<AbstractPdRdfIdResource>> getCounterMap(
			Collection<? extends AbstractPdRdfIdResource> resources) {
		Map<Uri, List<AbstractPdRdfIdResource>> counterMap = new HashMap<Uri, List<AbstractPdRdfIdResource>>();
		List<AbstractPdRdfIdResource> resourcesForCounter;
		for (AbstractPdRdfIdResource resource : resources) {
			Uri counterPredicate = resource.getCounterPredicate();
			// Use existing list of resources or allocate a new one for this counter
			if (counterMap.containsKey(counterPredicate)) {
				resourcesForCounter = counterMap.get(counterPredicate);
			} else {
				resourcesForCounter = new ArrayList<AbstractPdRdfIdResource>();
				counterMap.put(counterPredicate, resourcesForCounter);
			} 
			resourcesForCounter.add(resource);
		}
		return counterMap;
	}

	private static Map<Uri, BigInteger> allocateCounters(CounterResource counterResource,
			Map<Uri, List<AbstractPdRdfIdResource>> counterMap)
			throws ProductDefinitionException {
		Map<Uri, BigInteger> allocation = new HashMap<Uri, BigInteger>();
		for (Map.Entry<Uri, List<AbstractPdRdfIdResource>>  entry : counterMap.entrySet()) {
			Uri counterPredicate = entry.getKey();
			// Each list holds at least one resource, so allocateCounter's quantity check always
			// passes.
			Long quantity = (long) entry.getValue().size();
			// Allocate counter directly on built-in counter object
			BigInteger startingCounter = counterResource.allocateCounter(counterPredicate, quantity);
			allocation.put(counterPredicate, startingCounter);
		}
		return allocation;
	}

	private static void assignCountersToResources(Map<Uri, List<AbstractPdRdfIdResource>> counterMap,
			Map<Uri, BigInteger> allocation) throws ProductDefinitionException {
		for (Map.Entry<Uri, List<AbstractPdRdfIdResource>>  entry : counterMap.entrySet()) {
			Uri counterPredicate = entry.getKey();
			BigInteger id = allocation.get(counterPredicate);
			for (AbstractPdRdfIdResource resource : entry.getValue()) {
				// Assign consecutive identifiers to all resources in the list belonging to one counter
				resource.setId(id);
				id = id.add(BigInteger.ONE);
			}
		}
	}

	/**
	 * Uses the class lock, the same lock as createBuiltInCounter and clearCachedRepositoryGuid.
	 */
	static synchronized String getRepositoryGuid() throws ProductDefinitionException {
		if (builtInCounterGuid != null) {
			return builtInCounterGuid;
		}
		// Try to retrieve built-in counter resource
		Uri counterFrontsideUri = getBuiltInCounterFrontsideUri();

		// Do a maximum number of attempts to set the GUID.
		int maximumUpdateAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();
		for (int i = 0; i < maximumUpdateAttempts; i++) {			
			try {
				CounterResource counterResource = ResourceUtils.getResource(counterFrontsideUri, CounterResource.class);
				String guid = counterResource.getIdentifier();
				// A null identifier, or one equal to the resource name, means no GUID has been set
				// yet.
				if (guid == null || guid.equals(BUILT_IN_COUNTER_RESOURCE_NAME)) {
					// No GUID yet for this repository, so set one and resubmit - using precondition
					counterResource.setIdentifier();
					ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(counterResource));
					// The loop re-reads the counter instead of trusting the local GUID, so a GUID
					// written concurrently by another writer wins. The write uses up an attempt,
					// so a newly set GUID is returned only if a further attempt remains.
					continue;
				}
				builtInCounterGuid = guid;
				return builtInCounterGuid;
			} catch (ProductDefinitionException exception) {
				StatusLine statusLine = exception.getStatusLineForFirstInternalError();
				// A failure with no status line, or with any status other than 412, is rethrown.
				if (statusLine == null || statusLine.getStatusCode() != 412) {
					throw exception;
				}
			}
		}

		// Still getting precondition failures, so stop trying.
		throw new ProductDefinitionInternalException(Arrays.asList(
				new PdError(ErrorDefinition.RESOURCE_CONTENTION),
				new PdError(ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE,
						Arrays.<Object>asList(counterFrontsideUri.asUriString(), maximumUpdateAttempts))
				));
	}

	/**
	 * The next getRepositoryGuid call reads the GUID from the server again.
	 */
	public static synchronized void clearCachedRepositoryGuid() {
		builtInCounterGuid = null;
	}

}
