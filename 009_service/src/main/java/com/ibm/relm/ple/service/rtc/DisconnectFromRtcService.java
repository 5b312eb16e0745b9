/*
 * Handles POST "ple/disconnect_from_rtc". It checks CSRF, parses the required "streamSite", and
 * locks that stream's item version for up to 30 seconds. While locked, it delegates the removal of
 * the RTC links to RtcUtils.disconnectFromRtc, then releases the lock in a finally block.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Remove all link with the Change Management to the Stream.
 */
public class DisconnectFromRtcService extends RmpsFrontService {

    public DisconnectFromRtcService() {
        super();
        registerRmpsService(Method.POST, "ple", "disconnect_from_rtc");
    }

    @Override
    @SuppressWarnings("nls")
    protected void rmpsPost(HttpRequest request, HttpResponse response)
            throws JfsException, RmpsRuntimeException {

        // Unlike the connect service, the CSRF check runs before any parameter is read.
        preventCSRF(request);

        Site streamSite = Site.siteFromJson(getRequiredParameter(request, "streamSite"));

        JazzHttpClient client = RELMConfig.sharedHttpClient();

        RelmStreamLocks streamLocks = ApiFactory.relmStreamLocks();

        Uri streamUri = streamSite.itemVersionUri();
        // Acquisition happens before the try, so a timeout throws without calling releaseStream on
        // a lock this request never held.
        streamLocks.tryAcquireStreamFor30Seconds(client, streamUri);
        try {
            RtcUtils.disconnectFromRtc(client, streamSite);
        } finally {
            streamLocks.releaseStream(client, streamUri);
        }
    }
}
