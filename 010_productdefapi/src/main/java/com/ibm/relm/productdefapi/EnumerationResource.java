/*
 * Constructors for an enumeration resource that can also set a label, or a label and then a
 * comment.
 */
package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.CounterResource;
import com.ibm.relm.productdefapi.internal.InternalEnumerationResource;

public final class EnumerationResource extends InternalEnumerationResource {

    public EnumerationResource() {
        /* Nothing to do */
    }

    public EnumerationResource(String label) throws ProductDefinitionException {
        setLabel(label);
    }

    public EnumerationResource(String label, String comment) throws ProductDefinitionException {
        // Allocates an id for this resource through CounterResource before the label and comment
        // are set.
        CounterResource.allocateIdForResource(this);
        setLabel(label);
        setComment(comment);
    }

}
