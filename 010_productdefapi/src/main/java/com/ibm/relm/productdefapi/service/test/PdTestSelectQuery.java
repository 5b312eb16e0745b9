/*
 * Runs a SPARQL SELECT query from the test arguments and fails the test unless its solutions equal
 * the expected solutions described in the test model. The query first has its keywords expanded by
 * the inherited expandKeywords. Expected solutions are built from ARG_BINDING resources before the
 * thread is switched to the admin HTTP context and client. The finally block then restores the
 * previous context and clears the client. The comparison uses sets, so solution order and
 * duplicate solutions do not count.
 */
package com.ibm.relm.productdefapi.service.test;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.protocol.HttpContext;

class PdTestSelectQuery
extends PdTestDescribeQueryAction
{
  /**
   * getQuery is called only for its check with the flag set to true, and the returned query is
   * discarded.
   */
  @Override
  void validate(PdTestActionArguments actionArgs)
  throws PdTestException, ModelUtils.BadStatementException
  {
    // Require query argument
    actionArgs.getQuery(true);
  }

  @Override
  void execute(PdTestActionArguments actionArgs, PrintStream resultsStream)
    throws PdTestException, ModelUtils.BadStatementException
  {
    String query = actionArgs.getQuery(true);
    String expandedQuery = expandKeywords(query);
    String message = actionArgs.getMessage(false);
    
    // The expected results are built before the context switch, so malformed binding arguments
    // fail without touching the thread context.
    Set<QueryResult> expectedQueryResults = getExpectedQueryResults(actionArgs);
    
    // The caller's context is saved here so that the finally block can put it back.
    HttpContext oldContext = ThreadContext.get();
    ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
    ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
    
    try
    {
      // Execute the SPARQL SELECT query and get the result set
      Set<QueryResult> querySolutionSet = new HashSet<QueryResult>(
          ProductDefinitionUtils.executeSparqlSelectQuery("Functional test query", expandedQuery));
      
      if (!querySolutionSet.equals(expectedQueryResults))
      {
        StringBuilder messageBuilder = new StringBuilder();
        
        // An optional user message leads the failure text, followed by both result sets for
        // comparison.
        if (message != null)
          messageBuilder.append(message).append('\n');
        
        messageBuilder.append("Query results do not match expected results.\n");
        messageBuilder.append("Expected results:\n");
        messageBuilder.append(queryResultsToString(expectedQueryResults));
        messageBuilder.append("Actual results:\n");
        messageBuilder.append(queryResultsToString(querySolutionSet));
        
        throw new PdTestException( messageBuilder.toString() );
      }
    }
    catch (ProductDefinitionException e)
    {
      // Query errors are rethrown as test failures with the original exception as the cause.
      throw new PdTestException(e);
    }
    finally
    {
      ThreadContext.set(oldContext);
      // The HTTP client is set to null rather than restored to any earlier value.
      ProductDefinitionUtils.setHttpClient(null);
    }
  }
  
  /**
   * Formats the results as one header per solution with indented name=value lines. For example, a
   * solution binding x produces "    Query solution:" and then "        x=" followed by the
   * binding's toString.
   */
  private String queryResultsToString(Collection<QueryResult> queryResults)
  {
    StringBuilder builder = new StringBuilder();
    
    for (QueryResult queryResult : queryResults)
    {
      builder.append("    Query solution:\n");
      
      for (Map.Entry<String, QueryResult.Binding> entry : queryResult.getBindings().entrySet())
      {
        builder.append("        ").append( entry.getKey() ).append('=');
        builder.append( entry.getValue().toString() ).append('\n');
      }
    }
    
    return builder.toString();
  }
  
  private Set<QueryResult> getExpectedQueryResults(
                                        PdTestActionArguments actionArgs)
    throws PdTestException, ModelUtils.BadStatementException
  {
    Set<QueryResult> expectedQueryResults = new HashSet<QueryResult>();
    
    for (Resource querySolutionResource : actionArgs.getQuerySolutions())
    {
      QueryResult queryResult = new QueryResult();
      
      List<Resource> bindingResources =
          ModelUtils.getResourcesForSubjectAndPredicate(getModel(), querySolutionResource,
                     PdTestRdfConstants.ARG_BINDING.asProperty(), false);
      
      for (Resource bindingResource : bindingResources)
      {
        // The variable name comes from the binding's dcterms:title, which is requested as
        // required.
        String variableName =
            ModelUtils.getLiteralStringForSubjectAndPredicate(getModel(),
                       bindingResource, RdfConstants.DCTERMS_TITLE.asProperty(), true);
        Literal literal = ModelUtils.getLiteralForSubjectAndPredicate(getModel(),
                            bindingResource, PdTestRdfConstants.ARG_LITERAL.asProperty(), false);
        List<Uri> resourceUris = actionArgs.getResourceValues(bindingResource,
                                              PdTestRdfConstants.ARG_RESOURCE, false);
        
        // Each binding must have exactly one value, either a literal or a single resource; each of
        // the three checks rejects one way of breaking this.
        if (literal == null && resourceUris.isEmpty())
          throw new PdTestException("A binding must either have a literal or a resource");
        
        if (literal != null && !resourceUris.isEmpty())
          throw new PdTestException("A binding cannot have both a literal and a resource");
        
        if (resourceUris.size() > 1)
          throw new PdTestException("A binding cannot have more than one resource");
        
        QueryResult.Binding binding = new QueryResult.Binding(variableName);
        
        if (literal != null)
        {
          binding.setType(QueryResult.BindingType.LITERAL);
          binding.setValue( literal.getString() );
          // The datatype URI is copied too, so a literal whose datatype differs from the actual
          // result does not match.
          binding.setDataType( literal.getDatatypeURI() );
          
          String language = literal.getLanguage();
          
          // A language tag is set only when it is non-empty, so plain literals keep no language.
          if (language != null && !language.isEmpty())
            binding.setLang(language);
        }
        else
        {
          binding.setType(QueryResult.BindingType.URI);
          binding.setValue( resourceUris.get(0).asUriString() );
        }
        
        queryResult.addBinding(binding);
      }
      
      // Solutions that compare equal collapse into one entry in the set.
      expectedQueryResults.add(queryResult);
    }
    
    return expectedQueryResults;
  }
}
