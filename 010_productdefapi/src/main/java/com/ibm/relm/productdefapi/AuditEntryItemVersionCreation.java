package com.ibm.relm.productdefapi;

/**
 * Audit entry for a newly created version; dispatched to visitItemVersionCreation.
 */
public interface AuditEntryItemVersionCreation extends AuditEntry {

    /**
     * @return {@code true} if this entry represents a new version that was created automatically. Otherwise,
     *         {@code false}.
     */
    boolean isCreatedAutomatically();
}
