package com.ibm.relm.ple.service.helper;

import com.ibm.icu.text.Collator;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.RelmStreamUpdater;
import com.ibm.relm.productdefapi.AbstractPdRdfResourceWithInfo;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePairMap;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class BranchHelper {
	/**
	 * Orders pairs by dimension title, then by enumeration value title. The collator uses the
	 * locale of the thread that created the comparator.
	 */
	public static class DimensionComparator implements Comparator<VvcDimensionEnumerationValuePair> {

		private final Collator collator = Collator.getInstance(LocaleContext.getFromThreadLocal());

		@Override
		public int compare(VvcDimensionEnumerationValuePair dim1, VvcDimensionEnumerationValuePair dim2) {
			int i = collator.compare(dim1.getDimensionTitle(), dim2.getDimensionTitle());
			return i == 0 ? collator.compare(dim1.getEnumerationValueTitle(), dim2.getEnumerationValueTitle()) : i;
		}

	}

	private static final Logger log = Logger.getLogger(DimensionComparator.class);
	private final ProductDefinitionApi api;
	private final RecentsHelper recentsHelper;
	private final FavoritesHelper favoritesHelper;

	public BranchHelper(ProductDefinitionApi productApi, RecentsHelper recentsHelper, FavoritesHelper favoritesHelper) {
		this.api = productApi;
		this.recentsHelper = recentsHelper;
		this.favoritesHelper = favoritesHelper;
	}

	/**
	 * A missing property yields an empty list, never null. A property of another type fails the
	 * cast.
	 */
	public static List<VvcDimensionEnumerationValuePair> getCachedDisplayOnlyBranchDimensions(ItemVersionResource itemVersion) {
		VvcDimensionEnumerationValuePairMap dimensionValuePairMap
			= (VvcDimensionEnumerationValuePairMap)itemVersion.getCachedDisplayOnlyProperties().get("branchDimensionEnumerationValuePairs");
		if (dimensionValuePairMap == null) {
			return New.arrayList();
		} else {
			List<VvcDimensionEnumerationValuePair> branchDimensions = New.arrayList(dimensionValuePairMap.getDimensionEnumerationValuePairs());
			return branchDimensions;
		}
	}

	/**
	 * Each pair becomes a JSON object typed "Branch", where "shared" is a Boolean.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray asJsonDimensions(List<VvcDimensionEnumerationValuePair> list) {
		JSONArray jArray = new JSONArray(list.size());
		for (Iterator<VvcDimensionEnumerationValuePair> iterator = list.iterator(); iterator.hasNext();) {
			VvcDimensionEnumerationValuePair pair = iterator.next();
			JSONObject jObj = new JSONObject();
			jObj.put("_type", "Branch");
			jObj.put("name", pair.getDimensionTitle());
			jObj.put("value", pair.getEnumerationValueTitle());
			jObj.put("shared", pair.isSharedDimension());
			jObj.put("uri", pair.getDimensionUri().toString());
			jArray.add(jObj);
		}
		return jArray;
	}

	/**
	 * Take note that if a dimension is mapped to an existing dimension that is already in use, a new dimension will be
	 * created that has the same name.
	 *
	 * @param dimensions
	 * @return List of dimension to enumeration value pairs representing the new branch dimensions and values.
	 */
	public Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsToMap(HttpClient httpClient, Uri itemUri,
		List<JSONObject> dimensions) throws ProductDefinitionException {
		// Existing dimensions are those of the item plus the shared ones.
		Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> existing = getAllDimensionsAndValuesForItemPlusShared(
			httpClient, itemUri);
		// Both lookups are keyed by frontside URI, because the JSON identifies dimensions by URI.
		Map<Uri, VvcDimensionResource> urisToDimensions = mapUrisToDimensions(existing);
		Map<Uri, Map<String, VvcEnumerationValueResource>> dimensionsToNamesToValues = mapDimensionsToNamesToValues(existing);
		// The result is keyed by dimension, so each dimension carries exactly one value.
		Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions = New.hashMap(dimensions.size());

		for (JSONObject jsonDimension : dimensions) {
			String dimensionName = (String)jsonDimension.get("name");
			String valueName = (String)jsonDimension.get("value");
			Object sharedString = jsonDimension.get("shared");
			// Only the exact string "shared" marks a new dimension shared. Any other value,
			// including Boolean true, leaves it unshared.
			boolean shared = "shared".equals(sharedString);
			Uri dimensionUri = new Uri((String)jsonDimension.get("uri"));

			// An unknown URI always gets a new dimension and a new value, even if a value of that
			// name exists elsewhere.
			VvcDimensionResource existingDimension = urisToDimensions.get(dimensionUri);
			if (existingDimension == null) {
				// This is a brand new dimension just being created
				branchDimensions.put(newDimension(dimensionName, shared), newValue(valueName));
			} else {
				VvcDimensionResource dimension;
				if (branchDimensions.containsKey(existingDimension)) {
					// The existing dimension is already used, so create a new one with the same name
					dimension = newDimension(dimensionName, shared);
				} else {
					dimension = existingDimension;
				}

				// This lookup is never null, because both maps are built from the same existing
				// keys. Values match by exact title.
				Map<String, VvcEnumerationValueResource> knownNamesToValues = dimensionsToNamesToValues.get(existingDimension.getFrontsideUri());
				VvcEnumerationValueResource existingValue = knownNamesToValues.get(valueName);
				// A duplicate dimension created above still reuses an existing value of the
				// original dimension.
				if (existingValue == null) {
					// This is a brand new enumeration value just being created
					branchDimensions.put(dimension, newValue(valueName));
				} else {
					// This is an existing enumeration value
					branchDimensions.put(dimension, existingValue);
				}
			}
		}
		return branchDimensions;
	}


	/**
	 * @param valueName
	 * @return a new VvcEnumerationValueResource with the given name
	 * @throws ProductDefinitionException
	 */
	private static VvcEnumerationValueResource newValue(String valueName)
		throws ProductDefinitionException {
		return new VvcEnumerationValueResource(valueName);
	}

	/**
	 * @param dimensionName
	 * @param shared
	 * @return a new VvcDimensionResource with the given name, marked shared if requested.
	 * @throws ProductDefinitionException
	 */
	private static VvcDimensionResource newDimension(String dimensionName, boolean shared)
		throws ProductDefinitionException {
		VvcDimensionResource dimension = new VvcDimensionResource(dimensionName);
		if (shared) {
			dimension.setShared();
		}
		return dimension;
	}

	private Map<Uri, Map<String, VvcEnumerationValueResource>> mapDimensionsToNamesToValues(
		Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> all) {
		Map<Uri, Map<String, VvcEnumerationValueResource>> map = New.hashMap();
		for (Map.Entry<VvcDimensionResource, Set<VvcEnumerationValueResource>> entry : all.entrySet()) {
			VvcDimensionResource dimension = entry.getKey();
			Set<VvcEnumerationValueResource> values = entry.getValue();
			Map<String, VvcEnumerationValueResource> namesToValues = New.hashMap();
			for (VvcEnumerationValueResource value : values) {
				// If two values in a dimension share a title, the last one iterated wins.
				namesToValues.put(value.getTitle(), value);
			}
			map.put(dimension.getFrontsideUri(), namesToValues);
		}
		return map;
	}

	private Map<Uri, VvcDimensionResource> mapUrisToDimensions(
		Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> all) {
		Map<Uri, VvcDimensionResource> urisToDimensions = New.hashMap();
		for (VvcDimensionResource dimension : all.keySet()) {
			urisToDimensions.put(dimension.getFrontsideUri(), dimension);
		}
		return urisToDimensions;
	}

	/**
	 * @param httpClient
	 * @param itemVersionUri
	 * @return all the dimensions and values for the item of the item version, plus the shared ones.
	 */
	public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getAllDimensionsAndValuesForItemVersionPlusShared(
		HttpClient httpClient, Uri itemVersionUri) {
		Uri itemUri = null;
		try {
			// Resolves the item version to its item. A failure becomes a MessageBoxException.
			itemUri = api.getResource(httpClient, itemVersionUri, ItemVersionResource.class).getItem();
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
		return getAllDimensionsAndValuesForItemPlusShared(httpClient, itemUri);
	}

	/**
	 * @param httpClient
	 * @param itemUri
	 * @return all the dimensions and values for the item, plus the shared ones.
	 */
	public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getAllDimensionsAndValuesForItemPlusShared(
		HttpClient httpClient, Uri itemUri) {
		Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> allDimensionsAndValues = New.hashMap();
		ResourceCache cache = new ResourceCache();

		try {
			try {
				api.getVvcDimensionsAndEnumerationValuesForItem(httpClient, itemUri, cache);
			} catch (NullPointerException e) {
				// Rethrown, so a partially filled cache is never used
				throw e;
			}
			ItemResource item = cache.getItemResource(itemUri);
			Map<Uri, Set<Uri>> dimensionUrisAndEnumerationValueUrisForBranches = item.getCachedEnumerationValueUrisForDimensionUris();
			Map<Uri, Set<Uri>> sharedDimensionAndValueUris = api.getSharedDimensionsAndValues(httpClient, cache);

			// combine shared dimensions/values with the branch dimension/values and put in a map
			Map<Uri, Set<Uri>> sharedAndLocalDimensionsAndValues = New.hashMap(
				dimensionUrisAndEnumerationValueUrisForBranches.size() + sharedDimensionAndValueUris.size());
			sharedAndLocalDimensionsAndValues.putAll(dimensionUrisAndEnumerationValueUrisForBranches);
			// Shared entries are put last, so a shared dimension replaces a local entry with the
			// same URI.
			sharedAndLocalDimensionsAndValues.putAll(sharedDimensionAndValueUris);

			for (Map.Entry<Uri, Set<Uri>> entry : sharedAndLocalDimensionsAndValues.entrySet()) {
				Uri dimensionUri = entry.getKey();
				Set<Uri> valueUris = entry.getValue();
				// The cast assumes the cache holds a dimension resource for every URI gathered
				// above.
				VvcDimensionResource dimension = (VvcDimensionResource) cache.getResource(dimensionUri);
				Set<VvcEnumerationValueResource> values = New.hashSet();
				for (Uri valueUri : valueUris) {
					VvcEnumerationValueResource value = (VvcEnumerationValueResource) cache.getResource(valueUri);
					values.add(value);
				}
				allDimensionsAndValues.put(dimension, values);
			}

			return allDimensionsAndValues;
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

	public static String getBranchName(ItemVersionResource itemVersion) {
		try {
			return includeZeroWidthSpaceAfterEquals(itemVersion.getBranchNameForClient());
		} catch (ProductDefinitionException exception) {
			// On failure the error is logged and an empty string is returned, so callers never see
			// the exception.
			exception.log();	// Silently fail
			return "";
		}
	}

	/**
	 * @param branchName
	 * @return the string with a zero width space inserted after each equals sign.
	 */
	public static String includeZeroWidthSpaceAfterEquals(String branchName) {
		return branchName.replaceAll("=", "=\u200B");
	}

	public void updateBranch(JazzHttpClient httpClient, Uri itemVersionUri, List<JSONObject> dimensionsJson) {
		// The permission check runs before anything is read or changed.
		SecurityContext.get().requireProductAction("branch");
		try {
			ItemVersionResource itemVersion = api.getResource(httpClient, itemVersionUri, ItemVersionResource.class);
			Map<VvcDimensionResource, VvcEnumerationValueResource>
				newBranchDimensions = dimensionsToMap(httpClient, itemVersion.getItem(), dimensionsJson);
			// Updates the branch of the item version with the resolved dimensions, not the version
			// itself.
			api.updateBranch(httpClient, itemVersion.getBranch(), newBranchDimensions);
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}

	}

	/**
	 * Creates a branch of the item version with the given dimensions. Without a parent version the item version is
	 * checked out and the new branch is added to the recent and favorite branches; otherwise a branch is created under
	 * the parent version and the updated parent part is unpinned if it was pinned.
	 *
	 * @param httpClient
	 * @param itemVersionUri
	 * @param checkOutArgs
	 * @param parentVersionUri
	 * @param dimensionsJson
	 * @return the updated parent part (null without a parent version) and the new item version
	 * @throws ProductDefinitionException
	 */
	public ProductBinding createBranch(HttpClient httpClient, Uri itemVersionUri, CheckOutArgs checkOutArgs,
		Uri parentVersionUri, List<JSONObject> dimensionsJson) throws ProductDefinitionException {
		// The permission check runs before the branch dimensions are resolved or anything is
		// created.
		SecurityContext.get().requireProductAction("branch");
		ItemVersionResource itemVersion = api.getResource(httpClient, itemVersionUri, ItemVersionResource.class);
		Map<VvcDimensionResource, VvcEnumerationValueResource>
			branchDimensions = dimensionsToMap(httpClient, itemVersion.getItem(), dimensionsJson);
		ResourceCache cache = new ResourceCache();
		ItemVersionResource newItemVersion;

		PartResource parentPart;
		Uri partUri =checkOutArgs.part();
		if (parentVersionUri == null) {
			RelmStreamUpdater.removeAllStreamProperties(itemVersion); // remove stream/baseline properties
			Uri newItemVersionUri = api.checkOutItemVersion(httpClient, itemVersion, branchDimensions,
				PinnedMode.UNCHANGED, itemVersion, partUri, cache);
			ItemVersionResource newItemVersionNoDecompTree = cache.getItemVersionResource(newItemVersionUri);
			Uri branchUri = newItemVersionNoDecompTree.getBranch();
			// Recent and favorite branches are recorded only on the check out path, never when a
			// parent version is given.
			recentsHelper.addRecentBranch(httpClient, branchUri);
			favoritesHelper.addFavoriteBranch(httpClient, branchUri);

			// Load the decomposition tree of the new item version into the cache
			api.getDecompositionTree(httpClient, newItemVersionUri, -1, Uri.EMPTY_SET, cache);
			// The version is read again after the tree is loaded, so the result carries its
			// decomposition tree. The first read does not.
			newItemVersion = cache.getItemVersionResource(newItemVersionUri);
			parentPart = null;
		} else {
			RelmStreamUpdater.removeAllStreamProperties(itemVersion); // remove stream/baseline properties
			AbstractPdRdfResourceWithInfo<ItemVersionResource> newItemVersionAndParent = api.createBranch(httpClient,
				itemVersion, branchDimensions, PinnedMode.UNCHANGED, itemVersion, partUri, checkOutArgs.asApiCheckOutArgs(parentVersionUri), cache);
			newItemVersion = newItemVersionAndParent.getResource();
			parentPart = newItemVersionAndParent.getUpdatedPartResource();
			if (parentPart == null) {
				// This is thrown explicitly, so it fires whether or not assertions are enabled.
				throw new AssertionError("Parent part is null after creating a branch of a child product");
			}
			try {
				if (parentPart.isPinned()) {
					// Unpins the part from checkOutArgs, not one looked up from parentPart. Any
					// failure here is only logged, because the branch already exists.
					api.setPartPinned(httpClient, partUri, false, ItemVersionUtil.NO_CACHE);
				}
			} catch (Exception e) {
				// A failure to unpin is only logged
				log.warn(Messages.getServerString("BranchHelper.failedToUnpinNewBranch"));
				log.warn(Messages.getServerString("BranchHelper.failedToUnpinNewBranch$explanation"));
				log.warn(Messages.getServerString("BranchHelper.failedToUnpinNewBranch$useraction"));
			}
		}

		// parentPart is null when no parent version was given.
		return new ProductBinding(parentPart, newItemVersion);
	}
}
