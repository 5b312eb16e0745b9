package com.ibm.relm.productdefapi;

/**
 * Target of AuditEntry.acceptVisitor, which calls exactly one of these methods per entry type. A
 * new entry type needs a new method here and in every implementation.
 */
public interface AuditVisitor {

    /**
     * @param entry
     *            The audit trail entry to process.
     */
    public void visitItemVersionCreation(AuditEntryItemVersionCreation entry);

    /**
     * @param entry
     *            The audit trail entry to process.
     */
    public void visitItemVersionModification(AuditEntryItemVersionModification entry);

    /**
     * @param entry
     *            The audit trail entry to process.
     */
    public void visitItemVersionCheckIn(AuditEntryItemVersionCheckIn entry);

    /**
     * @param entry
     *            The audit trail entry to process.
     */
    public void visitChildAdded(AuditEntryChildAdded entry);

    /**
     * @param entry
     *            The audit trail entry to process.
     */
    public void visitChildRemoved(AuditEntryChildRemoved entry);


    /**
     * The view entry types below were added after the ones above; a visitor that does not handle
     * them ignores them.
     *
     * @param entry
     *            The audit trail entry to process.
     */
    public default void visitViewCreation(AuditEntryViewCreation entry) {
    }

    /**
     * @param entry
     *            The audit trail entry to process.
     */
    public default void visitViewDeletion(AuditEntryViewDeletion entry) {
    }

}
