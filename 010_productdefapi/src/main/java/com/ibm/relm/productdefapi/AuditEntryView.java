package com.ibm.relm.productdefapi;

/**
 * The audit information for a view change
 */
public interface AuditEntryView extends AuditEntry {
	/**
	 * Returns the resource summary for the view that was created/deleted/modified
	 * 
	 * @return the resource summary for the view
	 */
	public ResourceSummary getViewSummary();
}
