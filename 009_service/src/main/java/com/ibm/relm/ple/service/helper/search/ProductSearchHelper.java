package com.ibm.relm.ple.service.helper.search;

import com.ibm.relm.ple.service.helper.ResourceVersionLabelComparator;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceScope;
import com.ibm.relm.productdefapi.UnicodeUtils;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.Escape;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * <p>
 * This class allows clients to search items and configurations and retrieve the
 * results.
 * <p>
 * Clients use this class by constructing an instance of this class, calling the
 * {@link #search} method, and reading the members of the returned page.
 */
public class ProductSearchHelper {

    private static final Logger log = Logger.getLogger(ProductSearchHelper.class);

    private final ProductDefinitionApi productApi;

    public ProductSearchHelper(ProductDefinitionApi productApi) {
        // A null productApi is rejected here so it fails at construction rather than on the first
        // search.
        if (productApi == null) {
            throw new NullPointerException("null productApi");
        }
        this.productApi = productApi;
    }

    /**
     * Searches items and configurations and returns a {@link Page} of search
     * hits.
     */
    public Page<SearchHit> search(HttpClient httpClient, String scope, String searchString,
            boolean collapseVersions, PageInfo pageInfo, ResourceCache cache) throws ProductDefinitionException {
        // Collapsing versions always forces newest-only, whatever the scope.
        boolean newestOnly = StringUtils.equals("newestProductsAndConfigurations", scope);
        if (collapseVersions) {
            newestOnly = true;
        }

        try {
            // The server is asked for up to ABSOLUTE_MAX_RESULTS hits, and paging is then done
            // locally over them.
            String queryString = generateSearchQueryString(ABSOLUTE_MAX_RESULTS, searchString);
            Map<Uri, Float> orderedSearchResults = productApi.search(
                    httpClient, ResourceScope.ITEM_VERSIONS_AND_CONFIGURATION_VERSIONS, queryString, newestOnly, cache);
            // Which URIs land on which page follows the map's key iteration order. HitComparator
            // then reorders only within the page.
            Page<Uri> page = pageInfo.extractPage(New.arrayList(orderedSearchResults.keySet()));
            // Collapsing runs after paging, so a page can hold fewer than pageSize hits.
            List<? extends AbstractVersionedResource> resourceVersions = getResourceVersionsForPage(page, cache,
                    collapseVersions);
            Collections.sort(resourceVersions, new HitComparator(LocaleContext.getFromThreadLocal(),
                    orderedSearchResults));
            List<SearchHit> summarized = summarizeAll(searchString, resourceVersions);
            return new Page<SearchHit>(summarized, page.getTotalResults());
        }
        catch (ProductDefinitionException exception) {
            // evaluate exception and indicate result accordingly
            StatusLine statusLine = exception.getStatusLineForFirstInternalError();
            // Only status 400 or 500 on the first internal error becomes an empty page. Any other
            // status, or none, rethrows.
            if (statusLine != null) {
                int code = statusLine.getStatusCode();
                if (code == 400) { // bad request
                    return Page.empty();
                }
                else if (code == 500) { // internal error
                    return Page.empty();
                }
            }
            throw exception;
        }
    }

    /**
     * Generates a query string from the specified {@code searchString}.
     *
     * @param maxResults The number of search results to return for the query.
     * @param searchString The search string to query.
     */
    public static String generateSearchQueryString(int maxResults, String searchString) {

        // remove ^ and ! characters
        String cleanSearchString = UnicodeUtils.nfcNormalize(searchString.trim()).replace('^', ' ').replace('!', ' ');
        // By this point, ^ and ! have been replaced by spaces. With forLqe false, the last
        // eligible word is replaced by its wildcard form, so "led lamp" becomes "led lamp*" before
        // URL escaping.
        String improvedSearchString = injectWildcardsToImproveSearchString(cleanSearchString, false);
        String queryString = new StringBuilder("size=").append(Integer.toString(maxResults)).append("&q=").append(
                Escape.escapeUrl(improvedSearchString)).toString();
        return queryString;
    }

    /**
     * Retrieves the versions corresponding to the specified page. Resources that
     * are neither configuration versions nor item versions are skipped.
     *
     * @throws ProductDefinitionException if retrieving the version throws a
     *         {@link ProductDefinitionException}.
     */
    private static List<AbstractVersionedResource> getResourceVersionsForPage(Page<Uri> page, ResourceCache cache,
            boolean collapseVersions) throws ProductDefinitionException {
        // When collapsing, the first version of an item in search order is kept, because sorting
        // happens only afterwards.
        Set<Uri> seenItems = New.hashSet();
        List<AbstractVersionedResource> resourceVersions = New.arrayList();
        for (Uri resourceVersionUri : page.getPageMembers()) {
            AbstractResource resourceVersion = cache.getResource(resourceVersionUri);
            if (resourceVersion instanceof ConfigurationVersionResource) {
                ConfigurationVersionResource configVersion = (ConfigurationVersionResource) resourceVersion;
                resourceVersions.add(configVersion);
            }
            else if (resourceVersion instanceof ItemVersionResource) {
                ItemVersionResource itemVersion = (ItemVersionResource) resourceVersion;
                if (collapseVersions) {
                    // don't show the same item multiple times
                    Uri item = ((ItemVersionResource) resourceVersion).getItemUri();
                    if (!seenItems.contains(item)) {
                        seenItems.add(item);
                    }
                    else {
                        continue;
                    }
                }
                resourceVersions.add(itemVersion);
            }
            else {
                // With assertions disabled, a resource of another type is left out of the page.
                assert false : "Search results returned an unexpected resource type: " + resourceVersion;
            }
        }
        return resourceVersions;
    }

    private static final int ABSOLUTE_MAX_RESULTS = 10000; // 10k

    /**
     * Thirty days is the fixed length of a month for the recency split in HitComparator.
     */
    private static final long MILLIS_PER_MONTH = TimeUnit.DAYS.toMillis(30);

    /**
     * Sorts by descending score, date created, and finally by label.
     */
    static class HitComparator implements Comparator<AbstractVersionedResource> {

        private final Map<Uri, Float> scores;
        private final ResourceVersionLabelComparator labelComparator;
        private final long lastMonthTime;

        public HitComparator(Locale locale, Map<Uri, Float> scores) {
            this.scores = scores;
            this.labelComparator = new ResourceVersionLabelComparator(locale);
            // The cutoff is fixed at construction, so every comparison in one sort uses the same
            // time.
            this.lastMonthTime = System.currentTimeMillis() - MILLIS_PER_MONTH;
        }

        public int compare(AbstractVersionedResource left, AbstractVersionedResource right) {
            // highest scores first
            float leftScore = getScore(left);
            float rightScore = getScore(right);
            // Equal scores, and NaN differences, fall through to the date rules.
            float scoreDiff = leftScore - rightScore;
            if (scoreDiff > 0) {
                return -1;
            }
            else if (scoreDiff < 0) {
                return 1;
            }

            // same score, so show newer content first
            try {
                long leftCreatedTime = left.getCreated().getTime();
                long rightCreatedTime = right.getCreated().getTime();
                // content on the same side of lastMonthTime is ordered by label
                if (rightCreatedTime >= lastMonthTime && leftCreatedTime >= lastMonthTime ||
                        rightCreatedTime < lastMonthTime && leftCreatedTime < lastMonthTime) {
                    return labelComparator.compare(left, right);
                }
                // show newer content first
                if (leftCreatedTime <= rightCreatedTime) {
                    return 1;
                }
                return -1;
            }
            catch (ProductDefinitionException e) {
                // could not load time information; order instead by label
                return labelComparator.compare(left, right);
            }
        }

        private float getScore(AbstractVersionedResource resourceVersion) {
            // prefer the version's score to the branch's score, if available
            Float score = scores.get(resourceVersion.getFrontsideUri());
            if (score != null) {
                return score;
            }
            // need to fetch the item's parent branch to determine the score
            if (!(resourceVersion instanceof ItemVersionResource)) {
                return 0.0f;
            }
            try {
                ItemVersionResource itemVersion = (ItemVersionResource) resourceVersion;
                Uri branch = itemVersion.getBranchUri();
                if (branch == null) {
                    return 0.0f;
                }
                Float branchScore = scores.get(branch);
                return branchScore == null ? 0.0f : branchScore.floatValue();
            }
            catch (ProductDefinitionException e) {
                // If the branch cannot be loaded, the hit is still sorted, with score 0.
                log.debug("Error getting score for branch in search results", e);
                return 0.0f;
            }
        }

    }

    /**
     * Matches words and quoted phrases. Capture group 1 matches a phrase in
     * quotation marks, and capture group 2 matches a word outside of quotation
     * marks.
     */
    private static final Pattern WORDS_RE = Pattern.compile("( \"[^\"]*\" ) | ( [^\\s_:]+ )",
            Pattern.COMMENTS);

    /**
     * Matches a number like "123" or "5.5" or "+10".
     */
    private static final Pattern NUMBER_RE = Pattern.compile("(?:\\+|-)?\\d+(\\.\\d+)?");

    /**
     * Adds an asterisk to the last word in a search string, so that users
     * typing "LED" in the search box see results with "LEDBlue" or "LEDGreen".
     * The query is returned unaltered if it already contains an asterisk.
     * Quoted phrases, numbers and single characters get no wildcard; the
     * wildcard goes on the last word that is none of these.
     * <p>
     * Note: When {@code forLqe=true}, the wildcard form of the word is
     * inserted before the word, which is kept. When {@code forLqe=false}, this
     * method replaces the word with its wildcard form.
     *
     * @param forLqe If {@code true}, the unaltered word is kept in the output
     *        next to its wildcard version. If {@code false}, the word is
     *        replaced with a wildcard version of itself.
     */
    public static String injectWildcardsToImproveSearchString(String query, boolean forLqe) {
        String trimmedQuery = query.trim();
        // A lone asterisk is returned as the quoted phrase "*".
        if ("*".equals(trimmedQuery)) {
            return "\"*\"";
        }
        // Any asterisk anywhere leaves the whole query unchanged apart from trimming.
        if (trimmedQuery.contains("*")) {
            // do not alter original query
            return trimmedQuery;
        }

        // find the last "word" (including sub-phrases in quotation marks)
        Matcher m = WORDS_RE.matcher(trimmedQuery);
        List<String> words = New.arrayList();
        // Whitespace, underscores and colons separate words and are not kept.
        while (m.find()) {
            words.add(m.group());
        }

        // add wildcard to last word if needed
        boolean didInjectWildcard = false;
        // The search runs from the end, skipping quoted phrases, numbers and single characters.
        // For example, red "big lamp" 42 becomes red* "big lamp" 42.
        for (int i = words.size() - 1; i >= 0; i--) {
            String part = words.get(i);
            if (didInjectWildcard || // only inject one wildcard
                    part.length() < 2 || // can't do anything with one char
                    part.startsWith("\"") || // no wildcard in quoted phrases
                    NUMBER_RE.matcher(part).matches() // wildcards break numbers
            ) {
                continue;
            }

            // all other cases operate on this part
            didInjectWildcard = true;
            String wildcardWord = new StringBuilder(part).append("*").toString();
            // Inserting at i moves the original word to i + 1, so "LED" becomes "LED* LED". The
            // break that follows keeps the moved word from being visited again.
            if (forLqe) {
                // keep the original word and insert its wildcard form before it
                words.add(i, wildcardWord);
            }
            else {
                // replace the word with its wildcard form
                words.set(i, wildcardWord);
            }
            break;
        }

        // Words are rejoined with single spaces, so "name:LED" becomes "name LED*" and "a_b"
        // becomes "a b".
        return StringUtils.join(words, ' ');
    }

    /**
     * This returns one hit per resource, in the same order. A summary is an empty string when no
     * property matched.
     */
    private List<SearchHit> summarizeAll(String searchString, List<? extends AbstractVersionedResource> filteredItems)
            throws ProductDefinitionException {
        List<SearchHit> hits = New.arrayList(filteredItems.size());
        Locale locale = LocaleContext.getFromThreadLocal();
        for (AbstractVersionedResource item : filteredItems) {
            String summary = SearchSummarizer.summarize(searchString, item, locale);
            hits.add(new SearchHit(item, summary));
        }
        return hits;
    }

}
