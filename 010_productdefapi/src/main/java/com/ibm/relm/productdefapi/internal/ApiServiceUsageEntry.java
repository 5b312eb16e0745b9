/*
 * Records one named service call: the outer HTTP request's method and URI, any encapsulated
 * requests in the order they were added, the start and end times, and the response status line.
 * Callers are expected to call start before end. Only the first end call takes effect, and
 * toString summarizes the entry with its execution time in seconds.
 */
package com.ibm.relm.productdefapi.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

class ApiServiceUsageEntry {

    private String serviceName;

    /**
     * Starts as an empty HttpMethodUri, so toString, which has no null check, works before
     * setServiceRequest replaces it.
     */
    private HttpMethodUri jfsServiceMethodUri = new HttpMethodUri();

    private List<EncapsulatedRequest> encapsulatedRequests = new ArrayList<EncapsulatedRequest>();

    private long startTimeMillis = 0;

    private long endTimeMillis = 0;

    private long executionTimeMillis = 0;

    private boolean started = false;

    private boolean ended = false;

    private StatusLine statusLine;

    ApiServiceUsageEntry(final String serviceName) {

        this.serviceName = serviceName;
    }

    public void setServiceRequest(final HttpRequest serviceRequest) {

        this.jfsServiceMethodUri = new HttpMethodUri(serviceRequest);
    }

    /**
     * The wrapper is kept in the list and is also returned to the caller.
     */
    public EncapsulatedRequest addEncapsulatedRequest(final String methodName, final HttpRequest encapsulatedRequest) {

        final EncapsulatedRequest newEncapsulatedRequest = new EncapsulatedRequest(methodName, encapsulatedRequest);

        this.encapsulatedRequests.add(newEncapsulatedRequest);

        return newEncapsulatedRequest;
    }

    public void start() {

        this.startTimeMillis = System.currentTimeMillis();

        this.started = true;
    }

    public void end(final HttpResponse serviceResponse) {

        // Ending without starting is only logged. The end time is still stored, but
        // startTimeMillis stays 0, so executionTimeMillis stays 0.
        if (!this.started)
            ProductDefinitionUtils.getLogger().debug("JFS entry usage: ended but never started");

        // Later calls to end are ignored, so the first status line and end time are kept.
        if (!this.ended) {

            this.ended = true;

            if (null != serviceResponse) {

                this.statusLine = serviceResponse.getStatusLine();
            }

            this.endTimeMillis = System.currentTimeMillis();

            // Skips the duration when start was never called. For example, a start at 1000 and an
            // end at 1400 give 400 ms.
            if (this.startTimeMillis > 0 && this.endTimeMillis > 0) {

                this.executionTimeMillis = this.endTimeMillis - this.startTimeMillis;
            }
        }
    }

    public String getServiceName() {
        return this.serviceName;
    }

    HttpMethodUri getJfsServiceMethodUri() {
        return this.jfsServiceMethodUri;
    }

    List<EncapsulatedRequest> getEncapsulatedRequests() {
        // Read-only view, so requests added later still appear through it.
        return Collections.unmodifiableList(this.encapsulatedRequests);
    }

    long getStartTimeMillis() {
        return this.startTimeMillis;
    }

    long getEndTimeMillis() {
        return this.endTimeMillis;
    }

    long getExecutionTimeMillis() {
        return this.executionTimeMillis;
    }

    StatusLine getStatusLine() {
        return this.statusLine;
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        sb.append("ServiceUsageEntry").append('(');

        sb.append(this.serviceName).append(',');

        sb.append(this.jfsServiceMethodUri.toString()).append(',');

        sb.append(this.encapsulatedRequests.toString()).append(',');

        sb.append(ApiMonitor.getTimeSeconds(this.executionTimeMillis));

        sb.append(')');

        return sb.toString();
    }
}
