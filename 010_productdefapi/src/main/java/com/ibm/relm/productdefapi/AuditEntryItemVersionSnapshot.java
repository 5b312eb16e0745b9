package com.ibm.relm.productdefapi;

/**
 * The audit information for an ItemVersion snapshot change
 */
public interface AuditEntryItemVersionSnapshot extends AuditEntry {
	/**
	 * Returns the resource summary for the snapshot of the associated ItemVersion
	 * 
	 * @return the resource summary for the snapshot's associated ItemVersion
	 */
	public ResourceSummary getSnapshotSummary();
}
