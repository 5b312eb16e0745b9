/*
 * Answers POST requests on ple/update_tree with a JSON array of product tree updates. rmpsPost
 * reads the loadedPaths object and the filter, then either passes one of three named filters
 * straight to ProductTreeUpdater or treats the filter as a config grouping saved-query URI. In the
 * second case getConfigGroupingRoots runs that query with the UI's parameters through the SPARQL
 * service, and the resulting roots, together with the same ResourceCache, go to the updater. IO
 * failures become an error message box asking the user to refresh, and product definition errors
 * are mapped through ExceptionMap.
 */
package com.ibm.relm.ple.service.tree;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.ConfigGroupingHelper;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ProductTreeUpdateService extends RmpsFrontService
{
    public ProductTreeUpdateService()
    {
	    // Binds this service to POST on the "ple" / "update_tree" route.
	    registerRmpsService(RmpsFrontService.Method.POST, "ple", "update_tree");
	}

    /**
     * The query text comes from the saved query resource and the values from the JSON "parameters"
     * request field; the caller's cache is filled here so the updater can reuse the resolved
     * resources.
     */
    private List<PdTreeNode> getConfigGroupingRoots(String configGroupingUri, HttpRequest request, ResourceCache cache) throws ProductDefinitionException, JfsException
    {
        // create SPARQL service
        LqeSparqlService lqe = LqeSparqlService.create(JfsBasicClient.create(request));

        // fetch the saved query resource of the config grouping
        SavedQueryResource grouping = productDefinitionApi.getResource(RELMConfig.sharedHttpClient(), new Uri(configGroupingUri), SavedQueryResource.class);
        String sparql = grouping.getQueryString();

        // get parameters passed in from UI
        String jsonParameterValues = getFirstParameter(request, "parameters");
        Map<String, Object> parameterValues = RestServiceUtil.parseJsonObject(jsonParameterValues);

        // run query to get the root nodes for the baselines to load in the UI
        // page number zero is populated again here
        return configGroupingHelper.fetchConfigGroupingMembers(lqe, sparql, parameterValues, 0, cache);
    }

    @Override
    protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException
    {
        try
        {
            // Only the keys are used, as slash-separated tree paths; the Boolean values are
            // ignored, so {"a":true,"a/b":false} yields the paths a and a/b.
            Map<String, Boolean>    loadedPaths     = JSONObject.parse(new StringReader(getRequiredParameter(request, "loadedPaths")));
            String                  filter          = getRequiredParameter(request, "filter");

            // get optional set of root node URIs that must be in the tree
            List<Uri>               rootUrisInTree = Param.allUris(request, "rootUrisInTree");

            final JSONArray updates;
            // These three names are the only ones ProductTreeUpdater.getRootProducts accepts
            // without an AssertionError; any other string is taken as a saved-query URI in the
            // else branch.
            if ("favorites".equals(filter) || "recents".equals(filter) || "recentlyImportedBaselines".equals(filter))
            {
                // special filters are resolved by the updater itself
                updates = updater.getUpdatedProducts(RELMConfig.sharedHttpClient(), filter, loadedPaths.keySet(), rootUrisInTree);
            }
            else
            {
                // must be a saved query for users config grouping
                ResourceCache cache = new ResourceCache();

                // the filter is the URI of the config grouping's saved query
                List<PdTreeNode> configGroupingRoots = getConfigGroupingRoots(filter, request, cache);
                // Passing the cache used while fetching the roots avoids resolving the same
                // resources twice in one request.
                updates = updater.getUpdatedProductsForRootTreeNodes(RELMConfig.sharedHttpClient(), configGroupingRoots, loadedPaths.keySet(), rootUrisInTree, cache);
            }

            // The response body is the sorted array of root items, with children nested under
            // loaded paths.
            response.setEntity(JSONEntity.createJSONEntity(updates));
        }
        catch (IOException e)
        {
            // Covers a malformed loadedPaths JSON as well as IO failures inside the updater.
            throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("ProductTreeUpdateService_ProductsNotRefreshed"), e) //$NON-NLS-1$
                    .setUserAction(Messages.getClientString("ProductTreeUpdateService_RefreshYourBrowser")); //$NON-NLS-1$
        }
        catch (ProductDefinitionException e)
        {
            // Turns the product definition error into the matching user-facing message box.
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * One updater serves every request; it keeps no request state, since each call builds its own
     * caches.
     */
    private final ProductTreeUpdater        updater             = new ProductTreeUpdater();

    // DI
    private final ProductDefinitionApi      productDefinitionApi    = ApiFactory.productDefinitionApi();
    private final ConfigGroupingHelper      configGroupingHelper    = ApiFactory.configGroupingHelper();
}
