package com.ibm.relm.productdefapi.service.test;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.PrintStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.protocol.HttpContext;

/**
 * Wrapper to handle the execution of a SPARQL DESCRIBE query.
 */
class PdTestDescribeQueryAction extends PdTestAction {
    
    /**
     * Constructor.
     */
    PdTestDescribeQueryAction() {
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
        // A query and the name of the model receiving the results are required.
        arguments.getQuery(true);
        // Both are required here because execute reads them again with the same flags and relies
        // on them being present.
        arguments.getDefineModelName(true);
    }

    // -----------------------------------------------------------------------
    
    /**
     * Execute the action: run the DESCRIBE query as administrator and store
     * the resulting model under the defined model name.
     *
     * @param arguments settings to parameterize the execution of the action.
     * @param console stream for reporting results.
     * @throws PdTestException if a general error occurs, i.e. not an API error
     * @throws ModelUtils.BadStatementException if an argument is malformed
     */
    @Override
    void execute(PdTestActionArguments arguments, PrintStream console) throws PdTestException, ModelUtils.BadStatementException {
        String singleStringQuery = arguments.getQuery(true);
        String modelName = arguments.getDefineModelName(true);
        // Placeholders are expanded before the thread context is switched, so an undefined
        // resource name fails without touching the context.
        String expandedQuery = expandKeywords(singleStringQuery);
        
        // Saved so the caller's context is put back in finally, whether the query succeeds or
        // fails.
        HttpContext oldContext = ThreadContext.get();
        ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
        // The admin client is installed for the query helper. Afterwards it is set to null, not to
        // any earlier client.
        ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
        try {
            Model queryResults = ProductDefinitionUtils.executeSparqlDescribeQuery("Functional test query", expandedQuery);
            getPdTest().setModelForName(modelName, queryResults );
        } catch (ProductDefinitionException e) {
            // API errors become test failures; the finally block still runs.
            throw new PdTestException(e);
        } finally {
            ThreadContext.set(oldContext);
            ProductDefinitionUtils.setHttpClient(null);
        }    

    }

    // -----------------------------------------------------------------------

    /**
     * Process a SPARQL query by replacing {@code $(resourceName)} with the URI
     * of the resource named {@code resourceName}, for example
     * {@code $(#root)}: <br>
     * <pre><code> CONSTRUCT
     * { $(#root) ?g ?h . ?h ?i ?j . ?j ?k ?l . } WHERE { $(#root) ?g ?h .
     * OPTIONAL ... </code></pre>
     * {@code $(PREFIXES)} is replaced with PREFIX declarations for all known
     * namespaces. It is an error if no resource is defined in the given test
     * context under {@code resourceName} (that is, a preceding action has not
     * been executed).
     *
     * @param   query source
     *
     * @return   An updated query to be executed.
     * @throws PdTestException if a referenced resource name is not defined
     */
    String expandKeywords(String query) throws PdTestException {
        StringBuilder updatedQuery = new StringBuilder();

        // Matches $(...) with no nested parentheses. Group 1 is the inner text, e.g. "$(#root)"
        // gives "#root".
        Pattern pattern = Pattern.compile("\\$\\((([^()]+))\\)");
        Matcher matcher = pattern.matcher(query);
        // Text between matches is copied verbatim. For example, "A $(x) B" appends "A ", then the
        // term for x, then " B".
        int endOfLastMatch = 0;
        while( matcher.find() ) {
            int start = matcher.start();
            updatedQuery.append(query.substring(endOfLastMatch, start));
            
            String resourceName = matcher.group(1);
            // Exact, case-sensitive match. Every other name is treated as a resource name.
            if( resourceName.equals("PREFIXES") ){
                for(Map.Entry<String, String> entry : ProductDefinitionProperties.getNamespacesMap().entrySet()) {
                    updatedQuery.append("PREFIX ").append(entry.getKey()).append(": <");
                    updatedQuery.append(entry.getValue()).append(">\n");
                }
            } else {
                // Names are bound by earlier actions, e.g. the item URI stored by the get-item
                // action.
                Uri uri = getPdTest().getUriForNamedResource(resourceName);
                if( uri == null ) {
                    throw new PdTestException("Argument "+PdTestRdfConstants.ARG_QUERY.asUriString()+" is referencing a resource name of \"" + resourceName + "\" but that resource has not been defined by a previous action.");
                }
                updatedQuery.append(uri.asSparqlTerm());
            }
            endOfLastMatch = matcher.end();
        }
        // Appends any trailing text. A query with no placeholders comes back unchanged.
        if( endOfLastMatch < query.length() ) {
            updatedQuery.append(query.substring(endOfLastMatch));
        }

        return updatedQuery.toString();
    }

}
