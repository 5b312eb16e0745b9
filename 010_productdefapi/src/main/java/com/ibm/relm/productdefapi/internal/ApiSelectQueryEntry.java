/*
 * Select-query variant of the paginated query search entry: it supplies the operation name used in
 * report lines and a header that shows the query name in quotes when one is given.
 */
package com.ibm.relm.productdefapi.internal;

class ApiSelectQueryEntry extends ApiPaginatedQuerySearchEntry {

    ApiSelectQueryEntry(final ApiOperation apiOperation, final String queryName, final String query) {

        super(apiOperation, queryName, query);
    }

    @Override
    String getOperationName() {

        return "select query";
    }

    @Override
    String getHeaderForReport(final String queryName) {

        final StringBuilder sb = new StringBuilder();

        sb.append("Select query");

        if (null != queryName)
            sb.append(' ').append('"').append(queryName).append('"');

        sb.append('\n');

        return sb.toString();
    }
}
