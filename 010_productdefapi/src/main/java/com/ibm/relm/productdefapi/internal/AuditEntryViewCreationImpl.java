package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryViewCreation;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.io.PrintStream;

/**
 * View creation audit info.
 */
class AuditEntryViewCreationImpl extends AuditEntryViewImpl implements
		AuditEntryViewCreation {

	/**
	 * View creation constructor.
	 * 
	 * @param trsChangeResource
	 *            the TrsChangeResource whose audit info is represented in this class
	 * @param view
	 *            the URI of the created View resource
	 * @param createdAutomatically
	 *            true if the view was created automatically
	 * @throws ProductDefinitionException
	 */
	AuditEntryViewCreationImpl(TrsChangeResource trsChangeResource, Uri view, boolean createdAutomatically)
			throws ProductDefinitionException {
		super(trsChangeResource, view);
		// Fixed at construction, since there is no setter.
		this.createdAutomatically = createdAutomatically;
	}

	@Override
	public boolean isCreatedAutomatically() {
		return createdAutomatically;
	}

	/**
	 * Print for View creation.
	 */
	@Override
	public void print(PrintStream out) {
		super.print(out);
		// Printed after the view summary written by the base print.
		out.println("  Created automatically: " + Boolean.toString(createdAutomatically));
	}

	@Override
	public void acceptVisitor(AuditVisitor visitor) {
		// Dispatches to visitViewCreation so visitors can handle creations separately from
		// deletions.
		visitor.visitViewCreation(this);
	}
	
	private boolean createdAutomatically;
}
