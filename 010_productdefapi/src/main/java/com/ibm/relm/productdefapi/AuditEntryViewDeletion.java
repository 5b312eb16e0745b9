package com.ibm.relm.productdefapi;

/**
 * The audit information for a view deletion
 */
public interface AuditEntryViewDeletion extends AuditEntryView {

}
