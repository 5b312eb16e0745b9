package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import java.util.Set;

/**
 * Implemented by resources that can participate in item version
 * equivalence tests.
 */
public interface ResourceComparable {

	/**
	 * Perform logical equals between this resource and the
	 * specified resource.
	 * 
	 * Use the provided cache for performance reasons by
	 * avoiding fetching resources from the server.  The
	 * cache may be null.
	 */
	boolean resourceEquivalent(ResourceComparable resource,
			ResourceCache resourceCache)
			throws ProductDefinitionException;
	
	/**
	 * Perform a more restrictive logical equals between this
	 * resource and the specified resource than
	 * resourceEquivalent().
	 * 	
	 * Use the provided cache for performance reasons by
	 * avoiding fetching resources from the server.  The
	 * cache may be null.
	 */
	boolean resourceEquivalentEquals(ResourceComparable resource,
			ResourceCache resourceCache)
			throws ProductDefinitionException;

	/**
	 * Return set of uris of child resources that should be
	 * compared when performing equivalence tests.
	 */
	Set<Uri> getResourceComparableChildrenUris()
			throws ProductDefinitionException;
	
	/**
	 * Return uri of resource in front side form.
	 */
	Uri getFrontsideUri();
}
