/*
 * Represents a tracked-resource-set change of the modification kind, passing that RDF type to the
 * shared base class either alone or together with the changed resource.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.List;

class TrsChangeModificationResource extends TrsChangeResource
{

	TrsChangeModificationResource()
			throws ProductDefinitionException
	{
		super(RdfConstants.TRS_RDF_TYPE_MODIFICATION);
	}

	TrsChangeModificationResource(Auditable changedResource)
			throws ProductDefinitionException
	{
		super(RdfConstants.TRS_RDF_TYPE_MODIFICATION, changedResource);
	}

	@Override
	List<AuditEntry> getAuditEntries(Uri baselineUri)
			throws ProductDefinitionException
	{
		Uri rdfTypeOfChangedResource = getChangeRdfType();
		// Audit entries come only from item version modifications; a changed resource of any other
		// RDF type yields an empty list.
		if (rdfTypeOfChangedResource.equals(RdfConstants.PD_RDF_TYPE_ITEM_VERSION))
		{
			return getAuditEntriesForItemVersionModification();
		}
		else
		{
			return Collections.emptyList();
		}
	}

}
