/*
 * Keeps the RTC server configuration and builds the URLs used to query RTC servers. The server
 * list is read from a configuration property that holds a JSON array of JPIs, with an older
 * single-URI key used as a fallback. setRtcServerUrls writes back a normalized, de-duplicated list
 * under the JPI key. The URL builders target either the first configured server or a server that
 * has been checked against the list. Configuration and validation errors are raised as
 * MessageBoxException with localized text.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.util.Jpis;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.Escape;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.util.nls.NLS;
import com.ibm.team.json.JSONArray;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class RtcUris {
    /** Kind of RTC resource to search for. */
    public enum RtcType {
        STREAM, BASELINE;

        /**
         * Matches only the exact lowercase words "stream" and "baseline". Anything else, including
         * null or "Stream", throws IllegalArgumentException.
         */
        public static RtcType forName(String name) {
            if ("stream".equals(name)) {
                return STREAM;
            } else if ("baseline".equals(name)) {
                return BASELINE;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    private static final Logger log = Logger.getLogger(RtcUris.class);

    /**
     * The older single-URL key. It is read here only as a fallback and is never written here.
     */
    private static final String RTC_URI_KEY =
        "com.ibm.relm.manageStreams.rtcUri";
    public final static String RTC_JPIS_KEY =
        "com.ibm.relm.manageStreams.rtcJpis";

    /**
     * Returns true when either configuration key yields at least one URL.
     */
    public static boolean isRtcIntegrationEnabled() {
        return !rtcServerUrls().isEmpty();
    }

    /** Return the RTC server for a product. */
    public static Uri rtcServerForProduct(ItemVersionResource product) {
        // Uses the product's own RTC_SERVER property and falls back to the first configured
        // server. Any failure, such as a wrong property type or no configured server, is turned
        // into the missing-server message.
        try {
            Uri rtcServer = (Uri) product.getUserProperty(PlePredictates.RTC_SERVER);
            return rtcServer != null ? rtcServer : new Uri(firstRtcUri());
        }
        catch (Exception e) {
            throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RtcUris.RtcProductMissingServer"), e)
            .setExplanation(Messages.getClientString("RtcUris.RtcProductMissingServer$explanation"))
            .setUserAction(Messages.getClientString("RtcUris.RtcProductMissingServer$useraction"));
        }
    }

    /**
     * Saves the given RTC server URLs into the configuration properties, and returns the saved URLs,
     * normalized and without duplicates.
     * 
     * @param urls the RTC server URLs to save
     * @return The saved URLs, without duplicates.
     * @throws MessageBoxException if URL are not correctly formed
     */
    public static List<String> setRtcServerUrls(List<String> urls) {
        try {
            List<String> normalUrls = New.arrayList(urls.size());
            Set<String> seenUrls = New.hashSet(urls.size());
            // Elements are read as Object and cast, so a non-string entry throws
            // ClassCastException, which the first catch rethrows unchanged.
            for (Object o : urls) {
                String url = (String) o;
                // Null and empty entries are skipped silently.
                if (url == null || url.isEmpty()) continue;
                String normalUrl = normalizeUrl(url);
                // Duplicates are detected after normalization, and the first occurrence keeps its
                // place in the order.
                if (seenUrls.contains(normalUrl))
                    continue;
                seenUrls.add(normalUrl);
                normalUrls.add(normalUrl);
            }

            if (normalUrls.isEmpty()) {
                // When nothing remains, a null value is saved for the JPI key instead of an empty
                // array.
                RELMConfig.saveProperties(Collections.singletonMap(RTC_JPIS_KEY, null));
            } else {
                JSONArray jpis = new JSONArray(normalUrls.size());
                jpis.addAll(Jpis.fromUrls(normalUrls));
                RELMConfig.saveProperties(Collections.singletonMap(RTC_JPIS_KEY,
                    jpis.toString(false)));
            }

            return normalUrls;
        } catch (RuntimeException e) {
            // If the exception is already a MBE, just rethrow it
            throw e;
        } catch (URISyntaxException e) {
            // Only normalizeUrl raises URISyntaxException, and it is reported as an invalid URL.
            // An invalid-URL MessageBoxException thrown directly by normalizeUrl passes through
            // the RuntimeException catch instead.
            throw new MessageBoxException(MessageBoxException.Type.ERROR, 
                Messages.getClientString("RtcSettingsService.invalidUrl"),
                e).setUserAction(Messages.getClientString("RtcSettingsService.invalidUrl$useraction"));
        } catch (Exception e) {
            // Any other checked exception, for example one from saving the properties, is reported
            // as a failed save.
            MessageBoxException mbe = new MessageBoxException(MessageBoxException.Type.ERROR,
                Messages.getClientString("RtcSettingsService.failedToSaveUrl"),
                e);
            throw mbe;
        }

    }

    /**
     * Prefers the JSON key. A value that cannot be parsed is logged and skipped, the legacy key is
     * then tried as a single URL, and the result is an empty list when neither key is set.
     */
    public static List<String> rtcServerUrls() {
        String jsonUris =
            ConfigUtil.getConfigurationPropertiesService().getString(
                RTC_JPIS_KEY);
        if (jsonUris != null) {
            try {
                List<String> jpis = JSONArray.parse(new StringReader(jsonUris));
                return Jpis.toUrls(jpis);
            }
            catch (Exception e) {
                // bad value for key, ignore it
                log.warn("teamserver.properties value for the \"" + RTC_JPIS_KEY + "\" key is not the expected JSON array format. Ignoring.", e);
            }
        }

        // get the old-style RTC_URI_KEY
        String uri =
            ConfigUtil.getConfigurationPropertiesService().getString(RTC_URI_KEY);
        // The legacy value is returned as it is, without normalization.
        if (uri != null) {
            return Collections.singletonList(uri);
        }

        return Collections.emptyList();
    }

    /**
     * Callers that need a server get a user-facing error with a suggested action when none is
     * configured.
     */
    private static String firstRtcUri() {
        List<String> uris = rtcServerUrls();
        if (uris.size() > 0) {
            return uris.get(0);
        }

        throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RtcUris.rtcUrlNotSet"))
        .setUserAction(Messages.getClientString("RtcUris.rtcUrlNotSet$useraction"));
    }

    /**
     * Both values are URL-escaped before they go into the path and the query. The query asks for a
     * case-insensitive partial name match capped at 50 results.
     */
    static String streamComponentSearch(String resourceType, String resourceName) {
        resourceType = Escape.escapeUrl(resourceType);
        resourceName = Escape.escapeUrl(resourceName);

        return firstRtcUri()
            + String.format(
                "/oslc-scm/%s?dcterms:name=%s&jazz_scm:nameKind=jazz_scm:partialIgnorecase&jazz_scm:maxResults=50",
                resourceType, resourceName);
    }
    /**
     * The arguments are read as alternating name and value, so the count must be even. For
     * example, params("method","findStreams","name","a b") gives "method=findStreams&name=a+b".
     */
    private static String params(String... nameValuePairs) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(nameValuePairs.length/2);
        for (int i=0; i<nameValuePairs.length; i+=2) {
            BasicNameValuePair pair = new BasicNameValuePair(nameValuePairs[i],nameValuePairs[i+1]);
            
            params.add(pair);
        }

        return URLEncodedUtils.format(params, "UTF-8");
    }
    /**
     * Returns the given RTC server, given it to be a known RTC server. If not, an exception is thrown.
     * 
     * @param expectedRtcServer The candidate known RTC server.
     * @return The given RTC server, given that we have a record of it. Otherwise, throws.
     */
    public static String knownRtcServer(String expectedRtcServer) {
        // The match is an exact string comparison, so the argument has to be in the same
        // normalized form that setRtcServerUrls stored. The URL is HTML-escaped before it goes
        // into the error summary.
        List<String> knownServers = rtcServerUrls();
        int knownServerIndex = knownServers.indexOf(expectedRtcServer);
        if (knownServerIndex == -1) {
            String htmlSafeUrl = StringEscapeUtils.escapeHtml4(expectedRtcServer);
            String summary = NLS.bind(Messages.getClientString("RtcUris.UnknownRtcServer"), htmlSafeUrl, new Object[0]);
            final MessageBoxException mbe = new MessageBoxException(MessageBoxException.Type.ERROR, summary);
            throw mbe;
        }

        return knownServers.get(knownServerIndex);
    }

    public static String findStreamsOrBaselinesUri(String rtcServer, String name, RtcType type) {
        // Any type other than STREAM asks for findBaselines. The server is checked against the
        // configured list before the URL is built.
        String query = params("method", type == RtcType.STREAM ? "findStreams" : "findBaselines",
                              "name", name);
        return knownRtcServer(rtcServer) + "/service/com.ibm.team.rtc.relm.IRelmService?"
               + query;
    }

    /**
     * The stream id is queried on the first configured server, not on a server chosen per stream.
     */
    public static String getBaselinesInStreamUri(String streamId) {
        String query = params("method", "getBaselinesForStream", "streamId", streamId);
        return firstRtcUri() + "/service/com.ibm.team.rtc.relm.IRelmService?"
                + query;
    }

    /**
     * Returns the host for the given request.
     * 
     * @return host for the given request.
     */
    public static HttpHost host(HttpRequestBase request) {
        // A URI without an explicit port gives -1, which is passed to HttpHost as it is.
        URI postUri = request.getURI();
        return new HttpHost(postUri.getHost(), postUri.getPort(), postUri.getScheme());
    }

    /**
     * Matches a slash followed by the first path segment, which this code treats as the context
     * root.
     */
    private static final Pattern CONTEXT_RE = Pattern.compile("/[^/]+");
    /**
     * Resolves "." and ".." segments, then rejects URLs that are relative, that have no path, or
     * whose path is shorter than two characters, such as "/". Otherwise it keeps the scheme, user
     * info, host, port and first segment, and drops the rest of the path, the query and the
     * fragment, so a path like "/ccm/web/projects" becomes "/ccm". If no segment matches, the
     * normalized URL is returned whole.
     */
    private static String normalizeUrl(String urlString) throws URISyntaxException {
        // normalize
        URI url = new URI(urlString).normalize();
        // is absolute?
        if (!url.isAbsolute() || url.getPath() == null || url.getPath().length() < 2) {
            throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages
                .getClientString("RtcSettingsService.invalidUrl"))
                .setUserAction(Messages.getClientString("RtcSettingsService.invalidUrl$useraction"));
        }
        
        // get the context root in the path (dropping everything else)
        String path = url.getPath();
        Matcher m = CONTEXT_RE.matcher(path);
        if (m.lookingAt()) {
            String contextPath = m.group();
            return new URI(url.getScheme(), url.getUserInfo(), url.getHost(), url.getPort(),
                contextPath, null, null).toString();
        }
        
        return url.toString();
    }

}
