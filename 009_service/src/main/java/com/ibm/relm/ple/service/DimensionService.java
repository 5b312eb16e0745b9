/*
 * Serves GET and POST on the ple/dimensions path, exchanging dimensions and their enumeration
 * values with the web client as JSON. GET loads an item's local and shared dimensions, or only the
 * shared ones when no item is given. POST parses the client's edited arrays, loads every
 * referenced dimension and value in one batch into a ResourceCache, and writes shared dimensions
 * and then local ones through the product definition API. It then answers with a fresh load built
 * by the same GET code. The JSON builders read resources from a cache that must already be filled,
 * and product definition errors reach the client as message-box exceptions.
 */
package com.ibm.relm.ple.service;

import com.ibm.icu.text.Collator;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.ple.service.helper.ReplaceBranchHelper;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * Servlet for loading and saving dimensions and values.
 */
public class DimensionService extends RmpsFrontService {
    /**
     * JSON keys used both when building the response and when reading POST payloads; URI, TITLE
     * and VALUES are read back from the client, so renaming them breaks the round trip.
     */
    private static final String URI = "uri";
    private static final String TITLE = "title";
    private static final String STATE = "state";
    private static final String ORIGINAL_TITLE = "originalTitle";
    private static final String ORIGINAL_STATE = "originalState";
    private static final String VALUES = "values";
    private static final String IS_EXTRA = "isExtra";
    private static final String LOCAL = "local";
    private static final String SHARED = "shared";
    private static final String PRODUCT_BRANCH_NAMES = "productBranchNames";

    /**
     * Sent to the client as ordinals, for example OLD as 0, so reordering the constants changes
     * the numbers the client sees.
     */
    private enum State {
        OLD, NEW, DELETED, MODIFIED, MODIFIED_VALUES
    }

    /**
     * Which scope of dimensions to return.
     */
    private enum Scope {
        /** Only return shared dimensions */
        SHARED {
            @Override
            public boolean matches(VvcDimensionResource dimension) {
                return dimension.isShared();
            }
        },
        /** Only return local dimensions */
        LOCAL {
            @Override
            public boolean matches(VvcDimensionResource dimension) {
                return !dimension.isShared();
            }
        };

        /**
         * Used by dimensionsAsJson and branchDimensionsAsJson to drop dimensions of the other
         * scope, so a mixed map can be passed in and only one kind comes out.
         */
        public abstract boolean matches(VvcDimensionResource dimension);
    }

    /**
     * Obtained once per service instance from the factory and shared by every request this
     * instance handles.
     */
    private final ProductDefinitionApi api = ApiFactory.productDefinitionApi();
    private final ReplaceBranchHelper replaceBranchHelper = ApiFactory.replaceBranchHelper();

    public DimensionService() {
        // One path takes both methods, which are dispatched to rmpsGet and rmpsPost.
        registerRmpsService(Method.GET, "ple", "dimensions");
        registerRmpsService(Method.POST, "ple", "dimensions");
    }

