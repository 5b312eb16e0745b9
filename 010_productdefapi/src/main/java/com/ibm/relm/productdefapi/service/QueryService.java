/*
 * Serves the productdef/query endpoint, which runs a SPARQL SELECT or DESCRIBE query posted by a
 * JFS admin user. GET only returns a usage message. POST reads the request body as query text and
 * parses it with Jena to find its type. A SELECT produces a plain-text listing of every binding,
 * followed by the API monitor report. A DESCRIBE returns the resulting RDF model as the response
 * entity, and any other query type is rejected with 400. While the query runs, the shared Jazz
 * HTTP client is installed in ProductDefinitionUtils and the thread context is saved; the outer
 * finally blocks clear the client, restore the context and consume the request entity on every
 * exit.
 */
package com.ibm.relm.productdefapi.service;

import java.nio.charset.UnsupportedCharsetException;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.internal.ApiMonitor;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * This service accepts a product definition SPARQL query (SELECT or DESCRIBE only)
 * and executes it.
 */
public class QueryService extends RmpsFrontService {

    /**
     * Constructs the instance, registering the services that it provides.
     */
    public QueryService() {
        // GET and POST share the same path, so the HTTP method alone chooses between the usage
        // text and query execution.
        registerRmpsService(RmpsFrontService.Method.GET, new String[]{"productdef", "query"});
        registerRmpsService(RmpsFrontService.Method.POST, new String[]{"productdef", "query"});
    }

    /** {@inheritDoc} */
    protected void rmpsGet(final HttpRequest request, final HttpResponse response) throws RmpsRuntimeException {
        try {
            response.setStatusCode(org.apache.http.HttpStatus.SC_OK);
            response.setEntity(new StringEntity(
                    "Query service is available.\nUse POST with a sparql SELECT or DESCRIBE query as contents."));
        } catch (UnsupportedEncodingException exception) {
            // The StringEntity constructor declares UnsupportedEncodingException, so it is wrapped
            // here as the service's runtime exception.
            throw new RmpsRuntimeException(exception);
        } finally {
            // Consuming the entity in finally frees the request body whether or not the response
            // was built.
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    /** {@inheritDoc} */
    protected void rmpsPost(
            final HttpRequest request,
            final HttpResponse response)
            throws RmpsRuntimeException {

        try {
            // The admin check comes before any shared state is touched, so if it throws, neither
            // the client nor the thread context needs restoring.
            checkForJfsAdminUser(request);

            // The saved context is put back in the outer finally, undoing any change the query
            // helpers make to the thread's context.
            HttpContext oldContext = ThreadContext.get();
            JazzHttpClient jazzHttpClient = RELMConfig.getInstance().getJazzHttpClient();
            // The SPARQL helpers read the client set here; the outer finally resets it to null so
            // it does not outlive this request.
            ProductDefinitionUtils.setHttpClient(jazzHttpClient);

            try {
                // The monitor covers query parsing and execution; for a SELECT, its report is
                // appended after the bindings.
                ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(jazzHttpClient, "QueryService.rmpsPost", null);
                StringBuilder report = null;
                try {
                    // Extract the query text
                    HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest)request;
                    String queryString = EntityUtils.toString(entityEnclosingRequest.getEntity());
                    Query query = QueryFactory.create(queryString, "");
                    if (query.isSelectType()) {
                        report = executeSelect(queryString);
                    } else if (query.isDescribeType()) {
                        executeDescribe(queryString, response);
                    } else {
                        // Any other query form, such as CONSTRUCT or ASK, is reported to the
                        // client as a bad request.
                        throw new RmpsRuntimeException(org.apache.http.HttpStatus.SC_BAD_REQUEST, "Query is neither a SELECT nor a DESCRIBE.");
                    }
                } finally {
                    // The operation is finalized before its report is read, so the report reflects
                    // the completed operation.
                    ProductDefinitionUtils.finalizeApiOperation();
                    // The report is null for a DESCRIBE or when the SELECT threw, so only a
                    // completed SELECT gets a text entity here.
                    if (report != null) {
                        report.append('\n');
                        report.append(apiMonitor.getReport(true));
                        try {
                            response.setEntity(new StringEntity(report.toString(), "UTF-8"));
                        } catch (UnsupportedCharsetException exception) {
                            // Don't know why the encoding would be unsupported, so this is unlikely to happen.
                            // Since the report is just informational, let the request succeed anyway.
                        }
                    }
                    response.setStatusCode(org.apache.http.HttpStatus.SC_OK);
                }
            } catch (ProductDefinitionException exception) {
                // If the error carries a status line from an internal HTTP call, that status code
                // and the message go to the client; otherwise the exception is wrapped whole.
                StatusLine statusLine = exception.getStatusLineForFirstInternalError();
                if (statusLine == null) {
                    throw new RmpsRuntimeException(exception);
                }
                throw new RmpsRuntimeException(statusLine.getStatusCode(), exception.getMessage());
            } catch (IOException exception) {
                // IOException comes from reading the request body.
                throw new RmpsRuntimeException(exception);
            } finally {
                ThreadContext.set(oldContext);
                ProductDefinitionUtils.setHttpClient(null);
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    /**
     * Executes the supplied SPARQL SELECT query and returns a report on the execution.
     * @param queryString supplies the query
     * @return a report on the SPARQL query execution
     * @throws ProductDefinitionException on error
     */
    private StringBuilder executeSelect(String queryString) throws ProductDefinitionException {
        //---- SPARQL SELECT ----
        StringBuilder report = new StringBuilder();
        List<QueryResult> queryResult =
                ProductDefinitionUtils.executeSparqlSelectQuery("QueryService posted query", queryString);
        // Each QueryResult yields one "Bindings:" block. For example, a row with x bound to a
        // typed literal prints key=x, then indented name, type, value and datatype lines.
        for (QueryResult result : queryResult) {
            report.append("Bindings:\n");
            for (Map.Entry<String, QueryResult.Binding> entry : result.getBindings().entrySet()) {
                report.append("    key=").append(entry.getKey()).append('\n');
                QueryResult.Binding binding = entry.getValue();
                report.append("        name=").append(binding.getName()).append('\n');
                report.append("        type=").append(binding.getType().toString()).append('\n');
                report.append("        value=").append(binding.getValue()).append('\n');
                String datatype = binding.getDataType();
                // The datatype line appears only when the binding has a datatype, so a URI binding
                // prints four lines and a typed literal prints five.
                if (datatype != null) {
                    report.append("        datatype=").append(datatype).append('\n');
                }
            }
        }
        return report;
    }

    /**
     * Executes the supplied SPARQL DESCRIBE query and sets response attributes
     * to reflect the contents of the result.
     * @param queryString supplies the query
     * @param response supplies the response for return
     * @throws ProductDefinitionException on error
     */
    private void executeDescribe(String queryString, HttpResponse response) throws ProductDefinitionException {
        //---- SPARQL DESCRIBE ----
        try {
            // The same label as the SELECT path identifies this query to the helper.
            Model model = ProductDefinitionUtils.executeSparqlDescribeQuery("QueryService posted query", queryString);
            // The model is wrapped with an empty base URI and the application/rdf+xml media type.
            // An IOException from this step becomes an internal ProductDefinitionException, which
            // rmpsPost maps to a status code.
            response.setEntity(new RdfJsonEntity(model, "", "application/rdf+xml", null));
            response.setStatusCode(org.apache.http.HttpStatus.SC_OK);
        } catch (IOException exception) {
            throw new ProductDefinitionInternalException(exception);
        }
    }
}
