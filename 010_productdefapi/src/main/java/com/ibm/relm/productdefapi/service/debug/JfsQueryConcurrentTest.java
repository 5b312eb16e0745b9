/*
 * Stress-tests whether a SPARQL query against the JFS index finds a resource by its newest title
 * while other writers keep the server busy. The main thread creates one test resource and then
 * loops for up to 30 seconds: it queries for the current title, and if the query finds it, it
 * opens a change set, swaps in a fresh title, PUTs the resource and commits. Two
 * ResourceCreatorThread instances run alongside, each creating three resources per change set
 * until asked to stop. Every write response's Last-Modified header feeds the shared IndexerDate,
 * and each query sends that date as If-Modified-Since, retrying on 412 until the index has caught
 * up. All HTTP traffic goes through executeJfsRequest, which needs a ThreadContext set on the
 * calling thread.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.internal.JfsServices;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.client.methods.JfsSparqlQuery;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResultsFactory;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Debug test run through runTest; "restriction" silences Eclipse discouraged-access warnings for
 * the JFS and Apache classes used here.
 */
@SuppressWarnings("restriction")
class JfsQueryConcurrentTest implements DebugTest {
    private final static String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
    private final static String DCTERMS = "http://purl.org/dc/terms/"; //$NON-NLS-1$
    private final static String DCTERMS_TITLE = DCTERMS + "title"; //$NON-NLS-1$
    private final static String RDF_TYPE = RDF + "type";  //$NON-NLS-1$
    private final static String RDF_TYPE_TEST = "http://example.com/type/test";  //$NON-NLS-1$
    /**
     * Empty relative URI used as the subject of every statement in the posted and put models; it
     * is paired with the empty base URI handed to RdfJsonEntity.
     */
    private final static Resource EMPTY_SUBJECT = ResourceFactory.createResource(""); //$NON-NLS-1$
    /**
     * The main loop declares a pass once 30000 ms (30 s) have elapsed without a query that came
     * back empty.
     */
    private final static long MAX_DURATION_MILLIS = 30000L;

    /**
     * The service URLs, client and context below are set at the start of runTest and read by every
     * request helper, including those called from the creator threads.
     */
    private String storageChangeServiceUrl;
    private String queryServiceUrl;
    private HttpClient httpClient;
    /**
     * Parent context for the per-thread contexts the creator threads build, so they share its
     * credentials.
     */
    private HttpContext httpContext;

    /**
     * Shared by the main thread and both creator threads; its methods are synchronized on the
     * instance.
     */
    private IndexerDate jfsIndexerDate = new IndexerDate();
    private Logger logger;
    private Logger serviceCallLogger;
    private String storageAreaUrl;
    /**
     * Written by each query and read only when the failure report is printed.
     */
    private String lastQueryIfModifiedSince;

