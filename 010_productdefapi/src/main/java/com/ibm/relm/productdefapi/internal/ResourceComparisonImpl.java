/*
 * Holds one node of a tree of resource comparisons: two resource URIs, at least one of them
 * non-null at construction, a required result, and an ordered list of child comparisons. Package
 * code builds the tree with addChildResourceComparison or replaces all children at once, while
 * callers of getChildResourceComparisons get only a read-only view. toString(int, ResourceCache)
 * renders one node as indented lines, looking up each resource's class and title in the cache.
 * printDecomposition walks the tree depth first and prints each node to standard output. Equality
 * and hashing use the two URIs and the result, not the children.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceComparison;
import com.ibm.relm.productdefapi.ResourceComparisonResult;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of comparing two resources, together with the comparisons of their child resources.
 * <p>
 * Each instance uses only the following fields from the RDF resource that represents it:<br>
 * <ul>
 * <li>{@link RdfConstants#DCTERMS_TITLE}</li>
 * </ul>
 * <p>
 * This uses the composite design pattern. Mutable.
 */
class ResourceComparisonImpl implements ResourceComparison
{
  /**
   * May be null.
   */
  private Uri firstResourceUri;

  /**
   * May be null.
   */
  private Uri secondResourceUri;

  /**
   * Never null, because the constructor and setComparisonResult both reject null; equals, hashCode
   * and both toString methods rely on this and dereference it without checks.
   */
  private ResourceComparisonResult comparisonResult;
  /**
   * Children in insertion order, with duplicates kept; the list object is never replaced, so views
   * from getChildResourceComparisons show later changes.
   */
  private final List<ResourceComparison> childResourceComparisons = new ArrayList<ResourceComparison>();

  /**
   * @throws IllegalArgumentException if firstResourceUri and secondResourceUri are both null
   * @throws NullPointerException if comparisonResult is null
   */
  ResourceComparisonImpl(Uri firstResourceUri, Uri secondResourceUri, ResourceComparisonResult comparisonResult)
  {
    if (firstResourceUri == null && secondResourceUri == null)
      throw new IllegalArgumentException("firstResourceUri and secondResourceUri cannot both be null");
    if (comparisonResult == null) throw new NullPointerException("null comparisonResult");

    this.firstResourceUri = firstResourceUri;
    this.secondResourceUri = secondResourceUri;
    this.comparisonResult = comparisonResult;
  }

  @Override
  public Uri getFirstResourceUri()
  {
    return firstResourceUri;
  }

  @Override
  public void setFirstResourceUri(Uri firstUri)
  {
    this.firstResourceUri = firstUri;
  }

  @Override
  public Uri getSecondResourceUri()
  {
    return secondResourceUri;
  }

  @Override
  public void setSecondResourceUri(Uri secondUri)
  {
    this.secondResourceUri = secondUri;
  }

  @Override
  public ResourceComparisonResult getComparisonResult()
  {
    return comparisonResult;
  }

  @Override
  public void setComparisonResult(ResourceComparisonResult comparisonResult)
  {
    if (comparisonResult == null) throw new NullPointerException("null comparisonResult");
    this.comparisonResult = comparisonResult;
  }

  void addChildResourceComparison(ResourceComparison resourceComparison)
  {
    childResourceComparisons.add(resourceComparison);
  }

  void removeChildResourceComparison(ResourceComparison resourceComparison)
  {
    // Removes only the first element equal to the argument, and equality ignores children, so a
    // different node with the same URIs and result may be the one removed.
    childResourceComparisons.remove(resourceComparison);
  }

  @Override
  public List<ResourceComparison> getChildResourceComparisons()
  {
    // A read-only view, not a copy: later adds, removes or setChildResourceComparisons calls show
    // through it.
    return Collections.unmodifiableList(childResourceComparisons);
  }

  @Override
  public void setChildResourceComparisons(List<ResourceComparison> childComparisons)
  {
    if (childComparisons == null) throw new NullPointerException("null childComparisons");

    // Clearing then copying means later changes to the caller's list do not reach this node;
    // passing this node's own child view would leave it empty, because the view is cleared before
    // the copy.
    childResourceComparisons.clear();
    childResourceComparisons.addAll(childComparisons);
  }

