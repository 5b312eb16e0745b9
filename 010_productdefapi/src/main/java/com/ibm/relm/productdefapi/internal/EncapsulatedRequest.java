/*
 * Pairs an HTTP request with a service name and records the response status line when end is
 * called. toString gives the service name and request, plus the status details once the request
 * has ended.
 */
package com.ibm.relm.productdefapi.internal;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

class EncapsulatedRequest
extends HttpMethodUri
{
    private String serviceName;
    /**
     * Null until end is called, and toString appends status details only after that.
     */
    private StatusLine statusLine = null;

    EncapsulatedRequest (
        final String serviceName,
        final HttpRequest request)
    {
        super(request);
        this.serviceName = serviceName;
    }

    String getServiceName ()
    {
        return serviceName;
    }

    void end (final HttpResponse response)
    {
        // end may be called only once; a second call throws IllegalStateException.
        if (statusLine != null)
            throw new IllegalStateException("EncapsulatedRequest has already ended");
        statusLine = response.getStatusLine();
    }

    /**
     * Returns a string containing the service name and the request, followed by the status line details once the
     * request has ended.
     */
    @Override
    public String toString ()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(serviceName).append(" ").append(super.toString());

        if (statusLine != null)
            sb.append(", ").append(HttpStatusUtils.getStatusLineDetails(statusLine));

        return sb.toString();
    }
}
