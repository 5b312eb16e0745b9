package com.ibm.relm.ple.service.dimensions;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class DimensionHelper {
	/**
	 * Used as the JSON property name, as its expected value and as the scope name for shared
	 * dimensions.
	 */
	private static final String SHARED = "shared";
	private final ProductDefinitionApi api;

	private static final Logger log = Logger.getLogger(DimensionHelper.class);

	public DimensionHelper(ProductDefinitionApi api) {
		this.api = api;
	}

	/**
	 * Get all of the Shared Values, and the Dimensions they belong to.
	 * @param httpClient
	 * @param cache                       the cache of resources.
	 *                                    If null, a new cache is used.
	 * @return a map of the shared dimensions to their values
	 * @throws ProductDefinitionException
	 */
	public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getSharedDimensions(HttpClient httpClient, ResourceCache cache) throws ProductDefinitionException {
		if (cache == null) {
			cache = new ResourceCache();
		}
		// The api fills this same cache, and uncaching below depends on finding every returned Uri
		// in it.
		Map<Uri, Set<Uri>> sharedDimensionAndValueUris = api.getSharedDimensionsAndValues(httpClient, cache);
		return uncacheDimensionsToAllValues(sharedDimensionAndValueUris, cache );
	}

	/**
	 * Un-caches the given mapping of Dimensions to their Values such that the actual dimension and value objects are returned instead of the Uris.
	 * This is done by looking up the Uris in the given cache.
	 * If a Uri is not present in the cache, an NPE is thrown.
	 *
	 * @param dimensionsToAllValuesUris to be uncached: dimension Uri to the Uris of its enum values
	 * @param cache                                 the dimension and enum value resources by their Uri
	 * @return a map of the dimensions to their values as objects (not Uris)
	 */
	public static Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> uncacheDimensionsToAllValues(Map<Uri, Set<Uri>> dimensionsToAllValuesUris, ResourceCache cache) {
		Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> allDimensionsAndValues = New.hashMap(dimensionsToAllValuesUris.size());
		//for each dimension (Uri), uncache their resource and all of their values (Uris) to build
		for ( Map.Entry<Uri, Set<Uri>> entry: dimensionsToAllValuesUris.entrySet() ) {
			Uri dimensionUri = entry.getKey();
			Collection<? extends Uri> valueUris = entry.getValue();
			// A resource of another type cached at this Uri causes a ClassCastException rather
			// than the NullPointerException below.
			VvcDimensionResource dimension = (VvcDimensionResource) cache.getResource(dimensionUri);
			if (dimension == null) {
				// A missing entry is thrown on purpose as a NullPointerException, as the method
				// contract states, instead of being skipped.
				throw new NullPointerException("no cached VvcDimensionResource for " + dimensionUri);
			}
			Set<VvcEnumerationValueResource> values = New.hashSet(valueUris.size());
			for ( Uri valueUri: valueUris ) {
				VvcEnumerationValueResource value = (VvcEnumerationValueResource) cache.getResource(valueUri);
				if (value != null) {
					values.add(value);
				} else {
					throw new NullPointerException("no cached VvcEnumerationValueResource for " + valueUri);
				}
			}
			allDimensionsAndValues.put(dimension, values);
		}
		return allDimensionsAndValues;
	}

	/**
	 * Caches the Dimensions (and their Values) and returns their Uris so that the actual dimension and value objects can be easily retrieved from cache.
	 *
	 * @param dimensionsAndValues                    to be cached.  a map of the dimensions to their values as objects (not Uris)
	 * @param cache                                 receives all of the dimensions and values so that they can be retrieved by Uri.
	 * @return a map of the dimensions to their values as Uris
	 */
	public static Map<Uri, Set<Uri>> cacheDimensionsToAllValues(Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensionsAndValues, ResourceCache cache) {
		Map<Uri, Set<Uri>> uriMap = New.hashMap(dimensionsAndValues.size());
		//for each dimension, cache their resource and all of their values to map
		for ( Map.Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>> entry: dimensionsAndValues.entrySet() ) {
			VvcDimensionResource dimension = entry.getKey();
			// Entries are keyed by frontside Uri, so two dimensions sharing that Uri overwrite
			// each other in both the cache and the returned map.
			cache.addResource(dimension);
			Set<VvcEnumerationValueResource> values = entry.getValue();
			Set<Uri> valuesUris = New.hashSet(values.size());
			for ( VvcEnumerationValueResource value: values ) {
				valuesUris.add(value.getFrontsideUri());
				cache.addResource(value);
			}
			uriMap.put(dimension.getFrontsideUri(), valuesUris);
		}
		return uriMap;
	}

	/**
	 * Parses the given uri String if present into a Uri
	 *
	 * @param uri the String representation of the uri
	 * @return the Uri if the uri parameter is not null; null, otherwise
	 */
	private static Uri optionalUri(final String uri) {
		return (uri == null) ? null : new Uri(uri);
	}

	/**
	 * Holds the request data for an existing dimension until the bulk load. uri is null when a new
	 * value has to be created from name and oneGreaterThan.
	 */
	private static class ValueStruct {
		//may be null
		private final Uri uri;
		private final String name;
		private final Uri oneGreaterThan;
		public ValueStruct(Uri uri, String name, Uri oneGreaterThan) {
			this.uri = uri;
			this.name = name;
			this.oneGreaterThan = oneGreaterThan;
		}
	}

	/**
	 * Builds the dimension/value mapping for a JSON request.
	 * Dimensions without a Uri are created as new dimensions (shared or not) with a new value.
	 * Dimensions with a Uri already exist; they are loaded in bulk along with their existing value,
	 * or a new value if no value Uri is given.
	 *
	 * @param httpClient the client used to load existing dimensions and values
	 * @param dimensionsAndValuesJSON the JSON representation of the dimensions and their values
	 * @return a map of the dimensions to their values
	 * @throws ProductDefinitionException 
	 */
	public Map<VvcDimensionResource, VvcEnumerationValueResource> jsonDimensionsToResourceMap(HttpClient httpClient, List<JSONObject> dimensionsAndValuesJSON) throws ProductDefinitionException {
		Map<VvcDimensionResource, VvcEnumerationValueResource> dimensions = New.linkedHashMap(dimensionsAndValuesJSON.size());
		//for dimensions which refer to existing dimensions, put into this map from dimension Uri to value info
		Map<Uri, ValueStruct> existingDimensionUrisToValues = New.hashMap(dimensionsAndValuesJSON.size());
		//for each json dimension in list, parse
		for (JSONObject jsonDimension : dimensionsAndValuesJSON) {
			//get dimension uri if it must be retrieved
			Uri dimensionUri = optionalUri((String) jsonDimension.get("uri"));
			//get value uri if it must be retrieved
			Uri valueUri = optionalUri((String) jsonDimension.get("valueUri"));
			String dimensionName = (String) jsonDimension.get("name");
			// Only the string "shared" in this property marks a new dimension as shared; a boolean
			// true, as written by asJsonDimensions, does not.
			boolean isShared = SHARED.equals(jsonDimension.get(SHARED));
			String valueName = (String) jsonDimension.get("value");
			String greaterThanString = (String) jsonDimension.get("valueOrdering");
			// An ordering that is not an absolute URI becomes null, leaving the new value
			// unordered.
			Uri greaterThanUri = parseAbsoluteUriOrNull(greaterThanString);
			//an existing dimension is loaded later in bulk
			if (dimensionUri != null && !dimensionUri.isEmpty()) {
				ValueStruct valueInfo = new ValueStruct(valueUri, valueName, greaterThanUri);
				// A second entry with the same dimension Uri replaces the first, so each existing
				// dimension ends up with only one value.
				existingDimensionUrisToValues.put(dimensionUri, valueInfo);
				continue;
			}
			//otherwise create a new dimension with a new value
			VvcDimensionResource newDimension = newDimension(dimensionName, isShared);

			VvcEnumerationValueResource newValue = newValue(valueName, greaterThanUri);
			dimensions.put(newDimension, newValue);
		}
		//load dimensions for any uris we have, add them to the map
		dimensions.putAll(loadExistingDimensionsAndValues(httpClient, existingDimensionUrisToValues));
		return dimensions;
	}

	private Map<VvcDimensionResource, VvcEnumerationValueResource> loadExistingDimensionsAndValues(HttpClient httpClient, Map<Uri, ValueStruct> existingDimensionUrisToValues) throws ProductDefinitionException {
		Map<VvcDimensionResource, VvcEnumerationValueResource> existingDimensions = New.hashMap(existingDimensionUrisToValues.size());
		// Each dimension adds its own Uri and at most one value Uri, so 3 dimensions need at most
		// 6 slots.
		List<Uri> allResourceUris = New.arrayList(existingDimensionUrisToValues.size() * 2);
		//load all dimensions and values in a bulk get
		for (Map.Entry<Uri, ?> entry : existingDimensionUrisToValues.entrySet()) {
			Uri dimensionUri = entry.getKey();
			allResourceUris.add(dimensionUri);
			ValueStruct valueStruct = (ValueStruct) entry.getValue();
			if (valueStruct.uri != null) {
				allResourceUris.add(valueStruct.uri);
			}
		}
		ResourceCache cache = new ResourceCache();
		// One bulk request fills a fresh cache, instead of a request per dimension and value.
		api.getResources(httpClient, allResourceUris, cache);

		for (Map.Entry<Uri, ValueStruct> entry : existingDimensionUrisToValues.entrySet()) {
			Uri dimensionUri = entry.getKey();
			ValueStruct valueStruct = entry.getValue();
			VvcDimensionResource dimension = (VvcDimensionResource) cache.getResource(dimensionUri);
			// A dimension the client still refers to but the server did not return is reported to
			// the user as a stale product tree, not as a missing resource.
			if (dimension == null) {
				throw staleException();
			}
			// When the request names an existing value, the name and ordering sent with it are
			// ignored; only a missing value Uri leads to a new value built from them.
			VvcEnumerationValueResource value = (valueStruct.uri != null) ? (VvcEnumerationValueResource) cache.getResource(valueStruct.uri) : newValue(valueStruct.name, valueStruct.oneGreaterThan);
			// This can only be null when a value Uri was given and not returned, because newValue
			// never returns null.
			if (value == null) {
				throw staleException();
			}
			existingDimensions.put(dimension, value);
		}
		return existingDimensions;
	}

	private static MessageBoxException staleException() {
		return new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("ExceptionMap.StaleProductTree")).setUserAction(Messages.getClientString("ExceptionMap.StaleProductTree$useraction"));
	}

	private static VvcEnumerationValueResource newValue(String valueName, Uri greaterThan) throws ProductDefinitionException {
		VvcEnumerationValueResource vvcEnumerationValueResource = new VvcEnumerationValueResource(valueName);
		log.trace(String.format("GreaterThan URI for value (%s) is (%s)", valueName, Uri.asUriString(greaterThan)));

		if (greaterThan != null) {
			vvcEnumerationValueResource.setOneGreaterThan(greaterThan);
			log.debug(String.format("Setting vvc:oneGreaterThan predicate on value (%s) to (%s)", valueName, Uri.asUriString(greaterThan)));
		}
		return vvcEnumerationValueResource;
	}

	private static VvcDimensionResource newDimension( String dimensionName, boolean shared) throws ProductDefinitionException {
		VvcDimensionResource dimension = new VvcDimensionResource(dimensionName);
		if ( shared ) {
			dimension.setShared();
		}
		return dimension;
	}

	/**
	 * Returns the JSON representation of the list of dimension/value pairs.
	 * Each element is a Branch holding the dimension's name, scope, value, value Uri, whether it is shared, and its Uri.
	 * For local dimensions of a configuration version, the item title and the item Uri (as scope) are included.
	 *
	 * @param resourceVersion        the version the dimensions belong to
	 * @param jsonValues              the dimension/value pairs
	 * @param localDimsToValuesByUri a Map from the local dimension's Uri to its item title information
	 * @return the JSON representation of the list of dimensions
	 */
	public static JSONArray asJsonDimensions(AbstractVersionedResource resourceVersion,
			List<VvcDimensionEnumerationValuePair> jsonValues,
			Map<Uri, ProductLocalDimensionItemTitleCache.LocalDimensionTitle> localDimsToValuesByUri) {
		JSONArray jArray = new JSONArray(jsonValues.size());
		//for all the dimension/value pairs, add to JSON array
		for (Iterator<VvcDimensionEnumerationValuePair> iterator = jsonValues.iterator(); iterator.hasNext(); ) {
			VvcDimensionEnumerationValuePair pair = iterator.next();
			Uri dimensionUri = pair.getDimensionUri();

			JSONObject jObj = new JSONObject();
			jObj.put("_type", "Branch");
			jObj.put("name", pair.getDimensionTitle());
			if (pair.isSharedDimension()) {
				jObj.put("scope", SHARED);
			} else if (!(resourceVersion instanceof ConfigurationVersionResource)) {
				jObj.put("scope", "local");
			} else {
				ProductLocalDimensionItemTitleCache.LocalDimensionTitle localDimensionTitle = localDimsToValuesByUri.get(dimensionUri);
				// Every local dimension of a configuration version needs an entry in
				// localDimsToValuesByUri, or this throws a NullPointerException. An empty item
				// title falls back to the dimension title.
				jObj.put("itemTitle", localDimensionTitle.getTitle().isEmpty() ? pair.getDimensionTitle() : localDimensionTitle.getTitle());
				jObj.put("scope", localDimensionTitle.getItemUri().asUriString());
			}
			jObj.put("value", pair.getEnumerationValueTitle());
			jObj.put("valueUri", pair.getEnumerationValueUri().asUriString());
			jObj.put("shared", pair.isSharedDimension());
			jObj.put("uri", dimensionUri.toString());
			jArray.add(jObj);
		}
		return jArray;
	}

	/**
	 * @param httpClient
	 * @param versionUri
	 * @param isConfigVersion indicates if the version is a configuration version
	 * @return
	 * @throws ProductDefinitionException
	 */
	public DimensionSet getAllDimensionsAndValuesForResourceVersionPlusShared(HttpClient httpClient, Uri versionUri, boolean isConfigVersion) throws ProductDefinitionException {
		// A null version means no concept, so only shared dimensions are returned unless
		// isConfigVersion is set.
		Uri conceptUri = versionUri == null ? null : getConceptUri(httpClient, versionUri);
		return getAllDimensionsAndValuesForConceptPlusShared(httpClient, conceptUri, isConfigVersion);
	}

	private Uri getConceptUri(HttpClient httpClient, final Uri uri) throws ProductDefinitionException {
		AbstractVersionedResource resource = api.getResource(httpClient, uri, AbstractVersionedResource.class);
		return resource.getConceptUri();
	}

	/**
	 * Returns all local dimensions and shared dimensions
	 * for the given concept.
	 * If isConfigVersion is true then
	 * <b>all</b> local dimensions and values will be returned for the configuration;
	 * i.e. all local dimensions and values for <b>all</b> Items of the configuration
	 */
	public DimensionSet getAllDimensionsAndValuesForConceptPlusShared(HttpClient httpClient, Uri conceptUri, boolean isConfigVersion) throws ProductDefinitionException {
		Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> sharedDimensions = getSharedDimensions(httpClient, null);
		List<ItemAndDimensions> itemToDimensionsAndValues;
		// For a configuration version the concept is ignored and the local dimensions of every
		// item that has them are loaded.
		if (isConfigVersion) {
			itemToDimensionsAndValues = getAllLocalDimensionsAndValues(httpClient);
		} else if (conceptUri == null) {
			itemToDimensionsAndValues = Collections.emptyList();
		} else {
			ItemResource itemResource = api.getResource(httpClient, conceptUri, ItemResource.class);
			Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> localDimensionsAndValues = api.getLocalDimensionsAndValues(httpClient, conceptUri);
			itemToDimensionsAndValues = Collections.singletonList(new ItemAndDimensions(itemResource, localDimensionsAndValues));
		}
		return new DimensionSet(itemToDimensionsAndValues, sharedDimensions);
	}

	public List<ItemAndDimensions> getAllLocalDimensionsAndValues(HttpClient httpClient) throws ProductDefinitionException {
		List<ItemAndDimensions> itemsAndDimensions = New.arrayList();
		ResourceCache cache = new ResourceCache();
		Set<Uri> itemsWithLocalDimensions = api.getItemsWithLocalDimensions(httpClient, cache);
		for (Uri uri : itemsWithLocalDimensions) {
			// The item comes from the cache filled by getItemsWithLocalDimensions; its dimensions
			// still cost one request per item.
			ItemResource itemResource = cache.getItemResource(uri);
			Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> localDimensionsAndValues = api.getLocalDimensionsAndValues(httpClient, uri);
			itemsAndDimensions.add(new ItemAndDimensions(itemResource, localDimensionsAndValues));
		}
		return itemsAndDimensions;
	}

	public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getDimensionAndValueForScope(HttpClient httpClient, String scope) throws ProductDefinitionException {
		// Any scope that is neither "shared" nor empty is parsed as an item Uri.
		assert !scope.equals("local") : "Dimensions cannot be loaded for \"local\" scope. Dimensions should be loaded by itemUri.";
		if (scope.equals(SHARED)) {
			return getSharedDimensions(httpClient, null);
		} else if (scope.isEmpty()) {
			return Collections.emptyMap();
		} else {
			Uri itemUri = new Uri(scope);
			return api.getLocalDimensionsAndValues(httpClient, itemUri);
		}
	}

	/**
	 * if the input parsed to a URI it must be absolute,
	 * otherwise it was malformed/invalid so return null.
	 */
	public static Uri parseAbsoluteUriOrNull(String greaterThanUri) {
		if (greaterThanUri == null) {
			return null;
		} else {
			try {
				boolean isAbsoluteUri = new URI(greaterThanUri).isAbsolute();
				if (isAbsoluteUri) {
					return new Uri(greaterThanUri);
				}
				// These asserts fire only when assertions are enabled; otherwise control falls
				// through to the warning and null is returned.
				assert false : "Non-absolute URI for greater-than value: " + greaterThanUri;
			} catch (URISyntaxException e) {
				assert false : "Bad URI syntax for greater-than value: " + e.getMessage();
			}
		}
		log.warn("A dimension value had its priority setting set to an invalid URI. It will be treated as unordered instead. The setting should be an absolute URI or null, but was: " + greaterThanUri);
		return null;
	}

}
