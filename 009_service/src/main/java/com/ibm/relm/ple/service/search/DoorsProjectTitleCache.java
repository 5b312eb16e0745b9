/*
 * Resolves project URIs to their titles through a UriDetailsCache built with a ten-minute setting.
 * getProjectNamesWithin hands a batch of URIs, a time limit and the LQE service to the cache. The
 * cache passes URIs to the private fetcher, which runs one SPARQL query for the whole list and
 * turns the result rows into a URI-to-title map. The fetcher's fallback method answers with the
 * last component of the URI.
 */
package com.ibm.relm.ple.service.search;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.helper.UriDetailsCache;
import com.ibm.relm.ple.service.helper.json.JsonAuditLogBuilder;
import com.ibm.relm.util.New;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DoorsProjectTitleCache
{
    private static final Logger log = Logger.getLogger(DoorsProjectTitleCache.class);
    private final UriDetailsCache cache = new UriDetailsCache("DOORS projects", new DoorProjectNameFetcher(), 10, TimeUnit.MINUTES);

    public DoorsProjectTitleCache()
    {
        // Subscribes the cache to purge-cache notifications as soon as the holder is constructed,
        // so the subscription exists before the first lookup.
        cache.listenForPurgeCacheNotification();
    }

    public Map<String, String> getProjectNamesWithin(LqeSparqlService lqe, Collection<? extends String> userUris, long timeout, TimeUnit unit)
    {
        // Delegates to the cache with the caller's time limit. The LQE service is passed through
        // so the fetcher can query it.
        return cache.getDetailsWithin(userUris, timeout, unit, lqe);
    }

    private static class DoorProjectNameFetcher implements UriDetailsCache.FetchStrategy
    {
        public Map<String, String> fetchDetails(List<String> userUris, LqeSparqlService lqe)
        {
            // All URIs are formatted into a single fragment of the title query template, so one
            // round trip covers the whole list.
            Sparql sparqlTemplate = Sparql.GET_DCTERMS_TITLES;
            String values = Sparql.valuesFragForUris(userUris);
            String sparql = sparqlTemplate.formatQuery(values);

            try
            {
                ResultSet resultSet = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, sparql);
                return extractProjectNames(resultSet, userUris.size());
            }
            catch (JfsException e)
            {
                // Query failures surface as an ERROR-type MessageBoxException that keeps the
                // original exception as its cause.
                throw new MessageBoxException(MessageBoxException.Type.ERROR, e.toString(), e);
            }
        }

        private Map<String, String> extractProjectNames(ResultSet resultSet, int capacity)
        {
            // Sized for the number of requested URIs. If a subject appears in several rows, put
            // overwrites, so the last row's title wins.
            Map<String, String> userNames = New.hashMap(capacity);

            while (resultSet.hasNext())
            {
                // Each row is read inside its own try, so a row with an unreadable subject or
                // title is logged at debug level and skipped instead of failing the batch. That
                // URI is then simply absent from the returned map.
                try
                {
                    QuerySolution solution = resultSet.next();
                    String subject = RdfUtil.getUri(solution.get("subject"));
                    String name = RdfUtil.getString(solution.get("title"));
                    userNames.put(subject, name);
                }
                catch (Exception e)
                {
                    log.debug("Skipping bad DOORS project resource FOAF entry.", e);
                }
            }

            return userNames;
        }

        public String getGenericDetailsForMissingUri(String userUri)
        {
            // Fallback label: only the last component of the URI.
            return JsonAuditLogBuilder.lastUriComponent(userUri);
        }
    }
}
