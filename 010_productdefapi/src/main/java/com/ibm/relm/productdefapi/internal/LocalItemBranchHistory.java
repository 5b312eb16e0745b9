package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

/**
 * Subclass of {@link ItemBranchHistory} used when creating new history chains for local item version relationships.
 * <br>
 * This class adds a count of the item versions added to the history.
 */
class LocalItemBranchHistory extends ItemBranchHistory<Uri> {

	/**
	 * The number of item versions added to this history.
	 */
	private int numberOfItemVersions = 0;

	/**
	 * Constructor to create a new local history.
	 * @param itemUri the item URI that this history is relevant for.
	 */
	public LocalItemBranchHistory(Uri itemUri) {
		super(itemUri);
	}
	
	
	/**
	 * Adds a new item version URI to the history, at the place given by
	 * the insertion point information.
	 * 
	 * @param insertionPoint the information on where to insert the item version uri in the 
	 * history.
	 * @param itemVersionResource the item version resource to add
	 * @throws ProductDefinitionException 
	 */
	void addItemVersion(HistoryInsertionPoint insertionPoint, ItemVersionResource itemVersionResource) 
			throws ProductDefinitionException {
		
		if (insertionPoint == null) {
			throw new NullPointerException("null insertionPoint");
		}

		if (itemVersionResource == null) {
			throw new NullPointerException("null itemVersionResource");
		}
		
		Uri itemUri = this.getItemUri();
		// The item version must belong to this history's item.
		if (!itemUri.equals(itemVersionResource.getItemUri())) {
			throw new IllegalArgumentException("itemVersion is not a version of the item " + itemUri);
		}

		Uri itemVersionUri = itemVersionResource.getFrontsideUri();
		Uri branchUri = itemVersionResource.getBranchUri();

		// The first version seen on a branch starts a new chain, seeded with that version's own
		// URI.
		HistoryChain<Uri> historyChain = this.getHistoryChainForBranch(branchUri);
		if (historyChain == null) {
			historyChain = new HistoryChain<Uri>(itemVersionResource.getFrontsideUri());
			this.addHistoryChain(branchUri, historyChain);
		}
		
		// The predecessor's branch is checked first. If the branch matches neither insertion
		// branch, nothing is inserted beyond any seeding above.
		if (branchUri.equals(insertionPoint.getPredecessorBranchUri())) {
			
			int location = historyChain.getIndexOf(insertionPoint.getPredecessorUri());
			if (location < 0) {
				throw new IllegalArgumentException(
						"The history chain does not include the same branch predecessor");
			}
			// Insert right next to the predecessor
			historyChain.insertItemVersionUri(location + 1, itemVersionUri);
			
		} else if (branchUri.equals(insertionPoint.getSuccessorBranchUri())) {

			int location = historyChain.getIndexOf(insertionPoint.getSuccessorUri());
			if (location < 0) {
				throw new IllegalArgumentException(
						"The history chain does not include the same branch successor");
			}
			// Insert where the successor is
			historyChain.insertItemVersionUri(location, itemVersionUri);
		}

		// The item version is now in this history so update the number of versions
		numberOfItemVersions++;
	}
	
	/**
	 * Returns the number of item versions added to this history.
	 * @return The number of item versions
	 */
	int getNumberOfItemVersions() {
		return numberOfItemVersions;
	}
}
