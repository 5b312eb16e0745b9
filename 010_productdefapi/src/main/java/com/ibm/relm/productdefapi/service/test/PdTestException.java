package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.io.IOException;

/**
 * Signal general errors found in the functional test suite.
 */
public class PdTestException extends Exception {

    /**
     * Fixed serialization version for this Exception subclass.
     */
    private static final long serialVersionUID = 1L;
    
    // --------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param errorMessage message indicating the implied error.
     */
    PdTestException(String errorMessage) {
        super(errorMessage);
    }
    // --------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param errorMessage message indicating the implied error.
     * @param cause underlying cause of the error.
     */
    PdTestException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
    // --------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param ioException I/O exception that occurred.
     */
    PdTestException(IOException ioException) {
        // Only the message is carried over, prefixed with "IOException: ". The IOException is not
        // attached as the cause.
        this("IOException: " + ioException.getMessage());
    }
    // --------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param badStatement exception indicating a bad RDF statement.
     */
    PdTestException(ModelUtils.BadStatementException badStatement) {
        // Message only; the bad-statement exception is not attached as the cause.
        this(badStatement.getMessage());
    }
    // --------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param e exception reported by the product definition API.
     */
    PdTestException(ProductDefinitionException e) {
        // Keeps both the API message and the API exception as the cause.
        super(e.getMessage(), e);
    }

    
}
