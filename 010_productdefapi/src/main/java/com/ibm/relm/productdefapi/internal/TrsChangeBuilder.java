package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

/**
 * Builder interface for constructing a TRS change resource
 * 
 */
public interface TrsChangeBuilder {

	/**
	 * Creates a Resource Create change entry
	 * 
	 * @param resource resource being created
	 * @return change entry resource
	 * @throws ProductDefinitionException
	 */
	TrsChangeCreationResource buildTrsChangeResourceResourceForCreate(AbstractResource resource) throws ProductDefinitionException;

	/**
	 * Creates a Resource Modification change entry
	 * 
	 * @param resource resource being updated
	 * @return update resource
	 * @throws ProductDefinitionException
	 */
	TrsChangeModificationResource buildTrsChangeResourceResourceForUpdate(AbstractResource resource) throws ProductDefinitionException;

	/**
	 * Creates a Resource Delete change entry
	 * 
	 * @param resource resource being deleted
	 * @return delete resource
	 * @throws ProductDefinitionException
	 */
	TrsChangeDeletionResource buildTrsChangeResourceResourceForDelete(AbstractResource resource) throws ProductDefinitionException;
}
