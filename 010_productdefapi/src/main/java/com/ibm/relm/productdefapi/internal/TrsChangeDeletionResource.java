package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.List;

/**
 * Deletion change entry to the tracked resource set
 */
class TrsChangeDeletionResource extends TrsChangeResource {

	/**
	 * Constructor
	 * 
	 * @throws ProductDefinitionException
	 */
	TrsChangeDeletionResource() throws ProductDefinitionException {
		super(RdfConstants.TRS_RDF_TYPE_DELETION);
	}

	/**
	 * Constructor for the change of the given auditable resource
	 * 
	 * @param resource
	 * @throws ProductDefinitionException
	 */
	TrsChangeDeletionResource(Auditable resource) throws ProductDefinitionException {
		super(RdfConstants.TRS_RDF_TYPE_DELETION, resource);
	}

	/**
	 * From the change info, generate a list of audit entries from TRS Change Deletion
	 * 
	 * @param versionUri TRS version URI
	 * @return list of audit entries
	 * @throws ProductDefinitionException
	 */
	@Override
	List<AuditEntry> getAuditEntries(Uri versionUri) throws ProductDefinitionException {
		// Only parts produce audit entries when they are deleted
		if (getChangeRdfType().equals(RdfConstants.PD_RDF_TYPE_PART)) {
			// Part deletions are audited through their children.
			return getAuditEntriesForChildren();
		}
		else {
			// The empty list is immutable, so callers must not add to it.
			return Collections.emptyList();
		}
	}

}
