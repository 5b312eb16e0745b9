package com.ibm.relm.productdefapi;

import java.util.Collection;

/**
 * This class represents an exception thrown by this API
 * as a result of some expected state.
 * This type is thus suitable for showing to the user,
 * but not internal support.
 */
public class ProductDefinitionUserException extends ProductDefinitionException {

    /**
     * An error that is not for the user still gets the generic INTERNAL_ERROR_FOR_USER entry
     * prepended by the superclass.
     */
    public ProductDefinitionUserException(PdError error) {
        super(error);
    }

    public ProductDefinitionUserException(Collection<PdError> errors) {
        super(errors);
    }

}
