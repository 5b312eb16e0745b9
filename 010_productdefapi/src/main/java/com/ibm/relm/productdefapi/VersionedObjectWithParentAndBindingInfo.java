package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

import java.util.Set;

/**
 * An interface to wrap a versioned resource along with additional binding information for the operation that
 * returned it, as well as a link to the parent versioned object from which it was obtained.
 * 
 * @see VersionedObjectWithParentInfo
 */
public interface VersionedObjectWithParentAndBindingInfo<T extends AbstractVersionedResource> extends VersionedObjectWithParentInfo<T> {

	/**
	 * @return The versions, from the source version, that were removed in the destination version.
	 */
	Set<AbstractVersionedResource> getRemovedVersions();

	/**
	 * @return The versions that were added in the destination version.
	 */
	Set<AbstractVersionedResource> getAddedVersions();

	/**
	 * @return The versions that were present on the source and destination sides, but changed somehow.
	 */
	Set<AbstractVersionedResource> getChangedVersions();
	
	/** 
	 * @return Objects that exist in both the destination and the source, but are empty in the destination.
	 */
	Set<AbstractVersionedResource> getVersionsInSourceThatAreEmptyInDestination();
	
}
