package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryView;
import com.ibm.relm.productdefapi.PartAuditable;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class for Part related audit entries
 */
abstract class AuditEntryPartImpl extends AuditEntryViewImpl implements
		AuditEntryView, PartAuditable {
	
	/**
	 * Part related audit entry constructor
	 * 
	 * @param trsChangeResource
	 *            the TrsChangeResource whose audit info is represented in this class
	 * @param view
	 *            the URI of the view that was updated
	 * @param partAuditInfo
	 *            the Part audit information for the Part
	 * @throws ProductDefinitionException
	 */
	AuditEntryPartImpl(TrsChangeResource trsChangeResource,
			Uri view, PartAuditInfo partAuditInfo)
			throws ProductDefinitionException {
		super(trsChangeResource, view);
		// partAuditInfo may be null. Every use below checks it, leaving the item and bound
		// ItemVersion absent.
		this.partAuditInfo = partAuditInfo;
	}
	
	@Override
	public Uri getBoundItemVersion() {
		// Null when there is no part audit info or the part is bound to no ItemVersion.
		return partAuditInfo == null ? null : partAuditInfo.getItemVersion();
	}

	@Override
	public Set<Uri> getAssociatedJazzUsers() throws ProductDefinitionException {
		Set<Uri> users = new HashSet<Uri>();
		users.addAll(super.getAssociatedJazzUsers());
		// Each summary is null until the process methods fill it, and it adds users only if it
		// implements JazzUsersAssociation. The set merges users shared across the view, item,
		// ItemVersion and snapshot.
		if (itemSummary != null && itemSummary instanceof JazzUsersAssociation) {
			users.addAll(((JazzUsersAssociation) itemSummary)
					.getAssociatedJazzUsers());
		}
		if (boundItemVersionSummary != null && boundItemVersionSummary instanceof JazzUsersAssociation) {
			users.addAll(((JazzUsersAssociation) boundItemVersionSummary)
					.getAssociatedJazzUsers());
		}
		if (snapshotSummaryForBoundItemVersion != null && snapshotSummaryForBoundItemVersion instanceof JazzUsersAssociation) {
			users.addAll(((JazzUsersAssociation) snapshotSummaryForBoundItemVersion)
					.getAssociatedJazzUsers());
		}
		return users;
	}

	/**
	 * Return the Part audit information
	 * 
	 * @return the Part audit information for the Part
	 */
	PartAuditInfo getPartAuditInfo() {
		return partAuditInfo;
	}

	@Override
	public ResourceSummary getItemSummary() {
		return itemSummary;
	}
	
	@Override
	public ResourceSummary getBoundItemVersionSummary() {
		return boundItemVersionSummary;
	}

	@Override
	public ResourceSummary getSnapshotSummaryForBoundItemVersion() {
		return snapshotSummaryForBoundItemVersion;
	}

	@Override
	Set<Uri> getItemVersionsRequiringSnapshot() {
		Uri boundItemVersion = getBoundItemVersion();
		// With no bound ItemVersion, no snapshot lookup is requested.
		if (boundItemVersion == null) {
			return Collections.emptySet();
		} else {
			return Collections.singleton(boundItemVersion);
		}
	}
	
	@Override
	void processSnapshots(Map<Uri, ResourceSummary> snapshotSummaries) {
		Uri boundItemVersion = getBoundItemVersion();
		if (boundItemVersion != null) {
			// A missing map entry leaves the snapshot summary null.
			snapshotSummaryForBoundItemVersion = snapshotSummaries.get(boundItemVersion);
		}
	}

	/**
	 * Get the item, item versions that need resource summaries.
	 */
	@Override
	Set<Uri> getOtherResourceSummaryUris() {
		Set<Uri> uris = new HashSet<Uri>(super.getOtherResourceSummaryUris());
		if (partAuditInfo != null) {
			uris.add(partAuditInfo.getItem());
		}
		Uri boundItemVersion = getBoundItemVersion();
		if (boundItemVersion != null) {
			uris.add(boundItemVersion);
		}
		return uris;
	}

	/**
	 * Process the item, item versions that have resource summaries.
	 */
	@Override
	void processOtherResourceSummaries(Map<Uri, ResourceSummary> resourceSummaries) {
		// The base class is called first so that the view summary is filled as well.
		super.processOtherResourceSummaries(resourceSummaries);
		if (partAuditInfo != null) {
			Uri item = partAuditInfo.getItem();
			itemSummary = resourceSummaries.get(item);
		}
		Uri boundItemVersion = getBoundItemVersion();
		if (boundItemVersion != null) {
			boundItemVersionSummary = resourceSummaries.get(boundItemVersion);
		}
	}

	/**
	 * Print for Part audit info in the view.
	 */
	@Override
	public void print(PrintStream out) {
		super.print(out);
		printResourceSummary(out, "Item summary:", itemSummary);
		printResourceSummary(out, "Bound item version summary:", boundItemVersionSummary);
		printResourceSummary(out, "Snapshot summary for bound item version:", snapshotSummaryForBoundItemVersion);
	}

	private PartAuditInfo partAuditInfo;
	private ResourceSummary itemSummary;
	private ResourceSummary boundItemVersionSummary;
	/**
	 * Filled only by processSnapshots, separately from boundItemVersionSummary.
	 */
	private ResourceSummary snapshotSummaryForBoundItemVersion = null;

}
