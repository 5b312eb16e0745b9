/*
 * Test action that changes the dimension values of the branch an item version belongs to, using
 * admin credentials. validate checks the required item-version argument and the dimension
 * name/value arguments; execute resolves the item version to its branch, turns the dimension names
 * and values into resources through PdTestCheckoutItemVersionAction.getBranchDimensions, and calls
 * updateBranch.
 */
package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.PrintStream;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

class PdTestUpdateBranchAction extends PdTestAction {

	PdTestUpdateBranchAction() {}

	@Override
	void validate(PdTestActionArguments args) throws PdTestException, ModelUtils.BadStatementException {
		// Required arguments.
		args.validateArgument(PdTestRdfConstants.ARG_ITEM_VERSION, true);
		// Called only for its checks; the result is discarded and parsed again in execute.
		args.getDimensionNameValues();
	}
	
	@Override
	void execute(PdTestActionArguments args, PrintStream out) throws PdTestException, ModelUtils.BadStatementException {
		final Uri iv = (Uri) args.getResourceValues(PdTestRdfConstants.ARG_ITEM_VERSION, true).get(0);
		// The previous thread context is saved so the finally block restores it even when the
		// update throws.
		HttpContext oldContext = ThreadContext.get();
		ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
		try {
			ProductDefinitionApi api = ProductDefinitionApiFactory.getProductDefinitionApi();
			HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
			ItemVersionResource itemVersion = api.getResource(httpClient, iv, ItemVersionResource.class);
			Uri branch = itemVersion.getBranchUri();
			Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionToValueMap = 
					PdTestCheckoutItemVersionAction.getBranchDimensions(args.getDimensionNameValues(), api, itemVersion);
			api.updateBranch(httpClient, branch, dimensionToValueMap);
			accumulateApiStatistics();
			// Both outcomes go through checkFirstErrorName, the failure path with the caught
			// exception, so the result is checked against the arguments either way.
			checkFirstErrorName(args);
		} catch (ProductDefinitionException e) {
			checkFirstErrorName(e, args);
		} finally {
			ThreadContext.set(oldContext);
		}
	}

}
