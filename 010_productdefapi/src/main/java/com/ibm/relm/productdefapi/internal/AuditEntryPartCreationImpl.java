package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryPartCreation;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.io.PrintStream;

/**
 * Part creation within a view audit entry implementation
 */
class AuditEntryPartCreationImpl extends AuditEntryPartImpl implements
		AuditEntryPartCreation {

	/**
	 * Part creation within a view constructor
	 * 
	 * @param trsChangeResource
	 *            the TrsChangeResource whose audit info is represented in this class
	 * @param view
	 *            the URI of the view that was updated
	 * @param partAuditInfo
	 *            the Part audit information for the added Part
	 * @throws ProductDefinitionException
	 */
	AuditEntryPartCreationImpl(TrsChangeResource trsChangeResource,
			Uri view, PartAuditInfo partAuditInfo)
			throws ProductDefinitionException {
		super(trsChangeResource, view, partAuditInfo);
	}

	@Override
	public boolean isPinned() {
		// A creation entry must carry an explicit pinned state. A missing one is reported as an
		// IllegalStateException instead of a NullPointerException from unboxing.
		Boolean pinned = getPartAuditInfo().isPinned();
		if (pinned == null) {
			throw new IllegalStateException("AuditEntryPartCreationImpl has a PartAuditInfo with a null pinned property");
		}
		return pinned;
	}

	/**
	 * Print for Part creation audit info in the view.
	 */
	@Override
	public void print(PrintStream out) {
		super.print(out);
		// print throws the same IllegalStateException when the pinned state is missing.
		out.println("  Is pinned: " + Boolean.toString(isPinned()));
	}

	@Override
	public void acceptVisitor(AuditVisitor visitor) {
		visitor.visitPartCreation(this);
	}
}