    /**
     * Get dimension information.
     */
    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {

        try {

            // Null when the parameter is absent, which makes loadDimensions return only the shared
            // dimensions.
            Uri itemUri = optionalUri(request, "itemUri");

            // An empty title list, so on GET no extra shared dimensions are appended by title.
            JSONObject result = loadDimensions(itemUri, Collections.<String>emptyList());

            response.setEntity(JSONEntity.createJSONEntity(result));

        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        } catch (IOException e) {
            throw new MessageBoxException(MessageBoxException.Type.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Produces one compact name per branch tip of the item, sorted with an ICU collator for the
     * thread's locale so that accented or mixed-case names follow locale rules rather than raw
     * character codes; identical names are all kept.
     */
    private JSONArray getBranchNames(HttpClient httpClient, Uri itemUri) throws ProductDefinitionException {

        JSONArray names = new JSONArray();
        List<ItemVersionResource> tips = replaceBranchHelper.getBranchTipsForItem(httpClient, itemUri, new ResourceCache());
        for (ItemVersionResource tip : tips) {
            String branchName = BranchHelper.formatCompactBranchName(tip);
            names.add(branchName);
        }
        Collator collator = Collator.getInstance(LocaleContext.getFromThreadLocal());
        Collections.sort(names, collator);
        return names;
    }

    /**
     * Load all the right dimensions and values for this item.
     * 
     * @param itemUri item scope to display
     * @param includeExtraSharedDimensionsForTitles Optional shared dimension titles that wouldn't be shown because they
     *        don't match dimensions used by the item.
     * @return JSON representation
     * @throws ProductDefinitionException on PD error
     */
    private JSONObject loadDimensions(Uri itemUri, List<String> includeExtraSharedDimensionsForTitles) throws ProductDefinitionException {

        JSONObject result = new JSONObject();

        // With an item the result has local, shared and productBranchNames keys; without one it
        // has only shared.
        if (itemUri != null) {

            ResourceCache cache = new ResourceCache();
            // Fills the cache with the item; the getResource casts done by the JSON builders later
            // read from this cache.
            api.getResources(RELMConfig.sharedHttpClient(), Collections.singleton(itemUri), cache);
            ItemResource item = cache.getItemResource(itemUri);

            // One map per branch, from dimension URI to the value URI chosen on that branch; the
            // branch keys are dropped because only the set of used dimensions matters here.
            Collection<Map<Uri, Uri>> allUsedDimensionsIncludingShared = item.getDimensionUrisAndEnumerationValueUrisForBranches().values();

            Map<Uri, Set<Uri>> localDimensionsToValues = item.getCachedEnumerationValueUrisForDimensionUris();
            Map<Uri, Set<Uri>> sharedDimensionsToValues = api.getSharedDimensionsAndValues(RELMConfig.sharedHttpClient(), cache);
            // Local entries go in first and shared entries are put over them, so on a shared key
            // the shared value set wins; the merged map supplies values for branch dimensions of
            // either kind.
            Map<Uri, Set<Uri>> allDimensionsToValues = New.hashMap(localDimensionsToValues);
            allDimensionsToValues.putAll(sharedDimensionsToValues);

            JSONArray jsonLocal = dimensionsAsJson(localDimensionsToValues, Scope.LOCAL, cache);
            result.put(LOCAL, jsonLocal);

            // Lists only the shared dimensions that some branch of the item uses, each with all of
            // its values and not just the value chosen on a branch.
            JSONArray jsonShared = branchDimensionsAsJson(allUsedDimensionsIncludingShared, Scope.SHARED, allDimensionsToValues, cache);
            // Then appends shared dimensions the caller asked for by title that the item does not
            // use.
            addDimensionsByTitle(includeExtraSharedDimensionsForTitles, sharedDimensionsToValues, cache, jsonShared);
            result.put(SHARED, jsonShared);

            result.put(PRODUCT_BRANCH_NAMES, getBranchNames(RELMConfig.sharedHttpClient(), itemUri));
        } else {

            // No item: every shared dimension is returned with all its values, in a fresh cache.
            ResourceCache cache = new ResourceCache();
            Map<Uri, Set<Uri>> sharedDimensionsToValues = api.getSharedDimensionsAndValues(RELMConfig.sharedHttpClient(), cache);

            JSONArray jsonGlobal = dimensionsAsJson(sharedDimensionsToValues, Scope.SHARED, cache);
            result.put(SHARED, jsonGlobal);
        }

        return result;
    }

    /**
     * Appends to the array, marked isExtra, the shared dimensions whose titles were requested but
     * are not already present. Example: requested Color and Size, array already holds Color,
     * shared map has both, so only Size is appended. Titles matching no shared dimension are
     * skipped, and an empty request returns before any cache lookup.
     */
    private static void addDimensionsByTitle(List<String> desiredDimensionTitles, Map<Uri, Set<Uri>> existingDimensions,
            ResourceCache dimensionCache, JSONArray jsonDimensionsInOut) {

        if (desiredDimensionTitles.isEmpty()) {
            return;
        }

        // If two shared dimensions have the same title, the one iterated last replaces the earlier
        // one.
        Map<String, VvcDimensionResource> titleMap = New.hashMap(existingDimensions.size());
        for (Uri dimensionUri : existingDimensions.keySet()) {
            VvcDimensionResource dimension = (VvcDimensionResource) dimensionCache.getResource(dimensionUri);
            titleMap.put(dimension.getTitle(), dimension);
        }

        Set<String> existingTitles = New.hashSet(jsonDimensionsInOut.size());
        for (Object o : jsonDimensionsInOut) {
            JSONObject existingDimension = (JSONObject) o;
            existingTitles.add((String) existingDimension.get(TITLE));
        }

        Map<Uri, Set<Uri>> dimensionsWithMatchingTitles = New.hashMap();
        for (String title : desiredDimensionTitles) {
            if (existingTitles.contains(title)) {
                continue; // Title already used by a dimension shown
            }
            VvcDimensionResource dimension = titleMap.get(title);
            if (dimension == null) {
                continue; // Non-existent title requested
            }
            Uri dimensionUri = dimension.getFrontsideUri();
            // The value set comes from the shared map, looked up by the dimension's frontside URI.
            dimensionsWithMatchingTitles.put(dimensionUri, existingDimensions.get(dimensionUri));
        }

        List<JSONObject> newJsonDimensions = dimensionsAsJson(dimensionsWithMatchingTitles, Scope.SHARED, dimensionCache);
        for (JSONObject newJsonDimension : newJsonDimensions) {
            // Lets the client tell these appended dimensions apart from the ones the item actually
            // uses.
            newJsonDimension.put(IS_EXTRA, true);
        }
        jsonDimensionsInOut.addAll(newJsonDimensions);
    }

    /**
     * Return all the dimensions used by an item in a JSON array in a way that the web client can work with.
     */
    private static JSONArray branchDimensionsAsJson(Collection<Map<Uri, Uri>> allUsedDimensions, Scope scope,
            Map<Uri, Set<Uri>> allDimensionsToValues, ResourceCache cache) {

        // Keyed by dimension URI so a dimension used on several branches appears once; the output
        // order is that of the map's values, not branch order.
        Map<Uri, JSONObject> seenDimensions = New.hashMap();

        for (Map<Uri, Uri> dimensionsToValues : allUsedDimensions) {
            for (Uri dimensionUri : dimensionsToValues.keySet()) {

                JSONObject jsonDimension = seenDimensions.get(dimensionUri);
                if (jsonDimension != null) {
                    continue;
                }

                // Dimensions rejected by scope are not recorded in seenDimensions, so they are
                // looked up and checked again on every branch that uses them.
                VvcDimensionResource dimension = (VvcDimensionResource) cache.getResource(dimensionUri);
                if (!scope.matches(dimension)) {
                    continue;
                }

                jsonDimension = dimensionAsJson(dimension);
                seenDimensions.put(dimensionUri, jsonDimension);

                JSONArray jsonValues = new JSONArray();
                jsonDimension.put(VALUES, jsonValues);

                // Must be present in the merged map for every used dimension of this scope, since
                // the loop below iterates it directly.
                Set<Uri> values = allDimensionsToValues.get(dimensionUri);

                for (Uri valueUri : values) {
                    VvcEnumerationValueResource value = (VvcEnumerationValueResource) cache.getResource(valueUri);
                    jsonValues.add(valueAsJson(value));
                }
            }
        }

        JSONArray jsonDimensions = new JSONArray();
        jsonDimensions.addAll(seenDimensions.values());
        return jsonDimensions;
    }

    /**
     * Return an entire map of dimensions to values in a JSON array in a way that the web client can work with.
     */
    private static JSONArray dimensionsAsJson(Map<Uri, Set<Uri>> dimensionMap, Scope scope, ResourceCache cache) {

        // Capacity is the full map size even though the scope filter may drop some entries.
        JSONArray jsonDimensions = new JSONArray(dimensionMap.size());

        for (Map.Entry<Uri, Set<Uri>> entry : dimensionMap.entrySet()) {
            Uri dimensionUri = entry.getKey();

            VvcDimensionResource dimension = (VvcDimensionResource) cache.getResource(dimensionUri);
            if (!scope.matches(dimension)) {
                continue;
            }

            JSONObject jsonDimension = dimensionAsJson(dimension);
            jsonDimensions.add(jsonDimension);

            JSONArray jsonValues = new JSONArray();
            jsonDimension.put(VALUES, jsonValues);

            Set<Uri> values = entry.getValue();

            for (Uri valueUri : values) {
                VvcEnumerationValueResource value = (VvcEnumerationValueResource) cache.getResource(valueUri);
                jsonValues.add(valueAsJson(value));
            }
        }

        return jsonDimensions;
    }

    /**
     * Return an enumeration value as a JSON object in a way that the web client can work with.
     */
    private static JSONObject valueAsJson(VvcEnumerationValueResource value) {
        JSONObject jsonValue = new JSONObject();

        jsonValue.put(URI, value.getFrontsideUri().toString());
        jsonValue.put(TITLE, value.getTitle());
        // Title and originalTitle start equal and both states start as OLD, giving the client a
        // baseline to compare edits against.
        jsonValue.put(ORIGINAL_TITLE, value.getTitle());
        jsonValue.put(STATE, State.OLD.ordinal());
        jsonValue.put(ORIGINAL_STATE, State.OLD.ordinal());
        return jsonValue;
    }

    /**
     * Return a dimension as a JSON object in a way that the web client can work with.
     */
    private static JSONObject dimensionAsJson(VvcDimensionResource dimension) {
        JSONObject jsonDimension = new JSONObject();

        jsonDimension.put(URI, dimension.getFrontsideUri().toString());
        jsonDimension.put(STATE, State.OLD.ordinal());
        jsonDimension.put(TITLE, dimension.getTitle());
        jsonDimension.put(ORIGINAL_TITLE, dimension.getTitle());
        // The shared flag is sent so the client knows which scope each dimension belongs to.
        jsonDimension.put(SHARED, dimension.isShared());

        return jsonDimension;
    }

    private static Uri optionalUri(HttpRequest request, String parameterName) {
        String uriString = getFirstParameter(request, parameterName);
        // Absent parameter gives null rather than an exception, so callers decide whether the item
        // is needed.
        return uriString == null ? null : new Uri(uriString);
    }

    /**
     * Save all new data and return a copy of the dimensions after saving.
     */
    @Override
    protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        // The permission check runs before any parsing, so a refused request changes nothing.
        SecurityContext.get().requireProductAction("branch");

        try {

            // Parse shared data
            String globalJson = getFirstParameter(request, "shared");
            List<JSONObject> sharedDimensions = RestServiceUtil.parseJsonArray(globalJson);

            ResourceCache dimensionEnumCache = new ResourceCache();
            Set<Uri> urisToLoad = New.hashSet();
            // URIs of existing dimensions and values from both arrays are gathered so one
            // getResources call loads them all into the shared cache.
            collectUris(sharedDimensions, urisToLoad);

            // Parse local data
            String localJson = getFirstParameter(request, "local");
            Uri itemUri = optionalUri(request, "itemUri");

            List<JSONObject> localDimensions = null;
            // Local edits are parsed only when both itemUri and local are present; otherwise they
            // are ignored and only shared data is saved.
            if (itemUri != null && localJson != null) {
                localDimensions = RestServiceUtil.parseJsonArray(localJson);
                collectUris(localDimensions, urisToLoad);
            }

            JazzHttpClient httpClient = RELMConfig.sharedHttpClient();
            api.getResources(httpClient, urisToLoad, dimensionEnumCache);

            // A null item URI selects the shared save; shared dimensions are written before local
            // ones.
            saveLocalOrGlobalDimensions(httpClient, null, sharedDimensions, dimensionEnumCache);
            // Titles are kept because newly created shared dimensions have no URI in the request;
            // passing them to loadDimensions keeps them visible after saving even when the item
            // does not use them.
            List<String> sharedDimensionTitles = extractAllSharedDimensionTitles(sharedDimensions);

            if (localDimensions != null) {
                saveLocalOrGlobalDimensions(httpClient, itemUri, localDimensions, dimensionEnumCache);
            }

            // Reloads with a new cache, so the response reflects what was stored rather than the
            // request.
            JSONObject freshDimensions = loadDimensions(itemUri, sharedDimensionTitles);

            response.setEntity(JSONEntity.createJSONEntity(freshDimensions));

        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        } catch (IOException e) {
            throw new MessageBoxException(MessageBoxException.Type.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Entries without a title contribute null to the list.
     */
    private static List<String> extractAllSharedDimensionTitles(List<JSONObject> sharedDimensions) {
        List<String> titles = New.arrayList(sharedDimensions.size());
        for (JSONObject dimension : sharedDimensions) {
            titles.add((String) dimension.get(TITLE));
        }
        return titles;
    }

    /**
     * For each JSON dimension, a missing uri means a new resource, and otherwise the cached
     * resource is reused; its title and full value list are then sent in one update-or-create
     * call, local when an item URI is given and shared otherwise.
     */
    private void saveLocalOrGlobalDimensions(HttpClient httpClient, Uri optionalItemUri, List<JSONObject> dimensions, ResourceCache dimensionEnumCache)
            throws ProductDefinitionException {

        for (JSONObject jsonDimension : dimensions) {

            String optionalUri = (String) jsonDimension.get(URI);
            VvcDimensionResource dimension = optionalUri == null ? new VvcDimensionResource()
                    : (VvcDimensionResource) dimensionEnumCache.getResource(new Uri(optionalUri));
            if (dimension == null) {
                // With assertions disabled, a dimension whose URI was not loaded into the cache is
                // skipped without error.
                assert false : "Got URI for dimension that does not exist";
                continue;
            }

            String title = (String) jsonDimension.get(TITLE);
            dimension.setTitle(title);

            List<VvcEnumerationValueResource> values = getCreateEnumerationResources(jsonDimension, dimensionEnumCache);

            if (optionalItemUri != null) {
                api.updateCreateProductLocalDimension(httpClient, optionalItemUri, dimension, values);
            } else {
                api.updateCreateSharedDimension(httpClient, dimension, values);
            }
        }
    }

    /**
     * Same new-or-existing rule as for dimensions: a value without uri becomes a new resource, and
     * one with uri is taken from the cache and retitled. The list keeps the client's order, and
     * values missing from the cache are dropped when assertions are off.
     */
    private static List<VvcEnumerationValueResource> getCreateEnumerationResources(JSONObject jsonDimension, ResourceCache dimensionEnumCache)
            throws ProductDefinitionException {

        // Unchecked cast: the parsed JSON array is treated as a list of objects.
        List<JSONObject> jsonValues = (List<JSONObject>) jsonDimension.get(VALUES);

        List<VvcEnumerationValueResource> values = New.arrayList(jsonValues.size());
        for (JSONObject jsonValue : jsonValues) {

            String optionalUri = (String) jsonValue.get(URI);
            VvcEnumerationValueResource value = optionalUri == null ? new VvcEnumerationValueResource()
                    : (VvcEnumerationValueResource) dimensionEnumCache.getResource(new Uri(optionalUri));
            if (value == null) {
                assert false : "Got URI for enumeration value that does not exist";
                continue;
            }
            String title = (String) jsonValue.get(TITLE);
            value.setTitle(title);
            values.add(value);
        }
        return values;
    }

    /**
     * Adds every dimension and value URI present; new entries without uri are skipped. Each
     * dimension object must carry a values array, since it is iterated without a null check.
     */
    private static void collectUris(List<JSONObject> dimensions, Set<Uri> urisOut) {
        for (JSONObject dimension : dimensions) {
            String dimensionUri = (String) dimension.get(URI);
            if (dimensionUri != null) {
                urisOut.add(new Uri(dimensionUri));
            }

            JSONArray values = (JSONArray) dimension.get(VALUES);
            for (Object o : values) {
                JSONObject enumValue = (JSONObject) o;
                String valueUri = (String) enumValue.get(URI);
                if (valueUri != null) {
                    urisOut.add(new Uri(valueUri));
                }
            }
        }
    }
}
