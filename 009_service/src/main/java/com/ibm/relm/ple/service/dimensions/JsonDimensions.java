/*
 * Builds the JSON array of scopes sent to a client: each scope is an object with name, id and,
 * where available, a title-sorted list of dimensions, each holding its title-sorted enumeration
 * values. forThreadLocale creates three locale-aware comparators that the instance keeps, and
 * getAllScopesAndUsedDimensions is the entry point. It always puts the shared scope first, then
 * adds either one scope per item that has local dimensions or a single product-local scope.
 * Non-shared scopes get dimension data only when their id is in usedScopes; the nested converters
 * turn a scope into JSON, then its dimensions, then their values.
 */
package com.ibm.relm.ple.service.dimensions;

import com.ibm.icu.text.Collator;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.client.HttpClient;

public class JsonDimensions {
    private static final String SHARED = "shared";
    /**
     * The comparators capture one Collator fixed at construction, so ordering follows the locale
     * of the thread that built this instance, not the locale of a later caller.
     */
    private final Comparator<Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>>> dimensionComparator;
    private final Comparator<VvcEnumerationValueResource> valueComparator;
    private final Comparator<ItemResource> itemScopeComparator;
    private final DimensionHelper dimensionHelper;
    private final ProductDefinitionApi api;

    /**
     * Private, so instances come only from the forThreadLocale factories, which supply matching
     * comparators.
     */
    private JsonDimensions(Comparator<Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>>> dimensionComparator,
            Comparator<VvcEnumerationValueResource> valueComparator, Comparator<ItemResource> itemScopeComparator,
            ProductDefinitionApi api, DimensionHelper dimensionHelper) {
        this.dimensionComparator = dimensionComparator;
        this.valueComparator = valueComparator;
        this.api = api;
        this.dimensionHelper = dimensionHelper;
        this.itemScopeComparator = itemScopeComparator;
    }
    
    /**
     * The thread locale is read once and one Collator is shared by all three comparators. Unlike
     * String.compareTo, which puts "Banana" before "apple" because 'B' (66) is less than 'a' (97),
     * the collator orders them alphabetically with "apple" first.
     */
    public static JsonDimensions forThreadLocale(ProductDefinitionApi api, DimensionHelper dimensionHelper) {
        Locale locale = LocaleContext.getFromThreadLocal();
        final Collator collator = Collator.getInstance(locale);
        
        Comparator<Entry<VvcDimensionResource,Set<VvcEnumerationValueResource>>> dimensionComparator = new Comparator<Entry<VvcDimensionResource,Set<VvcEnumerationValueResource>>>() {
            public int compare(Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>> left,
                    Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>> right) {
                
                VvcDimensionResource leftDimension = left.getKey();
                VvcDimensionResource rightDimension = right.getKey();
                
                // Dimensions are ordered by title alone; the value sets in the entries play no
                // part.
                return collator.compare(leftDimension.getTitle(), rightDimension.getTitle());
            }
        };
        
        Comparator<VvcEnumerationValueResource> valueComparator = new Comparator<VvcEnumerationValueResource>() {
            public int compare(VvcEnumerationValueResource left, VvcEnumerationValueResource right) {
                return collator.compare(left.getTitle(), right.getTitle());
            }
        };
        
        Comparator<ItemResource> itemScopeComparator = new Comparator<ItemResource>() {
            public int compare(ItemResource left, ItemResource right) {
                // Items are compared by PdUtil.title, the same text later used as each item
                // scope's name.
                return collator.compare(PdUtil.title(left), PdUtil.title(right));
            }
        };
        
        return new JsonDimensions(dimensionComparator, valueComparator, itemScopeComparator, api, dimensionHelper);
    }
    
    /**
     * The DimensionHelper is built around the same API instance that is passed in, so both use one
     * API object.
     */
    public static JsonDimensions forThreadLocale() {
        ProductDefinitionApi productDefinitionApi = ApiFactory.productDefinitionApi();
        return forThreadLocale(productDefinitionApi, new DimensionHelper(productDefinitionApi));
    }
    
