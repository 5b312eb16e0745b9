/*
 * Site holds, in final fields, the location of one resource: the configuration version and part it
 * is read in, then either an item version or a configuration version, and optionally a link. Sites
 * are built from a PdTreeNode or parsed from JSON objects and arrays whose keys match the field
 * names. The static pluck methods gather one kind of URI from many sites. The part-context methods
 * turn a site back into the context objects the product definition API takes. Equality and hashing
 * cover all five fields, so sites can serve as set or map keys.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class Site
{      
    /**
     * The configuration version the site is read in; when null, getPartContext returns null
     * instead of a context.
     */
    private final Uri contextConfigVersionUri;
    private final Uri contextPartUri;

    /**
     * Only one of this and configVersionUri should be set, as the constructor asserts;
     * resourceVersionUri returns whichever one is present.
     */
    private final Uri itemVersionUri;
    private final Uri configVersionUri;

    /**
     * Stays null for sites built by forPdTreeNode; only the constructor and JSON parsing can set
     * it.
     */
    private final Uri linkUri;

    /**
     * Describes the site.
     * 
     * @precondition configVersionUri == null || itemVersionUri == null
     * @precondition linkUri == null || 
     *               configVersionUri != null ||
     *               itemVersionUri != null
     */
    public Site(Uri contextConfigVersionUri, Uri contextPartUri,
                 Uri itemVersionUri,
                 Uri configVersionUri,
                 Uri linkUri) 
    {
        // These checks run only when the JVM has assertions enabled; otherwise any combination of
        // arguments is stored as given.
        assert itemVersionUri == null || configVersionUri == null : "can only refer to a config version or item version at once.";
        assert linkUri == null || configVersionUri != null || itemVersionUri != null : "links must have an item version or context config verision";
        
        this.contextConfigVersionUri = contextConfigVersionUri;
        this.contextPartUri = contextPartUri;
        
        this.itemVersionUri = itemVersionUri;
        this.configVersionUri = configVersionUri;
        this.linkUri = linkUri;
    }

    /**
     * The member's frontside URI becomes the item version when the member is an
     * ItemVersionResource, and the configuration version for any other member type; the node's
     * part context supplies both context URIs.
     */
    public static Site forPdTreeNode(PdTreeNode treeNode) {
        Uri contextConfigVersionUri = treeNode.getPartContext().getConfigurationVersionUri();
        Uri contextPartUri = treeNode.getPartContext().getPartUri();
        
        AbstractVersionedResource versionResource = treeNode.getMember();
        if (versionResource instanceof ItemVersionResource) {
            Uri itemVersionUri = versionResource.getFrontsideUri();
            return new Site(contextConfigVersionUri, contextPartUri, itemVersionUri, null, null);
        } else {
            Uri configVersionUri = versionResource.getFrontsideUri();
            return new Site(contextConfigVersionUri, contextPartUri, null, configVersionUri, null);
        }
    }
    
    public Uri contextConfigVersionUri() { return this.contextConfigVersionUri; }
    public Uri contextPartUri() { return this.contextPartUri; }
    
    public Uri itemVersionUri() { return this.itemVersionUri; }
    public Uri configVersionUri() { return this.configVersionUri; }
    /**
     * An item-version site has no configuration version of its own, so it falls back to the
     * configuration it is read in.
     */
    public Uri configVersionUriOrContextConfigVersionUri() { return (this.configVersionUri == null) ? this.contextConfigVersionUri : this.configVersionUri; }
    
    public Uri linkUri() { return this.linkUri; }
    
    /**
     * @return Set of part URIs from sites.
     */
    public static Set<Uri> pluckPartUris(Collection<? extends Site> sites) {
        // Uses a set, so sites sharing a part give one entry; for example, three sites in two
        // parts yield two URIs.
        Set<Uri> partUris = New.hashSet(sites.size());
        for (Site site : sites) {
            assert site.contextPartUri != null;
            partUris.add(site.contextPartUri);
        }
        return partUris;
    }
    
    /**
     * @return List of resource version URIS from sites, which is either the configuration
     * version URI, or the item version URI
     */
    public static List<Uri> pluckResourceVersionUris(Collection<? extends Site> sites) {
        // Gives one entry per site in the collection's iteration order, and keeps duplicates.
        List<Uri> resourceVersionUris = New.arrayList(sites.size());
        for (Site site : sites) {
            assert site.resourceVersionUri() != null;
            resourceVersionUris.add(site.resourceVersionUri());
        }
        return resourceVersionUris;
    }
    
    /**
     * @return List of link URIs from sites
     */
    public static List<Uri> pluckLinkUris(Collection<? extends Site> sites) {
        List<Uri> linkUris = New.arrayList(sites.size());
        for (Site site : sites) {
            assert site.linkUri() != null;
            linkUris.add(site.linkUri());
        }
        return linkUris;
    }

    public static Site siteFromJsonObject(JSONObject jsonSite) {
        // Each value is cast to String; a null value becomes a null URI through optionalUri, and a
        // non-string value fails the cast.
        Uri contextConfigVersionUri = optionalUri((String)jsonSite.get("contextConfigVersionUri"));
        Uri contextPartUri = optionalUri((String)jsonSite.get("contextPartUri"));
        Uri itemVersionUri = optionalUri((String)jsonSite.get("itemVersionUri"));
        Uri configVersionUri = optionalUri((String)jsonSite.get("configVersionUri"));
        Uri linkUri = optionalUri((String)jsonSite.get("linkUri"));
        return new Site(contextConfigVersionUri, contextPartUri, itemVersionUri, configVersionUri, linkUri);
    }
    
    public static Site siteFromJson(String json) {
        // A null input returns a null site rather than failing.
        if (json == null) {
            return null;
        }
        try {
            JSONObject jsonObject = JSONObject.parse(new StringReader(json));
            return siteFromJsonObject(jsonObject);
        } catch (IOException e) {
            // Wraps the parse failure unchecked, so callers need not declare IOException.
            throw new RuntimeException(e);
        }
    }
    
    public static List<Site> sitesFromJson(String jsonArray) {
        try {
            JSONArray array = JSONArray.parse(new StringReader(jsonArray));
            List<Site> sites = New.arrayList(array.size());
            for (Object o : array) {
                // Each array element must be a JSON object, or the cast fails and the whole parse
                // stops.
                JSONObject jsonSite = (JSONObject)o;
                sites.add(siteFromJsonObject(jsonSite));
            }
            return sites;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Uri optionalUri(String uri) {
        return uri == null ? null : new Uri(uri);
    }

    @Override
    public String toString() {
        // Prints only the context configuration and part, so two sites that differ only in version
        // or link print alike.
        return new StringBuilder()
            .append("context config:")
            .append(contextConfigVersionUri)
            .append(" part:")
            .append(contextPartUri)
            .toString();
    }
    
    /**
     * Returns a part context, if the context configuartion is specified.
     * 
     * Returns null, otherwise.
     */
    public PartContext getPartContext() {
        // A PartContext needs a configuration version, so without one the site yields no context;
        // the part URI is passed on even if null.
        if (this.contextConfigVersionUri == null) {
            return null;
        }
        
        return new PartContext(this.contextConfigVersionUri, this.contextPartUri);
    }
    
    public OptionalPartContext getOptionalPartContext() 
    {
        // A configuration-version site is read through its own configuration version alone; any
        // other site uses its context configuration and part.
        return this.configVersionUri != null ?
            new OptionalPartContext(this.configVersionUri) :
            new OptionalPartContext(this.contextConfigVersionUri, this.contextPartUri);
    }

    /**
     * @return the URI of the item version or config version represented by this site
     */
    public Uri resourceVersionUri() {
        // The configuration version wins when it is set; otherwise the item version is returned,
        // which may be null.
        return this.configVersionUri == null ? this.itemVersionUri : this.configVersionUri;
    }

    @Override
    public int hashCode() {
        // Combines the fields that equals compares, with 31 as the multiplier and 0 for each null
        // field, so equal sites get equal hash codes.
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((this.configVersionUri == null) ? 0 : this.configVersionUri.hashCode());
        result = prime
                * result
                + (this.contextConfigVersionUri == null ? 0
                        : this.contextConfigVersionUri.hashCode());
        result = prime * result
                + (this.contextPartUri == null ? 0 : this.contextPartUri.hashCode());
        result = prime * result
                + (this.itemVersionUri == null ? 0 : this.itemVersionUri.hashCode());
        result = prime * result
                + (this.linkUri == null ? 0 : this.linkUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Site other = (Site) obj;
        // Each field is compared null-safely: two nulls match, and a null never matches a non-null
        // value.
        if (this.configVersionUri == null) {
            if (other.configVersionUri != null)
                return false;
        } else if (!this.configVersionUri.equals(other.configVersionUri))
            return false;
        if (this.contextConfigVersionUri == null) {
            if (other.contextConfigVersionUri != null)
                return false;
        } else if (!this.contextConfigVersionUri.equals(other.contextConfigVersionUri))
            return false;
        if (this.contextPartUri == null) {
            if (other.contextPartUri != null)
                return false;
        } else if (!this.contextPartUri.equals(other.contextPartUri))
            return false;
        if (this.itemVersionUri == null) {
            if (other.itemVersionUri != null)
                return false;
        } else if (!this.itemVersionUri.equals(other.itemVersionUri))
            return false;
        if (this.linkUri == null) {
            if (other.linkUri != null)
                return false;
        } else if (!this.linkUri.equals(other.linkUri))
            return false;
        return true;
    }
}
