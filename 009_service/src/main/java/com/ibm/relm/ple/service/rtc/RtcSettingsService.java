/*
 * Serves the "ple/rtc_settings" endpoint, where GET reports the configured RTC server URLs and
 * POST replaces them. GET reads the list through RtcUris.rtcServerUrls and pairs each URL with a
 * display name taken from the friends configuration. When the prototype50 flag is on, GET also
 * fetches the root services document over two-legged OAuth and pulls one service URI out of its
 * RDF. POST checks the caller, parses a JSON array parameter, hands it to RtcUris.setRtcServerUrls
 * and echoes back the list that was saved.
 */
package com.ibm.relm.ple.service.rtc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;

public class RtcSettingsService extends RmpsFrontService {

    /**
     * Read once, when the class loads. Boolean.valueOf gives true only for "true" in any letter
     * case, so a missing property gives false.
     */
    public static final Boolean prototype50 =
        Boolean.TRUE.equals(Boolean.valueOf(System.getProperty("prototype50")));

    /**
     * GET and POST share one path and are dispatched to rmpsGet and rmpsPost.
     */
    public RtcSettingsService() {
        registerRmpsService(Method.GET, new String[] { "ple", "rtc_settings" });
        registerRmpsService(Method.POST, new String[] { "ple", "rtc_settings" });
    }

    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException,
        RmpsRuntimeException {
        JSONObject settings = new JSONObject();
        List<String> urls = RtcUris.rtcServerUrls();

        // Boolean.valueOf of a missing property is false, so the connect-to-component option stays
        // hidden unless it is configured.
        boolean enableConnectToComponent =
            Boolean.valueOf(ConfigUtil.getConfigurationPropertiesService().getString(
                "com.ibm.relm.manageStreams.showConnectToComponent"));

        // With no URLs the client gets enabled=false and two empty arrays, and
        // showConnectToComponent is not sent at all.
        if (urls.isEmpty()) {
            settings.put("enabled", false);
            settings.put("rtcUrls", new JSONArray());
            settings.put("rtcUrlsWithName", new JSONArray());
        } else {
            settings.put("enabled", true);
            settings.put("showConnectToComponent", enableConnectToComponent);
            JSONArray jsonUrls = new JSONArray(urls.size());
            jsonUrls.addAll(urls);
            settings.put("rtcUrls", jsonUrls);
            JSONArray jsonUrlsWithName = new JSONArray(urls.size());
            // Each entry is an object with "url" and "name", in the same order as rtcUrls.
            jsonUrlsWithName.addAll(getUrlsWithName(urls));
            settings.put("rtcUrlsWithName", jsonUrlsWithName);
        }

        // When the flag is on, every GET makes a network call for the provider URI, and any
        // failure there makes the whole GET fail with a RuntimeException.
        if (prototype50) {
            settings.put("prototype50", true);
            settings.put("cmServiceProvider", getCmServiceProvider());
        } else {
            settings.put("prototype50", false);
        }

        try {
            response.setEntity(JSONEntity.createJSONEntity(settings));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the root services document URL from RELMConfig, loads it as an RDF model, and returns
     * the URI string of the OSLC config CM service providers object found on that document's own
     * resource.
     */
    private String getCmServiceProvider() {
        String vvcRootServicesDocumentURL =
            RELMConfig.getInstance().getVvcRootServicesDocumentURL();
        Model rootServicesModel = getModel(vvcRootServicesDocumentURL);
        String oslcConfigCmServiceProvidersUri =
            getServiceUri(rootServicesModel, vvcRootServicesDocumentURL,
                RdfConstants.OSLC_CONFIG_CM_SERVICE_PROVIDERS).asUriString();

        return oslcConfigCmServiceProvidersUri;
    }

    /**
     * Looks for a statement whose subject is the resource named by rootServicesUrl and whose
     * property is predicate. It accepts only an object that is a URI resource; a literal object is
     * rejected with a RuntimeException that names the predicate.
     */
    private Uri getServiceUri(Model model, String rootServicesUrl, Uri predicate) {
        RDFNode object = null;

        try {
            object =
                ModelUtils.getObjectForSubjectAndPredicate(model,
                    ResourceFactory.createResource(rootServicesUrl), predicate.asProperty(), true);
        } catch (ModelUtils.BadStatementException exception) {
            // BadStatementException is checked, so it is wrapped to keep this method's signature
            // unchecked.
            throw new RuntimeException(exception);
        }

        if (!object.isURIResource()) {
            throw new RuntimeException(new StringBuilder("Could not find ").append(predicate)
                .append(" resource in the cm service root services document.").toString());
        }

        return new Uri(object.asResource().getURI());
    }

    /**
     * Gets a model from the given URL, which must return RDF/XML content.
     * 
     * @param url
     *            the url to get.
     * @return the Model.
     * @throws RuntimeException if there is a problem.
     */
    private Model getModel(String url) throws RuntimeException {
        // The client and context built here are used only by this one request.
        JazzHttpClient jazzHttpClient = HttpClientBuilder.buildOAuthProviderClient();
        HttpContext jazzHttpContext = jazzHttpClient.createDefaultHttpContext();
        // use an empty access token, so the request is made with two-legged OAuth
        OAuthContextUtil.setOAuthAccessToken(jazzHttpContext, new OAuthAccessToken("", ""));
        OAuthContextUtil.setOAuthConsumerProperties(jazzHttpContext, RELMConfig.getInstance()
            .getOAuthConsumerProperties());
        HttpResponse response = null;
        try {
            // executeJfsRequest is given only the HttpGet, so the context is put on the thread and
            // the client on ProductDefinitionUtils before the call.
            ThreadContext.set(jazzHttpContext);
            ProductDefinitionUtils.setHttpClient(jazzHttpClient);

            HttpGet get = new HttpGet(url);
            response = ProductDefinitionUtils.executeJfsRequest(get);
            StatusLine statusLine = response.getStatusLine();

            // Only 200 is accepted. A redirect or 401, for example, is reported with the status
            // line details, and the catch below wraps it in a RuntimeException.
            if (statusLine.getStatusCode() != 200) {
                throw new ProductDefinitionInternalException(new PdError(
                    ErrorDefinition.INTERNAL_ERROR_FOR_LOG, new StringBuilder(
                        "Could not get content from ").append(url).append(": ")
                        .append(HttpStatusUtils.getStatusLineDetails(statusLine)).toString()));
            }

            // The body is parsed as RDF/XML, whatever content type the server declared.
            RdfJsonEntity entity = new RdfJsonEntity(response.getEntity(), "application/rdf+xml");

            return entity.getModel();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        } catch (ProductDefinitionException e) {
            throw new RuntimeException(e);
        } finally {
            // The entity is consumed in finally, so it runs after the model has been built as well
            // as on every error path.
            ProductDefinitionUtils.consumeEntity(response);
        }
    }

    /**
     * For each URL this asks the friends configuration for the friend whose OAuth domain matches
     * that URL. It uses the friend's title when there is a match with a non-empty title, and
     * otherwise uses the URL itself as the name. A malformed URL makes URI.create throw
     * IllegalArgumentException.
     */
    private static List<JSONObject> getUrlsWithName(List<String> urls) {
        List<JSONObject> urlsWithName = new ArrayList<JSONObject>();
        for (String url : urls) {
            IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(
                URI.create(url));
            String name = friend != null && !friend.getTitle().isEmpty() ? friend.getTitle() : url;
            JSONObject urlWithName = new JSONObject();
            urlWithName.put("url", url);
            urlWithName.put("name", name);
            urlsWithName.add(urlWithName);
        }
        return urlsWithName;
    }

    @Override
    protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException,
        RmpsRuntimeException {
        // The admin and CSRF checks come before any parsing, so a rejected request never changes
        // the stored settings.
        checkForJfsAdminUser(request);
        preventCSRF(request);

        try {
            // rtcUrls must hold a JSON array of strings. Two entries that differ only after the
            // first path segment come back as one saved URL.
            String jsonUrls = getRequiredParameter(request, "rtcUrls");
            List<String> urls = JSONArray.parse(new StringReader(jsonUrls));
            List<String> normalUrls = RtcUris.setRtcServerUrls(urls);
            JSONArray jsonNormalUrls = new JSONArray(normalUrls.size());
            jsonNormalUrls.addAll(normalUrls);
            // The response is the normalized, de-duplicated list, so the client can show what was
            // actually stored.
            response.setEntity(JSONEntity.createJSONEntity(jsonNormalUrls));
        } catch (IOException e) {
            // An IOException from parsing the array or writing the response is reported to the
            // user as a failed save.
            throw new MessageBoxException(MessageBoxException.Type.ERROR,
                Messages.getClientString("RtcSettingsService.failedToSaveUrl"), e);
        }
    }

}
