package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.PrintStream;

import org.apache.http.protocol.HttpContext;

/**
 * Wrapper to handle 'GET tip version for item'.
 */
public class PdTestGetTipVersionUriAction extends PdTestAction {
    
    /**
     * Constructor.
     */
    public PdTestGetTipVersionUriAction() {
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
        // Both are required because execute reads them with the same required flags.
        arguments.getDefineResourceName(true);
        arguments.validateArgument(PdTestRdfConstants.ARG_ITEM_VERSION, true);
    }
    
    // -----------------------------------------------------------------------
    
    /**
     * Execute the action: look up the tip version of the given item version
     * and store its URI under the defined resource name.
     *
     * @param arguments settings to parameterize the execution of the action.
     * @param console stream for reporting results.
     * @throws PdTestException if a general error occurs, i.e. not an API error
     * @throws ModelUtils.BadStatementException if an argument is malformed
     */
    @Override
    void execute(PdTestActionArguments arguments, PrintStream console) throws PdTestException, ModelUtils.BadStatementException {
        // Only the first item version value is used.
        Uri itemVersionUri = arguments.getResourceValues(PdTestRdfConstants.ARG_ITEM_VERSION, true).get(0);
        String resourceName = arguments.getDefineResourceName(true);
        
        HttpContext oldContext = ThreadContext.get();
        // The admin context is set here and restored in finally, whether or not the call fails.
        ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext()); // impersonate administrator
        
        try {
            ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
            // The input is an item version; the result is the URI of its tip version, which can be
            // a different version.
            Uri tipVersionUri = pdApi.getTipItemVersionUri(ProductDefinitionUtils.getAdminHttpClient(), itemVersionUri);
            // Counted only when the call returns without error.
            accumulateApiStatistics();
            getPdTest().setUriForNamedResource(resourceName, tipVersionUri);
        } catch(ProductDefinitionException e) {
            // Unlike the resource fetch actions, any API error fails the test here; no expected
            // error is checked.
            throw new PdTestException("API reported following error(s):\n" + e.getMessage(), e);
        } finally {
            ThreadContext.set(oldContext); // restore context
        }

    }

}
