/*
 * Interactive debug test that reads an RDF type and an optional security context from standard
 * input, runs a SPARQL select against the JFS query service for subjects of that type and their
 * titles, and prints every binding of every result. runTest builds the query and prints the
 * results. executeSparqlSelectQuery sends the first request, retrying while the index lags behind,
 * and then follows next-page links. getQueryResultsFromResponse parses one page into a list shared
 * across all pages and returns the URL to request next.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.client.methods.JfsSparqlQuery;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResultsFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * This runs a query on the JazzFS index.
 *
 * <p>
 * The query is:<br>
 *   SELECT ?subject ?title WHERE {<br>
 *      ?subject a &lt;rdfType&gt; .<br>
 *      ?subject &lt;http://purl.org/dc/terms/title&gt; ?title }<br>
 */
public class QueryResource implements DebugTest
{

    /**
     * @see com.ibm.relm.productdefapi.service.debug.DebugTest#runTest()
     */
    @Override
    public void runTest() throws ProductDefinitionException, IOException
    {
        // Only ProductDefinitionInternalException and IOException are printed before being
        // rethrown; any other ProductDefinitionException reaches the caller without a message on
        // stderr.
        try
        {
            System.out.print("RDF type? ");
            String rdfType = DebugUtils.readLine();

            JazzHttpClient httpClient = RELMConfig.sharedHttpClient();
            HttpContext httpContext = new BasicHttpContext(ThreadContext.get());
            // The typed RDF type is placed between angle brackets exactly as entered, so it must
            // be a full IRI for the query to match anything.
            String query = "SELECT ?subject ?title WHERE {\n"+
                "    ?subject a <"+rdfType+"> .\n" +
                "    ?subject <http://purl.org/dc/terms/title> ?title }";
            System.out.print("Security context? ");
            String securityContext = DebugUtils.readLine();
            // A blank or whitespace-only answer becomes null, which makes the query run as the
            // logged-in user.
            if (securityContext.trim().isEmpty())
                securityContext = null;
            // Returns all pages of results merged into one list, in the order the pages arrived.
            List<QueryResult> queryResults = executeSparqlSelectQuery(httpClient, httpContext, query, securityContext);
            if (queryResults.isEmpty())
            {
                System.out.println("No query results.");
                return;
            }
            // Each result prints its bindings keyed by variable name; for this query the keys
            // should be subject and title.
            for (QueryResult qres : queryResults)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("Bindings:\n");
                Map<String, QueryResult.Binding> binding = qres.getBindings();
                for (Map.Entry<String, QueryResult.Binding> entry : binding.entrySet())
                {
                    sb.append("    key=").append(entry.getKey()).append('\n');
                    QueryResult.Binding b = entry.getValue();
                    sb.append("        name=").append(b.getName()).append('\n');
                    sb.append("        type=").append(b.getType().toString()).append('\n');
                    sb.append("        value=").append(b.getValue()).append('\n');
                    String datatype = b.getDataType();
                    // The datatype line is printed only when the binding carries one, for example
                    // for a typed literal.
                    if (datatype != null)
                    {
                        sb.append("        datatype=").append(datatype).append('\n');
                    }
                }
                System.out.print(sb.toString());
            }
        }
        catch (ProductDefinitionInternalException ex)
        {
            // The message is printed, and the same exception is rethrown so the caller still sees
            // the failure.
            System.err.println(ex.getMessage());
            throw ex;
        }
        catch (IOException e)
        {
            System.err.println(e.getMessage());
            throw e;
        }
    }

    /**
     * Execute a SPARQL query.
     *
     * <p>This call handles processing multiple pages of results.  Note that while the method returns a list of all of 
     * the query results, the query results are processed page by page so the InputStream objects do not need to 
     * accumulate multiple pages of content.</p>
     *
     * @param sparqlQuery The query string.
     * @param jfsContext  The jfs security context or null to use the logged in user.
     * 
     * @return A list of query results.
     * @throws ProductDefinitionException
     */
    private static List<QueryResult> executeSparqlSelectQuery(HttpClient httpClient, HttpContext httpContext, String sparqlQuery,
        String jfsContext) throws ProductDefinitionException
    {
        // We need to allow the indexer to catch up, but we don't want to wait forever
        long maxQueryWaitMSForIndexer = 30000; // 30 seconds
        // Filled by getQueryResultsFromResponse once for each page, including the first.
        List<QueryResult> queryResults = new ArrayList<QueryResult>();

        String queryServiceURL = ProductDefinitionUtils.getJfsServices().getQueryServiceUrl();
        // The current time sent as If-Modified-Since lets the server answer 412 until its index
        // has caught up to this moment, which the retry loop below waits out.
        String lastModifiedDateStr = ProductDefinitionUtils.getRfc1123DateString(new Date());

        try
        {
            JfsSparqlQuery get = new JfsSparqlQuery(queryServiceURL, sparqlQuery, jfsContext, 0);
            get.setHeader("If-Modified-Since", lastModifiedDateStr);

                // Taken once before the retry loop, so the 30 second limit covers all retries
                // together, not each single attempt.
                long requestTimeStampMS = System.currentTimeMillis();
                HttpResponse response = null;
                String nextResult = null;
                int statusCode = 0;
                try
                {
                    // Repeats the same request until a 200 arrives. A 412 waits one second and
                    // retries; any other status throws.
                    do
                    {
                        response = httpClient.execute(get, httpContext);
                        statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode == 412)
                        { // Precondition failed
                              // we need to wait a bit for the indexing to catchup
                            long waitTimeMS = System.currentTimeMillis() - requestTimeStampMS;
                            // With one-second sleeps, the exception comes on the first 412 seen
                            // after more than 30000 ms in total; for example, at 30500 ms the
                            // error carries "30500".
                            if (waitTimeMS > maxQueryWaitMSForIndexer)
                            { // We waited too long...
                                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.QUERY_INDEXER_TOOK_TOO_LONG,
                                    Long.toString(waitTimeMS)));
                            }
                            
                            // let's sleep a bit
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException ex)
                            {
                                Thread.currentThread().interrupt();
                                throw new ProductDefinitionInternalException(ex);
                            }
                            get.removeHeaders("Authorization");
                            // The body of the 412 reply is consumed so the connection can be
                            // reused by the next execute on the same request.
                            ProductDefinitionUtils.consumeEntity(response);
                        }
                        else if (statusCode != 200)
                        {
                            System.err.println("Query failed: " + HttpStatusUtils.getStatusLineDetails(response.getStatusLine()));
                            HttpEntity entity = response.getEntity();
                            if (entity != null)
                            {
                                System.err.println(EntityUtils.toString(entity));
                            }
                            // The error carries the request and the response so the failure can be
                            // logged with both; the body has already been printed above when
                            // present.
                            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, 
                                "query \""+sparqlQuery+"\" failed\n",
                                get, response));
                        }
                    }
                    while (statusCode != 200);
                    // Reached only after a 200, so the first page is parsed from a successful
                    // response.
                    nextResult = getQueryResultsFromResponse(response, queryResults);
                }
                catch (Throwable ex)
                {
                    // Domain exceptions pass through unchanged; anything else, including runtime
                    // errors, is wrapped in ProductDefinitionInternalException.
                    if (ex instanceof ProductDefinitionException)
                        throw (ProductDefinitionException) ex;
                    throw new ProductDefinitionInternalException(ex);
                }
                finally
                {
                    // Runs on success and on failure, so the response is released whichever way
                    // the block ends.
                    ProductDefinitionUtils.consumeEntity(response);
                }
                
            // Later pages are plain GETs with no If-Modified-Since header and no 412 retry, so any
            // status other than 200 ends the whole query with an exception.
            while (nextResult != null)
            {
                // new results, loop until no more
                HttpGet gnr = new HttpGet(nextResult);
                response = null;
                try
                {
                    response = httpClient.execute(gnr, httpContext);
                    if (response.getStatusLine().getStatusCode() == 200)
                    {
                        nextResult = getQueryResultsFromResponse(response, queryResults);
                    }
                    else
                    {
                            throw new ProductDefinitionInternalException(
                              new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "query \""+sparqlQuery+"\" failed",
                                          gnr, response));
                    }
                }
                finally
                {
                    // Releases each page's response before the next page's URL is requested.
                    ProductDefinitionUtils.consumeEntity(response);
                }
            }
            return queryResults;      
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ProductDefinitionInternalException(e);
        }
        catch (URISyntaxException e)
        {
            throw new ProductDefinitionInternalException(e);
        }
        catch (IOException e)
        {
            // IOException from any page request, including the later pages, ends up wrapped here.
            throw new ProductDefinitionInternalException(e);
        }
    }

    /**
     * Add the query results from the HTTPResponse.
     *
     * @param httpResult    The HTTPResponse.
     * @param queryResults  The list of results to add to.
     *
     * @return A the URI for the next block of query results. May be null.
     *
     * @throws ProductDefinitionException
     */
    private static String getQueryResultsFromResponse(HttpResponse httpResult, List<QueryResult> queryResults)
        throws ProductDefinitionException {
        // Both are kept outside the try so that the finally block can release whichever of them
        // was created.
        InputStream responseStream = null;
        IQueryResults qres = null;
        try {
            responseStream = httpResult.getEntity().getContent();
            // Parses the stream as index query results; iterating them below adds every row of
            // this page to the caller's list.
            qres = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, responseStream);
            // Get the query results.
            for (QueryResult result : qres) {
                queryResults.add(result);
            }
            // Get the next link if there is one.
            String nextLink = qres.getLink(IQueryResults.LinkType.NEXT);
            // A missing next link means this was the last page, which ends the paging loop in
            // executeSparqlSelectQuery.
            if (null == nextLink) {
                return null;
            }
            try
            {
                java.net.URI nextLinkURI = new URI(nextLink);
                String query = nextLinkURI.getQuery();
                // Only the query string of the next link is kept and appended to the configured
                // query service URL, so a link whose query string is page=2 becomes the service
                // URL followed by ?page=2, whatever host or path the link named.
                return ProductDefinitionUtils.getJfsServices().getQueryServiceUrl() + "?" + query;
            }
            catch (URISyntaxException ex)
            {
                throw new ProductDefinitionInternalException(ex);
            }
        }
        catch (IllegalStateException | IOException ex) {
            // Failures to obtain or read the response content are wrapped as domain exceptions.
            throw new ProductDefinitionInternalException(ex);
        }
        finally {
            // The parser is terminated and the stream is closed even when parsing fails; an
            // IOException raised by close is ignored so that it cannot hide the original outcome.
            if (qres != null)
                qres.terminate();
            if (responseStream != null) {
                try {
                    responseStream.close();
                }
                catch (IOException e) {
                }
            }
        }
    }


}
