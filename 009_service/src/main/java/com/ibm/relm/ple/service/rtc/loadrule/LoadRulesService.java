package com.ibm.relm.ple.service.rtc.loadrule;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.rtc.RtcStream;
import com.ibm.relm.ple.service.rtc.RtcUtils;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.Escape;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;

/**
 * Generate load rules for streams.
 */
public class LoadRulesService extends RmpsFrontService {

    /**
     * Constructor. 
     */
    public LoadRulesService() {
        // Both methods share the ple/load_rules path. POST generates and stores the rules, and a
        // later GET with the returned id downloads them.
        registerRmpsService(RmpsFrontService.Method.GET, "ple", "load_rules");
        registerRmpsService(RmpsFrontService.Method.POST, "ple", "load_rules");
    }

    // Generated load rules kept between the POST and the following GET.
    private final ConcurrentHashMap<String, LoadRules> loadRulesStore = new ConcurrentHashMap<String, LoadRules>();

    /**
     * Connects filename and generated load rules.
     */
    private static class LoadRules {
        /** Intended server filename of {@code xml} when supplied to the client. */
        final String filename;

        /** Generated load rules. */
        final String xml;

        /**
         * Constructor. 
         */
        public LoadRules(String filename, String xml) {
            this.filename = filename;
            this.xml = xml;
        }
    }

    /**
     * Generate a key for use in {@code loadRuleStore}.
     * @param request the HTTTP request context.
     * @param id the unique ID gereated during POST.
     * @return A key for use in {@code loadRuleStore}.
     */
    private static String key(HttpRequest request, String id) {
        // The key is scoped to the current user. A user URI u and id 42 give "u:42", so another
        // user's GET with the same id builds a different key. A null URI becomes "null".
        JfsBasicClient client = JfsBasicClient.create(request);
        String userUri = client.getCurrentUserEntry().getUserUri(); 
        return new StringBuilder(String.valueOf(userUri)).append(':').append(id).toString();
    }

    /**
     * Store generate load rules for use during a later GET request.
     * @param request the HTTTP request context.
     * @param id the unique ID gereated during POST.
     * @param loadRules generated load rules.
     * @return Previous value associated with specified key, or null if there was no mapping for the key.
     *         (A null return can also indicate that the map previously associated null with the key, if the implementation supports null values.)
     */
    private LoadRules storeLoadRulesIfAbsent(HttpRequest request, String id, LoadRules loadRules) {
        // putIfAbsent leaves an existing entry untouched and returns it. The POST loop relies on
        // this to detect an id clash.
        return loadRulesStore.putIfAbsent(key(request, id), loadRules);
    }

    /**
     * Removed stored generated load rules.
     * @param request the HTTTP request context.
     * @param id the unique ID gereated during POST.
     * @return Previous value associated with specified key, or null if there was no mapping for the key.
     *         (A null return can also indicate that the map previously associated null with the key, if the implementation supports null values.)
     */
    public LoadRules removeStoredLoadRules(HttpRequest request, String id) {
        // Removing on read makes each stored result downloadable only once. A second GET with the
        // same id finds nothing.
        return loadRulesStore.remove(key(request, id));
    }

    /**
     * A single generator is shared by all requests, and ids come from SecureRandom rather than a
     * predictable sequence.
     */
    private final SecureRandom nextRandom = new SecureRandom();

    /** {@inheritDoc} */
    @Override
    protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException,
            RmpsRuntimeException {
        Uri streamPartUri = Param.requiredUri(request, "streamPartUri"); //$NON-NLS-1$
        Site selectedSite = Site.siteFromJson(getRequiredParameter(request, "selectedSite")); //$NON-NLS-1$
        // When this parameter is present, the stream is loaded beneath the selected item version.
        // Otherwise it is loaded from the selected site alone.
        String pathToItemVersion = getOptionalParameter(request, "pathToItemVersion"); //$NON-NLS-1$

        try {
            RtcStream stream;
            if (pathToItemVersion != null) {
                stream = RtcUtils.loadStreamUnderSelectedItemVersion( //
                        RELMConfig.sharedHttpClient(), selectedSite, streamPartUri, pathToItemVersion);
            } else {
                Site streamSite = selectedSite;
                stream = RtcUtils.loadStream(RELMConfig.sharedHttpClient(), streamSite, false);
            }
            String loadRulesXml = LoadRulesGenerator.forUserTemplate().generate(stream);
            // Each run of whitespace becomes one underscore, so "My  Stream" gives
            // "My_Stream.loadrule".
            String basename = stream.getName().replaceAll("\\s+", "_");
            String filename = new StringBuilder(basename).append(".loadrule").toString();
            
            // Store the load rules context for later GET. Attempt to generate a unique ID.
            LoadRules loadRules = new LoadRules(filename, loadRulesXml);
            String randomId;
            LoadRules clashingRules; 
            // Draws new random ints until the user-scoped key is unused. The id can be negative,
            // for example "-17".
            do {
                randomId = String.valueOf(nextRandom.nextInt());
                clashingRules = storeLoadRulesIfAbsent(request, randomId, loadRules);
            } while (clashingRules != null);

            // The client must send this id back in a GET to download the XML under this filename.
            JSONObject result = new JSONObject();
            result.put("id", randomId);
            result.put("filename", filename);
            response.setEntity(JSONEntity.createJSONEntity(result));
        } catch (MessageBoxException e) {
            throw e;
        } catch (IOException e) {
            throw MessageBoxException.wrap(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException,
        RmpsRuntimeException {
        String id = getRequiredParameter(request, "id");
        try {
            // Retrieve the load rules context stored on the server. 
            LoadRules loadRules = removeStoredLoadRules(request, id);
            // An unknown or already downloaded id ends the request with an exception.
            if (loadRules == null) {
                throw new NullPointerException();
            }

            // The name is escaped before it goes into the filename*=UTF-8'' form of
            // Content-Disposition, which carries an encoded UTF-8 value.
            String quoteSafeFilename = Escape.escapeUrl(loadRules.filename);
    
            response.addHeader("Content-Type", "application/octet-stream");
            response.addHeader("Content-Disposition", String.format("attachment; filename*=UTF-8''%s",
                    quoteSafeFilename));
            // max-age=0 stops caches reusing the response, since the same id returns nothing after
            // the first download.
            response.addHeader("Cache-Control", "max-age=0");
    
            // The entity length must be the byte count, not the character count. For example, "é"
            // is one character but two UTF-8 bytes.
            byte[] bytes = loadRules.xml.getBytes("utf-8");
            response.setEntity(new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length));
        } catch (MessageBoxException e) {
            throw e;
        } catch (UnsupportedEncodingException e) {
            throw MessageBoxException.wrap(e);
        }
    }

}
