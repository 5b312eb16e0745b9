package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;

import java.io.PrintStream;

/**
 * Wrapper to handle 'GET decomposition tree'.
 */
public class PdTestGetDecompositionTreeAction extends PdTestAction {
    
    /**
     * Public, unlike most actions here, so it can be constructed from outside this package.
     */
    public PdTestGetDecompositionTreeAction() {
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
        // The resource argument is required. Since execute does nothing, this check is the
        // action's only effect.
        arguments.validateArgument(PdTestRdfConstants.ARG_RESOURCE, true);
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
