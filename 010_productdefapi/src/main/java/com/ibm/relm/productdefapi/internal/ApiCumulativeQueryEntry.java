/*
 * Gathers many query entries into one by passing each to the inherited addQuerySearchEntry and
 * counting them, and then reports a header that states that count.
 */
package com.ibm.relm.productdefapi.internal;

import java.text.MessageFormat;

/**
 * Stores cumulative query entries into a {@link ApiOperation}.
 * 
 */
class ApiCumulativeQueryEntry extends ApiQuerySearchEntry
{
    private int numberOfQueries = 0;



    ApiCumulativeQueryEntry()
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
        // The queryName argument is ignored; a count of 1 gives "one query" and 3 gives "3
        // queries".
        return MessageFormat.format("Cumulative query statistics for {0,choice,1#one query|2#{0} queries}:\n",
                                    numberOfQueries);
    }



    @Override
    void addQuerySearchEntry(ApiQuerySearchEntry otherQueryEntry)
    {
        super.addQuerySearchEntry(otherQueryEntry);
        // The count is raised only after the inherited merge has returned.
        ++numberOfQueries;
    }
}
