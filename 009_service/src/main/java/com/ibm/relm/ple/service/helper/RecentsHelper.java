/*
 * Keeps a bounded list of recently used configuration version URIs in a named collection.
 * addRecentConfigVersion rejects non-configuration URIs, then addExactRecent either re-adds an
 * existing entry or trims the collection before adding. getRecents returns trees for at most
 * maxToView members, and hasRecents reports whether any exist.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.ple.service.helper.collection.NamedCollection;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;

import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpClient;

public class RecentsHelper {
	private static final String RECENTS_COLLECTION_NAME = "recentConfigs";
	private static final int MAX_TO_VIEW = 10;
	private static final int MAX_TO_SAVE = 20;
	
	private final int maxToSave;
	private final int maxToView;
	
	private final NamedCollection recentsCollection;
	
	RecentsHelper(int maxToSave, int maxToView, NamedCollection recentsCollection) {
		this.recentsCollection = recentsCollection;
		this.maxToSave = maxToSave;
		this.maxToView = maxToView;
	}
	
	public static RecentsHelper createDefault(ProductDefinitionApi productApi, PdUtil itemVersionUtil) {
		return new RecentsHelper(MAX_TO_SAVE, MAX_TO_VIEW, new NamedCollection(RECENTS_COLLECTION_NAME, productApi, itemVersionUtil));
	}
	
	/**
	 * An entry already present is removed and added again rather than duplicated; the count is
	 * unchanged, so no trimming is needed.
	 */
	private void addExactRecent(HttpClient httpClient, Uri recentUri) throws ProductDefinitionException {
		List<Uri> currentMemberUris = recentsCollection.getSortedMemberUris(httpClient);
		for (Uri currentMemberUri : currentMemberUris) {
			if (currentMemberUri.equals(recentUri)) {
				recentsCollection.removeExactMember(httpClient, recentUri);
				recentsCollection.addExactMember(httpClient, recentUri);
				return;
			}
		}
		expungeStaleRecentsPlusOne(httpClient, currentMemberUris);
		recentsCollection.addExactMember(httpClient, recentUri);
	}
	
	/**
	 * Registers a URI as being recently accessed.
	 * @param httpClient HTTP Client
	 * @param configVersionUri configVersionUri to mark as recently accessed
	 */
	public void addRecentConfigVersion(HttpClient httpClient, Uri configVersionUri) throws ProductDefinitionException {
		if (!PdUtil.isConfigVersionUri(configVersionUri)) {
			throw new IllegalArgumentException("Uri to add as recent is not a valid configuration URI");
		}
		addExactRecent(httpClient, configVersionUri);
	}
	
	/**
	 * Removes every entry at or after index maxToSave - 1 of the sorted list, leaving room for one
	 * more. With maxToSave 20: 20 members lose index 19 (one entry), 25 members lose indexes 19 to
	 * 24 (six), and after the add the collection holds 20.
	 */
	private void expungeStaleRecentsPlusOne(HttpClient httpClient, List<Uri> oldMemberUris) throws ProductDefinitionException {
		if (oldMemberUris.size() >= maxToSave) {
			int start = maxToSave - 1;
			List<Uri> tail = oldMemberUris.subList(start, oldMemberUris.size());
			// The subList is a view of the fetched list, so its members are copied into a set
			// before the remove call.
			Set<Uri> urisToRemove = New.hashSet(tail.size());
			for (Uri staleMemberUri : tail) {
				urisToRemove.add(staleMemberUri);
			}
			recentsCollection.removeExactMembers(httpClient, urisToRemove);
		}
	}
	
	/**
	 * Returns the trees of the most recently accessed members of the recents collection, at most
	 * maxToView of them.
	 * @param cache Cache to use when resolving Uris to Resources
	 * @return List of tree nodes for the recent members
	 */
	public List<PdTreeNode> getRecents(HttpClient httpClient, ResourceCache cache) throws ProductDefinitionException {
		return recentsCollection.getMaxMemberTrees(httpClient, maxToView, cache);
	}
	
	/**
	 * Any ProductDefinitionException is reported as having no recents instead of being propagated.
	 */
	public boolean hasRecents(HttpClient httpClient) {
		try {
			return !recentsCollection.getSortedMemberUris(httpClient).isEmpty();
		} catch (ProductDefinitionException e) {
			// Treated as having no recents
		}
		return false;
	}
	
	/**
	 * Unlike the add path, this does not check that the URI is a configuration version.
	 */
	public void removeRecent(HttpClient httpClient, Uri resourceVersionUri) throws ProductDefinitionException {
		recentsCollection.removeExactMember(httpClient, resourceVersionUri);
	}
}
