package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryPartDeletion;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

/**
 * Part deletion within a view audit entry implementation
 */
class AuditEntryPartDeletionImpl extends AuditEntryPartImpl implements
		AuditEntryPartDeletion {

	/**
	 * Part deletion within a view constructor
	 * 
	 * @param trsChangeResource
	 *            the TrsChangeResource whose audit info is represented in this class
	 * @param view
	 *            the URI of the view that was updated
	 * @param partAuditInfo
	 *            the Part audit information for the deleted Part
	 * @throws ProductDefinitionException
	 */
	AuditEntryPartDeletionImpl(TrsChangeResource trsChangeResource,
			Uri view, PartAuditInfo partAuditInfo)
			throws ProductDefinitionException {
		// Adds no state to the base class. Deletion is told apart from creation and modification
		// only by the visitor call.
		super(trsChangeResource, view, partAuditInfo);
	}

	@Override
	public void acceptVisitor(AuditVisitor visitor) {
		// Dispatches to visitPartDeletion, so visitors can tell deletions apart from other part
		// entries with the same data.
		visitor.visitPartDeletion(this);
	}
}
