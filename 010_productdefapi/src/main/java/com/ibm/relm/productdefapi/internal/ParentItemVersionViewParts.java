package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.ViewResource;

import java.util.Set;

/**
 * This holds an item version, one of its views and a set of part URIs, together with whether the
 * item version was checked out.
 */
public class ParentItemVersionViewParts {

	/**
	 * The item version resource that is the owning item version for a view.
	 */
	private ItemVersionResource itemVersionResource;

	/**
	 * Indicates if this item version was checked out.
	 */
	private boolean wasCheckedOut;
	
	/**
	 * The view held together with the item version.
	 */
	private ViewResource viewResource;
	
	/**
	 * The part URIs held together with the view.
	 */
	private Set<Uri> partUris;
	
	public ParentItemVersionViewParts(ItemVersionResource itemVersionResource, boolean wasCheckedOut,
			ViewResource viewResource, Set<Uri> partUris) {
		
		// The item version, view and part set are required; only wasCheckedOut has no null case.
		if (itemVersionResource == null) {
			throw new NullPointerException("null itemVersionResource");
		}
		
		if (viewResource == null) {
			throw new NullPointerException("null viewResource");
		}
		
		if (partUris == null) {
			throw new NullPointerException("null partUris");
		}
		
		this.itemVersionResource = itemVersionResource;
		this.wasCheckedOut = wasCheckedOut;
		this.viewResource = viewResource;
		// The part set is stored as given, not copied, so later changes by the caller show through
		// getPartUris.
		this.partUris = partUris;
	}

	public ItemVersionResource getItemVersionResource() {
		return itemVersionResource;
	}

	public boolean wasCheckedOut() {
		return wasCheckedOut;
	}
	
	ViewResource getViewResource() {
		return viewResource;
	}

	Uri getViewUri() {
		// This is derived from the view on each call.
		return viewResource.getFrontsideUri();
	}

	Set<Uri> getPartUris() {
		return partUris;
	}
	
}
