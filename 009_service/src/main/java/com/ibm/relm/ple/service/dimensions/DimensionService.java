package com.ibm.relm.ple.service.dimensions;

import com.ibm.icu.text.Collator;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.exception.ExceptionMap;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Services for loading and saving dimensions (for an item). The same methods are used to create
 * shared or local dimensions.
 * 
 */
@SuppressWarnings("unchecked")
public class DimensionService extends RmpsFrontService {
   // JSON constants. These should be changed only in coordination with the JS code.
   /** Flag for dimensions added to the response in addition to those used on branches. */
   private static final String IS_EXTRA = "isExtra";
   /** List of product branch names. */
   private static final String PRODUCT_BRANCH_NAMES = "productBranchNames";
   /** All values for a dimension. */
   private static final String VALUES = "values";
   /** All local dimensions. */
   private static final String LOCAL = "local";
   /** All shared dimensions. */
   private static final String SHARED = "shared";
   /** Only used during updates (final json response does not use these) for tracking overall state. */
   private static final String ORIGINAL_STATE = "originalState";
   /** Only used during updates (final json response does not use these) for tracking overall title. */
   private static final String ORIGINAL_TITLE = "originalTitle";
   /** Title (of dimension and of value). */
   private static final String TITLE = "title";
   /** Value of dimension or value state. */
   private static final String STATE = "state";
   /** Uri of dimension or value. */
   private static final String URI = "uri";
   /** Uri of value that is just greater than = this value. */
   private static final String GREATER_THAN = "greaterThan";

   /** Used when determining if a dimension is shared or local */
   private enum Scope {
      SHARED {
         public boolean matches(VvcDimensionResource dimension) {
            return dimension.isShared();
         }
      }, LOCAL {
         public boolean matches(VvcDimensionResource dimension) {
            return !dimension.isShared();
         }
      };

      public abstract boolean matches(VvcDimensionResource dimension);
   }

   /** Internal enum to represent state of various resources. */
   private enum State {
      /** Unmodified / as loaded from server. */
      OLD, NEW, DELETED, MODIFIED, MODIFIED_VALUES,
   }

   private final ProductDefinitionApi api = ApiFactory.productDefinitionApi();
   private final ReplaceBranchHelper replaceBranchHelper = ApiFactory.replaceBranchHelper();

   private static final Logger log = Logger.getLogger(DimensionService.class);

   public DimensionService() {
      registerRmpsService(Method.GET, "ple", "dimensions");
      registerRmpsService(Method.POST, "ple", "dimensions");
   }

   /**
    * Return dimensions for this item. If not conceptUri param is specified, the item is new. Only
    * shared dimensions are returned in new item case.
    */
   protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException,
         RmpsRuntimeException {
      try {
         Uri itemUri = Param.optionalUri(request, "conceptUri");

         JSONObject result = loadDimensions(itemUri, Collections.<Uri>emptyList());

         response.setEntity(JSONEntity.createJSONEntity(result));
      } catch (ProductDefinitionException e) {
         throw ExceptionMap.asMessageBoxException(e);
      } catch (IOException e) {
         throw new MessageBoxException(MessageBoxException.Type.ERROR, e.getMessage(), e);
      }
   }

   /**
    * Get a JSON array of branch names for this item.
    * @throws ProductDefinitionException if there's a problem
    */
   private JSONArray getBranchNames(HttpClient httpClient, Uri itemUri)
   throws ProductDefinitionException {
      JSONArray names = new JSONArray();

      List<ItemVersionResource> tips =
         replaceBranchHelper.getBranchTipsForItem(httpClient, itemUri, new ResourceCache());
      for (ItemVersionResource tip : tips) {
         String branchName = BranchHelper.formatCompactBranchName(tip);
         names.add(branchName);
      }

      Collator collator = Collator.getInstance(LocaleContext.getFromThreadLocal());
      Collections.sort(names, collator);

      return names;
   }

