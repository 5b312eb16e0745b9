package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ItemVersionResource;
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
 * Wrapper to handle 'GET item for item version'.
 */
class PdTestGetItemUriAction extends PdTestAction {
    
    PdTestGetItemUriAction() {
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
        // Both arguments are required because execute reads them with the same required flags.
        arguments.getDefineResourceName(true);
        arguments.validateArgument(PdTestRdfConstants.ARG_ITEM_VERSION, true);
    }
    
    // -----------------------------------------------------------------------
    
    /**
     * Execute the action: look up the item of the given item version and
     * store its URI under the defined resource name.
     *
     * @param arguments settings to parameterize the execution of the action.
     * @param console stream for reporting results.
     * @throws PdTestException if a general error occurs, i.e. not an API error
     * @throws ModelUtils.BadStatementException if an argument is malformed
     */
    @Override
    void execute(PdTestActionArguments arguments, PrintStream console) throws PdTestException, ModelUtils.BadStatementException {
        // Only the first item version value is used; any further values are ignored.
        Uri itemVersionUri = arguments.getResourceValues(PdTestRdfConstants.ARG_ITEM_VERSION, true).get(0);
        String name = arguments.getDefineResourceName(true);
        
        // Saved before impersonating so that finally can restore it even when the API call fails.
        HttpContext oldContext = ThreadContext.get();
        ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext()); // impersonate administrator
        
        try {
            ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
            // Uses the admin client to match the admin thread context set above.
            ItemVersionResource itemVersionResource = pdApi.getResource(ProductDefinitionUtils.getAdminHttpClient(), itemVersionUri, ItemVersionResource.class);
            Uri itemUri = itemVersionResource.getItemUri();
            // The item's URI is stored, not the version's. Later actions can reference it by this
            // name, e.g. as a $(name) query placeholder.
            getPdTest().setUriForNamedResource(name, itemUri);
        } catch(ProductDefinitionException e) {
            // Any API error fails the test; no expected-error check is made here.
            throw new PdTestException("API reported following error(s):\n" + e.getMessage(), e);
        } finally {
            ThreadContext.set(oldContext); // restore context
        }

    }


}
