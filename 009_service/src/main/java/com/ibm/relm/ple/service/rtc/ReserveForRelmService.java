/*
 * Handles a POST that updates a stream from baseline data posted by the client. rmpsPost reads the
 * method and stream site, dispatches to updateRelmStream, and turns IOException into an unchecked
 * exception and ProductDefinitionException into a message box error. updateRelmStream parses the
 * posted baselines into RtcStream objects keyed by stream UUID. It loads the stream node through
 * the product definition API, picks the RtcStream whose UUID that stream carries, and hands both
 * to RelmStreamUpdater. The updater's result decides whether a response header is added.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ReserveForRelmService extends RmpsFrontService {

  public ReserveForRelmService() {
    // Registers this handler for POST on the path segments ple/reserve_for_relm.
    registerRmpsService(Method.POST, new String[] { "ple", "reserve_for_relm" });
  }

  @Override
  protected void rmpsPost(final HttpRequest request, final HttpResponse response) throws JfsException,
      RmpsRuntimeException {
    final String method = getRequiredParameter(request, "method");
    final Site streamSite = Site.siteFromJson(getRequiredParameter(request, "streamSite"));
    final JazzHttpClient client = RELMConfig.sharedHttpClient();

    try {
      // Only "updateRelmStream" is accepted; any other value, including one in a different letter
      // case, fails with IllegalArgumentException before the baselines are parsed.
      if (method.equals("updateRelmStream")) {
        updateRelmStream(client, request, response, streamSite);
      } else {
        throw new IllegalArgumentException("Invalid method for ReserveForRelmService");
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  private void updateRelmStream(final JazzHttpClient client, final HttpRequest request, final HttpResponse response,
      final Site streamSite) throws IOException, ProductDefinitionException {
    final JSONObject baselines = JSONObject.parse(new StringReader(getRequiredParameter(request, "baselines")));
    // The posted JSON must be an object whose keys are stream UUIDs and whose values carry a
    // "streamName" string and a "baselines" array.
    final Map<String, RtcStream> streams = mapStreams(baselines);

    final ProductDefinitionApi api = ApiFactory.productDefinitionApi();
    final ResourceCache cache = new ResourceCache();
    final PdTreeNode streamNode = api.getTree(client, streamSite.getPartContext(), 0, Uri.EMPTY_SET, cache);
    final ItemVersionResource relmStream = (ItemVersionResource) streamNode.getMember();
    final String streamUuid = RtcUtils.requireStreamUuid(relmStream);
    // If the posted JSON has no entry for this UUID, get returns null and that null is what
    // RelmStreamUpdater receives.
    final RtcStream rtcStream = streams.get(streamUuid);

    final RelmStreamUpdater relmStreamUpdater = new RelmStreamUpdater(streamSite.contextConfigVersionUri(), streamNode,
        rtcStream);
    relmStreamUpdater.update(client);

    // The header tells the caller that the update passed over pinned components; it is added only
    // when the updater reports such skips.
    if (relmStreamUpdater.werePinnedComponentsSkipped()) {
      response.addHeader("x-relm-pinned-component-skipped", "true");
    }
  }

  private Map<String, RtcStream> mapStreams(final JSONObject streams) {
    final Map<String, RtcStream> map = New.hashMap(streams.size());

    final Set<Map.Entry<String, JSONObject>> set = streams.entrySet();

    for (final Map.Entry<String, JSONObject> entry : set) {
      final String streamUuid = entry.getKey();
      final JSONObject stream = entry.getValue();
      // A streamName that is not a String, or a baselines value that is not a JSONArray, fails
      // here with ClassCastException.
      final String streamName = (String) stream.get("streamName");

      final RtcStream rtcStream = new RtcStream(streamUuid, streamName);
      map.put(streamUuid, rtcStream);

      final JSONArray baselines = (JSONArray) stream.get("baselines");
      rtcStream.addComponentBaselines(RtcUtils.parseRtcBaselines(baselines));
    }

    return map;
  }


}