   /**
    * Read dimensions model from server and translate it into a JSON object containing
    * JSON representations of local and shared dimensions.
    * 
    * @param itemUri
    * @throws ProductDefinitionException
    */
   private JSONObject loadDimensions(Uri itemUri, List<Uri> newSharedDimensionUris)
   throws ProductDefinitionException {
      JSONObject result = new JSONObject();

      if (itemUri != null) { // item exists (else it's a new item, get only shared dimensions)
         ResourceCache cache = new ResourceCache();

         ItemResource item =
            api.getResource(RELMConfig.sharedHttpClient(), itemUri, ItemResource.class);

         // all dimensions (shared and local) used on the branches of this item
         Collection<Map<Uri, Uri>> allUsedDimensionsIncludingShared =
            item.getDimensionUrisAndEnumerationValueUrisForBranches().values();

         // shared dimensions on server (mapped to their values)
         Map<Uri, Set<Uri>> sharedDimensionsToValuesUris =
            api.getSharedDimensionsAndValues(RELMConfig.sharedHttpClient(), cache);
         // local dimensions on server (mapped to their values)
         Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> localDimensionsToValues =
            api.getLocalDimensionsAndValues(RELMConfig.sharedHttpClient(), itemUri);

         // get the local dimension uri mapped graph
         Map<Uri, Set<Uri>> localDimensionsToValuesUris =
            DimensionHelper.cacheDimensionsToAllValues(localDimensionsToValues, cache);

         // the two previous maps are not connected and lack information about
         // shared vs local dimensions, one for looking up, one for serializing
         // lets glue the lookup map
         HashMap<Uri, Set<Uri>> allDimensionsToValues =
            New.hashMap(localDimensionsToValuesUris);
         allDimensionsToValues.putAll(sharedDimensionsToValuesUris);

         JSONArray jsonLocal = dimensionsAsJson(localDimensionsToValues, Scope.LOCAL);
         result.put(LOCAL, jsonLocal);

         JSONArray jsonShared =
            branchDimensionsAsJson(allUsedDimensionsIncludingShared, Scope.SHARED,
               allDimensionsToValues, cache);
         addDimensionsByUri(newSharedDimensionUris,  sharedDimensionsToValuesUris, cache, jsonShared);
         result.put(SHARED, jsonShared);

         result.put(PRODUCT_BRANCH_NAMES, getBranchNames(RELMConfig.sharedHttpClient(), itemUri));
      } else {
         // new item, return only global dimensions
         ResourceCache cache = new ResourceCache();
         Map<Uri, Set<Uri>> sharedDimensionsToValuesUris =
            api.getSharedDimensionsAndValues(RELMConfig.sharedHttpClient(), cache);
         Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> globalDimensionsToValues =
            DimensionHelper.uncacheDimensionsToAllValues(sharedDimensionsToValuesUris, cache);

         JSONArray jsonGlobal = dimensionsAsJson(globalDimensionsToValues, Scope.SHARED);
         result.put(SHARED, jsonGlobal);
      }

      return result;
   }

   /**
    * Adds new dimensions to edit set.
    *
    * @param newSharedDimensionUris the new dimensions to add.
    * @param sharedDimensionsToValues the map of dimensions to values used to look up dimension.
    * @param dimensionCache the cache of dimensions/values
    * @param jsonDimensionsInOut a list of dimensions to add the new dimension to.
    */
   private static void addDimensionsByUri(
         List<Uri> newSharedDimensionUris, Map<Uri, Set<Uri>> sharedDimensionsToValues,
         ResourceCache dimensionCache, JSONArray jsonDimensionsInOut) {

      if (newSharedDimensionUris.isEmpty()) {
         return;
      }

      Map<Uri, VvcDimensionResource> uriMap = New.hashMap(sharedDimensionsToValues.size());
      for (Uri dimensionUri : sharedDimensionsToValues.keySet()) {
         VvcDimensionResource dimension =
            (VvcDimensionResource)dimensionCache.getResource(dimensionUri);
         uriMap.put(dimension.getFrontsideUri(), dimension);
      }

      Set<Uri> existingUris = New.hashSet(jsonDimensionsInOut.size());
      for (Object o : jsonDimensionsInOut) {
         JSONObject existingDimension = (JSONObject)o;
         String uriString = (String)existingDimension.get(URI);
         existingUris.add(new Uri(uriString));
      }

      Map<Uri, Set<Uri>> dimensionsWithMatchingUri = New.hashMap();
      for (Uri uri : newSharedDimensionUris) {
         if (existingUris.contains(uri)) {
            continue;
         }

         VvcDimensionResource dimension = uriMap.get(uri);
         if (dimension == null) {
            continue;
         }
         Uri dimensionUri = dimension.getFrontsideUri();
         dimensionsWithMatchingUri.put(dimensionUri, sharedDimensionsToValues.get(dimensionUri));
      }

      List<JSONObject> newJsonDimensions =
         dimensionsAsJson(dimensionsWithMatchingUri, Scope.SHARED, dimensionCache);
      for (JSONObject newJsonDimension : newJsonDimensions) {
         // mark with flag that the fronting service can check for and add on the fly
         newJsonDimension.put(IS_EXTRA, true);
      }
      jsonDimensionsInOut.addAll(newJsonDimensions);
   }

