package com.ibm.relm.productdefapi.internal;

import java.text.MessageFormat;

/**
 * Stores information about a single (paginated) query search.
 */
abstract class ApiQuerySearchEntry {

    private String queryName;

    private String query;

    /**
     * Time when the entry was started, i.e. when the caller
     * executed the query. Measured by the system clock.
     */
    private long initialStartTimeMillis;

    /**
     * Most recent time the query was started, i.e. when the
     * service call was sent. Measured by the system clock.
     */
    private long lastStartTimeMillis;

    /**
     * Cumulative amount of time this query search spent sleeping, in milliseconds.
     */
    private long totalSleepTimeMillis = 0;

    /**
     * Amount of time this query search spent waiting for the indexer to catch up.
     */
    private long waitForIndexerTimeMillis = 0;

    /**
     * Cumulative amount of time this query search spent in unsuccessful service calls, in milliseconds.
     */
    private long unsuccessfulServiceCallExecutionTimeMillis = 0;

    /**
     * Cumulative amount of time this query search spent in successful service calls, in milliseconds.
     */
    private long successfulServiceCallExecutionTimeMillis = 0;

    /**
     * Total amount of time for all service calls, successful or unsuccessful, in milliseconds.
     */
    private long totalServiceCallTimeMillis;

    /**
     * Number of service calls, successful or unsuccessful.
     */
    private int numberOfServiceCalls = 0;

    /**
     * Number of unsuccessful service calls.
     */
    private int numberOfUnsuccessfulServiceCalls = 0;

    /**
     * Number of successful service calls.
     */
    private int numberOfSuccessfulServiceCalls;

    /**
     * This indicates the query is currently operating in a service call.
     */
    private boolean inServiceCall = false;

    /**
     * Reference to the operation in which this query occurred.
     */
    private ApiOperation apiOperation;

    /**
     * Construct entry for the given (paginated) query search.
     * @param apiOperation the API operation in which this query occurs.
     * @param queryName a convenience name for the query
     * @param query the query text
     */
    ApiQuerySearchEntry(final ApiOperation apiOperation, final String queryName, final String query) {

        // The start time is taken at construction, so the indexer wait and total time count from
        // when the caller ran the query, not from the first service call.
        this.apiOperation = apiOperation;

        this.queryName = queryName;

        this.query = query;

        this.initialStartTimeMillis = System.currentTimeMillis();
    }

    /**
     * Returns the name of this kind of query operation, for use in reports.
     * @return the name of this kind of query operation.
     */
    abstract String getOperationName();

    /**
     * Record the start of a paged query request service call, whether it is the first call with a query or a subsequent paged query call.
     */
    void recordServiceCallStart() {

        // A call is counted when it starts, whatever its outcome.
        this.lastStartTimeMillis = System.currentTimeMillis();

        this.numberOfServiceCalls++;

        this.inServiceCall = true;
    }

    /**
     * Record the end of a paged query request service call, whether it is the first call with a query or a subsequent paged query call.
     * @param successful true if the service call successfully completed, false if the call was unsuccessful
     */
    void recordServiceCallEnd(final boolean successful) {

        // An end with no open start is ignored, so a stray or repeated end neither adds time nor
        // counts a call. The call total is counted at start, so while a call is open it exceeds
        // successful plus unsuccessful.
        if (this.inServiceCall) {

            // Wall-clock time since the most recent start, so only the latest open call is
            // measured.
            final long executionTimeMillis = System.currentTimeMillis() - this.lastStartTimeMillis;

            if (successful) {

                this.successfulServiceCallExecutionTimeMillis += executionTimeMillis;

                this.numberOfSuccessfulServiceCalls++;

                final long previousWaitForIndexerTimeMillis = this.waitForIndexerTimeMillis;

                // Set the indexer wait time to the time difference between the initial call and the start of this successful call
                this.waitForIndexerTimeMillis = this.lastStartTimeMillis - this.initialStartTimeMillis;

                // The wait is overwritten, not summed, on each successful call. For example, a
                // query run at 1000 whose successful call starts at 4500 records 3500 ms. Only the
                // change since the last successful call is passed to the operation.
                if (null != this.apiOperation)
                    this.apiOperation.addWaitForIndexerTime(this.waitForIndexerTimeMillis - previousWaitForIndexerTimeMillis);

            } else {

                this.unsuccessfulServiceCallExecutionTimeMillis += executionTimeMillis;

                this.numberOfUnsuccessfulServiceCalls++;
            }

            // Cleared so that a second end for the same call is ignored.
            this.inServiceCall = false;
        }
    }

