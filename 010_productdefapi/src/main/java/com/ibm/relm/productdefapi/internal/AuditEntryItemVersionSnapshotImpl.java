/*
 * Audit entry for an ItemVersion snapshot change that carries the snapshot summary of its
 * associated ItemVersion. getItemVersionsRequiringSnapshot names that one ItemVersion, and
 * processSnapshots later takes its entry from the supplied map. getSnapshotSummary, print and
 * getAssociatedJazzUsers return or use null for the summary until processSnapshots has stored it.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryItemVersionSnapshot;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Item version snapshot audit entry implementation
 */
class AuditEntryItemVersionSnapshotImpl extends AuditEntryImpl implements
		AuditEntryItemVersionSnapshot {

	/**
	 * Item version snapshot constructor.
	 * 
	 * @param trsChangeResource
	 *            the TrsChangeResource whose audit info is represented in this class
	 * @throws ProductDefinitionException
	 */
	AuditEntryItemVersionSnapshotImpl(TrsChangeResource trsChangeResource)
			throws ProductDefinitionException {
		super(trsChangeResource);
	}
	
	@Override
    public Set<Uri> getAssociatedJazzUsers() throws ProductDefinitionException {
		Set<Uri> users = new HashSet<Uri>();
		users.addAll(super.getAssociatedJazzUsers());
        // The snapshot's users are added only when the summary is set and implements
        // JazzUsersAssociation.
        if (snapshotSummary != null && snapshotSummary instanceof JazzUsersAssociation) {
        	users.addAll(((JazzUsersAssociation)snapshotSummary).getAssociatedJazzUsers());
        }
        return users;
    }

	@Override
	Set<Uri> getItemVersionsRequiringSnapshot() {
		// Returns a one-element set, and the same ItemVersion is looked up in processSnapshots.
		return Collections.singleton(getAssociatedItemVersion());
	}
	
	@Override
	void processSnapshots(Map<Uri, ResourceSummary> snapshotSummaries) {
		// If the map has no entry for the ItemVersion, the summary becomes null.
		snapshotSummary = snapshotSummaries.get(getAssociatedItemVersion());
	}

	@Override
	public ResourceSummary getSnapshotSummary() {
		return snapshotSummary;
	}

	/**
	 * Print for item version snapshot audit info.
	 */
	@Override
	public void print(PrintStream out) {
		super.print(out);
		printResourceSummary(out, "Snapshot summary:", snapshotSummary);
	}

	@Override
	public void acceptVisitor(AuditVisitor visitor) {
		visitor.visitItemVersionSnapshot(this);
	}
	
	private ResourceSummary snapshotSummary;
}
