/*
 * Text-search variant of the paginated query search entry: it names the operation "text search" in
 * report lines and builds a header of "Text search", followed by the quoted query name when one is
 * given, ending in a newline.
 */
package com.ibm.relm.productdefapi.internal;

/**
 * Stores information about a single (paginated) text search.
 */
class ApiTextSearchEntry extends ApiPaginatedQuerySearchEntry {

    ApiTextSearchEntry(final ApiOperation apiOperation, final String queryName, final String query) {

        super(apiOperation, queryName, query);
    }

    @Override
    String getOperationName() {

        return "text search";
    }

    @Override
    String getHeaderForReport(final String queryName) {

        final StringBuilder sb = new StringBuilder();

        sb.append("Text search");

        if (null != queryName)
            sb.append(' ').append('"').append(queryName).append('"');

        sb.append('\n');

        return sb.toString();
    }
}
