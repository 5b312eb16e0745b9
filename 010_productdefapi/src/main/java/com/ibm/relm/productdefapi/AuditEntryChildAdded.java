/*
 * Audit entry type for a child being added, combining entry and child accessors.
 */
package com.ibm.relm.productdefapi;

public interface AuditEntryChildAdded extends AuditEntry, AuditEntryChild {

}
