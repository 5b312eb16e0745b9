/*
 * Turns a created, modified or deleted resource into the matching TRS change resource by wrapping
 * it as Auditable. Each of the three methods returns null when the resource does not implement
 * Auditable, so callers must treat null as meaning no change entry is produced.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

/**
 * Builds TRS change resources for auditable VVC resources that are created, modified or deleted.
 *
 */
public class VvcTrsChangeBuilder implements TrsChangeBuilder {

	@Override
	public TrsChangeCreationResource buildTrsChangeResourceResourceForCreate(
			AbstractResource resource) throws ProductDefinitionException {
		if (!(resource instanceof Auditable)) {
			return null;
		}
		return new TrsChangeCreationResource((Auditable) resource);
	}
	

	@Override
	public TrsChangeModificationResource buildTrsChangeResourceResourceForUpdate(
			AbstractResource resource) throws ProductDefinitionException {
		if (!(resource instanceof Auditable)) {
			return null;
		}
		return new TrsChangeModificationResource((Auditable) resource);
	}


	@Override
	public TrsChangeDeletionResource buildTrsChangeResourceResourceForDelete(
			AbstractResource resource) throws ProductDefinitionException {
		if (!(resource instanceof Auditable)) {
			return null;
		}
		return new TrsChangeDeletionResource((Auditable) resource);
	}
}
