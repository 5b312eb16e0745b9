/*
 * Gathers many search entries into one by passing each to the inherited addQuerySearchEntry and
 * counting them, and then reports a header that states that count.
 */
package com.ibm.relm.productdefapi.internal;

import java.text.MessageFormat;

/**
 * Stores cumulative search entries into a {@link ApiOperation}.
 * 
 */
class ApiCumulativeSearchEntry extends ApiQuerySearchEntry
{
    private int numberOfSearches = 0;



    ApiCumulativeSearchEntry()
    {
        // A cumulative entry has no operation, description or query text of its own.
        super(null, null, null);
    }



    @Override
    String getOperationName()
    {
        return null;
    }



    @Override
    String getHeaderForReport(String queryName)
    {
        // The queryName argument is ignored; a count of 1 gives "one search" and 4 gives "4
        // searches".
        return MessageFormat.format("Cumulative search statistics for {0,choice,1#one search|2#{0} searches}:\n",
                                    numberOfSearches);
    }



    @Override
    void addQuerySearchEntry(ApiQuerySearchEntry otherQueryEntry)
    {
        super.addQuerySearchEntry(otherQueryEntry);
        // The count is raised only after the inherited merge has returned.
        ++numberOfSearches;
    }
}
