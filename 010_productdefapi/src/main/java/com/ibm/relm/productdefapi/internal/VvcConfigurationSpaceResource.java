/*
 * Wraps a VVC ConfigurationSpace model object created through the configuration space resource
 * service, exposing its title, description and dimension URIs. Each setter rejects null and
 * compares the new value with the stored one. When they differ it sets the inherited
 * unsaved-changes flag, then stores the value. Title and description are NFC-normalized first.
 * Dimensions are kept in the model as a list of URI strings and read back as a set.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.UnicodeUtils;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.vvc.shared.core.models.ConfigurationSpace;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class VvcConfigurationSpaceResource extends AbstractVvcResource
{
	public VvcConfigurationSpaceResource()
	throws ProductDefinitionException
	{
		super(ProductDefinitionUtils.getVvcServices().getConfigurationSpaceResourceService(),
			  new ConfigurationSpace());
	}
	
	public VvcConfigurationSpaceResource(String title)
	throws ProductDefinitionException
	{
		this();
		setTitle(title);
	}
	
	private ConfigurationSpace getConfigurationSpace()
	{
		return (ConfigurationSpace)getVvcObject();
	}
	
	public void setTitle(String title)
	{
		if (title == null)
		{
			throw new NullPointerException("null title");
		}
		
		String normalizedTitle = UnicodeUtils.nfcNormalize(title);
		if (!normalizedTitle.equals(getTitle()))
		{
			setUnsavedChanges(true);
		}
		getConfigurationSpace().setTitle(normalizedTitle);
	}

	public String getTitle()
	{
		return getConfigurationSpace().getTitle();
	}
    
	public void setDescription(String description)
	{
		if (description == null)
		{
			throw new NullPointerException("null description");
		}
		
		String normalizedDescription = UnicodeUtils.nfcNormalize(description);
		if (!normalizedDescription.equals(getDescription()))
		{
			setUnsavedChanges(true);
		}
		getConfigurationSpace().setDescription(normalizedDescription);
		
	}
	
	public String getDescription()
	{
		return getConfigurationSpace().getDescription();
	} 
	
	public Set<Uri> getDimensionUris()
	{
		return Uri.getUriSet(getConfigurationSpace().getDimensions());
	}
	
	public void setDimensionUris(Collection<Uri> uris)
	{
		if (uris == null)
		{
			throw new NullPointerException("null uris");
		}
		if (!uris.equals(getDimensionUris()))
		{
			setUnsavedChanges(true);
		}
		// The strings are stored in the iteration order of the given collection.
		List<String> uriStrings = Uri.getUriStringList(uris);
		getConfigurationSpace().setDimensions(uriStrings);
	}
	
	public void addDimension(Uri dimUri)
	{
		// Works by reading, adding and writing back, so change detection is left to
		// setDimensionUris. Adding a URI that is already present leaves the set equal to the
		// stored one, and no change is flagged.
		Set<Uri> uris = getDimensionUris();
		uris.add(dimUri);
		setDimensionUris(uris);
	}

	/* package */ void clearDimensions()
	{
		// Goes through setDimensionUris, so clearing a non-empty list flags unsaved changes.
		setDimensionUris(Uri.EMPTY_SET);
	}
}