    @Override
    public void runTest() throws IOException {
        // These assignments must come before any request, because the helpers read the fields and
        // executeJfsRequest fails when no ThreadContext is set on this thread.
        httpClient = ProductDefinitionUtils.getAdminHttpClient();
        httpContext = ProductDefinitionUtils.getAdminHttpContext();
        ThreadContext.set(httpContext);
        JfsServices svcs = ProductDefinitionUtils.getJfsServices();
        storageChangeServiceUrl = svcs.getStorageChangeServiceUrl();
        queryServiceUrl = svcs.getQueryServiceUrl();
        storageAreaUrl = ProductDefinitionUtils.getPdStorageService().getServersideServiceUri().asUriString();

        logger = Logger.getLogger(getClass());
        logger.setLevel(Level.DEBUG);
        // Request and response dumps go to this separate logger; it is switched off here, and
        // raising it to DEBUG turns the dumps in executeJfsRequest on.
        serviceCallLogger = Logger.getLogger(getClass().getName() + ".servicecall"); //$NON-NLS-1$
        serviceCallLogger.setLevel(Level.OFF);

        Model model = ModelFactory.createDefaultModel();

        // The rdf:type triple lets the query restrict matches to test resources, so resources from
        // other sources with equal titles cannot match.
        model.add(EMPTY_SUBJECT, ResourceFactory.createProperty(RDF_TYPE),
                ResourceFactory.createResource(RDF_TYPE_TEST));

        // The title is placed in the model before the first POST, so the first loop pass searches
        // for the title the resource was created with.
        String newTitle = allocateUniqueTitle(model, "main"); //$NON-NLS-1$

        String resourceUri = null;
        try {
            // With a null change set the POST goes straight to the storage area, without a ?change
            // parameter.
            resourceUri = createResource(null, model);
        } catch (TestException exceptionMessage) {
            // Failing to create the resource ends the test before the creator threads are started.
            exceptionMessage.printStackTrace(System.err);
            return;
        }

        System.out.println("\n\nResource to be updated in test=" + resourceUri); //$NON-NLS-1$
        System.out.println("Initial title \"" + newTitle + "\".\n");

        // The creator threads start only after the test resource exists; they add indexing load
        // while the main loop runs.
        ResourceCreatorThread creator1 = new ResourceCreatorThread("ResourceCreator 1"); //$NON-NLS-1$
        ResourceCreatorThread creator2 = new ResourceCreatorThread("ResourceCreator 2"); //$NON-NLS-1$

        creator1.start();
        creator2.start();

        List<String> uriFound = null;
        String changeSetUri;
        String lastPutLastModifiedString = null;
        String updatedDateString = null;
        int numberOfPUTs = 0;
        long startTimeMillis = System.currentTimeMillis();
        long durationMillis;

        try {
            while (true) {

                // Elapsed time is checked before each query, so a pass only means no query came
                // back empty within the 30 s window.
                durationMillis = System.currentTimeMillis() - startTimeMillis;

                if (durationMillis > MAX_DURATION_MILLIS) {
                    // "success"
                    System.out.println("Test passed with " + Integer.toString(numberOfPUTs) + " PUT(s).");
                    break;
                }

                // Searches for the title written by the last committed update, or the initial
                // title on the first pass.
                uriFound = findResourcesWithTitle(newTitle);

                logger.debug("Number of resources found=" + uriFound.size()); //$NON-NLS-1$

                if (uriFound.isEmpty()) {
                    // Prints the last PUT, commit and If-Modified-Since dates to help judge
                    // whether the index had reached the latest write.
                    System.err.println("Query could not find the resource with title " + newTitle);

                    if (lastPutLastModifiedString != null)
                        System.err.println("The last PUT gave a last-modified of \"" + lastPutLastModifiedString
                                + "\"");
                    if (updatedDateString != null)
                        System.err.println("The last COMMIT gave a last-modified of \"" + updatedDateString + "\"");

                    System.err.println("The last query used an if-modified-since of \"" + lastQueryIfModifiedSince
                            + "\"");

                    // Retries up to 29 times, one second apart; for example, a hit on the third
                    // retry prints "After 3 second(s)" and the URIs found.
                    for (int i = 1; i < 30; i++) {
                        waitForMilliseconds(1000);
                        uriFound = findResourcesWithTitle(newTitle);
                        if (!uriFound.isEmpty()) {
                            System.err.println("After " + Integer.toString(i)
                                    + " second(s), query found the resource.");
                            System.err.println("uris=" + uriFound.toString());
                            break;
                        }
                    }

                    // else: "failure"
                    System.err.println("Test failed after " + Integer.toString(numberOfPUTs) + " PUT(s).");
                    break;
                }
                // Each update runs in its own change set: the model gets a new title, is PUT under
                // that change set and is then committed. The commit's Last-Modified moves
                // IndexerDate forward, so the next query waits for the index to reach the commit.
                changeSetUri = createChangeSet();

                newTitle = allocateUniqueTitle(model, "main");

                lastPutLastModifiedString = updateResource(changeSetUri, resourceUri, model);

                updatedDateString = commitChangeSet(changeSetUri);

                System.out.println("Resource updated with new title \"" + newTitle + "\".");
                numberOfPUTs++;
            }
        } catch (TestException exceptionMessage) {
            exceptionMessage.printStackTrace(System.err);
            return;
        } finally {
            // Runs on pass, failure and exception alike; each thread finishes its current cycle
            // before it sees the request.
            creator1.requestStop();
            creator2.requestStop();
        }
    }

    /**
     * The title is spliced unescaped into a quoted literal; titles made by allocateUniqueTitle are
     * a prefix, an underscore and a UUID.
     */
    private List<String> findResourcesWithTitle(String title) throws TestException {
        String sparqlQuery = "SELECT ?subject " + "WHERE {\n" + "   ?subject <" + RDF_TYPE + "> <" + RDF_TYPE_TEST
                + "> .\n" + "   ?subject <" + DCTERMS_TITLE + "> \"" + title + "\" }"; //$NON-NLS-1$
        List<String> uris = new ArrayList<String>();

        List<QueryResult> results = executeSparqlSelectQuery(sparqlQuery);

        for (QueryResult result : results) {
            // Each result row is expected to bind the "subject" variable named in the SELECT
            // clause.
            QueryResult.Binding hit = (QueryResult.Binding) result.getBindings().get("subject"); //$NON-NLS-1$
            String uri = hit.getValue();
            uris.add(uri);
        }

        return uris;
    }

