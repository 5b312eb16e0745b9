package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractPdRdfResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.PrintStream;

import org.apache.http.protocol.HttpContext;

/**
 * Wrapper to handle 'GET resource'.
 */
class PdTestGetResourceAction extends PdTestAction {
    
    PdTestGetResourceAction() {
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
        // The resource argument is required, so element 0 is read in execute.
        arguments.validateArgument(PdTestRdfConstants.ARG_RESOURCE, true);
    }
    
    // -----------------------------------------------------------------------
    
    /**
     * Execute the action: fetch the resource as administrator, optionally
     * store a copy of its model under the defined model name, and check the
     * outcome against the expected error, if any.
     *
     * @param arguments settings to parameterize the execution of the action.
     * @param console stream for reporting results.
     * @throws PdTestException if a general error occurs, i.e. not an API error
     * @throws ModelUtils.BadStatementException if an argument is malformed
     */
    @Override
    void execute(PdTestActionArguments arguments, PrintStream console) throws PdTestException, ModelUtils.BadStatementException {
        // preparation
        Uri resourceUri = arguments.getResourceValues(PdTestRdfConstants.ARG_RESOURCE, true).get(0);
        // Optional; null means the fetched model is not stored.
        String modelName = arguments.getDefineModelName(false);
        
        // execution
        HttpContext oldContext = ThreadContext.get();
        ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext()); // impersonate administrator
        
        try {
            ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
            AbstractPdRdfResource resource = pdApi.getResource(ProductDefinitionUtils.getAdminHttpClient(), resourceUri, AbstractPdRdfResource.class);
            // Statistics are counted only when the fetch returns without an API error.
            accumulateApiStatistics();
            if( modelName != null ) {
                // Stores a copy of the resource's model under the name, not the resource itself.
                getPdTest().setModelForName(modelName, resource.getCopyOfModel()); // update model
            }
            // A successful fetch is still checked against the expected error argument.
            checkFirstErrorName(arguments);
        } catch(ProductDefinitionException e) {
            // The API error is not rethrown. It goes to the expected-error check, so a test can
            // expect the fetch to fail.
            checkFirstErrorName(e, arguments);
        } finally {
            ThreadContext.set(oldContext); // restore context
        }

    }

}
