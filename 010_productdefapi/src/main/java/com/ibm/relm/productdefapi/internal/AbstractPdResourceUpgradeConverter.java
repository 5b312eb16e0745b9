package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

/**
 * Responsible for converting an existing product definition resource based on the type of the
 * Java class used for the resource.
 */
abstract class AbstractPdResourceUpgradeConverter
{
	private Class<AbstractPdRdfResource> resourceClass;

	/**
	 * Matches resources by Java class.
	 */
	AbstractPdResourceUpgradeConverter(Class<AbstractPdRdfResource> resourceClass)
	{
		if (resourceClass == null)
			throw new NullPointerException("null resourceClass");
		this.resourceClass = resourceClass;
	}

	boolean matches(AbstractResource resource)
	{
		if (resource == null)
			throw new NullPointerException("null resource");
		// Also matches subclasses of the configured class; null resources are rejected.
		return resourceClass.isInstance(resource);
	}

	abstract void upgradeResource(AbstractPdRdfResource resource) throws ProductDefinitionException;
}
