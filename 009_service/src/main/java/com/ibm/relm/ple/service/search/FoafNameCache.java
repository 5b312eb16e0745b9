/*
 * Resolves user URIs to display names through a UriDetailsCache built with a ten-minute setting.
 * getUserNamesWithin passes the URIs, time limit and LQE service to the cache. The cache relies on
 * the private fetch strategy, which runs one FOAF-name SPARQL query for the whole list and maps
 * each result subject to its name binding. The strategy's fallback method returns the last URI
 * component.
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

public class FoafNameCache
{
    private static final Logger log = Logger.getLogger(FoafNameCache.class);
    private final UriDetailsCache cache = new UriDetailsCache("FOAF names", new FoafNameFetchStrategy(), 10, TimeUnit.MINUTES);

    public FoafNameCache()
    {
        // Subscribes to purge-cache notifications during construction, so every instance is
        // listening before it serves lookups.
        cache.listenForPurgeCacheNotification();
    }

    public Map<String, String> getUserNamesWithin(LqeSparqlService lqe, Collection<? extends String> userUris, long timeout, TimeUnit unit)
    {
        // The timeout and unit bound how long the cache lookup may take. The LQE service travels
        // with the call for use by the fetch strategy.
        return cache.getDetailsWithin(userUris, timeout, unit, lqe);
    }

    private static class FoafNameFetchStrategy implements UriDetailsCache.FetchStrategy
    {
        public Map<String, String> fetchDetails(List<String> userUris, LqeSparqlService lqe)
        {
            // A single fragment built from every URI is inserted into the name query, so the batch
            // costs one query rather than one per user.
            Sparql sparqlTemplate = Sparql.GET_FOAF_NAMES;
            String values = Sparql.valuesFragForUris(userUris);
            String sparql = sparqlTemplate.formatQuery(values);

            try
            {
                ResultSet resultSet = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, sparql);
                return extractUserNames(resultSet, userUris.size());
            }
            catch (JfsException e)
            {
                // Converts the JfsException into an ERROR MessageBoxException with the exception
                // text as message and the original as cause.
                throw new MessageBoxException(MessageBoxException.Type.ERROR, e.toString(), e);
            }
        }

        private Map<String, String> extractUserNames(ResultSet resultSet, int capacity)
        {
            // Capacity matches the requested URI count. Duplicate subjects in the results
            // overwrite earlier entries.
            Map<String, String> userNames = New.hashMap(capacity);

            while (resultSet.hasNext())
            {
                // A failure on any one row, from reading the subject URI or the name, is logged at
                // debug and skipped. The remaining rows are still collected, and the skipped URI
                // is missing from the result.
                try
                {
                    QuerySolution solution = resultSet.next();
                    String subject = RdfUtil.getUri(solution.get("subject"));
                    String name = RdfUtil.getString(solution.get("name"));
                    userNames.put(subject, name);
                }
                catch (Exception e)
                {
                    log.debug("Skipping bad user FOAF entry.", e);
                }
            }

            return userNames;
        }

        public String getGenericDetailsForMissingUri(String userUri)
        {
            // Fallback name for a URI: its last component.
            return JsonAuditLogBuilder.lastUriComponent(userUri);
        }
    }
}
