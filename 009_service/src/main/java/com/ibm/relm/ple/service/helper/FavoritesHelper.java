package com.ibm.relm.ple.service.helper;

import com.ibm.relm.ple.service.helper.collection.NamedCollection;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

import java.util.List;

import org.apache.http.client.HttpClient;

/**
 * Manages the favorite configurations, kept in a named collection.
 */
public class FavoritesHelper {
	/**
	 * Every helper built by createDefault reads and writes this same named collection.
	 */
	private static final String FAVORITES_COLLECTION_NAME = "favoriteConfigs";
	private final NamedCollection favoritesCollection;
	
	/**
	 * Package-private so that a different NamedCollection can be supplied. Outside the package,
	 * createDefault is the only way in.
	 */
	FavoritesHelper(NamedCollection favoritesCollection) {
		this.favoritesCollection = favoritesCollection;
	}
	
	public static FavoritesHelper createDefault(ProductDefinitionApi productApi, PdUtil itemVersionUtil) {
		return new FavoritesHelper(new NamedCollection(FAVORITES_COLLECTION_NAME, productApi, itemVersionUtil));
	}
	
	/**
	 * Adds the passed configuration to the current favorites list
	 * @param httpClient
	 * @param favoriteUri
	 * @throws ProductDefinitionException 
	 */
	public void addFavoriteConfiguration(HttpClient httpClient, Uri favoriteUri) throws ProductDefinitionException  {
		// Only configuration version URIs are accepted. AssertionError is an Error, so callers
		// catching ProductDefinitionException or Exception will not catch it.
		if (!PdUtil.isConfigVersionUri(favoriteUri)) {
			throw new AssertionError("Uri to add as favorite is not a valid configuration URI");
		}
		favoritesCollection.addExactMember(httpClient, favoriteUri);
	}

	public boolean isExactFavorite(AbstractVersionedResource resourceVersion) throws ProductDefinitionException {
		return favoritesCollection.isExactMember(resourceVersion);
	}
	
	/**
	 * 
	 * @param httpClient
	 * @param itemVersionOrBranchUri - an item version or branch URI to remove from the favorites collection
	 * @throws ProductDefinitionException
	 */
	public void removeFavorite(HttpClient httpClient, Uri itemVersionOrBranchUri) throws ProductDefinitionException {
		// Unlike adding, removal does no URI check. It takes either an item version or a branch
		// URI.
		favoritesCollection.removeExactMember(httpClient, itemVersionOrBranchUri);
	}

	/**
	 * 
	 * @param httpClient
	 * @param cache - cached resources used to store favorites resources. Can be passed to other client methods to reduce server round trips.
	 * @return
	 * @throws ProductDefinitionException
	 */
	public List<PdTreeNode> getFavorites(HttpClient httpClient, ResourceCache cache) throws ProductDefinitionException {
		// The cache is filled as a side effect. Passing it on to later calls avoids fetching the
		// same resources again.
		return favoritesCollection.getMemberTrees(httpClient, cache);
	}

}
