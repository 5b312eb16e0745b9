package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryItemVersionCheckIn;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;

/**
 * A check-in of an item version. The version URI comes from the change resource's owner through
 * the one-argument constructor.
 */
class AuditEntryItemVersionCheckInImpl extends AuditEntryImpl implements AuditEntryItemVersionCheckIn {

    /**
     * Constructor
     * @param trsChangeResource from which to populate this object.
     * @throws ProductDefinitionException if reading the change resource fails.
     */
    AuditEntryItemVersionCheckInImpl(final TrsChangeResource trsChangeResource) throws ProductDefinitionException {

        super(trsChangeResource);
    }

    @Override
    public void acceptVisitor(final AuditVisitor visitor) {

        // Double dispatch routes the visitor to its check-in callback.
        visitor.visitItemVersionCheckIn(this);
    }
}
