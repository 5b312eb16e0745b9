package com.ibm.relm.productdefapi;

/**
 * Represents an entry in a change log for a version.
 */
public interface AuditEntryItemVersionCheckIn extends AuditEntry {

}
