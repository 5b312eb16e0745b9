package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class used to hold the history of version point URIs for an item's URI.
 * <br>
 * This class knows all the branches that exist for a specific item and the version point URIs for each branch.
 * 
 * @param <T> The URI type held in this branch history.
 */
class ItemBranchHistory<T extends Uri> {

	/**
	 * The item URI that this history is relevant for.
	 */
	private T itemUri;
	
	/**
	 * Holds the branch URI to {@link HistoryChain} of version point URIs.
	 */
	private Map<Uri, HistoryChain<T>> historyChainForBranch = new HashMap<Uri, HistoryChain<T>>();
	
	/**
	 * Constructor, requires the item URI that this object is for.
	 * @param itemUri The item URI this object applies to.
	 */
	ItemBranchHistory(T itemUri) {
		
		// A null item URI is rejected here, so getItemUri never returns null.
		if (itemUri == null) {
			throw new NullPointerException("null itemUri");
		}
		
		this.itemUri = itemUri;
	}
	
	
	/**
	 * Returns the item URI that this history is for.
	 * @return the item URI
	 */
	T getItemUri() {
		return itemUri;
	}

	/**
	 * This method will check if the branch history has the given branch.
	 * @param branchUri The branch to check for.
	 * @return Returns true if this branch history contains the branch, otherwise false;
	 */
	boolean hasBranch(Uri branchUri) {
		return historyChainForBranch.containsKey(branchUri);
	}
	
	/**
	 * Returns all the branches.
	 * @return All the branches
	 */
	Map<Uri, HistoryChain<T>> getHistoryChainsForAllBranches() {
		// This is a read-only view of the live map, so branches added later show through it.
		return Collections.unmodifiableMap(historyChainForBranch);
	}
	
	
	/**
	 * This method returns the history chain for a given branch URI.
	 * @param branchUri The branch URI
	 * @return The history chain for the branch URI
	 */
	HistoryChain<T> getHistoryChainForBranch (Uri branchUri) {
		// This returns null for an unknown branch.
		return historyChainForBranch.get(branchUri);
	}
	
	/**
	 * This method is used to add a new history chain to this object for a specific branch.
	 * 
	 * @param branchUri The branch URI to create the history chain for
	 * @param historyChain The history chain to hold the history of the version point uris.
	 * @throws IllegalArgumentException Thrown if history for this branch already exists in the object
	 */
	void addHistoryChain(Uri branchUri, HistoryChain<T> historyChain) {
		
		// Unlike setHistoryChainForBranch, which overwrites with no checks, this method rejects
		// nulls and duplicate branches.
		if (branchUri == null) {
			throw new NullPointerException("null branchUri");
		}
		
		if (historyChain == null) {
			throw new NullPointerException("null historyChain");
		}
		
		if (hasBranch(branchUri)) {
			throw new IllegalArgumentException("branch " + branchUri + " is already defined.");
		}
		
		historyChainForBranch.put(branchUri, historyChain);
	}
	
	/**
	 * This method returns the set of relative branch URIs used in all the item version's history for this object.
	 * 
	 * @return The relative URIs to branches used in this object
	 * @throws ProductDefinitionException
	 */
	Set<Uri> getRelativeBranchUris() throws ProductDefinitionException {
		
		Set<Uri> relativeBranchUris = new HashSet<Uri>();
		
		for (Uri absoluteBranchUri : historyChainForBranch.keySet()) {
			// Only the fragment is kept; for example, a branch URI with fragment "main" becomes
			// "#main". Branches with equal fragments collapse into one entry.
			relativeBranchUris.add(new Uri("#" + absoluteBranchUri.getFragment()));
		}
		return Collections.unmodifiableSet(relativeBranchUris);
	}
	
	/**
	 * This method is used to set the history chain in this object for a specific branch.
	 * <br>
	 * If a history exists for the branch, the previous history is replaced with the new.
	 * 
	 * @param branchUri The branch URI for the history chain
	 * @param historyChain The history chain to store.
	 */
	void setHistoryChainForBranch (Uri branchUri, HistoryChain<T> historyChain) {

		/*
		 * Replaces the existing history chain with the new chain
		 */
		historyChainForBranch.put(branchUri, historyChain);
	}
	
	/**
	 * This method returns the version point URI for a successor branched version for a given branch URI.
	 * 
	 * @param branchUri The branch URI to return the version point for
	 * @param itemVersionUri The version point URI of the item version to return the successor for.
	 * @return Returns the version point URI of the successor item version, or null if the branch is unknown.
	 */
	T getSameBranchSuccessor (Uri branchUri, T itemVersionUri) {
		
		// An unknown branch yields null here rather than an exception.
		if (!historyChainForBranch.containsKey(branchUri)) {
			return null;
		}
		
		return historyChainForBranch.get(branchUri).getSuccessor(itemVersionUri);
	}

	/**
	 * This method return all the version point URIs that are related to this object.
	 * @return All the item version point URIs in the history of this object
	 */
	Set<T> getItemVersionUris() {
		
		Set<T> itemVersionUris = new HashSet<T>();

		// This is the union over all branches, with duplicates collapsed. A new set is built on
		// each call.
		for (HistoryChain<T> historyChain : historyChainForBranch.values()) {
			itemVersionUris.addAll(historyChain.getItemVersionUris());			
		}
		return itemVersionUris;
	}
}