    /**
     * Records completion of this query and computes total time.
     */
    void recordCompletion() {

        // Spans from construction to now, so it includes sleeps, indexer wait and all calls.
        // Calling this again overwrites the earlier total.
        this.totalServiceCallTimeMillis = System.currentTimeMillis() - this.initialStartTimeMillis;
    }

    /**
     * Add time to the sleep time for this query.
     * @param sleepTimeMillis time to be added to the sleep time for this query,
     * in milliseconds.
     */
    void addSleepTimeMillis(final long sleepTimeMillis) {

        // Kept here and also added to the operation when one is attached. A null operation means
        // only this entry holds the time.
        this.totalSleepTimeMillis += sleepTimeMillis;

        if (null != this.apiOperation)
            this.apiOperation.addQuerySearchSleepTime(sleepTimeMillis);
    }

    /**
     * Returns an indented print-ready report for this object.
     * @param indentLevel the tab indent level.
     * @param includeQueryText true to include the query text in the log, false to omit it.
     * @return an indented print-ready report for this object.
     */
    String getReport(int indentLevel, final boolean includeQueryText) {
        return ApiMonitor.getIndentedString(this.getReport(includeQueryText), indentLevel);
    }

    /**
     * Returns a print-ready report for this object.
     * @param includeQueryText true to include the query text in the log, false to omit it.
     * @return an print-ready report for this object.
     */
    String getReport(final boolean includeQueryText) {

        final StringBuilder sb = new StringBuilder();

        sb.append(getHeaderForReport(this.queryName));

        // Query text is optional; a null query is skipped, and any text is indented two levels
        // under the header.
        if (includeQueryText && this.query != null) {
            sb.append(ApiMonitor.getIndentedString(this.query, 2));
        }
        // The choice pattern prints "One service call" for 1 and "{0} service calls" for 2 or
        // more.
        sb.append(MessageFormat.format("  {0,choice,0#No service calls|1#One service call|2#{0} service calls}.\n", this.numberOfServiceCalls));

        sb.append("  Total " + getOperationName() + " time was ").append(ApiMonitor.getTimeSeconds(this.totalServiceCallTimeMillis));
        sb.append(", comprised of:\n");

        sb.append("    Total sleep time of ").append(ApiMonitor.getTimeSeconds(this.totalSleepTimeMillis)).append(".\n");

        sb.append("    Wait for indexer for ").append(ApiMonitor.getTimeSeconds(this.waitForIndexerTimeMillis)).append(".\n");

        // Each outcome line appears only when at least one call had that outcome.
        if (this.numberOfUnsuccessfulServiceCalls > 0) {

            sb.append("    Total unsuccessful " + getOperationName() + " service time of ").append(ApiMonitor.getTimeSeconds(this.unsuccessfulServiceCallExecutionTimeMillis));
            sb.append(MessageFormat.format(" with {0,choice,1#one call|2#{0} calls}.\n", this.numberOfUnsuccessfulServiceCalls));
        }

        if (this.numberOfSuccessfulServiceCalls > 0) {

            sb.append("    Total successful " + getOperationName() + " service time of ").append(ApiMonitor.getTimeSeconds(this.successfulServiceCallExecutionTimeMillis));
            sb.append(MessageFormat.format(" with {0,choice,1#one call|2#{0} calls}.\n", this.numberOfSuccessfulServiceCalls));
        }

        return sb.toString();
    }

    /**
     * Returns the formatted header string to use in the report for these logs.
     * @param queryName the name of the query, may be null
     * @return the formatted header string to use in the report for these logs.
     */
    abstract String getHeaderForReport(String queryName);

    /**
     * Add the metrics from the input query entry into this query entry.
     * @param queryEntry query entry to be added to this one.
     */
    void addQuerySearchEntry(final ApiQuerySearchEntry queryEntry) {

        // Every metric is summed, including the indexer wait, which in a single entry is the
        // latest value, not a sum. Name, query text, start times and the open-call flag of this
        // entry stay as they are, and the operation is not notified.
        this.totalSleepTimeMillis += queryEntry.totalSleepTimeMillis;
        this.waitForIndexerTimeMillis += queryEntry.waitForIndexerTimeMillis;
        this.unsuccessfulServiceCallExecutionTimeMillis += queryEntry.unsuccessfulServiceCallExecutionTimeMillis;
        this.successfulServiceCallExecutionTimeMillis += queryEntry.successfulServiceCallExecutionTimeMillis;
        this.totalServiceCallTimeMillis += queryEntry.totalServiceCallTimeMillis;

        this.numberOfServiceCalls += queryEntry.numberOfServiceCalls;
        this.numberOfUnsuccessfulServiceCalls += queryEntry.numberOfUnsuccessfulServiceCalls;
        this.numberOfSuccessfulServiceCalls += queryEntry.numberOfSuccessfulServiceCalls;
    }
}
