/*
 * Builds a diff preview between a relm stream and an RTC stream, both described by the client.
 * rmpsPost reads the two streams and an operation from the request. It asks StreamCompareHelper
 * for component diffs, passing the streams in an order that depends on the operation. It returns
 * the diffs together with a count for each diff type.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class RtcPreviewService extends RmpsFrontService {

  private final StreamCompareHelper compareHelper;

  public RtcPreviewService() {
    // The helper is fetched once per service instance and reused for every request.
    this.compareHelper = ApiFactory.streamCompareHelper();
    registerRmpsService(Method.POST, new String[] { "ple", "preview_rtc" });
  }

  @Override
  protected void rmpsPost(final HttpRequest request, final HttpResponse response) throws JfsException,
      RmpsRuntimeException {

    final JSONObject relmStreamJson = RestServiceUtil.getJsonObject(request, "relmStream");
    final JSONObject rtcStreamJson = RestServiceUtil.getJsonObject(request, "rtcStream");
    // The parameter is upper-cased first, so "send" and "SEND" both select SEND; a name with no
    // matching constant throws IllegalArgumentException.
    final StreamCompareHelper.Operation operation = StreamCompareHelper.Operation.valueOf(getRequiredParameter(request,
        "operation").toUpperCase());

    final RtcStream relmStream = new RtcStream(
        (String) relmStreamJson.get("streamUuid"),
        (String) relmStreamJson.get("name"));
    relmStream.addComponentBaselines(RtcUtils.parseRtcBaselines((JSONArray) relmStreamJson.get("baselines")));

    final RtcStream rtcStream = new RtcStream(
        (String) rtcStreamJson.get("streamUuid"),
        (String) rtcStreamJson.get("name"));
    rtcStream.addComponentBaselines(RtcUtils.parseRtcBaselines((JSONArray) rtcStreamJson.get("baselines")));

    final List<ComponentDiff> diffs;
    // For SEND the relm stream is the first argument and the RTC stream the second; every other
    // operation swaps them.
    if (operation == StreamCompareHelper.Operation.SEND) {
      diffs = compareHelper.diffRtcStreamComponents(relmStream, rtcStream, operation);
    } else {
      diffs = compareHelper.diffRtcStreamComponents(rtcStream, relmStream, operation);
    }

    final JSONObject summary = new JSONObject();
    // Seeding every diff type with 0 makes each type appear in the summary and keeps the Integer
    // lookup below from returning null. For example, two diffs of one type and none of the others
    // give that type 2 and every other type 0.
    for (final ComponentDiff.DiffType type : ComponentDiff.DiffType.values()) {
      summary.put(type.toString(), 0);
    }

    final JSONArray jsonDiffs = new JSONArray();
    for (final ComponentDiff diff : diffs) {
      jsonDiffs.add(diff.toJson());

      final Integer count = (Integer) summary.get(diff.diffType.toString());
      summary.put(diff.diffType.toString(), count.intValue() + 1);
    }

    final JSONObject result = new JSONObject();
    result.put("summary", summary);
    result.put("diffs", jsonDiffs);

    RestServiceUtil.sendJsonObject(response, result);
  }

}
