package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;

import java.io.PrintStream;

/**
 * Wrapper to handle 'create tentative item version'.
 */
class PdTestCreateItemVersionAction extends PdTestAction {
    
    /**
     * Holds no state. Parameters arrive only through the arguments passed to validate and execute.
     */
    PdTestCreateItemVersionAction() {
    }

    /**
     * Validate that the arguments to this command are internally consistent.
     * Members of pdTest can be referenced, but may not contain any value.
     * 
     * @param arguments one or more {@link Statement}s defining the parameters of the command action.
     * @throws PdTestException if anything is inconsistent.
     * @throws ModelUtils.BadStatementException if an RDF Statement is malformed.
     */
    @Override
    void validate(PdTestActionArguments arguments) throws PdTestException, ModelUtils.BadStatementException {
        // The returned content is discarded. The call is made only so that its exceptions report
        // missing or malformed RDF content during validation, since execute does nothing.
        arguments.getRdfContent();
    }
    
    // -----------------------------------------------------------------------
    
    /**
     * Execute the action. This action does nothing when executed.
     *
     * @param arguments settings to parameterize the execution of the action.
     * @param console stream for reporting results.
     * @throws PdTestException if a general error occurs, i.e. not an API error
     * @throws ModelUtils.BadStatementException if an argument is malformed
     */
    @Override
    void execute(PdTestActionArguments arguments, PrintStream console) throws PdTestException, ModelUtils.BadStatementException {
    }


}
