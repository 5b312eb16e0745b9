package com.ibm.relm.productdefapi.service.test;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.PrintStream;
import java.util.List;

import org.apache.http.protocol.HttpContext;

/**
 * Wrapper to handle 'GET resource' for the user currently executing the test.
 */
class PdTestGetUserResourceAction extends PdTestAction {
    
    /**
     * Holds no state; every argument is optional for this action.
     */
    PdTestGetUserResourceAction() {
    }

    /**
     * Validate that the arguments to this command are internally consistent.
     * No arguments are required by this action.
     * 
     * @param arguments one or more {@link Statement}s defining the parameters of the command action.
     * @throws PdTestException if anything is inconsistent.
     * @throws ModelUtils.BadStatementException if an RDF Statement is malformed.
     */
    @Override
    void validate(PdTestActionArguments arguments) throws PdTestException, ModelUtils.BadStatementException {
    }
    
    // -----------------------------------------------------------------------
    
    /**
     * Execute the action: fetch the given resource, or the current user if
     * none is given, optionally store a copy of its model under the defined
     * model name, and check the outcome against the expected error, if any.
     *
     * @param arguments settings to parameterize the execution of the action.
     * @param console stream for reporting results.
     * @throws PdTestException if a general error occurs, i.e. not an API error
     * @throws ModelUtils.BadStatementException if an argument is malformed
     */
    @Override
    void execute(PdTestActionArguments arguments, PrintStream console) throws PdTestException, ModelUtils.BadStatementException {
        // preparation
        Uri resourceUri;
        // Optional. An empty list means the current user's resource is fetched.
        List<Uri> resourceUris = arguments.getResourceValues(PdTestRdfConstants.ARG_RESOURCE, false);
        try {
            // The current user is resolved while the caller's thread context is still in place,
            // before the admin context is set below.
            resourceUri = resourceUris.isEmpty() ? ProductDefinitionUtils.getCurrentUser() : resourceUris.get(0);
        } catch(ProductDefinitionException e) {
            throw new PdTestException("API reported following error(s):\n" + e.getMessage(), e);
        }
        
        String modelName = arguments.getDefineModelName(false);
        
        // execution
        HttpContext oldContext = ThreadContext.get();
        // Restored in finally, including when the fetch fails.
        ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext()); // impersonate administrator
        
        try {
            ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
            AbstractResource resource = pdApi.getResource(ProductDefinitionUtils.getAdminHttpClient(), resourceUri, AbstractResource.class);
            // Only RDF resources have a model. For other resource types the model name is ignored
            // without error.
            if( modelName != null && resource instanceof AbstractRdfResource ) {
                Model copyOfModel = ((AbstractRdfResource) resource).getCopyOfModel();
                getPdTest().setModelForName(modelName, copyOfModel); // update model
            }
            // A successful fetch is still checked against the expected error argument.
            checkFirstErrorName(arguments);
        } catch(ProductDefinitionException e) {
            // API errors go to the expected-error check instead of being rethrown.
            checkFirstErrorName(e, arguments);
        } finally {
            ThreadContext.set(oldContext); // restore context
        }

    }

}
