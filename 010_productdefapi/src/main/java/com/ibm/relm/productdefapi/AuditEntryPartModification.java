package com.ibm.relm.productdefapi;

/**
 * The audit information for a part modification within a view
 */
public interface AuditEntryPartModification extends AuditEntryView, PartAuditable {
	/**
	 * Indicates whether the update specified that the part should be pinned or unpinned
	 * 
	 * @return true if the part was made pinned according to this audit, false if the part was made
	 *         unpinned, or null if this audit entry has no update to the pinned state
	 */
	public Boolean isPinned();

	/**
	 * Indicates whether the change made the part to be bound to a different item version
	 * 
	 * @return true if the item version was changed
	 */
	public boolean isBoundItemVersionChanged();

	/**
	 * Indicates whether the ItemVersion bound to this Part was changed to a new branch in this audit entry
	 * 
	 * @return true if the branch was changed
	 */
	public boolean isBoundItemVersionBranchChanged();

	/**
	 * Get the URI for the branch that the ItemVersion was changed to
	 * 
	 * @return the URI for the branch
	 */
	public Uri getUpdatedBranch();
}
