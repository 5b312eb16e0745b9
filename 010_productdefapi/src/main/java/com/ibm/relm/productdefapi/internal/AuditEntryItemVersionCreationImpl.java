package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryItemVersionCreation;
import com.ibm.relm.productdefapi.AuditVisitor;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.io.PrintStream;

/**
 * The creation of an item version, also recording whether it was created automatically. The
 * version URI comes from the change resource's owner.
 */
class AuditEntryItemVersionCreationImpl extends AuditEntryImpl implements AuditEntryItemVersionCreation {

    private final boolean createdAutomatically;

    /**
     * Constructor
     * @param trsChangeResource from which to populate this object.
     * @param createdAutomatically true if the version was created automatically.
     * @throws ProductDefinitionException if reading the change resource fails.
     */
    AuditEntryItemVersionCreationImpl(final TrsChangeResource trsChangeResource, final boolean createdAutomatically) throws ProductDefinitionException {

        super(trsChangeResource);

        // Fixed at construction by the caller; it is not read from the change resource.
        this.createdAutomatically = createdAutomatically;
    }

    @Override
    public boolean isCreatedAutomatically() {

        return this.createdAutomatically;
    }

    @Override
    public void print(final PrintStream out) {

        super.print(out);

        // Adds a line after the base date and user lines.
        out.println("  Created automatically: " + Boolean.toString(this.createdAutomatically));
    }

    @Override
    public void acceptVisitor(AuditVisitor visitor) {

        visitor.visitItemVersionCreation(this);
    }
}
