package com.ibm.relm.productdefapi;

import java.util.Date;

/**
 * Represents an individual entry in a change log for a version.
 */
public interface AuditEntry {

    /**
     * @return The timestamp of this audit entry.
     */
    Date getDate();

    /**
     * @return The URI of the user who made the change being described.
     */
    Uri getUser();

    /**
     * Calls either {@link AuditVisitor#visitItemVersionCreation(AuditEntryItemVersionCreation)},
     * {@link AuditVisitor#visitItemVersionModification(AuditEntryItemVersionModification)},
     * {@link AuditVisitor#visitChildAdded(AuditEntryChildAdded)}, {@link AuditVisitor#visitChildRemoved(AuditEntryChildRemoved)}, or
     * {@link AuditVisitor#visitItemVersionCheckIn(AuditEntryItemVersionCheckIn)}, depending on the type of entry being wrapped by this instance.
     * 
     * @param visitor
     *            A visitor that takes care of the details.
     */
    void acceptVisitor(AuditVisitor visitor);
}
