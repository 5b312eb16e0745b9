package com.ibm.relm.productdefapi;

/**
 * The audit information for a View creation
 */
public interface AuditEntryViewCreation extends AuditEntryView {
	/**
	 * Returns whether the view was created automatically
	 * 
	 * @return true if the view was created automatically
	 */
	public boolean isCreatedAutomatically();
}