    /**
     * Background writer that keeps creating resources in change sets, adding indexing load while
     * the main thread updates and queries its resource.
     */
    private class ResourceCreatorThread extends Thread {
        /**
         * Volatile so a stop request made by the main thread is seen by the loop in run.
         */
        private volatile boolean stopRequested = false;

        ResourceCreatorThread(String threadName) {
            super(threadName);
        }

        public void run() {
            logger.debug("Thread " + getName() + " starting..."); //$NON-NLS-1$

            /* Use the same user credentials as the main test thread */
            BasicHttpContext threadContext = new BasicHttpContext(httpContext);
            ThreadContext.set(threadContext);

            Model updateModel;

            try {
                // One cycle opens a change set, creates three resources with fresh titles and
                // commits; the stop flag is checked only between cycles.
                while (!stopRequested) {
                    String changeSetUri = createChangeSet();

                    // A fresh model per cycle; within a cycle the same model is reused, because
                    // allocateUniqueTitle replaces its title triple in place.
                    updateModel = ModelFactory.createDefaultModel();
                    updateModel.add(EMPTY_SUBJECT, ResourceFactory.createProperty(RDF_TYPE),
                            ResourceFactory.createResource(RDF_TYPE_TEST));

                    // The returned title is not needed, since these resources exist only to add
                    // load.
                    allocateUniqueTitle(updateModel, getName());
                    createResource(changeSetUri, updateModel);

                    allocateUniqueTitle(updateModel, getName());
                    createResource(changeSetUri, updateModel);

                    allocateUniqueTitle(updateModel, getName());
                    createResource(changeSetUri, updateModel);

                    commitChangeSet(changeSetUri);
                }
            } catch (TestException testException) {
                testException.printStackTrace(System.err);
                System.err.println("Thread " + getName() + " ending due to error.");
            }

            logger.debug("Thread " + getName() + " completed."); //$NON-NLS-1$
        }

        void requestStop() {
            stopRequested = true;
        }
    }

    /**
     * Mutates the model in place so that the empty subject has exactly one dcterms:title. For
     * example, prefix "main" yields "main_" followed by a random 36-character UUID, and any
     * earlier title triple is removed first.
     */
    private String allocateUniqueTitle(Model model, String prefix) {
        Property titleProperty = ResourceFactory.createProperty(DCTERMS_TITLE);

        removeStatements(model, EMPTY_SUBJECT, titleProperty);
        String newTitle = prefix + "_" + UUID.randomUUID().toString(); //$NON-NLS-1$
        model.add(EMPTY_SUBJECT, titleProperty, newTitle);

        return newTitle;
    }