   /**
    * Translate dimension Uris mapped to lists of enumeration value uris into a list of dimensions
    * containing full details for front end.
    * @param dimensionMap
    * @param scope
    * @param cache
    * @return
    */
   private static List<JSONObject> dimensionsAsJson(Map<Uri, Set<Uri>> dimensionMap, Scope scope,
         ResourceCache cache) {
      Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensionsToAllValues =
            DimensionHelper.uncacheDimensionsToAllValues(dimensionMap, cache);
      return dimensionsAsJson(dimensionsToAllValues, scope);
   }

   /**
    * Take a map of Product local and shared dimensions to values and extract only the one(s)
    * matching the given scope.
    * @param allUsedDimensions
    * @param scope
    * @param allDimensionsToValues 
    * @param cache
    */
   @SuppressWarnings("null")
   private static JSONArray branchDimensionsAsJson(
         Collection<Map<Uri, Uri>> allUsedDimensions, Scope scope,
         HashMap<Uri, Set<Uri>> allDimensionsToValues, ResourceCache cache) {

      Map<Uri, JSONObject> seenDimensions = New.hashMap();

      for (Map<Uri, Uri> dimensionsToValues : allUsedDimensions) {
         for (Uri dimensionUri : dimensionsToValues.keySet()) {
            JSONObject jsonDimension = seenDimensions.get(dimensionUri);
            if (jsonDimension != null) continue; // one copy is enough

            VvcDimensionResource dimension =
                  (VvcDimensionResource)cache.getResource(dimensionUri);
            if (!scope.matches(dimension)) continue;

            // this must be done only once for one dimension
            jsonDimension = dimensionAsJson(dimension);
            seenDimensions.put(dimensionUri, jsonDimension);

            JSONArray jsonValues = new JSONArray();
            jsonDimension.put(VALUES, jsonValues);

            // lookup values for this dimension
            Set<Uri> values = allDimensionsToValues.get(dimensionUri);
            for (Uri valueUri: values) {
               VvcEnumerationValueResource value =
                  (VvcEnumerationValueResource)cache.getResource(valueUri);
               jsonValues.add(valueAsJson(value));
            }
         }
      }

      JSONArray jsonDimensions = new JSONArray();
      jsonDimensions.addAll(seenDimensions.values());
      return jsonDimensions;
   }

   /**
    * Translate Map of dimensions/values into a list of dimensions containing full details for
    * front end.
    */
   private static JSONArray dimensionsAsJson(
         Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensionMap,
         Scope scope) {
      JSONArray jsonDimensions = new JSONArray(dimensionMap.size());
      for (Map.Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>> entry :
         dimensionMap.entrySet()) {
         VvcDimensionResource dimension = entry.getKey();
         if (!scope.matches(dimension)) continue;

         JSONObject jsonDimension = dimensionAsJson(dimension);
         jsonDimensions.add(jsonDimension);

         JSONArray jsonValues = new JSONArray();
         jsonDimension.put(VALUES, jsonValues);

         Set<VvcEnumerationValueResource> values = entry.getValue();
         for (VvcEnumerationValueResource value: values) {
            jsonValues.add(valueAsJson(value));
         }
      }

      return jsonDimensions;
   }

   /** Encode constant value properties into a JSONObject and return it. */
   private static JSONObject valueAsJson(VvcEnumerationValueResource value) {
      JSONObject jsonValue = new JSONObject();

      jsonValue.put(URI, value.getFrontsideUri().toString());
      jsonValue.put(TITLE, value.getTitle());
      jsonValue.put(ORIGINAL_TITLE, value.getTitle());
      jsonValue.put(STATE, State.OLD.ordinal());
      jsonValue.put(ORIGINAL_STATE, State.OLD.ordinal());
      jsonValue.put(GREATER_THAN, Uri.asUriString(value.getOneGreaterThan()));

      return jsonValue;
   }

