/*
 * Audit entry type for a child being removed, combining entry and child accessors.
 */
package com.ibm.relm.productdefapi;

public interface AuditEntryChildRemoved extends AuditEntry, AuditEntryChild {

}
