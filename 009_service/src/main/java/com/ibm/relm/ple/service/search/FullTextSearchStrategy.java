/*
 * Full-text artifact search. The factory trims the user's text and injects wildcards. fetchHits
 * then applies Unicode NFC normalization, escapes the text into the full-text SPARQL template and
 * runs the query, turning each result row into a Hit with graph, subject and score. Rows with
 * blank-node subjects, subjects that fail URI extraction and the UML Module resource are dropped.
 * wantsRemoveDuplicates always asks callers to remove duplicate hits.
 */
package com.ibm.relm.ple.service.search;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.BadResourceUriException;
import com.ibm.relm.ple.service.helper.search.ProductSearchHelper;
import com.ibm.relm.productdefapi.UnicodeUtils;
import com.ibm.relm.util.Check;
import com.ibm.relm.util.New;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;

import java.util.List;

public class FullTextSearchStrategy implements ArtifactPickerSearchStrategy
{
    /**
     * Holds text that already has wildcards injected. Only the factory can set it, because the
     * constructor is private.
     */
    private final String searchString;

    private FullTextSearchStrategy(String searchString)
    {
        this.searchString = searchString;
    }

    /**
     * Note: Transforms the search string to improve results.
     */
    public static FullTextSearchStrategy withInjectedWildcards(String searchString)
    {
        // Trimming first keeps leading and trailing spaces out of the wildcard injection step.
        searchString = Check.notNull(searchString).trim();
        String improvedQueryString = ProductSearchHelper.injectWildcardsToImproveSearchString(searchString, true);
        return new FullTextSearchStrategy(improvedQueryString);
    }

    public List<Hit> fetchHits(LqeSparqlService lqe)
    {
        // NFC normalization makes composed and decomposed forms of the same characters search
        // alike. stringEsc escapes quotes and backslashes so the text stays inside one SPARQL
        // string literal.
        String fulltextSqarql = Sparql.FULLTEXT_SEARCH.formatQuery(FmtUtils.stringEsc(UnicodeUtils.nfcNormalize(searchString)));

        try
        {
            ResultSet fullTextResultsSet = lqe.executeQuery(LqeSparqlService.QueryType.FULL_TEXT, fulltextSqarql);
            return extractHits(fullTextResultsSet);
        }
        catch (JfsException e)
        {
            throw new MessageBoxException(MessageBoxException.Type.ERROR, e.toString(), e);
        }
    }

    private static List<Hit> extractHits(ResultSet resultSet)
    {
        // The capacity of 50 is only an initial sizing; the list grows for larger result sets.
        List<Hit> hits = New.arrayList(50);

        while (resultSet.hasNext())
        {
            QuerySolution solution = resultSet.next();
            RDFNode subjectNode = solution.get("subject");
            RDFNode graphNode = solution.get("graph");
            RDFNode scoreNode = solution.get("score");
            // The graph binding is optional: a row without it yields a Hit whose graph is null.
            String graph = (graphNode == null) ? null : RdfUtil.getUri(graphNode);

            // Blank nodes have no URI to link to, so they are skipped before URI extraction is
            // attempted.
            if (subjectNode.isAnon())
                continue;

            String subject;

            try
            {
                // A subject rejected with BadResourceUriException skips just that row rather than
                // failing the whole search.
                subject = RdfUtil.getUri(subjectNode);
            }
            catch (BadResourceUriException e)
            {
                continue;
            }

            // Exclude UML Module
            if ("http://jazz.net/ns/dm/rhapsody/uml#Module".equals(subject))
                continue;

            // Reads the score binding as a float literal, so every kept row is expected to carry a
            // score.
            float score = scoreNode.asLiteral().getFloat();
            hits.add(new Hit(graph, subject, score));
        }

        return hits;
    }

    public boolean wantsRemoveDuplicates()
    {
        return true;
    }
}