   /** Encode constant dimension properties into a JSONObject and return it. */
   private static JSONObject dimensionAsJson(VvcDimensionResource dimension) {
      JSONObject jsonDimension = new JSONObject();

      jsonDimension.put(URI, dimension.getFrontsideUri().toString());
      jsonDimension.put(STATE, State.OLD.ordinal());
      jsonDimension.put(TITLE, dimension.getTitle());
      jsonDimension.put(ORIGINAL_TITLE, dimension.getTitle());
      jsonDimension.put(SHARED, dimension.isShared());

      return jsonDimension;
   }

   protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException,
         RmpsRuntimeException {

      SecurityContext.get().requireProductAction("branch");

      try {
         String globalJson = getFirstParameter(request, SHARED);
         List<JSONObject> sharedDimensions = RestServiceUtil.parseJsonArray(globalJson);

         ResourceCache dimensionEnumCache = new ResourceCache();

         Set<Uri> urisToLoad = New.hashSet();
         collectUris(sharedDimensions, urisToLoad);

         String localJson = getFirstParameter(request, LOCAL);
         Uri conceptUri = Param.optionalUri(request, "conceptUri");
         List<JSONObject> localDimensions = null;
         if (conceptUri != null && localJson != null) {
            localDimensions = RestServiceUtil.parseJsonArray(localJson);
            collectUris(localDimensions, urisToLoad);
         }

         JazzHttpClient httpClient = RELMConfig.sharedHttpClient();
         
         api.getResources(httpClient, urisToLoad, dimensionEnumCache);

         // save shared dimensions and values
         Map<VvcDimensionResource, List<VvcEnumerationValueResource>> savedSharedDimensions =
            saveLocalOrGlobalDimensions(httpClient, null, sharedDimensions, dimensionEnumCache);
         List<Uri> sharedDimensionUris = extractAllSharedDimensionUris(savedSharedDimensions);

         // save local dimensions, if any
         if (localDimensions != null) {
            saveLocalOrGlobalDimensions(httpClient, conceptUri, localDimensions, dimensionEnumCache);
         }

         // reload dimensions model from server
         JSONObject freshDimensions = loadDimensions(conceptUri, sharedDimensionUris);
         response.setEntity(JSONEntity.createJSONEntity(freshDimensions));
      } catch (ProductDefinitionException e) {
         throw ExceptionMap.asMessageBoxException(e);
      } catch (IOException e) {
         throw new MessageBoxException(MessageBoxException.Type.ERROR, e.getMessage(), e);
      }
   }

  /**
   * Helper to get all shared dimension Uris that were saved through this services.
   * @param savedSharedDimensions set of dimensions for shared
   * @return Uris of the saved dimensions.
   */
  private static List<Uri> extractAllSharedDimensionUris(
      Map<VvcDimensionResource, List<VvcEnumerationValueResource>> savedSharedDimensions) {
    List<Uri> uris = New.arrayList(savedSharedDimensions.size());

    for (VvcDimensionResource dimension : savedSharedDimensions.keySet()) {
      uris.add(dimension.getFrontsideUri());
    }

    return uris;
  }

   /**
    * Save dimensions (update metadata).
    * 
    * @param optionalItemUri if non-{@code null} save local dimensions for that item
    * @param dimensions dimension information
    * @throws ProductDefinitionException
    * @return the {@code VvcDimensionResource} and {@code VvcEnumerationValueResource} that were
    *         saved.
    */
   private Map<VvcDimensionResource, List<VvcEnumerationValueResource>>
   saveLocalOrGlobalDimensions(HttpClient httpClient, Uri optionalItemUri,
         List<JSONObject> dimensions, ResourceCache dimensionEnumCache)
   throws ProductDefinitionException {
      Map<VvcDimensionResource, List<VvcEnumerationValueResource>> dimensionsAndValues =
         New.hashMap(dimensions.size());

      for (JSONObject jsonDimension : dimensions) {
         String optionalUri = (String)jsonDimension.get(URI);

         // Uri present means update existing resource, otherwise create new one.
         VvcDimensionResource dimension =
               optionalUri == null ? new VvcDimensionResource() : (VvcDimensionResource)
                     dimensionEnumCache.getResource(new Uri(optionalUri));
         if (dimension == null) {
            assert false : "Got URI for dimension that does not exist";
            continue;
         }
         String title = (String)jsonDimension.get(TITLE);
         dimension.setTitle(title);

         List<VvcEnumerationValueResource> values =
            getCreateEnumerationResources(jsonDimension, dimensionEnumCache);

         if (optionalItemUri != null) { // non-null means local dimensions for this item
            api.updateCreateProductLocalDimension(httpClient, optionalItemUri, dimension, values);
            ApiFactory.branchHelper().productLocalDimensionItemTitleCache()
               .purgeDimensionsForItemUri(httpClient, optionalItemUri);
         }
         else { // else shared dimensions
            api.updateCreateSharedDimension(httpClient, dimension, values);
         }

         dimensionsAndValues.put(dimension, values);
      }

      return dimensionsAndValues;
   }

