package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryPartModification;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.io.PrintStream;

/**
 * Part modification within a view audit entry implementation
 */
class AuditEntryPartModificationImpl extends AuditEntryPartImpl implements
		AuditEntryPartModification {

	/**
	 * Part modification within a view constructor
	 * 
	 * @param trsChangeResource
	 *            the TrsChangeResource whose audit info is represented in this class
	 * @param view
	 *            the URI of the view that was updated
	 * @param partAuditInfo
	 *            the Part audit information for the modified Part
	 * @throws ProductDefinitionException
	 */
	AuditEntryPartModificationImpl(TrsChangeResource trsChangeResource,
			Uri view, PartAuditInfo partAuditInfo)
			throws ProductDefinitionException {
		super(trsChangeResource, view, partAuditInfo);
	}

	/**
	 * Three states: true means pinned, false means unpinned, and null means this entry does not
	 * change the pinned state.
	 */
	void setPinned(Boolean pinned) {
		this.pinned = pinned;
	}

	@Override
	public Boolean isPinned() {
		return pinned;
	}

	void setBoundItemVersionChanged(boolean boundItemVersionChanged) {
		this.boundItemVersionChanged = boundItemVersionChanged;
	}

	@Override
	public boolean isBoundItemVersionChanged() {
		return boundItemVersionChanged;
	}

	void setChangedBranch(Uri changedBranch) {
		this.changedBranchUri = changedBranch;
	}

	@Override
	public Uri getUpdatedBranch() {
		return changedBranchUri;
	}

	@Override
	public boolean isBoundItemVersionBranchChanged() {
		// There is no separate flag, so a non-null changed branch alone means the branch changed.
		// Setting it to null resets this.
		if (changedBranchUri != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Print for Part modification audit info in the view.
	 */
	@Override
	public void print(PrintStream out) {
		super.print(out);
		out.println("  Bound item version changed: " + Boolean.toString(boundItemVersionChanged));
		out.println("  Bound item version branch changed: " + Boolean.toString(isBoundItemVersionBranchChanged()));
		// The guard prevents dereferencing a null changedBranchUri.
		if (isBoundItemVersionBranchChanged()) {
			out.println("  Changed branch: " + changedBranchUri.asUriString());
		}
		out.print("  Pinned: ");
		// Prints "null" when the entry carries no pinned update.
		out.println(pinned);
	}

	@Override
	public void acceptVisitor(AuditVisitor visitor) {
		visitor.visitPartModification(this);
	}

	private Boolean pinned = null;
	private boolean boundItemVersionChanged = false;
	private Uri changedBranchUri = null;
}
