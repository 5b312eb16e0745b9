/*
 * Maps artifact URIs to icon URLs by querying the front-side compact-rendering servlet, with a
 * UriDetailsCache in front of it. The constructor builds the cache with an IconFetchStrategy and a
 * five-minute duration, then registers it for purge notifications. getIconsWithin hands each
 * lookup and its timeout to the cache. The strategy sends all requested URIs in a single form
 * POST, parses the JSON reply and keeps the icon found for each URI. It also supplies a fixed
 * hyperlink icon through getGenericDetailsForMissingUri.
 */
package com.ibm.relm.ple.service.preview;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.helper.UriDetailsCache;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches and caches the OSLC icon URIs for artifacts, such as requirements.
 */
public class ArtifactIcons {

    private final UriDetailsCache cache;
    
    public ArtifactIcons() {
        cache = new UriDetailsCache("artifact icons",
                                    new IconFetchStrategy(),
                                    5L, TimeUnit.MINUTES);
        cache.listenForPurgeCacheNotification();
    }

    public Map<String, String> getIconsWithin(final List<String> artifactUris,
                                              final int timeout, final TimeUnit timeUnit) {
        // Passes null for the SPARQL service; IconFetchStrategy never reads that argument, and the
        // timeout and unit go to the cache unchanged.
        return cache.getDetailsWithin(artifactUris, timeout, timeUnit, null);
    }

    private static class IconFetchStrategy implements UriDetailsCache.FetchStrategy {
        
        @Override
        public Map<String, String> fetchDetails(final List<String> uris, LqeSparqlService unused) {
            // Each URI becomes its own "uri" form field, so two URIs are sent as
            // uri=<first>&uri=<second> in one request body.
            List<NameValuePair> uriPairs = New.arrayList(uris.size());
            for (String uri : uris) {
                uriPairs.add(new BasicNameValuePair("uri", uri));
            }

            HttpPost post = new HttpPost(RELMConfig.getInstance().getRelmFrontSideUrl() + "/_compactRendering");

            try {
                post.setEntity(new UrlEncodedFormEntity(uriPairs));
                // Runs on the shared client with the current ThreadContext; an IOException while
                // sending or reading lands in the catch below, which yields an empty map.
                BasicHttpResponse response = (BasicHttpResponse) RELMConfig.sharedHttpClient().execute(post,
                        ThreadContext.get());
                
                InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(),
                        "UTF-8");
                try {
                    JSONObject results = JSONObject.parse(reader);

                    return extractIconUrls(results);
                } finally {
                    // Closing the reader in finally also closes the response stream, even when
                    // parsing throws.
                    reader.close();
                }
            } catch (IOException e) {
                // Could not contact compact renderer servlet, so just return an empty map.
                return New.hashMap();
            }
        }

        /**
         * Search the JSON response from the compact renderer servlet for relevant icon URLs.
         * @param results The JSON response from the compact renderer servlet.
         * @return The icon URLs
         */
        private static Map<String, String> extractIconUrls(final JSONObject results) {
            Map<String, String> urisToIcons = New.hashMap(results.size());
           
            Set<Map.Entry<String, JSONObject>> entrySet = results.entrySet();
            for (Map.Entry<String, JSONObject> entry : entrySet) {
                String uri = entry.getKey();
                JSONObject infoWrapper = entry.getValue();
                
                // Prefers the "oslcCompact" object and falls back to "compactRendering". For
                // example, {"u1":{"oslcCompact":{"icon":"a.gif"}},"u2":{}} yields {u1=a.gif}; u2
                // is left out because it has neither object. Each value of the reply is treated as
                // a JSON object.
                JSONObject data = (JSONObject) infoWrapper.get("oslcCompact");
                if (data == null) {
                    data = (JSONObject) infoWrapper.get("compactRendering");
                }
                
                if (data != null) {
                    String iconUrl = (String) data.get("icon");
                    if (iconUrl != null) {
                        urisToIcons.put(uri, iconUrl);
                    }
                }
            }
            return urisToIcons;
        }

        @Override
        public String getGenericDetailsForMissingUri(final String uri) {
            // The uri argument is not read: every call returns the same hyperlink icon under the
            // front-side URL.
            String relmUrl = RELMConfig.getInstance().getRelmFrontSideUrl();
            String genericLinkIcon = relmUrl + "/web/com.ibm.relm.ple.web/ui/images/hyperlink_co.gif"; 
            return genericLinkIcon;
        }
    }


}
