package com.ibm.relm.productdefapi;

import com.ibm.relm.frontservice.RuntimeOAuthException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;

import java.util.Arrays;
import java.util.Collection;

/**
 * This class represents an internal error.
 * Like the superclass, it is suitable for logging.
 */
public class ProductDefinitionInternalException extends ProductDefinitionException {

    public ProductDefinitionInternalException(PdError error) {
        super(error);
    }

    public ProductDefinitionInternalException(Collection<PdError> errors) {
        super(errors);
    }
    
    /**
     * this(...) must come first, so the list is built inline. It already starts with a for-user
     * error, so the superclass adds no second one.
     */
    public ProductDefinitionInternalException(Throwable t) {
        this(Arrays.asList(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_USER), new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                                                                                             ProductDefinitionUtils.getStackTrace(t))));
        if (t instanceof OAuthRequestException) {
            // Safety net: an OAuth exception must not be wrapped as a ProductDefinitionException,
            // so it is rethrown as a RuntimeOAuthException instead.
            // The caller should have done this rather than wrapping it
            // up in a ProductDefinitionException
           assert false : "Attempted to wrap an OAuth exception as a ProductDefinitionException. Should have throw a RuntimeOAuthException instead."; // $NON-NLS-0$ 
           // The assert trips only when assertions are enabled. Either way the constructor ends by
           // throwing, so no ProductDefinitionInternalException is ever produced for an OAuth
           // cause.
           throw new RuntimeOAuthException((OAuthRequestException) t);            
        }
        // We won't be able to easily catch individual types
        // because of wrapping, so we just keep the cause
        // in any case.
        initCause(t);
    }

}
