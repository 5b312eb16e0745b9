package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

/**
 * An interface to wrap a versioned resource along with a link to the parent versioned object from which it was obtained.
 * 
 * @see VersionedObjectWithParentAndBindingInfo
 */
public interface VersionedObjectWithParentInfo<T extends AbstractVersionedResource> {

	/**
	 * @return The object returned.
	 */
	T getVersionedObject();
	
	/**
	 * @return The parent versioned object from which the object was obtained.
	 */
	AbstractVersionedResource getParentVersionedObject();

	/**
	 * @return The part URI identifying the child versioned object in its parent
	 */
	Uri getPartUri();

	/**
	 * @return true if the parent object was checked out as part of this request to get the child object
	 */
	boolean wasParentCheckedOut();
	
}
