/*
 * Constructors for an enumeration member that can also set a label, or a label and then a comment.
 */
package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.InternalEnumerationMember;

public final class EnumerationMember extends InternalEnumerationMember {

    public EnumerationMember() {
        /* Nothing to do */
    }

    /**
     * Construction with a label propagates any ProductDefinitionException thrown by setLabel.
     */
    public EnumerationMember(String label) throws ProductDefinitionException {
        setLabel(label);
    }

    public EnumerationMember(String label, String comment) throws ProductDefinitionException {
        setLabel(label);
        setComment(comment);
    }

}
