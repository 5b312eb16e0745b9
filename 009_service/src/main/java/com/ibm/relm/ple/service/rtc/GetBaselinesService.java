package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Gets a list of "streams" and their baselines. Streams are for the following scenarios:
 * <ul>
 * <li>Only a single "component" was picked and a single baseline for that component</li>
 * <li>A single "stream" was picked (which could actually be a RTC hierarchy)</li>
 * </ul>
 * This service returns whatever RTC stream could be found, along with it's children. Each
 * aggregated component stream will also have it's baseline in the result.
 */
public class GetBaselinesService extends RmpsFrontService {

    private static final Logger log = Logger.getLogger(GetBaselinesService.class);

    public GetBaselinesService() {
        super();
        registerRmpsService(Method.POST, "ple", "get_baselines"); // NON-NLS-1$ //$NON-NLS-2$
        // GET and POST go through the same handler with the same parameters.
        registerRmpsService(Method.GET, "ple", "get_baselines"); // NON-NLS-1$ //$NON-NLS-2$

    }

    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response)
            throws JfsException, RmpsRuntimeException {
        doGetOrPost(request, response);
    }

    @Override
    protected void rmpsPost(HttpRequest request, HttpResponse response)
            throws JfsException, RmpsRuntimeException {
        doGetOrPost(request, response);
    }

    private void doGetOrPost(HttpRequest request, HttpResponse response) {
        Site streamSite = Site.siteFromJson(getRequiredParameter(request, "streamSite")); //$NON-NLS-1$
        // A missing value, or anything but "true" in any case, gives false.
        boolean includeExcluded = Boolean.parseBoolean(getFirstParameter(request,
                "includeExcluded")); //$NON-NLS-1$

        HttpClient client = RELMConfig.sharedHttpClient();
        try {

            ResourceCache cache = new ResourceCache();
            RtcStream stream = RtcUtils.loadStream(client, streamSite, includeExcluded);

            // Boolean.valueOf(null) is false, so the check runs only when explicitly requested.
            boolean checkForMultipleBaselines = Boolean
                    .valueOf(getFirstParameter(request, "checkForMultipleBaselines")); //$NON-NLS-1$
            if (checkForMultipleBaselines) {
                stream.throwIfMultipleBaselinesForSingleComponent();
            }

            JSONObject result = new JSONObject();

            // On any failure the "lastBaselines" key is simply left out of the result. When the
            // property is absent, an empty object is sent instead.
            try {
                ItemVersionResource streamProduct = (ItemVersionResource) ApiFactory.productDefinitionApi()
                        .getTree(client, streamSite.getPartContext(), 0, Uri.EMPTY_SET, cache).getMember();

                // if this fails for whatever reason, make it non fatal -
                // this could be the first time we are sending this stream to CM and therefore
                // there won't be a last baseline list.
                String lastBaselinesJson = (String) streamProduct
                        .getUserProperty(PlePredictates.LAST_RTC_BASELINES_JSON);
                // The stored JSON must parse to an object; anything else throws
                // ClassCastException, which the catch below absorbs.
                JSONObject lastBaselines = lastBaselinesJson == null ?
                        new JSONObject() :
                        (JSONObject) JSONObject.parse(new StringReader(lastBaselinesJson));
                result.put("lastBaselines", lastBaselines); //$NON-NLS-1$
            } catch (Exception e) {
                log.debug("Failed to get last known baselines for warning message. " //$NON-NLS-1$
                        + "Will assume this is the first send to CM.", e); //$NON-NLS-1$
            }

            JSONArray streamList = streamAndChildStreamsAsJsonList(stream);
            result.put("currentBaselines", streamList); //$NON-NLS-1$

            response.setEntity(JSONEntity.createJSONEntity(result));

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    @SuppressWarnings({"nls", "boxing"})
    private JSONArray streamAndChildStreamsAsJsonList(RtcStream stream) {
        JSONArray allStreams = new JSONArray();

        JSONObject jsonStream = new JSONObject();
        jsonStream.put("streamUuid", stream.getUuid());
        jsonStream.put("name", stream.getName());
        JSONArray baselines = new JSONArray();
        jsonStream.put("baselines", baselines);
        allStreams.add(jsonStream);

        // Scoped to one stream: only the first baseline per component is kept, yet the same
        // component may still appear under other streams.
        Set<String> seenComponents = New.hashSet();
        for (RtcComponentBaseline baseline : stream.getDirectBaselines()) {
            if (seenComponents.contains(baseline.getComponentUuid())) {
                continue;
            }
            seenComponents.add(baseline.getComponentUuid());
            baselines.add(baseline.toJson());
        }

        for (RtcStream childStream : stream.getChildStreams()) {
            JSONArray jsonChildStream = streamAndChildStreamsAsJsonList(childStream);
            allStreams.addAll(jsonChildStream);
        }

        return allStreams;
    }
}
