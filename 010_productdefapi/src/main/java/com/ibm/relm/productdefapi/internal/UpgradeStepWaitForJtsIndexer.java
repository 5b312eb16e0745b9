package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This upgrade step runs an initial query, allowing it to wait up to the
 * configured number of minutes for the JTS indexer, so that the queries of
 * the following upgrade steps are run only after the indexer responds.
 */
class UpgradeStepWaitForJtsIndexer extends AbstractUpgradeStep {
	
	private static final long MILLISECONDS_PER_MINUTE = 60000L;
	
	public UpgradeStepWaitForJtsIndexer() {
		// The identifier is persisted with the step's status; keep it stable.
		super("wait.for.jts.indexer", false); //$NON-NLS-1$
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {

	
		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(), "UpgradeThread.UpgradeStepWaitForJtsIndexer", //$NON-NLS-1$
				null);
		try {
			performInitialQueryToWaitForJtsIndexer();
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}
	
	private void performInitialQueryToWaitForJtsIndexer() throws ProductDefinitionException {

		Logger logger = ProductDefinitionUtils.getLogger();
		logger.trace("UpgradeStepWaitForJtsIndexer.performInitialQueryToWaitForJtsIndexer starting initial query..."); //$NON-NLS-1$
		Map<String, Object> queryArguments = new HashMap<String, Object>();
		queryArguments.put("type", RdfConstants.PD_EXT_RDF_TYPE_COUNTER); //$NON-NLS-1$
		queryArguments.put("resource", new SparqlVariable("resource")); //$NON-NLS-1$ //$NON-NLS-2$
		// The property is in minutes. For example, 5 minutes gives 5 * 60000 = 300000 ms. The long
		// constant keeps the product in long arithmetic.
		long maxIndexerWaitMs = ProductDefinitionProperties.getUpgradeInitialMaxWaitForIndexerMinutes() * MILLISECONDS_PER_MINUTE;
		// The result is discarded; only the query completing within the wait bound matters. Title
		// and query text come from the same arguments.
		ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.RESOURCES_OF_SPECIFIED_TYPE.getTitle(queryArguments), 
				SparqlQuery.RESOURCES_OF_SPECIFIED_TYPE.getQuery(queryArguments), null, maxIndexerWaitMs);
		logger.trace("UpgradeStepWaitForJtsIndexer.performInitialQueryToWaitForJtsIndexer query completed."); //$NON-NLS-1$
	}
	
	@Override
	boolean alwaysRun() {
		return true;
	}
}