   /**
    * Return value resources that the posted JSON dimension points at - create new resource for
    * values without URI, or get them from supplied dimension cache.
    * 
    * <b>Side effect:</b> <br>
    * sets the GreaterThanUri on new {@code VvcEnumerationValueResource}s. <br>
    * it mutates the {@code VvcEnumerationValueResource} in memory. 
    * 
    * @param jsonDimension the posted JSON dimension
    * @param dimensionEnumCache cache at least containing all dimensions passed to posting routine
    *
    * @return resources for each value in posted JSON dimension
    */
   private static List<VvcEnumerationValueResource> getCreateEnumerationResources(
      JSONObject jsonDimension, ResourceCache dimensionEnumCache)
   throws ProductDefinitionException {
      List<JSONObject> jsonValues = (List<JSONObject>)jsonDimension.get(VALUES);
      List<VvcEnumerationValueResource> values = New.arrayList(jsonValues.size());
      Map<String, VvcEnumerationValueResource> titleToValueResource =
         New.hashMap(jsonValues.size());
      for (JSONObject jsonValue : jsonValues) {
         String optionalUri = (String)jsonValue.get(URI);
         VvcEnumerationValueResource value =
            optionalUri == null ? new VvcEnumerationValueResource() :
            (VvcEnumerationValueResource)dimensionEnumCache.getResource(new Uri(optionalUri));

         String title = (String)jsonValue.get(TITLE);
         value.setTitle(title);
         values.add(value);

         titleToValueResource.put(title, value);
      }

      for (JSONObject jsonValue : jsonValues) {
         String title = (String)jsonValue.get(TITLE);
         VvcEnumerationValueResource value = titleToValueResource.get(title);
         // existing values keep their order
         if (value.resourceExists())
            continue;

         String greaterThan = (String)jsonValue.get(GREATER_THAN);

         log.trace(String.format("GreaterThan URI for value (%s) is (%s)",
            title, greaterThan));

         if (greaterThan == null) {
            log.debug("No vvc:oneGreaterThan predicate being set for value: " +
                  title);
            continue; // goes to next jsonValue in jsonValues
         }

         if (titleToValueResource.containsKey(greaterThan)) {
            VvcEnumerationValueResource valueResource =
               titleToValueResource.get(greaterThan);
            value.setOneGreaterThan(valueResource);

            log.debug(String.format("Setting vvc:oneGreaterThan predicate sent over " +
                  "from the fronting service for value: (%s) to (%s)", title, greaterThan));
         }
         else {
            Uri greaterThanUri =
               DimensionHelper.parseAbsoluteUriOrNull(greaterThan);
            value.setOneGreaterThan(greaterThanUri);

            log.debug(String.format("Setting vvc:oneGreaterThan predicate sent over " +
                  "from the fronting service for value: (%s) to (%s)", title, greaterThanUri));
         }
      }

      return values;
   }

   private static void collectUris(List<JSONObject> dimensions, Set<Uri> urisOut) {
      for (JSONObject dimension : dimensions) {
         String dimensionUri = (String)dimension.get(URI);
         if (dimensionUri != null) {
            urisOut.add(new Uri(dimensionUri));
         }

         JSONArray values = (JSONArray)dimension.get(VALUES);
         for (Object o : values) {
            JSONObject enumValue = (JSONObject)o;
            String valueUri = (String)enumValue.get(URI);
            if (valueUri != null) {
              urisOut.add(new Uri(valueUri));
            }
         }
      }
   }
}