    public JSONArray getAllScopesAndUsedDimensions(
            HttpClient httpClient, Uri itemUri, Set<String> usedScopes, boolean isConfigVersion) throws ProductDefinitionException {
        JSONArray allScopes = new JSONArray();
        
        // Shared dimensions are fetched whatever usedScopes holds, so the shared scope always
        // carries a dimensions key unless the helper returns null.
        Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> sharedDimensions = dimensionHelper.getSharedDimensions(httpClient, null);
        JSONObject sharedScope = scopeToJsonObject(SHARED, Messages.getClientString("BranchService.SharedScope"), sharedDimensions);
        allScopes.add(sharedScope);
        
        // For a configuration version, every item with local dimensions becomes a scope; otherwise
        // only the single product-local scope is added.
        if (isConfigVersion) {
            JSONArray allItemsWithDimensionsAsScopes = allItemsWithDimensionsAsScopes(httpClient, usedScopes);
            allScopes.addAll(allItemsWithDimensionsAsScopes);
        } else {
            String scopeName;
            // With no item URI the scope id is "local", so usedScopes must contain "local" for
            // dimensions to be loaded, and the API is then called with a null URI.
            if(itemUri == null) {
                scopeName = "local";
            }else {
                scopeName = itemUri.asUriString();  
            }
            // A null map makes scopeToJsonObject leave out the dimensions key, which tells the
            // client the scope was not requested, as distinct from an empty array.
            Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensions = usedScopes.contains(scopeName) ? api.getLocalDimensionsAndValues(httpClient, itemUri) : null;
            JSONObject productLocalScope = scopeToJsonObject(scopeName, Messages.getClientString("BranchService.ProductLocalScope"), dimensions);
            allScopes.add(productLocalScope);
        }
    
        return allScopes;
    }
    
    JSONArray allItemsWithDimensionsAsScopes(HttpClient httpClient, Set<String> usedScopes) throws ProductDefinitionException {
        JSONArray productLocalScopes = new JSONArray();
        
        // getItemsWithLocalDimensions fills the cache passed to it; its return value is ignored
        // here and the items are read back from the cache by type.
        ResourceCache cache = new ResourceCache();
        api.getItemsWithLocalDimensions(httpClient, cache);
        Set<ItemResource> itemResourcesSet = cache.getResources(ItemResource.class);
        List<ItemResource> itemsList = New.arrayList(itemResourcesSet);
        
        // Sorting by locale-collated title gives the item scopes a stable, readable order after
        // the shared scope.
        Collections.sort(itemsList, itemScopeComparator);
        
        for (ItemResource item : itemsList){
            // The scope id is the item's frontside URI string, so usedScopes must hold URIs in
            // that exact string form to match.
            Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensions = usedScopes.contains(item.getFrontsideUri().asUriString()) 
                    ? api.getLocalDimensionsAndValues(httpClient, item.getFrontsideUri()) : null;
            JSONObject itemScope = scopeToJsonObject(item.getFrontsideUri().asUriString(), PdUtil.title(item), dimensions);
            productLocalScopes.add(itemScope);
        }
        
        return productLocalScopes;
    }

    JSONObject scopeToJsonObject(
            String scopeId,
            String scopeName,
            Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensions)
    {
        JSONObject jsonScope = new JSONObject();
        jsonScope.put("name", scopeName);
        jsonScope.put("id", scopeId);

        // Only a non-null map adds the dimensions key; an empty map still yields an empty array.
        if (dimensions != null) {
            JSONArray jsonDimensions = dimensionsToJsonArray(dimensions);
            jsonScope.put("dimensions", jsonDimensions);
        }

        return jsonScope;
    }

    JSONArray dimensionsToJsonArray(Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensions) {
        // The map size is used only as an initial capacity for the array.
        JSONArray jsonDimensions = new JSONArray(dimensions.size());
        
        // Sort the dimensions according to the locale of the current thread.
        List<Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>>> dimensionList = New.arrayList(dimensions.entrySet());
        // The entries are copied to a list and sorted because the map gives no usable order.
        Collections.sort(dimensionList, dimensionComparator);
        
        for (Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>> entry : dimensionList) {
            VvcDimensionResource dimension = entry.getKey();
            Set<VvcEnumerationValueResource> values = entry.getValue();
            
            jsonDimensions.add(dimensionToJsonObject(dimension, values));          
        }
        
        return jsonDimensions;
    }
    
    JSONObject dimensionToJsonObject(VvcDimensionResource dimension, Set<VvcEnumerationValueResource> values) {
        JSONObject jsonDimension = new JSONObject();
        jsonDimension.put("name", dimension.getTitle());
        jsonDimension.put("id", dimension.getFrontsideUri().asUriString());

        List<VvcEnumerationValueResource> sortedValues = New.arrayList(values);
        // Each dimension's values are sorted independently with the same collator that orders the
        // dimensions.
        Collections.sort(sortedValues, valueComparator);

        JSONArray jsonValues = new JSONArray(sortedValues.size());
        jsonDimension.put("values", jsonValues);

        for (VvcEnumerationValueResource value : sortedValues) {
            jsonValues.add(valueToJsonObject(value));
        }

        return jsonDimension;
    }

    JSONObject valueToJsonObject(VvcEnumerationValueResource value) {
        JSONObject jsonValue = new JSONObject();
        jsonValue.put("name", value.getTitle());
        // Values, dimensions and item scopes all use the frontside URI string as their id.
        jsonValue.put("id", value.getFrontsideUri().asUriString());

        return jsonValue;
    }
}
