/*
 * Audit entry for a child relationship being removed. All of its fields come from the shared
 * child-entry base, and visitors receive it through visitChildRemoved.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryChildRemoved;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

/**
 * Encapsulates information about an audit entry when a child resource relationship
 * is deleted.
 */
class AuditEntryChildRemovedImpl extends AuditEntryChildImpl implements AuditEntryChildRemoved {

    /**
     * Throws NullPointerException if any of the three arguments is null, through the checks in the
     * base constructors.
     */
    AuditEntryChildRemovedImpl(final TrsChangeResource trsChangeResource, final Uri versionUri, final PartAuditInfo partAuditInfo) throws ProductDefinitionException {

        super(trsChangeResource, versionUri, partAuditInfo);
    }

    @Override
    public void acceptVisitor(final AuditVisitor visitor) {

        visitor.visitChildRemoved(this);
    }
}
