/*
 * Wraps a VVC ConfigurationResource model object created through the configuration resource
 * service and exposes its title, point URI and mutability. setTitle and setPoint reject null and
 * set the inherited unsaved-changes flag when the new value differs from the stored one.
 * setMutable never sets that flag. Titles are NFC-normalized before they are compared and stored.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.UnicodeUtils;
import com.ibm.relm.productdefapi.Uri;

/**
 * Represents a VVC configuration resource
 */
public class VvcConfigurationResource extends AbstractVvcResource
{
	public VvcConfigurationResource()
	throws ProductDefinitionException
	{
		super(ProductDefinitionUtils.getVvcServices().getConfigurationResourceService(),
			  new com.ibm.team.vvc.shared.core.models.ConfigurationResource());
		// New configurations start mutable, and the titled constructor inherits this through
		// this().
		getConfiguration().setMutable(true);
	}
	
	public VvcConfigurationResource(String title)
	throws ProductDefinitionException
	{
		this();
		setTitle(title);
	}
	
	private com.ibm.team.vvc.shared.core.models.ConfigurationResource getConfiguration()
	{
		return (com.ibm.team.vvc.shared.core.models.ConfigurationResource)getVvcObject();
	}

	public String getTitle()
	{
		return getConfiguration().getTitle();
	}
	
	/* package */ void setTitle(String title)
	{
		if (title == null)
		{
			throw new NullPointerException("null title");
		}	
		
		String normalizedTitle = UnicodeUtils.nfcNormalize(title);
		// Comparing after normalization means a title that differs only in Unicode composition,
		// such as é as one code point versus e followed by a combining accent, does not flag a
		// change.
		if (!normalizedTitle.equals(getTitle()))
		{
			setUnsavedChanges(true);
		}
		getConfiguration().setTitle(normalizedTitle);
	}

	/**
	 * Gets the point resource associated with this configuration.
	 */
	public Uri getPoint()
	{
		String pointUri = getConfiguration().getPoint();
		// The point is stored as a string, and an unset point gives null.
		return (pointUri == null) ? null : new Uri(pointUri);
	}

	public void setPoint(Uri pointUri)
	{
		if (pointUri == null)
		{
			throw new NullPointerException("null pointUri");
		}	
		if (!pointUri.equals(getPoint()))
		{
			setUnsavedChanges(true);
		}
		getConfiguration().setPoint(pointUri.asUriString());
	}
	
	public boolean isMutable()
	{
		return getConfiguration().isMutable();
	}
	
	/**
	 * Sets the IsMutable status of this configuration.
	 */
	public void setMutable(boolean value)
	{
		// Unlike the other setters, this one never flags unsaved changes.
		getConfiguration().setMutable(value);
	}
}
