package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.io.PrintStream;
import java.util.List;

import org.apache.http.protocol.HttpContext;

/**
 * Wrapper to handle 'GET part of view for item version'.
 */
class PdTestGetPartUriAction extends PdTestAction {
    
    PdTestGetPartUriAction() {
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
        // All three are required because execute reads each of them with the required flag.
        arguments.getDefineResourceName(true);
        arguments.validateArgument(PdTestRdfConstants.ARG_RESOURCE, true);
        arguments.validateArgument(PdTestRdfConstants.ARG_ITEM_VERSION, true);
    }
    
    // -----------------------------------------------------------------------
    
    /**
     * Execute the action: find the part of the given view that binds any
     * version of the given item version's item and store its URI under the
     * defined resource name.
     *
     * @param arguments settings to parameterize the execution of the action.
     * @param console stream for reporting results.
     * @throws PdTestException if a general error occurs, i.e. not an API error
     * @throws ModelUtils.BadStatementException if an argument is malformed
     */
    @Override
    void execute(PdTestActionArguments arguments, PrintStream console) throws PdTestException, ModelUtils.BadStatementException {
        Uri viewUri = arguments.getResourceValues(PdTestRdfConstants.ARG_RESOURCE, true).get(0);
        Uri itemVersionUri = arguments.getResourceValues(PdTestRdfConstants.ARG_ITEM_VERSION, true).get(0);
        String defineResourceName = arguments.getDefineResourceName(true);
        
        // Finds parts of the view whose item is the item of the given version. With view V and
        // version IV the pattern is: V hasPart ?part, ?part item ?item, IV isVersionOf ?item.
        String sparqlQuery = new StringBuilder("SELECT ?part WHERE {\n")
                .append(viewUri.asSparqlTerm()).append(" ")
                    .append(RdfConstants.DCTERMS_HAS_PART.asSparqlTerm()).append(" ?part .\n")
                .append("?part ").append(RdfConstants.PD_ITEM.asSparqlTerm()).append(" ?item .\n")
                .append(itemVersionUri.asSparqlTerm()).append(" ").append(RdfConstants.DCTERMS_IS_VERSION_OF.asSparqlTerm()).append(" ?item }")
                .toString();
        
        HttpContext oldContext = ThreadContext.get();
        ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext()); // impersonate administrator
        // The admin client is installed for the query helper and set to null in finally, not
        // restored.
        ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
        
        try {
            List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery("Part for view matching item", sparqlQuery);
            // No matching row is a test failure, and the message names both URIs.
            if( queryResults.isEmpty() ) {
                throw new PdTestException(new StringBuilder("No part was found for view ").append(viewUri.asUriString())
                        .append(" binding any version of item version ").append(itemVersionUri.asUriString()).toString());
            }
            // If several parts match, only the first row is used. The key "part" must match the
            // ?part variable in the query.
            QueryResult.Binding viewBinding = queryResults.get(0).getBindings().get("part");
            Uri partUri = new Uri(viewBinding.getValue());
            getPdTest().setUriForNamedResource(defineResourceName, partUri);
        } catch(ProductDefinitionException e) {
            throw new PdTestException("API reported following error(s):\n" + e.getMessage(), e);
        } finally {
            ThreadContext.set(oldContext); // restore context
            ProductDefinitionUtils.setHttpClient(null);
        }

    }


}
