package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;

import java.io.PrintStream;

/**
 * Wrapper to handle 'create tree'.
 */
class PdTestCreateTreeAction extends PdTestAction {
    
    /**
     * Holds no state. Validation requires a resource name to define and positive tree widths.
     * Because execute does nothing, no tree is built and the name is not bound by this action.
     */
    PdTestCreateTreeAction() {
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
        // Ensure that @#name is defined
        arguments.getDefineResourceName(true);
        // See that positive integers can be obtained for tree widths
        arguments.getTreeWidths();
    }
    
    // ------------------------------------------------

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
