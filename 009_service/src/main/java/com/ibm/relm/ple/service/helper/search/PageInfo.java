package com.ibm.relm.ple.service.helper.search;

import com.ibm.relm.util.New;

import java.util.List;

/**
 * <p>
 * Represents a page number and page size.
 * <p>
 * <pre>
 * Note: If performance is not a concern, another approach to making pages
 * is to list all items and then use {@code splitPages} method to create
 * a list of Page objects.
 *
 * For example:
 *  List&lt;Page&lt;Integer&gt;&gt; myPages = toPages(getMyInts());
 *  Page page1 = myPages.get(0);
 *  Page page10 = myPages.get(9);
 *
 * public List&lt;Page&lt;Integer&gt;&gt; toPages(List&lt;Integer&gt; myInts) {
 *     PageInfo pageInfo = new PageInfo(100, 1);
 *     return pageInfo.splitPages(myInts);
 * }
 * </pre>
 *
 */
public class PageInfo {

    private final int pageSize;
    private final int pageNumber;

    /**
     * @param pageSize must be positive
     * @param pageNumber must be positive
     */
    public PageInfo(int pageSize, int pageNumber) {
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }

    /**
     * Returns a {@link PageInfo} constructed from the specified strings. If the
     * strings are null or do not represent valid integers, defaults are used.
     */
    public static PageInfo fromStrings(String pageSizeString, String pageNumberString) {
        // Integer.MAX_VALUE means no paging. isUsingPaging, extractFuzzyPage and splitPages all
        // test for this exact value. Page 1 is the first page.
        int pageSize = Integer.MAX_VALUE;
        int pageNumber = 1;
        if (pageSizeString != null) {
            try {
                // Only a string that does not parse falls back to the default; any value that
                // parses is used.
                int value = Integer.parseInt(pageSizeString);
                pageSize = value;
            }
            catch (NumberFormatException ignored) {
                // ignore and use default
            }
        }
        if (pageNumberString != null) {
            try {
                int value = Integer.parseInt(pageNumberString);
                if (value > 0) {
                    pageNumber = value;
                }
            }
            catch (NumberFormatException ignored) {
                // ignore and use default
            }
        }
        return new PageInfo(pageSize, pageNumber);
    }

    /**
     * Returns true iff a page size has been set, so that a list can be broken
     * into more than one page.
     */
    public boolean isUsingPaging() {
        // A page size parsed or passed in as Integer.MAX_VALUE also counts as not paging.
        if (pageSize != Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * Returns the number of items per page.
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Returns the page number requested.
     *
     * This is a 1-indexed number - the first page in a search is pageNumber 1.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Extracts a page of items from the specified list using this PageInfo
     * object, using the specified estimated total results and a boolean value
     * indicating whether the total results value is a rough estimate. Callers
     * should use {@code extractPage} instead of this method when an estimated
     * total results number isn't applicable.
     * <p>
     * If the list contains fewer entries than expected, this routine attempts to
     * return a page even if this page has less than the normal number of items.
     * If the list is empty, the page has no items and a total results value of
     * zero. If the page starts beyond the extent of the list, the page has no
     * items.
     */
    public <T> Page<T> extractFuzzyPage(List<T> list, int estimatedTotal, boolean isFuzzyTotal) {
        // the estimated total can be smaller than the actual list; adjust if
        // necessary
        if (estimatedTotal < list.size()) {
            // This assert only fires when assertions are enabled. Otherwise the total is raised to
            // the list size, so a page never reports fewer results than the list holds.
            assert false : "Estimated total results is less than actual results";
            estimatedTotal = list.size();
        }
        // This check runs before the fast path, so an empty list always gives a total of zero,
        // whatever estimatedTotal says.
        if (list.isEmpty()) {
            return Page.empty();
        }
        // Without this branch, page 2 or later would compute firstItem + pageSize past
        // Integer.MAX_VALUE and overflow. This path returns the whole list for any page number,
        // with an exact total, and ignores estimatedTotal and isFuzzyTotal.
        if (pageSize == Integer.MAX_VALUE) {
            return new Page<T>(list, list.size()); // fast path
        }
        int zeroIndexedPageNumber = pageNumber - 1;
        // For example, pageSize 10 and pageNumber 3 give firstItem 20. A list of 25 then yields
        // items 20 to 24. A list of 15 gives start = end = 15, which is an empty page.
        int firstItem = pageSize * zeroIndexedPageNumber;
        int start = Math.min(firstItem, list.size());
        int end = Math.min(firstItem + pageSize, list.size());
        Page<T> page = new Page<T>(list.subList(start, end), estimatedTotal, isFuzzyTotal);
        return page;
    }

    /**
     * Extracts a page of items from the specified list using this PageInfo
     * object. Use this method when then the returned page does not refer to an
     * estimated total.
     * <p>
     * If the list contains fewer entries than expected, this routine attempts to
     * return a page even if this page has less than the normal number of items.
     * If the list is empty, the page has no items and a total results value of
     * zero. If the page starts beyond the extent of the list, the page has no
     * items.
     */
    public <T> Page<T> extractPage(List<T> list) {
        return extractFuzzyPage(list, list.size(), false);
    }

    /**
     * Splits the specified list into pages using this PageInfo object's page
     * size. This list of pages is built from page number one and contains
     * enough pages to encompass every item in the list. At least one page is
     * returned except if the list is empty.
     */
    public <T> List<Page<T>> splitPages(List<T> completeList) {
        List<Page<T>> allPages = New.arrayList();
        // The loop stops at the first empty page, so an empty list returns no pages.
        for (int pageNumber = 1; pageNumber < Integer.MAX_VALUE; pageNumber++) {
            PageInfo pageInfo = new PageInfo(pageSize, pageNumber);
            Page<T> currentPage = pageInfo.extractPage(completeList);
            if (currentPage.isEmpty()) {
                break; // last page
            }
            allPages.add(currentPage);
            // Without paging, every page number gets the whole list from the fast path. Stopping
            // here keeps the loop from repeating that page.
            if (!isUsingPaging()) {
                break; // the only page holds every item
            }
        }
        return allPages;
    }

    /**
     * Returns true iff the specified list extends past the end of this page.
     */
    public <T> boolean containsPage(List<T> items) {
        int zeroIndexedPageNumber = pageNumber - 1;
        int firstItem = pageSize * zeroIndexedPageNumber;
        // For example, pageSize 10 and pageNumber 1 give lastItem 10, so the result is true only
        // for lists of 11 or more items.
        int lastItem = firstItem + pageSize;
        if (items.size() > lastItem) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Only the page number is shown, not the page size.
        return new StringBuilder("page ").append(pageNumber).toString();
    }

}
