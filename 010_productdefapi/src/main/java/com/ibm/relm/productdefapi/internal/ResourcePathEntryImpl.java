package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ResourcePathEntry;
import com.ibm.relm.productdefapi.Uri;

/**
 * An entry of a {@link com.ibm.relm.productdefapi.ResourcePath}: a part URI and a version URI, and optionally the
 * versioned resource at the version URI.  Mutable.
 */
class ResourcePathEntryImpl implements ResourcePathEntry
{
  /**
   * May be null.
   */
  private final Uri partUri;

  /** 
   * Not null.
   */
  private final Uri versionUri;

  /**
   * May be null.
   */
  private AbstractVersionedResource versionedResource;

  /**
   * @throws NullPointerException if <tt>versionUri</tt> is <tt>null</tt>
   */
  ResourcePathEntryImpl(Uri partUri, Uri versionUri)
  {
    // versionUri is the only required value; equals and hashCode dereference it without a check.
    if (versionUri == null) throw new NullPointerException("null versionUri");

    this.partUri = partUri;
    this.versionUri = versionUri;
  }

  /**
   * @return {@link Uri} of this entry's part; may be null
   */
  @Override
  public Uri getPartUri()
  {
    return partUri;
  }

  /**
   * @return {@link Uri} of this entry's version
   */
  @Override
  public Uri getVersionUri()
  {
    return versionUri;
  }

  /**
   * May be null.
   */
  @Override
  public AbstractVersionedResource getVersionedResource()
  {
    return versionedResource;
  }

  void setVersionedResource(AbstractVersionedResource versionedResource)
  {
    // Once set, the versioned resource can be replaced but never cleared back to null.
    if (versionedResource == null) throw new NullPointerException("null versionedResource");
    this.versionedResource = versionedResource;
  }

  /**
   * The {@link #versionedResource} fields are ignored when calculating equality.
   */
  @Override
  public boolean equals(Object otherObject)
  {
    if (!(otherObject instanceof ResourcePathEntryImpl)) return false;
    ResourcePathEntryImpl otherPathEntry = (ResourcePathEntryImpl)otherObject;

    // A null partUri matches only another null partUri.
    if (partUri == null)
    {
      if (otherPathEntry.partUri != null) return false;
    }
    else if (!partUri.equals(otherPathEntry.partUri))
    {
      return false;
    }

    return versionUri.equals(otherPathEntry.versionUri);
  }

  @Override
  public int hashCode()
  {
    // The sum of the two hashes matches equals, which also ignores versionedResource.
    int hashCode = versionUri.hashCode();
    if (partUri != null) hashCode += partUri.hashCode();
    return hashCode;
  }

  @Override
  public String toString()
  {
    // append(Object) prints a null partUri as "null".
    return new StringBuilder().append("ResourcePathEntryImpl(").append(partUri).append(", ").append(versionUri).append(")").toString();
  }
}
