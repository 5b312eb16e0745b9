package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ResourcePath;
import com.ibm.relm.productdefapi.ResourcePathEntry;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of path entries. It is equal to another ResourcePathImpl with equal entries in
 * the same order, and it grows only through insertUpwardPathEntry.
 */
class ResourcePathImpl implements ResourcePath
{
  /**
   * The path entries, ordered upwards.
   */
	private final List<ResourcePathEntry> upwardsPathEntries = new ArrayList<ResourcePathEntry>();

  /**
   * Creates a resource path that has no entries.
   */
	ResourcePathImpl()
  {
  }

  /**
   * Creates a resource path and adds the specified entry.
   */
  ResourcePathImpl(ResourcePathEntry pathEntry)
  {
    upwardsPathEntries.add(pathEntry);
  }

  /**
   * @throws NullPointerException if pathEntries is null
   */
  ResourcePathImpl(Collection<ResourcePathEntry> pathEntries)
  {
    upwardsPathEntries.addAll(pathEntries);
  }

	/**
   * Inserts the specified entry at the start, moving the entries that are already in this path to a higher index.
   * @see List#add
	 */
	void insertUpwardPathEntry(ResourcePathEntry pathEntry)
	{
		// Index 0 is the start; for example, inserting B into [A] gives [B, A]. Every existing
		// entry is shifted.
		upwardsPathEntries.add(0, pathEntry);
	}

  /**
   * Returns the entries of this path, ordered upwards.
   * <p>
   * You cannot mutate this list.
   */
  @Override
  public List<ResourcePathEntry> getUpwardsResourcePathEntries()
  {
    return Collections.unmodifiableList(upwardsPathEntries);
  }

	/**
	 * Returns the versioned resource of each entry, ordered upwards.
	 * <p>
	 * An element is null where {@link ResourcePathEntry#getVersionedResource} returns null for its entry.
	 */
	@Override
	public List<AbstractVersionedResource> getUpwardsVersionedResources()
	{
		List<AbstractVersionedResource> versionedResources = new ArrayList<AbstractVersionedResource>();
		// Returns a new list with the same size and order as the entries.
		for (ResourcePathEntry pathEntry : upwardsPathEntries)
		  versionedResources.add(pathEntry.getVersionedResource());

		return versionedResources;
	}

	/**
	 * Returns the {@link Uri}s of the versioned resources in this path, ordered upwards.
	 * <p>
	 * This does not get each versioned resource from its server.
	 */
	@Override
	public List<Uri> getUpwardsVersionedResourceUris()
	{
		List<Uri> uris = new ArrayList<Uri>();

		for (ResourcePathEntry pathEntry : upwardsPathEntries)
			uris.add(pathEntry.getVersionUri());

		return uris;
	}

  @Override
  public boolean equals(Object otherObject)
  {
    if (!(otherObject instanceof ResourcePathImpl)) return false;
    // Compares entries in order with their equals, which ignores versioned resources.
    return upwardsPathEntries.equals(((ResourcePathImpl)otherObject).upwardsPathEntries);
  }

  @Override
  public int hashCode()
  {
    return upwardsPathEntries.hashCode();
  }

  @Override
  public String toString()
  {
    return upwardsPathEntries.toString();
  }
}
