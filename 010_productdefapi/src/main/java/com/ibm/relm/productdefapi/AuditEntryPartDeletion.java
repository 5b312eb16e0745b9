package com.ibm.relm.productdefapi;

/**
 * The audit information for a part deletion within a view
 */
public interface AuditEntryPartDeletion extends AuditEntryView, PartAuditable {

}
