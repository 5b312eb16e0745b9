package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * Remembers the last exception caught so that it can be rethrown later. Exceptions whose first
 * internal error has a status code other than the ignored one are rethrown immediately.
 */
class LastExceptionCaught {

    private final int ignoreStatusCode;
    private ProductDefinitionException last = null;

    public LastExceptionCaught(final int ignoreStatusCode) {
        this.ignoreStatusCode = ignoreStatusCode;
    }

    /**
     * @return an instance that defers "precondition failed" errors
     */
    public static LastExceptionCaught ignorePreconditionFailed() {
        // Defers HTTP 412, so only precondition failures wait until throwIfSet.
        return new LastExceptionCaught(HttpStatus.SC_PRECONDITION_FAILED);
    }

    /**
     * Sets exception, or rethrows it if its status code is not the ignored one
     * @param pde
     */
    public void set(final ProductDefinitionException pde) throws ProductDefinitionException {
        StatusLine statusLineForFirstError = pde.getStatusLineForFirstInternalError();
        // An exception with no status line is also kept rather than rethrown. Only a status line
        // with a different code rethrows at once.
        if (statusLineForFirstError != null && ignoreStatusCode != statusLineForFirstError.getStatusCode()) {
            throw pde;
        }
        else {
            // A later deferred exception replaces an earlier one; only the last is rethrown.
            this.last = pde;
        }
    }

    /**
     * Throw the exception remembered by set, if any
     */
    public void throwIfSet() throws ProductDefinitionException {
        // last is not cleared, so a second call throws the same exception again.
        if (last != null)
            throw last;
    }
}
