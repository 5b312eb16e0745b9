/*
 * Upgrade step that creates trs:Creation change resources for dimensions the query reports as
 * lacking one, plus one for every enumeration value of each such dimension. Dimensions are found
 * with one SPARQL query in its own admin API operation. Each dimension is then processed in a
 * separate API operation and resource transaction, so a failure leaves earlier dimensions
 * committed. A TRS update is requested after each commit.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Create trs:Creation resources for dimensions and dimension values.
 */
class UpgradeStepCreateTrsCreationChangesForDimensionsAndValuesFor403 extends AbstractUpgradeStep {
	
	// SPARQL selection variables in accordance with WHERE clause that's supposed to be used.
	private static final String DIMENSION_VARIABLE = "dimension";
	
	
	/**
	 * Constructor.
	 */
	UpgradeStepCreateTrsCreationChangesForDimensionsAndValuesFor403() {
		super("Create trs:Creation resources for dimensions and dimension values for 4.0.3");
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		Logger logger = UpgradeThread.getLogger();
		logger.trace("UpgradeStepCreateTrsCreationChangesForDimensionsAndValuesFor403: Querying for product-local dimensions...");
		Set<Uri> dimensionUris = getProductLocalDimensionsNeedingTrsCreation();
		int numberOfDimensions = dimensionUris.size();
		logger.trace(MessageFormat.format("UpgradeStepCreateTrsCreationChangesForDimensionsAndValuesFor403: Number of dimensions found={0}", numberOfDimensions));
		int count = 0;
		// The loop has no try or finally, so an exception from processDimension stops the step and
		// leaves later dimensions unprocessed.
		for (Uri dimensionUri : dimensionUris) {
			processDimension(dimensionUri);
			count++;
			logger.trace(MessageFormat.format("UpgradeStepCreateTrsCreationChangesForDimensionsAndValuesFor403: Updated {0}/{1}", count, numberOfDimensions));
		}
	}
	
	/**
	 * Return set of dimensions needing a trs:Creation resource.
	 */
	private Set<Uri> getProductLocalDimensionsNeedingTrsCreation() throws ProductDefinitionException {
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepCreateTrsCreationChangesForDimensionsAndValuesFor403.getProductLocalDimensionsNeedingTrsCreation", null);
		try {
			// A set, so a dimension returned in several rows is processed only once.
			Set<Uri> dimensionUris = new HashSet<Uri>();
			Map<String, Object> queryArguments = new HashMap<String, Object>();
			
			queryArguments.put(DIMENSION_VARIABLE, new SparqlVariable(DIMENSION_VARIABLE));
			List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.VVC_DIMENSIONS_MISSING_TRS_CREATION, queryArguments); 
			for (QueryResult queryResult : queryResults) {
				Uri dimensionUri = new Uri(queryResult.getBindings().get(DIMENSION_VARIABLE).getValue());
				dimensionUris.add(dimensionUri);
			}
			
			return dimensionUris;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}
	
	private void processDimension(final Uri dimensionUri) throws ProductDefinitionException {
		// The dimension URI is recorded as an API argument, and the outer finally closes this
		// operation on every path.
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepCreateTrsCreationChangesForDimensionsAndValuesFor403.processDimension", new ApiArguments("dimensionUri", dimensionUri));
		try {
			List<TrsChangeCreationResource> trsCreations = new ArrayList<TrsChangeCreationResource>();
			
			// Create trs Creation for dimension.
			TrsChangeCreationResource trsCreation = new TrsChangeCreationResource(dimensionUri, RdfConstants.VVC_RDF_TYPE_DIMENSION);
			// Each change is marked as being for a TRS-exposed resource and placed in the TRS
			// backlog; every value's change below gets the same two settings.
			trsCreation.setIsForTrsExposedResource(true);
			trsCreation.setInTrsBacklog();
			trsCreations.add(trsCreation);
			
			// Get values for dimension and create trs:Creation for each enumeration value.
			Set<Uri> enumerationValueUris = ProductDefinitionUtils.getVvcApi().getEnumerationValuesForDimension(dimensionUri);
			for (Uri enumerationValueUri : enumerationValueUris) {
				trsCreation = new TrsChangeCreationResource(enumerationValueUri, RdfConstants.VVC_RDF_TYPE_ENUMERATION_VALUE);
				trsCreation.setIsForTrsExposedResource(true);
				trsCreation.setInTrsBacklog();
				trsCreations.add(trsCreation);
			}
			
			// Create TRS Creation resources in a transaction.
			ResourceTransaction transaction = new ResourceTransaction("Create trs:Creation resources");
			try {
				List<CreateResourceRequest> requests = CreateResourceRequest.getCreateResourceRequests(trsCreations, transaction, null);
				// Ids are allocated for all changes in one call, after the requests are built and
				// before they run.
				CounterResource.allocateIdsForResources(trsCreations);
				ProductDefinitionUtils.executeResourceRequests(requests);
				transaction.commit();
				// The TRS update is requested only after a successful commit.
				TrackedResourceSetUpdater.requestTrsUpdate(false);
			} catch (ResourceTransaction.CommitFailedException exception) {
				// A commit failure is rolled back through the overload taking an extra 0 argument,
				// while any other ProductDefinitionException uses the one-argument form; both
				// return the exception that is thrown.
				throw transaction.rollbackAndAbort(exception, 0);
			} catch (ProductDefinitionException exception) {
				throw transaction.rollbackAndAbort(exception);
			} finally {
				// close runs on every path, after either commit or rollback.
				transaction.close();
			}
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}
}
