/*
 * Audit entry for a child relationship being added. The shared child-entry base does all of the
 * construction, and accepting a visitor dispatches to visitChildAdded, so visitors handle this
 * case on its own.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryChildAdded;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

class AuditEntryChildAddedImpl extends AuditEntryChildImpl implements AuditEntryChildAdded {

    AuditEntryChildAddedImpl(final TrsChangeResource trsChangeResource, final Uri versionUri, final PartAuditInfo partAuditInfo) throws ProductDefinitionException {

        super(trsChangeResource, versionUri, partAuditInfo);
    }

    @Override
    public void acceptVisitor(final AuditVisitor visitor) {

        visitor.visitChildAdded(this);
    }
}
