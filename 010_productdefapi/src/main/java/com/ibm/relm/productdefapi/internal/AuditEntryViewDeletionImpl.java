package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryViewDeletion;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

/**
 * View deletion audit info.
 */
class AuditEntryViewDeletionImpl extends AuditEntryViewImpl implements
		AuditEntryViewDeletion {
	/**
	 * View deletion constructor.
	 * 
	 * @param trsChangeResource
	 *            the TrsChangeResource whose audit info is represented in this class
	 * @param view
	 *            the URI of the deleted View resource
	 * @throws ProductDefinitionException
	 */
	AuditEntryViewDeletionImpl(TrsChangeResource trsChangeResource, Uri view)
			throws ProductDefinitionException {
		// The view URI must be non-null, which the base constructor enforces.
		super(trsChangeResource, view);
	}

	@Override
	public void acceptVisitor(AuditVisitor visitor) {
		// Dispatches to visitViewDeletion, the only thing this class adds to the base.
		visitor.visitViewDeletion(this);
	}
}
