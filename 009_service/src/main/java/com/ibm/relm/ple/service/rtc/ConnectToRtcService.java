/*
 * Handles POST "ple/connect_to_rtc", which links a product item version either to a whole RTC
 * stream or to one component baseline. It parses the site, UUIDs and server, loads the item
 * version, and rejects a stream already tied to another tip product. It then locks the item
 * version for up to 30 seconds. While the lock is held it clears every RTC property, writes the
 * new set for the chosen mode and saves the item version. The lock is released in a finally block.
 * Product-definition errors reach the client as message boxes.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ConnectToRtcService extends RmpsFrontService {

    public ConnectToRtcService() {
        super();
        registerRmpsService(Method.POST, "ple", "connect_to_rtc");
    }

    @Override
    @SuppressWarnings("nls")
    protected void rmpsPost(HttpRequest request, HttpResponse response)
            throws JfsException, RmpsRuntimeException {

        // "site" and "rtcServer" are required. The UUIDs and "name" are optional, and which of
        // them are present decides the connection mode below.
        Site site = Site.siteFromJson(getRequiredParameter(request, "site"));

        String streamUuid = getFirstParameter(request, "streamUuid");
        String baselineUuid = getFirstParameter(request, "baselineUuid");
        String componentUuid = getFirstParameter(request, "componentUuid");

        Uri rtcServer = new Uri(getRequiredParameter(request, "rtcServer"));

        String name = getFirstParameter(request, "name");

        ProductDefinitionApi api = ApiFactory.productDefinitionApi();

        try {
            // The CSRF check runs inside the try, after parameters have been read but before
            // anything is loaded or changed.
            preventCSRF(request);

            JazzHttpClient client = RELMConfig.sharedHttpClient();
            ItemVersionResource itemVersion = api.getResource(client, site.itemVersionUri(),
                    ItemVersionResource.class);

            // This check runs before the lock is taken, so a conflicting stream connection fails
            // without waiting on the lock.
            RtcUtils.checkForExistingTipProductConnnectedToRtcStream(client, itemVersion,
                    streamUuid);

            RelmStreamLocks stream = ApiFactory.relmStreamLocks();
            // If another holder keeps the lock past 30 seconds, this throws a MessageBoxException.
            // Because the try begins after this call, a failed acquire never releases someone
            // else's lock.
            stream.tryAcquireStreamFor30Seconds(client, site.itemVersionUri());
            try {

                // All seven RTC properties are cleared first. This way, switching between a stream
                // connection and a baseline connection leaves no stale properties from the other
                // mode.
                itemVersion.removeUserProperty(PlePredictates.RTC_STREAM_PREDICATE);
                itemVersion.removeUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE);
                itemVersion.removeUserProperty(PlePredictates.RTC_BASELINE_PREDICATE);
                itemVersion.removeUserProperty(PlePredictates.RTC_BASELINE_CREATION_TIME);
                itemVersion.removeUserProperty(PlePredictates.RTC_BASELINE_NAME);
                itemVersion.removeUserProperty(PlePredictates.RTC_TITLE_PREDICATE);
                itemVersion.removeUserProperty(PlePredictates.RTC_SERVER);

                // A stream UUID takes precedence: when it is present, any component and baseline
                // UUIDs are ignored.
                if (streamUuid != null) {
                    itemVersion.setTitleString(name);
                    itemVersion.setUserProperty(PlePredictates.RTC_STREAM_PREDICATE, streamUuid);
                    itemVersion.setUserProperty(PlePredictates.RTC_TITLE_PREDICATE, name);
                    itemVersion.setUserProperty(PlePredictates.RTC_SERVER, rtcServer);

                    // The product's title was just replaced with the stream name, so cached
                    // dimension titles for this item version are purged.
                    ApiFactory.branchHelper().productLocalDimensionItemTitleCache()
                            .purgeDimensionsForItemVersion(client,
                                    itemVersion);
                } else if (componentUuid != null && baselineUuid != null) {
                    String componentName = getFirstParameter(request, "componentName");
                    itemVersion.setUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE,
                            componentUuid);
                    itemVersion.setUserProperty(PlePredictates.RTC_BASELINE_PREDICATE,
                            baselineUuid);
                    itemVersion.setUserProperty(PlePredictates.RTC_SERVER, rtcServer);

                    String creationTimeString = getFirstParameter(request,
                            "rtcBaselineCreationTime");
                    if (creationTimeString != null) {
                        // The value is epoch milliseconds; for example, "1000" gives a Date one
                        // second after the epoch. A non-numeric value throws NumberFormatException
                        // before the save, and the finally still releases the lock.
                        long creationTime = Long.valueOf(creationTimeString);
                        itemVersion.setUserProperty(PlePredictates.RTC_BASELINE_CREATION_TIME,
                                new Date(creationTime));
                    }

                    String baselineName = name;
                    // In baseline mode, "name" is the baseline name. The stored title combines it
                    // with the optional componentName, which may be null.
                    String rtcTitle = nameForBaselineProduct(componentName, baselineName);
                    itemVersion.setUserProperty(PlePredictates.RTC_TITLE_PREDICATE, rtcTitle);
                } else {
                    // This is thrown while the lock is held and is not caught by the
                    // ProductDefinitionException handler. The finally releases the lock, and the
                    // item version is not saved.
                    throw new IllegalArgumentException(
                            "Must pass in UUIDs for component and baseline, or a stream.");
                }

                // Persists all the property removals and additions in one update, while the lock
                // is still held.
                api.updateItemVersion(client, site.getPartContext(), itemVersion);
            } finally {
                stream.releaseStream(client, site.itemVersionUri());
            }

        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Builds the localized title for a baseline-connected product from a client message that takes
     * the component name and baseline name as its two arguments.
     */
    public static String nameForBaselineProduct(String componentName, String baselineName) {
        return Messages.getClientString("ConnectToRtcService.nameForBaselineProduct", //$NON-NLS-1$
                componentName, baselineName);
    }

    /**
     * With COMMENTS mode on, the literal spaces in the pattern are ignored. The pattern therefore
     * means: one or more characters, then whitespace, then a final parenthesized group that
     * contains no nested parentheses.
     */
    @SuppressWarnings("nls")
    private static final Pattern PARENS = Pattern.compile("(.+?) \\s+ \\( [^()]+ \\)$",
            Pattern.COMMENTS);

    /**
     * @return before without a trailing parenthesized suffix, or before if it has none
     */
    static String stripParens(String before) {
        // matches() must cover the whole string, and the lazy group stops before the last suffix
        // only. For example, "A (b) (c)" gives "A (b)", and "Comp (v1)" gives "Comp". "Name(x)"
        // has no whitespace before the parenthesis and is returned unchanged.
        Matcher m = PARENS.matcher(before);
        if (m.matches()) {
            return m.group(1);
        }
        return before;
    }
}
