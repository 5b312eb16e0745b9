/*
 * Runs one SPARQL SELECT through the LQE services inside an API monitor operation and prints every
 * variable binding of every solution. The query returns, for each subject typed as a product
 * definition item that has a title, the named graph holding it and that title. A matching item
 * with one title yields one solution with a graph value and a title value.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.internal.ApiMonitor;
import com.ibm.relm.productdefapi.internal.ILqeServices;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;
import java.util.Iterator;

/**
 * Tests execution of a SPARQL query against the Lifecycle Query Engine.
 */
class LqeQueryTest
    implements DebugTest
{
    @Override
    public void runTest()
        throws ProductDefinitionException, IOException
    {
        // Get the LQE connector
        ILqeServices lqeServices = ProductDefinitionUtils.getLqeServices();

        // Register the operation with the API monitor
        ApiMonitor apiMonitor = ProductDefinitionUtils.getApiMonitor();
        // Started before the try so that endApiOperation in finally pairs with it, even when
        // building or running the query throws.
        apiMonitor.startApiOperation("lqetest", null);
        try
        {
            // Construct a query and execute it
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ?graph ?title WHERE {\n");
            builder.append("    GRAPH ?graph {\n");
            builder.append("        ?subject a ").append(RdfConstants.PD_RDF_TYPE_ITEM.asSparqlTerm());
            builder.append(" .\n");
            builder.append("        ?subject ").append(RdfConstants.DCTERMS_TITLE.asSparqlTerm());
            builder.append(" ?title\n");
            builder.append("    }\n");
            builder.append("}");

            // Solutions are read one at a time with hasNext and nextSolution; each prints a header
            // line and then one name=value line per variable it reports.
            ResultSet resultSet = lqeServices.executeSparqlSelectQuery("custom", builder.toString());
            while (resultSet.hasNext()) {
                System.out.println("Query solution:");
                QuerySolution querySolution = resultSet.nextSolution();
                Iterator<String> varNames = querySolution.varNames();
                while (varNames.hasNext())
                {
                    String varName = varNames.next();
                    System.out.println("    " + varName + "=" + querySolution.get(varName));
                }
            }
        } finally {
            apiMonitor.endApiOperation();
        }
    }
}
