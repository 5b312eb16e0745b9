/*
 * Maps a resource URI as clients see it to its URI in JFS storage, and back again, through
 * StorageAreaMappings. When the direct mapping returns null, both forward lookups retry once
 * through the private helper. The helper rebases the URI's path onto the configured public root
 * URL. The reverse lookup has no such fallback and may return whatever the mapping gives,
 * including null.
 */
package com.ibm.relm.explorer.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.team.jfs.app.util.config.StorageAreaMappings;

import java.net.URI;

import org.apache.http.HttpRequest;

public class JFSStorageUtil
{
    public static String getResourceUriInJfsStorage(String frontUriStr)
    {
        String uriStr = StorageAreaMappings.getResourceUriInStorage(frontUriStr);

        if (uriStr == null)
        {
            uriStr = _getResourceUriStrInJfsStorage(frontUriStr);
        }

        return uriStr;
    }


    public static URI getResourceUriInJfsStorage(HttpRequest request)
    {
        URI uri = StorageAreaMappings.getResourceUriInStorage(request);

        if (uri == null)
        {
            String uriStr = _getResourceUriStrInJfsStorage(request.getRequestLine().getUri());
            // A failed fallback gives a null URI rather than an exception.
            uri = uriStr == null ? null : URI.create(uriStr);
        }

        return uri;
    }


    public static String getFrontUri(String storageUri)
    {
        String resourceUri = StorageAreaMappings.getResourceUri(storageUri);

        return resourceUri;
    }


    private static String _getResourceUriStrInJfsStorage(String frontUriStr)
    {
        URI frontUri = URI.create(frontUriStr);

        URI publicURI = URI.create(RELMConfig.getInstance().getPublicRootUrl());

        if (!frontUri.getHost().equalsIgnoreCase(publicURI.getHost()))
        {
            frontUri = publicURI.resolve(frontUri.getPath());
        }
        return StorageAreaMappings.getResourceUriInStorage(frontUri.toString());
    }

}