    /**
     * POSTs the model to the storage area and expects 201 Created. It returns the new resource's
     * Location, records the response's Last-Modified in IndexerDate and throws TestException on
     * any other status or a missing Location.
     */
    private String createResource(String changeSetUri, Model updateModel) throws TestException {
        HttpResponse httpResponse = null;
        try {
            String url = storageAreaUrl;
            // URLEncoder form-encodes the change-set URI so it fits as a single query parameter
            // value.
            if (changeSetUri != null)
                url += "?change=" + URLEncoder.encode(changeSetUri, "UTF-8"); //$NON-NLS-1$
            HttpPost postCmd = new HttpPost(url);

            RdfJsonEntity modelEntity = new RdfJsonEntity(updateModel, "" /* base URI */, //$NON-NLS-1$
                    "application/rdf+xml", null); //$NON-NLS-1$
            postCmd.setEntity(modelEntity);

            httpResponse = executeJfsRequest(postCmd);

            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_CREATED)
                throw new TestException("Could not create resource: " //$NON-NLS-1$
                        + HttpStatusUtils.getStatusLineDetails(statusLine));

            Header location = httpResponse.getFirstHeader("Location"); //$NON-NLS-1$

            if (null == location)
                throw new TestException("Missing location header from POST"); //$NON-NLS-1$

            Header lastModifiedHeader = httpResponse.getFirstHeader("Last-Modified"); //$NON-NLS-1$

            // Recording the date makes later queries wait until the index has reached this write.
            jfsIndexerDate.processLastModifiedHeader(lastModifiedHeader);
            logger.debug("Created " + location.getValue());
            logger.debug("POST gave last-modified of \"" + (lastModifiedHeader == null ? null : lastModifiedHeader.getValue()) + "\"");

            return location.getValue();
        } catch (IOException e) {
            throw new TestException(e);
        } finally {
            // Releases the response body on success and on throw; httpResponse is still null if
            // the request itself failed, which consumeEntity tolerates.
            consumeEntity(httpResponse);
        }
    }

    /**
     * PUTs the model over resourceUri, optionally within a change set, and expects 200 OK. It
     * returns the Last-Modified value, or null when the header is absent, and records that value
     * in IndexerDate.
     */
    private String updateResource(String changeSetUri, String resourceUri, Model updateModel) throws TestException {
        HttpResponse httpResponse = null;
        try {
            String url = resourceUri;
            if (changeSetUri != null)
                url += "?change=" + URLEncoder.encode(changeSetUri, "UTF-8"); //$NON-NLS-1$
            HttpPut putCmd = new HttpPut(url);

            RdfJsonEntity modelEntity = new RdfJsonEntity(updateModel, "" /* base URI */, //$NON-NLS-1$
                    "application/rdf+xml", null); //$NON-NLS-1$
            putCmd.setEntity(modelEntity);
            // In HTTP, If-Match "*" is met by any current representation, so the update needs no
            // ETag from an earlier GET.
            putCmd.addHeader("If-Match", "*"); //$NON-NLS-1$

            httpResponse = executeJfsRequest(putCmd);

            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_OK)
                throw new TestException("Could not update resource: " //$NON-NLS-1$
                        + HttpStatusUtils.getStatusLineDetails(statusLine));

            Header lastModifiedHeader = httpResponse.getFirstHeader("Last-Modified"); //$NON-NLS-1$

            jfsIndexerDate.processLastModifiedHeader(lastModifiedHeader);
            logger.debug("Updated " + resourceUri); //$NON-NLS-1$
            logger.debug("PUT gave last-modified of \"" + (lastModifiedHeader == null ? null : lastModifiedHeader.getValue()) + "\"");

            return lastModifiedHeader == null ? null : lastModifiedHeader.getValue();
        } catch (IOException e) {
            throw new TestException(e);
        } finally {
            consumeEntity(httpResponse);
        }
    }

    /**
     * An empty POST to the change service must answer 201 Created, and the Location header is the
     * new change set's URI. IOException needs no catch here, because executeJfsRequest already
     * wraps it.
     */
    private String createChangeSet() throws TestException {
        HttpPost postCmd = new HttpPost(storageChangeServiceUrl);

        HttpResponse httpResponse = null;
        try {
            httpResponse = executeJfsRequest(postCmd);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_CREATED)
                throw new TestException("Could not create changeset: " + HttpStatusUtils.getCodeAndName(statusCode));

            Header locationHeader = httpResponse.getFirstHeader("Location"); //$NON-NLS-1$

            if (locationHeader == null)
                throw new TestException("Missing location header on response from creating changeset");

            return locationHeader.getValue();
        } finally {
            consumeEntity(httpResponse);
        }
    }

    /**
     * Builds the title line, then one indented name=value line per header.
     */
    private String getHeadersReport(String title, HttpMessage msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(title).append('\n');

        for (Header header : msg.getAllHeaders()) {
            sb.append("    ").append(header.getName()) //$NON-NLS-1$
                    .append('=').append(header.getValue()).append('\n');
        }

        return sb.toString();
    }

    /**
     * Commits by POSTing the text "COMMIT" to the change set's own URI and expects 200. On any
     * other status it logs the response body at trace level and throws. It returns the commit's
     * Last-Modified value, or null, after recording it in IndexerDate.
     */
    private String commitChangeSet(String changeSetUri) throws TestException {
        HttpPost postCommitCmd = new HttpPost(changeSetUri);

        HttpResponse httpResponse = null;
        try {
            // StringEntity's constructor can throw UnsupportedEncodingException, which the
            // IOException catch below wraps.
            postCommitCmd.setEntity(new StringEntity("COMMIT")); //$NON-NLS-1$
            postCommitCmd.addHeader("Content-Type", "text/plain"); //$NON-NLS-1$
            httpResponse = executeJfsRequest(postCommitCmd);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Logger log = ProductDefinitionUtils.getLogger();
                log.trace("Changeset " + changeSetUri + " reported failure on commit: "
                        + EntityUtils.toString(httpResponse.getEntity()));
                throw new TestException("Commit of changeset failed");
            }
            Header lastModifiedHeader = httpResponse.getFirstHeader("Last-Modified"); //$NON-NLS-1$
            jfsIndexerDate.processLastModifiedHeader(lastModifiedHeader);
            logger.debug("Commit of " + changeSetUri + " gave last-modified of \""
                    + (lastModifiedHeader == null ? null : lastModifiedHeader.getValue()) + "\"");

            return lastModifiedHeader == null ? null : lastModifiedHeader.getValue();
        } catch (IOException e) {
            throw new TestException(e);
        } finally {
            consumeEntity(httpResponse);
        }
    }

    /**
     * HttpClient's DateUtils.formatDate writes the RFC 1123 form in GMT, the form HTTP date
     * headers use.
     */
    String getRfc1123DateString(Date d) {
        return DateUtils.formatDate(d);
    }

    /**
     * Parse failures are wrapped so callers deal with a single exception type; IndexerDate logs
     * them and ignores the header.
     */
    Date parseRfc1123DateString(String dateStr) throws TestException {
        try {
            return DateUtils.parseDate(dateStr);
        } catch (DateParseException e) {
            throw new TestException(e);
        }
    }

    /**
     * An interrupt ends the sleep early and is otherwise ignored.
     */
    private void waitForMilliseconds(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs a SELECT query and gathers every result row across all pages. The first request carries
     * If-Modified-Since from IndexerDate; a 412 reply means the index has not yet reached that
     * date, so the same request is resent every 200 ms for up to 30 s. Any other non-200 status
     * throws with the response body included.
     */
    public List<QueryResult> executeSparqlSelectQuery(String query) throws TestException {
        final long MAX_QUERY_WAIT_TIME_MS_FOR_INDEXER = 30000L;
        List<QueryResult> results = new ArrayList<QueryResult>();
        // Before any Last-Modified has been seen, IndexerDate supplies the current time.
        String ifModifiedSinceDate = jfsIndexerDate.getIfModifiedSinceDate();
        lastQueryIfModifiedSince = ifModifiedSinceDate;

        try {
            JfsSparqlQuery httpQuery = new JfsSparqlQuery(queryServiceUrl, query, null, 0);
            httpQuery.setHeader("If-Modified-Since", ifModifiedSinceDate); //$NON-NLS-1$
            long startQueryTime = System.currentTimeMillis();

            HttpResponse httpResponse = null;
            String nextPage = null;
            int statusCode = 0;
            try {

                do {
                    logger.debug("Querying using if-modified-since of \"" + ifModifiedSinceDate + "\"");
                    httpResponse = executeJfsRequest(httpQuery);
                    logger.debug(getHeadersReport("Query response headers:", httpResponse));
                    statusCode = httpResponse.getStatusLine().getStatusCode();
                    // 412 Precondition Failed is the only status that is retried; the wait is
                    // measured from the first attempt, so at most about 150 retries of 200 ms fit
                    // in 30 s.
                    if (statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
                        long currentQueryTime = System.currentTimeMillis() - startQueryTime;
                        if (currentQueryTime > MAX_QUERY_WAIT_TIME_MS_FOR_INDEXER) {
                            throw new TestException("Query indexer took too long");
                        }
                        logger.debug("Query returned precondition failure, sleep and rety...");
                        waitForMilliseconds(200);
                        httpQuery.removeHeaders("Authorization"); //$NON-NLS-1$
                        // The previous response must be consumed before the same request object is
                        // sent again.
                        ProductDefinitionUtils.consumeEntity(httpResponse);
                    } else if (statusCode != HttpStatus.SC_OK) {
                        String bodyMsg = ""; //$NON-NLS-1$
                        if (httpResponse.getEntity() != null) {
                            bodyMsg = EntityUtils.toString(httpResponse.getEntity());
                        }
                        throw new TestException("query \"" + query + "\" failed: " //$NON-NLS-1$
                                + HttpStatusUtils.getCodeAndName(statusCode) + "\n" + bodyMsg);
                    }
                } while (statusCode != HttpStatus.SC_OK);

                // Parses the first page into results and returns the URL of the next page, or
                // null.
                nextPage = getQueryResultsFromResponse(httpResponse, results);
            } finally {
                // Runs on success and on throw, so the first page's connection is released before
                // paging starts.
                consumeEntity(httpResponse);
            }

            // Process any parts of the results on subsequent pages.
            while (null != nextPage) {
                // Later pages are plain GETs without If-Modified-Since; each must answer 200 and
                // adds its rows to the same list.
                HttpGet nextPageQuery = new HttpGet(nextPage);
                httpResponse = null;
                try {
                    httpResponse = executeJfsRequest(nextPageQuery);
                    int pageStatusCode = httpResponse.getStatusLine().getStatusCode();
                    if (pageStatusCode != HttpStatus.SC_OK)
                        throw new TestException("query \"" + query + "\" failed: " //$NON-NLS-1$
                                + HttpStatusUtils.getCodeAndName(pageStatusCode));
                    nextPage = getQueryResultsFromResponse(httpResponse, results);
                } finally {
                    consumeEntity(httpResponse);
                }
            }

            return results;
        } catch (UnsupportedEncodingException e) {
            throw new TestException(e);
        } catch (URISyntaxException e) {
            throw new TestException(e);
        } catch (IOException ex) {
            throw new TestException(ex);
        }
    }

    /**
     * Reads one page of index query results from the response, appends its rows to results and
     * returns the next-page URL, or null on the last page.
     */
    private String getQueryResultsFromResponse(HttpResponse httpResponse, List<QueryResult> results)
            throws TestException {
        InputStream is = null;
        IQueryResults jfsResults = null;
        try {
            is = httpResponse.getEntity().getContent();

            // The stream is parsed as INDEX query results; the parser reads the same stream that
            // the finally block closes.
            jfsResults = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, is);

            for (Iterator<QueryResult> iter = jfsResults.iterator(); iter.hasNext();) {
                results.add(iter.next());
            }
            String nextPageLink = jfsResults.getLink(IQueryResults.LinkType.NEXT);

            /* If no next-page link, result processing is complete. */
            if (null == nextPageLink) {
                return null;
            }

            try {
                URI linkUri = new URI(nextPageLink);
                // Only the query part of the link is kept and grafted onto queryServiceUrl; for
                // example, a link whose query is "p=2" yields queryServiceUrl + "?p=2".
                String nextPageUri = queryServiceUrl + '?' + linkUri.getQuery();
                return nextPageUri;
            } catch (URISyntaxException e) {
                throw new TestException(e);
            }

        } catch (IllegalStateException e) {
            throw new TestException(e);
        } catch (IOException e) {
            throw new TestException(e);
        } finally {
            // The parsed results are terminated before the stream is closed; an error from close
            // is ignored so it cannot replace an exception already in flight.
            if (null != jfsResults)
                jfsResults.terminate();
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Checked exception that carries every failure up to runTest or a creator thread's run, where
     * it is printed and ends that loop.
     */
    private static class TestException extends Exception {
        TestException(String msg) {
            super(msg);
        }

        TestException(Throwable excp) {
            super(excp);
        }
    }

    /**
     * Null-tolerant release of a response: EntityUtils.consume reads any remaining content and
     * closes its stream. Errors are printed rather than thrown, so a finally block calling this
     * cannot hide the original exception.
     */
    private void consumeEntity(HttpResponse response) {
        if (null == response)
            return;

        HttpEntity entity = response.getEntity();

        if (null == entity)
            return;

        try {
            EntityUtils.consume(entity);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * High-water mark of the Last-Modified dates seen on any thread's write responses; queries use
     * it so they wait for the index to include every write made so far.
     */
    private class IndexerDate {
        private Date lastModifiedDate = null;

        /**
         * Only moves forward. If T is stored, a header of T minus 2 s is ignored and T plus 2 s
         * replaces it; a missing header is skipped, and an unparseable one is logged and skipped.
         */
        synchronized void processLastModifiedHeader(Header lastModifiedHeader) {
            if (lastModifiedHeader != null) {
                try {
                    Date d = parseRfc1123DateString(lastModifiedHeader.getValue());
                    // RFC 1123 dates carry whole seconds, so two writes in the same second leave
                    // the stored date unchanged.
                    if (lastModifiedDate == null || d.after(lastModifiedDate)) {
                        Logger logger = ProductDefinitionUtils.getLogger();
                        logger.trace("IndexerDate: Setting lastModifiedDate to " + lastModifiedHeader.getValue());
                        lastModifiedDate = d;
                    }
                } catch (TestException e) {
                    logger.debug("Invalid RFC1123 date \"" + lastModifiedHeader.getValue()
                            + "\" in last-modified header");
                }
            }
        }

        /**
         * Returns the stored date as an RFC 1123 string, or the current time when no date has been
         * recorded yet.
         */
        synchronized String getIfModifiedSinceDate() {
            Date d = lastModifiedDate;
            if (d == null)
                d = new Date();
            return getRfc1123DateString(d);
        }

        /**
         * Prints "null" when no date is recorded, rather than the current-time fallback that
         * getIfModifiedSinceDate would return.
         */
        public String toString() {
            return "IndexerDate(" + ((lastModifiedDate == null) ? "null" : getIfModifiedSinceDate()) + ")";
        }
    }

    /**
     * Sends a request with the calling thread's ThreadContext and returns the response unread; the
     * caller must consume its entity. It throws when no ThreadContext is set and wraps an
     * IOException from the client. When serviceCallLogger is at DEBUG, it logs the method, URI and
     * headers before and after the call.
     */
    HttpResponse executeJfsRequest(HttpUriRequest request) throws TestException {
        HttpContext context = ThreadContext.get();
        HttpResponse httpResponse = null;

        if (context == null) {
            throw new TestException("No ThreadContext was set.");
        }

        if (serviceCallLogger.isDebugEnabled()) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("HttpRequest:\n");
            logMessage.append("    Method=").append(request.getMethod()).append('\n');
            logMessage.append("    URI=").append(request.getURI()).append('\n');
            logMessage.append("    Headers:\n");

            for (Header header : request.getAllHeaders()) {
                logMessage.append("        ").append(header.getName()) //$NON-NLS-1$
                        .append('=').append(header.getValue()).append('\n');
            }

            serviceCallLogger.debug(logMessage.toString());
        }
        try {
            // The shared httpClient is used from the main thread and both creator threads; only
            // the context differs per thread.
            httpResponse = httpClient.execute(request, context);
        } catch (IOException ex) {
            throw new TestException(ex);
        }

        if (serviceCallLogger.isDebugEnabled()) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("HttpResponse:\n");
            logMessage.append("    Request Method=").append(request.getMethod()).append('\n');
            logMessage.append("    Request URI=").append(request.getURI()).append('\n');
            logMessage.append("    Statusline=").append(HttpStatusUtils.getStatusLineDetails(httpResponse.getStatusLine()))
                    .append('\n');
            logMessage.append("    Headers:\n");

            for (Header header : httpResponse.getAllHeaders()) {
                logMessage.append("        ").append(header.getName()) //$NON-NLS-1$
                        .append('=').append(header.getValue()).append('\n');
            }

            serviceCallLogger.debug(logMessage.toString());
        }

        return httpResponse;
    }

    /* ------------------- HttpStatusUtils --------------
     * Maps HTTP status codes to their names, so that logs show
     * meaningful information rather than just the numeric code.
     */
    private static final class HttpStatusUtils {
        /**
         * Filled once in the static block and only read afterwards.
         */
        private static final Map<Integer, String> NAME_FOR_STATUS_CODE;

        static {
            HashMap<Integer, String> m = new HashMap<Integer, String>();
            m.put(HttpStatus.SC_ACCEPTED, "SC_ACCEPTED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_BAD_GATEWAY, "SC_BAD_GATEWAY"); //$NON-NLS-1$
            m.put(HttpStatus.SC_BAD_REQUEST, "SC_BAD_REQUEST"); //$NON-NLS-1$
            m.put(HttpStatus.SC_CONFLICT, "SC_CONFLICT"); //$NON-NLS-1$
            m.put(HttpStatus.SC_CONTINUE, "SC_CONTINUE"); //$NON-NLS-1$
            m.put(HttpStatus.SC_CREATED, "SC_CREATED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_EXPECTATION_FAILED, "SC_EXPECTATION_FAILED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_FAILED_DEPENDENCY, "SC_FAILED_DEPENDENCY"); //$NON-NLS-1$
            m.put(HttpStatus.SC_FORBIDDEN, "SC_FORBIDDEN"); //$NON-NLS-1$
            m.put(HttpStatus.SC_GATEWAY_TIMEOUT, "SC_GATEWAY_TIMEOUT"); //$NON-NLS-1$
            m.put(HttpStatus.SC_GONE, "SC_GONE"); //$NON-NLS-1$
            m.put(HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED, "SC_HTTP_VERSION_NOT_SUPPORTED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_INSUFFICIENT_SPACE_ON_RESOURCE, "SC_INSUFFICIENT_SPACE_ON_RESOURCE"); //$NON-NLS-1$
            m.put(HttpStatus.SC_INSUFFICIENT_STORAGE, "SC_INSUFFICIENT_STORAGE"); //$NON-NLS-1$
            m.put(HttpStatus.SC_INTERNAL_SERVER_ERROR, "SC_INTERNAL_SERVER_ERROR"); //$NON-NLS-1$
            m.put(HttpStatus.SC_LENGTH_REQUIRED, "SC_LENGTH_REQUIRED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_LOCKED, "SC_LOCKED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_METHOD_FAILURE, "SC_METHOD_FAILURE"); //$NON-NLS-1$
            m.put(HttpStatus.SC_MOVED_PERMANENTLY, "SC_MOVED_PERMANENTLY"); //$NON-NLS-1$
            m.put(HttpStatus.SC_MOVED_TEMPORARILY, "SC_MOVED_TEMPORARILY"); //$NON-NLS-1$
            m.put(HttpStatus.SC_MULTI_STATUS, "SC_MULTI_STATUS"); //$NON-NLS-1$
            m.put(HttpStatus.SC_MULTIPLE_CHOICES, "SC_MULTIPLE_CHOICES"); //$NON-NLS-1$
            m.put(HttpStatus.SC_NO_CONTENT, "SC_NO_CONTENT"); //$NON-NLS-1$
            m.put(HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION, "SC_NON_AUTHORATITIVE_INFORMATION"); //$NON-NLS-1$
            m.put(HttpStatus.SC_NOT_ACCEPTABLE, "SC_NOT_ACCEPTABLE"); //$NON-NLS-1$
            m.put(HttpStatus.SC_NOT_FOUND, "SC_NOT_FOUND"); //$NON-NLS-1$
            m.put(HttpStatus.SC_NOT_IMPLEMENTED, "SC_NOT_IMPLEMENTED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_NOT_MODIFIED, "SC_NOT_MODIFIED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_OK, "SC_OK"); //$NON-NLS-1$
            m.put(HttpStatus.SC_PARTIAL_CONTENT, "SC_PARTIAL_CONTENT"); //$NON-NLS-1$
            m.put(HttpStatus.SC_PAYMENT_REQUIRED, "SC_PAYMENT_REQUIRED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_PRECONDITION_FAILED, "SC_PRECONDITION_FAILED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_PROCESSING, "SC_PROCESSING"); //$NON-NLS-1$
            m.put(HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED, "SC_PROXY_AUTHETICATION_REQUIRED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_REQUEST_TIMEOUT, "SC_REQUEST_TIMEOUT"); //$NON-NLS-1$
            m.put(HttpStatus.SC_REQUEST_TOO_LONG, "SC_REQUEST_TOO_LONG"); //$NON-NLS-1$
            m.put(HttpStatus.SC_REQUEST_URI_TOO_LONG, "SC_REQUEST_URI_TOO_LONG"); //$NON-NLS-1$
            m.put(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE, "SC_REQUESTED_RANGE_NOT_STAISFIABLE"); //$NON-NLS-1$
            m.put(HttpStatus.SC_RESET_CONTENT, "SC_RESET_CONTENT"); //$NON-NLS-1$
            m.put(HttpStatus.SC_SEE_OTHER, "SC_SEE_OTHER"); //$NON-NLS-1$
            m.put(HttpStatus.SC_SERVICE_UNAVAILABLE, "SC_SERVICE_UNAVAILABLE"); //$NON-NLS-1$
            m.put(HttpStatus.SC_SWITCHING_PROTOCOLS, "SC_SWITCHING_PROTOCOLS"); //$NON-NLS-1$
            m.put(HttpStatus.SC_TEMPORARY_REDIRECT, "SC_TEMPORARY_REDIRECT"); //$NON-NLS-1$
            m.put(HttpStatus.SC_UNAUTHORIZED, "SC_UNAUTHORIZED"); //$NON-NLS-1$
            m.put(HttpStatus.SC_UNPROCESSABLE_ENTITY, "SC_UNPROCESSABLE_ENTITY"); //$NON-NLS-1$
            m.put(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, "SC_UNSUPPORTED_MEDIA_TYPE"); //$NON-NLS-1$
            m.put(HttpStatus.SC_USE_PROXY, "SC_USE_PROXY"); //$NON-NLS-1$
            NAME_FOR_STATUS_CODE = m;
        }

        /**
         * Throwing here keeps this static-only helper from being instantiated, even by reflection.
         */
        private HttpStatusUtils() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Do not instantiate"); //$NON-NLS-1$
        }

        /**
         * Status codes missing from the table, such as 418, are shown as "????".
         */
        public static String getNameForStatusCode(int statusCode) {
            String name = NAME_FOR_STATUS_CODE.get(statusCode);

            return (name == null) ? "????" : name; //$NON-NLS-1$
        }

        /* Display status as something like:
         *     201 SC_CREATED
         */
        public static String getCodeAndName(int statusCode) {
            return Integer.toString(statusCode) + " " + getNameForStatusCode(statusCode); //$NON-NLS-1$
        }

        /* Display status as something like:
         *     HTTP/1.1 201 SC_CREATED Created
         */
        public static String getStatusLineDetails(StatusLine status) {
            // The reason phrase is appended only when it is non-null and non-empty.
            String logString = status.getProtocolVersion().toString() + " " + getCodeAndName(status.getStatusCode()); //$NON-NLS-1$
            String reason = status.getReasonPhrase();

            if (reason != null && !reason.isEmpty()) {
                logString += " " + reason; //$NON-NLS-1$
            }

            return logString;
        }
    }

    /**
     * Removes every statement with this subject and property, whatever the object. The matches are
     * copied into a list before removal, because Jena rejects changes to a model while one of its
     * statement iterators is still open.
     */
    private void removeStatements(Model model, Resource resource, Property property) {
        if (null == model) {
            // A null model is rejected up front with its own message, instead of failing inside
            // listStatements.
            throw new NullPointerException("null model."); //$NON-NLS-1$
        }

        List<Statement> stmtsToRemove = new ArrayList<Statement>();
        // The null object acts as a wildcard in listStatements.
        StmtIterator stmtIter = model.listStatements(resource, property, (RDFNode) null);
        while (stmtIter.hasNext()) {
            stmtsToRemove.add(stmtIter.next());
        }

        if (!stmtsToRemove.isEmpty()) {
            model.remove(stmtsToRemove);
        }
    }
}
