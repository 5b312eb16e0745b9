/*
 * Handles GET on ple/find_paths: for one item version URI it asks FindUseHelper for every path
 * from a product root down to that version. Each path becomes a JSON array whose first entry is
 * the root as a top-level item, and each later entry is a child paired with the part in its
 * parent's first view that binds it. The response also carries the target version itself. The
 * ResourceCache filled by the path search is read again by findPartForChild and the JSON
 * conversion, so all must use the same cache.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.FindUseHelper;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.ViewResource;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Servlet for the "find use" action.
 * <p>
 * The servlet accepts the URI of an item version, and returns paths back from that item version to all the product roots.
 */
public class FindPathsService extends RmpsFrontService {
    private final FindUseHelper findUseHelper = ApiFactory.findUseHelper();
    private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();

    public FindPathsService() {
        registerRmpsService(Method.GET, "ple", "find_paths");
    }

    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        try {
            Uri itemVersionUri = new Uri(getRequiredParameter(request, "itemVersionUri"));
            doFindPaths(response, itemVersionUri);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        } catch (IOException e) {
            // An IOException while answering is rethrown unchecked instead of becoming a message
            // box.
            throw new RuntimeException("The find use result was not sent to the web client.", e);
        }
    }

    private void doFindPaths(HttpResponse response, Uri itemVersionUri) throws ProductDefinitionException, IOException {
        ResourceCache cache = new ResourceCache();
        List<List<ItemVersionResource>> paths = findUseHelper.findProductPathsToAllRoots(RELMConfig.sharedHttpClient(), itemVersionUri, cache);

        JSONArray jsonPaths = new JSONArray(paths.size());
        for (List<ItemVersionResource> path : paths) {
            JSONArray jsonPath = new JSONArray(path.size());

            // Every path must be non-empty, since its first element is taken as the root without
            // checking hasNext.
            Iterator<ItemVersionResource> it = path.iterator();
            ItemVersionResource root = it.next();
            JSONObject jsonRoot = jsonItemVersions.topLevelItemVersionAsJsonItem(root, cache);
            jsonPath.add(jsonRoot);

            ItemVersionResource parent = root;
            while (it.hasNext()) {
                ItemVersionResource child = it.next();

                // The part is what links parent to child, so the JSON for each step after the root
                // is built from the part together with the child.
                PartResource part = findPartForChild(parent, child, cache);

                JSONObject nextJson = jsonItemVersions.viewMemberAsJsonItem(part, child, cache);
                jsonPath.add(nextJson);

                parent = child;
            }

            jsonPaths.add(jsonPath);
        }

        ItemVersionResource targetItemVersion = cache.getItemVersionResource(itemVersionUri);
        // Not in the cache when no product uses it: fetch it.
        if (targetItemVersion == null) {
            targetItemVersion = ApiFactory.productDefinitionApi().getResource(RELMConfig.sharedHttpClient(), itemVersionUri, ItemVersionResource.class);
        }
        JSONObject targetItemVersionJson = jsonItemVersions.topLevelItemVersionAsJsonItem(targetItemVersion, cache);

        JSONObject result = new JSONObject();
        result.put("paths", jsonPaths);
        result.put("targetItemVersion", targetItemVersionJson);
        response.setEntity(JSONEntity.createJSONEntity(result));
    }

    /**
     * Searches only the parent's first view and returns the first part bound to the child's
     * frontside URI. Example: parts A bound to X and B bound to the child gives B. No match throws
     * AssertionError whether or not assertions are enabled, and a parent with no views fails on
     * next().
     */
    private static PartResource findPartForChild(ItemVersionResource parent, ItemVersionResource child, ResourceCache cache)
            throws ProductDefinitionException {
        Iterator<Uri> viewIt = parent.getViews().iterator();
        Uri viewUri = viewIt.next();
        ViewResource view = cache.getViewResource(viewUri);

        for (Uri partUri : view.getParts()) {
            PartResource part = cache.getPartResource(partUri);

            if (!child.getFrontsideUri().equals(part.getBoundItemVersion())) {
                continue;
            }

            return part;
        }

        // Should not happen
        throw new AssertionError("Could not find find a matching parent part for child. " + parent.getTitleString() + " > " + child.getTitleString());
    }
}