  /**
   * Returns a string representation of this ResourceComparison suitable for displaying in a log file.  The returned
   * string ends with an EOL character.
   */
  String toString(int depth, ResourceCache resourceCache) throws ProductDefinitionException
  {
    StringBuilder spacesBuilder = new StringBuilder();
    // Each depth level adds six spaces, so depth 2 indents every line by twelve; children are not
    // rendered here, only by printDecomposition.
    for (int count = 0; count < depth; ++count)
      spacesBuilder.append("      ");

    StringBuilder builder = new StringBuilder();
    builder.append(spacesBuilder).append("ResourceComparison\n");
    builder.append(spacesBuilder).append("| First resource:    ").append(getResourceInfo(firstResourceUri, resourceCache)).append('\n');
    builder.append(spacesBuilder).append("| Second resource:   ").append(getResourceInfo(secondResourceUri, resourceCache)).append('\n');
    builder.append(spacesBuilder).append("| Comparison result: ").append(comparisonResult.toString()).append('\n');

    return builder.toString();
  }

  private String getResourceInfo(Uri uri, ResourceCache resourceCache) throws ProductDefinitionException
  {
    // The cast selects String.valueOf(Object), which returns the text null; without it the char[]
    // overload would be chosen and would throw NullPointerException.
    if (uri == null) return String.valueOf((Object)null);

    StringBuilder builder = new StringBuilder();

    // The cached resource must be an AbstractPdRdfResource, or this cast throws
    // ClassCastException.
    AbstractPdRdfResource resource = (AbstractPdRdfResource)resourceCache.getResource(uri);
    builder.append(resource.getClass().getSimpleName()).append(" ");

    // With a title the text reads SomeClass "Title" followed by a space; without one it reads
    // SomeClass at followed by the URI string.
    Literal title = resource.getObjectLiteral(RdfConstants.DCTERMS_TITLE, false);
    if (title == null)
    {
      builder.append("at ").append(uri.asUriString());
    }
    else
    {
      builder.append('"').append(XmlLiteral.getUnescapedString(title)).append("\" ");
    }

    return builder.toString();
  }

  void printDecomposition(int depth, ResourceCache resourceCache) throws ProductDefinitionException
  {
    System.out.print(toString(depth, resourceCache));
    // Each child must be a ResourceComparisonImpl because of the cast; a parent prints before its
    // children, and each child is indented one level deeper.
    for (ResourceComparison resourceComparison : childResourceComparisons)
      ((ResourceComparisonImpl)resourceComparison).printDecomposition(depth + 1, resourceCache);
  }

  @Override
  public boolean equals(Object otherObject)
  {
    if (!(otherObject instanceof ResourceComparisonImpl)) return false;
    ResourceComparisonImpl otherResourceComparison = (ResourceComparisonImpl)otherObject;

    if (firstResourceUri == null)
    {
      if (otherResourceComparison.firstResourceUri != null) return false;
    }
    else if (!firstResourceUri.equals(otherResourceComparison.firstResourceUri))
    {
      return false;
    }

    if (secondResourceUri == null)
    {
      if (otherResourceComparison.secondResourceUri != null) return false;
    }
    else if (!secondResourceUri.equals(otherResourceComparison.secondResourceUri))
    {
      return false;
    }

    return comparisonResult.equals(otherResourceComparison.comparisonResult);
  }

  @Override
  public int hashCode()
  {
    // Only the fields that equals compares feed the hash, and null URIs are skipped, so equal
    // objects get equal hash codes.
    int hashCode = comparisonResult.hashCode();
    if (firstResourceUri != null) hashCode += (firstResourceUri.hashCode() * 37);
    if (secondResourceUri != null) hashCode += (secondResourceUri.hashCode() * 97);
    hashCode += comparisonResult.hashCode();

    return hashCode;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("ResourceComparisonImpl(");
    // A null URI is appended as the text null, for example
    // ResourceComparisonImpl(null,secondUriString,result).
    builder.append(firstResourceUri == null ? firstResourceUri : firstResourceUri.asUriString()).append(',');
    builder.append(secondResourceUri == null ? secondResourceUri : secondResourceUri.asUriString()).append(',');
    builder.append(comparisonResult.toString()).append(')');
    return builder.toString();
  }
}
