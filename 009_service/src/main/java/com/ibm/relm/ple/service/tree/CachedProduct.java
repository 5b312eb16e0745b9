/*
 * Immutable value holding a tree path, a product definition Uri and whether that node's children
 * were loaded; all three are set once in the constructor and only read back.
 */
package com.ibm.relm.ple.service.tree;

import com.ibm.relm.productdefapi.Uri;

public class CachedProduct
{
    public CachedProduct(String path, Uri uri, boolean childrenLoaded)
    {
        this.path           = path;
        this.uri            = uri;
        this.childrenLoaded = childrenLoaded;
    }

    public String path()
    {
        return path;
    }

    public Uri uri()
    {
        return uri;
    }

    public boolean areChildrenLoaded()
    {
        return childrenLoaded;
    }

    private final String    path;
    private final Uri       uri;
    private final boolean   childrenLoaded;
}
