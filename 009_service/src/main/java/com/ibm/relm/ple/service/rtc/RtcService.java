/*
 * Serves a GET that searches an RTC server for streams or baselines by name and writes the JSON
 * result back. perform_GET acts only when the method parameter is "search"; any other value leaves
 * the response untouched. doSearch builds the search URI from the request parameters and sends it
 * through the authenticating client service. In the response callback it parses the body as a JSON
 * array and writes it out with a UTF-8 JSON content type.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.ple.service.EasyMessageBoxRawService;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class RtcService extends EasyMessageBoxRawService implements IRtcService {

  @Override
  public void perform_GET(final String uri, final HttpServletRequest request, final HttpServletResponse response)
      throws IOException {

    final String method = request.getParameter("method");

    try {
      if ("search".equals(method)) {
        doSearch(request, response);
      }

    } catch (final TeamRepositoryException e) {
      throw new MessageBoxException(MessageBoxException.Type.ERROR,
          Messages.getClientString("RtcService.rtcNotConfigured")).setExplanation(e.getMessage());
    }

  }

  private void doSearch(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
      TeamRepositoryException {
    final String type = request.getParameter("type");
    final String name = request.getParameter("name");
    final String rtcServer = request.getParameter("rtcServer");

    final String findStreamsUri = RtcUris.findStreamsOrBaselinesUri(rtcServer, name, RtcUris.RtcType.forName(type));

    final HttpGet get = new HttpGet(findStreamsUri);
    final IAuthenticatingClientService rtc = (IAuthenticatingClientService) getService(IAuthenticatingClientService.class);
    rtc.send(RtcUris.host(get), get, true, new IResponseProcessor() {
      @Override
      public void processResponse(final HttpResponse rtcResponse) throws IOException {
        try {
          // parseAny can return an object as well as an array; a non-array body fails this cast
          // and is reported through the generic Exception branch below.
          final JSONArray hits = (JSONArray) parseJson(rtcResponse);

          response.setContentType("application/json; charset=\"UTF-8\"");
          hits.serialize(response.getWriter());
        } catch (final IOException e) {

          throw new MessageBoxException(MessageBoxException.Type.ERROR,
              "The Team Concert server did not respond with the expected results. Ensure that it has been upgraded to at least version 4.0.4.",
              e).setExplanation(e.getMessage());
        } catch (final Exception e) {
          throw new MessageBoxException(MessageBoxException.Type.ERROR, e.getMessage(), e);
        }
      }
    });
  }

  private static Object parseJson(final HttpResponse response) throws IOException {
    final HttpEntity entity = response.getEntity();
    // Reads the body as UTF-8 whatever charset the server declares.
    final InputStreamReader reader = new InputStreamReader(entity.getContent(), "UTF-8");
    return JSONObject.parseAny(reader);
  }
}
