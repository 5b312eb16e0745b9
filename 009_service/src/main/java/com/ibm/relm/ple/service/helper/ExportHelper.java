package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ExportModelWithStatistics;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import org.apache.http.HttpRequest;
import org.apache.log4j.Logger;

public class ExportHelper {

	private static final Logger logger = Logger.getLogger(ExportHelper.class);
	
	private final ProductDefinitionApi pdApi;
	
	public ExportHelper(ProductDefinitionApi pdApi) {
		this.pdApi = pdApi;
	}
	

	/**
	 * Returns the {@link ExportModelWithStatistics} (model of an exported hierarchy along with statistics about the export)
	 * for a selected site, with the model's URIs made absolute against the request URI
	 * @param request - request whose URI is used to make the model URIs absolute
	 * @param site - site for which export needs to be performed
	 * @param includeAllVersions - not used
	 * @return - data structure which has details about the status of the export
	 */
	public ExportModelWithStatistics exportHierarchy(HttpRequest request, Site site, boolean includeAllVersions) {
		try {
			// StringBuilder appends the site through its toString().
			logger.trace(new StringBuilder("Starting export for the following site:").append(site).toString());
			// Uses the shared HTTP client, not one tied to the request, and exports the site's
			// optional part context.
			ExportModelWithStatistics modelWithStatistics = pdApi.getExportModelForConfigurationVersion(RELMConfig.sharedHttpClient(), site.getOptionalPartContext(), null);
			Uri requestUri = new Uri(request.getRequestLine().getUri());
			// Model URIs are rewritten in place, resolved against the request line URI, before the
			// model is returned.
			ModelUtils.convertModelToAbsoluteUris(modelWithStatistics.getModel(), requestUri);
			long numExported = modelWithStatistics.getNumberOfProductsExported();
			logger.trace(String.format("%d products exported. Starting transfer of results in response", numExported));
			return modelWithStatistics;
		} catch (ProductDefinitionException e) {
			// Only ProductDefinitionException is mapped, to a MessageBoxException for the client.
			throw ExceptionMap.asMessageBoxException(e);
		}
	}
}
