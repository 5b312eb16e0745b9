package com.ibm.relm.ple.service.helper.search;

import com.ibm.relm.util.New;

import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Represents a single page of a list of results.
 * <p>
 * The list constructor arguments are only copied, and are not guaranteed to be
 * immutable.
 */
public class Page<T> {

    private final List<T> members;
    private final int totalResults;
    private final boolean isFuzzyTotal;

    /**
     * Pages created by this constructor return {@code false} from {@code
     * isFuzzyTotal}.
     */
    public Page(List<T> members, int totalResults) {
        // Totals from this constructor are treated as exact.
        this(members, totalResults, false);
    }

    /**
     * Pages created by this constructor return {@code true} from {@code
     * isFuzzyTotal} if {@code isFuzzyTotal} is {@code true}.
     */
    public Page(List<T> members, int totalResults, boolean isFuzzyTotal) {
        // getPageMembers returns this unmodifiable wrapper, so callers cannot add, remove or
        // replace members through it.
        this.members = Collections.unmodifiableList(New.arrayList(members));
        this.totalResults = totalResults;
        this.isFuzzyTotal = isFuzzyTotal;
    }

    /**
     * Returns a page with no members and a total results of zero.
     */
    public static <T> Page<T> empty() {
        // The total is zero and isFuzzyTotal is false.
        return new Page<T>(Collections.<T> emptyList(), 0);
    }

    /**
     * Returns the list of members belonging to this page.
     */
    public List<T> getPageMembers() {
        return members;
    }

    /**
     * Returns the total number of items on all pages.
     */
    public int getTotalResults() {
        return totalResults;
    }

    /**
     * Creates a new {@link Page} instance with the specified {@code members}
     * and the same {@code totalResults} as this object's. Consumers can choose
     * to create a {@link Page} from a Page using a different object type. The
     * order by which objects appear in {@code members} must match the order of
     * the original Page.
     * 
     * @param newMembers Items for the specified {@code Page}. Must be the order
     *        as in the original Page's list.
     */
    public <N> Page<N> swapPageMembers(List<N> newMembers) {
        // Members are swapped one for one so that totalResults still describes the same results; a
        // list of any other size throws IllegalArgumentException. The new page keeps this
        // page's isFuzzyTotal.
        if (newMembers.size() != members.size()) {
            throw new IllegalArgumentException();
        }
        return new Page<N>(newMembers, totalResults, isFuzzyTotal);
    }

    /**
     * Returns true if this page contains zero items.
     */
    public boolean isEmpty() {
        return members.isEmpty();
    }

    /**
     * Returns a string describing the members.
     */
    @Override
    public String toString() {
        // do not validate the object args; that can interfere with debugging
        return members.toString();
    }

    /**
     * True if the total number of results is a rough estimate. This is done for
     * search results. The absolute number of results returned by the search can
     * be incorrect due to search technicalities. In addition, certain routines
     * (such as the search RPC call) implement a max limit on the number of
     * results returned before pagination is performed. Differences in sort
     * order can cause varying results from search.
     */
    public boolean isFuzzyTotal() {
        return isFuzzyTotal;
    }

}
