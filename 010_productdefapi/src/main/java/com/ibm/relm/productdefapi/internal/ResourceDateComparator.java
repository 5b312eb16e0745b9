package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import java.util.Comparator;
import java.util.Date;

/**
 * A <code>java.util.Comparator</code> for sorting a list of resource URIs by a date attribute of the resources.
 * <p><strong>Note:</strong> This class implements <code>Comparator</code>'s method <code>compare</code> in a way that
 * can cause a runtime exception, such as if resourceCache does not contain the specified resource, or if a resource
 * does not have a date attribute specified by {@link #predicate}.
 */
class ResourceDateComparator implements Comparator<Uri>
{
	/**
	 * {@link Uri} of the date predicate that the resources are compared by.
	 */
	private Uri predicate;

	/**
	 * Contains all the resources that <code>compare</code> is called with.
	 */
	private ResourceCache resourceCache;

	/**
	 * @param predicate {@link Uri} of the date predicate that the resources are compared by
	 * @param resourceCache contains all the resources that <code>compare</code> is called with
	 * @throws NullPointerException if any argument is null
	 */
	ResourceDateComparator(Uri predicate, ResourceCache resourceCache)
	{
		if (predicate == null) throw new NullPointerException("null predicate");
		if (resourceCache == null) throw new NullPointerException("null resourceCache");

		this.predicate = predicate;
		this.resourceCache = resourceCache;
	}

	/**
	 * Compares the dates of the two resources that are cached for the specified URIs.
	 * @throws IllegalStateException if a resource is not cached or its date cannot be read
	 */
	@Override
	public int compare(Uri uri1, Uri uri2)
	{
	  // Both resources must already be cached; a missing one throws IllegalStateException because
	  // Comparator.compare cannot declare checked exceptions.
	  AbstractPdRdfResource resource1 = (AbstractPdRdfResource) resourceCache.getResource(uri1);
		if (resource1 == null)
	    throw new IllegalStateException("Resourche cache does not contain " + uri1.asUriString());

	  AbstractPdRdfResource resource2 = (AbstractPdRdfResource) resourceCache.getResource(uri2);
	  if (resource2 == null)
	    throw new IllegalStateException("Resourche cache does not contain " + uri2.asUriString());
		// Checked exceptions from reading or converting a date are rethrown unchecked for the same
		// reason. Only the message is kept, not the cause.
		try
		{
		  Date date1 = ModelUtils.getDateFromLiteral(resource1.getObjectLiteral(predicate, true));
			Date date2 = ModelUtils.getDateFromLiteral(resource2.getObjectLiteral(predicate, true));
			// Sorts in ascending order, so the earlier date comes first.
			return date1.compareTo(date2);
		}
		catch (com.ibm.relm.productdefapi.ModelUtils.IncorrectDataTypeException exception)
		{
		  throw new IllegalStateException(exception.getMessage());
		}
		catch (ProductDefinitionException exception)
		{
			throw new IllegalStateException(exception.getMessage());
		}
	}
}
