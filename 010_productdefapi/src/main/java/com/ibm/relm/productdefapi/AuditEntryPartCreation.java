package com.ibm.relm.productdefapi;

/**
 * The audit information for a part creation within a view
 */
public interface AuditEntryPartCreation extends AuditEntryView, PartAuditable {
	/**
	 * Returns whether the part is pinned
	 * 
	 * @return true if the part is pinned according to this audit
	 */
	public boolean isPinned();
}
