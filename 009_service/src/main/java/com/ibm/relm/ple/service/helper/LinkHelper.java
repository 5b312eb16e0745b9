package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.Escape;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Helper for link operation on a version(s).
 */
public class LinkHelper {

    /**
     * Used only for the debug message written after links are removed from an item version.
     */
    private static final Logger log = Logger.getLogger(LinkHelper.class);

    private final ProductDefinitionApi productApi;

    public LinkHelper(final ProductDefinitionApi productApi) {
        this.productApi = productApi;
    }

    /**
     * Gets a list of artifact links contained by the given resource(s), sorted alphabetically by
     * title.
     * @param resourceVersion
     * @return
     * @throws ProductDefinitionException
     */
    public List<ArtifactLink> getSortedLinks(final AbstractVersionedResource resourceVersion)
    throws ProductDefinitionException {
        // The links are copied into a new list, so sorting changes only that list and not the
        // resource's own link set.
        List<ArtifactLink> links = new ArrayList<>(resourceVersion.getArtifactLinks());
        Collections.sort(links, new ArtifactLinkTitleComparator());
        return links;
    }

    /**
     * Add a single link to a site with a security check.
     * @param toSite
     * @param artifactLink
     * @throws ProductDefinitionException 
     */
    public void addLinkToSite(final HttpClient httpClient, final Site toSite, final ArtifactLink artifactLink) throws ProductDefinitionException {
        // The one link is wrapped in a list so it goes through the same permission check, URL
        // validation and single update as a batch.
        addLinksToSite(httpClient, toSite, Collections.singletonList(artifactLink));
    }

    /**
     * Adds a set of artifactLinks to the given Site with a check to require an addProperty
     * permission. Also validates all the link URIs.
     * @param toSite
     * @param artifactLinks
     * @throws ProductDefinitionException
     */
    public void addLinksToSite(final HttpClient httpClient,
                               final Site toSite,
                               final List<ArtifactLink> artifactLinks) throws ProductDefinitionException {
        // The permission is checked first, and every link URI is validated before anything is
        // loaded or saved. One invalid URI rejects the whole batch.
        SecurityContext.get().requireProductAction("addProperty", Messages.getClientString("LinkHelper.NoAddLinks"));
        for (ArtifactLink artifactLink : artifactLinks)
            validateUri(artifactLink.getArtifactUri().asUriString());

        // A site that has an item version URI is treated as an item version target, and its part
        // context is passed to the update. Otherwise the configuration version URI is used.
        if (toSite.itemVersionUri() != null) {
            ItemVersionResource itemVersion =
                productApi.getResource(httpClient, toSite.itemVersionUri(), ItemVersionResource.class);
            addLinksToItemVersionNoSecurity(httpClient, toSite.getPartContext(), itemVersion, artifactLinks);
        }
        else {
            ConfigurationVersionResource configVersion =
                productApi.getResource(httpClient, toSite.configVersionUri(), ConfigurationVersionResource.class);
            addLinksToConfigVersionNoSecurity(httpClient, configVersion, artifactLinks);
        }
    }

    /**
     * Adds and saves with no permission check. Callers in this class check addProperty or modify
     * before they reach it.
     */
    private void addLinksToItemVersionNoSecurity(final HttpClient client,
                                                 final PartContext toPartContext,
                                                 final ItemVersionResource toItemVersion,
                                                 final Collection<ArtifactLink> artifactLinks) throws ProductDefinitionException {
        // The links change only the loaded copy until updateItemVersion writes it back in the
        // given part context.
        toItemVersion.addArtifactLinks(artifactLinks);
        productApi.updateItemVersion(client, toPartContext, toItemVersion);
    }

    private void addLinksToConfigVersionNoSecurity(final HttpClient client,
                                                   final ConfigurationVersionResource toConfigVersion,
                                                   final Collection<ArtifactLink> artifactLinks) throws ProductDefinitionException {
        toConfigVersion.addArtifactLinks(artifactLinks);
        // Every configuration version update in this class passes null as the third argument.
        productApi.updateConfigurationVersion(client, toConfigVersion, null);
    }

    /**
     * A linear search by artifact URI. It returns the first match, or null when the set holds no
     * link with that URI.
     */
    private static ArtifactLink findArtifactLink(final Set<ArtifactLink> artifactLinks, final Uri linkUri) {
        for (ArtifactLink link : artifactLinks)
            if (link.getArtifactUri().equals(linkUri))
                return link;
        return null;
    }

    /**
     * Copies the links found at the given sites into the target site. Requires the modify
     * permission.
     */
    public void reuseLinksInSite(final HttpClient client, final List<Site> fromLinkSites, final Site toSite) {
        // Modify is required even when the list is empty. With no source sites nothing is loaded
        // or saved.
        SecurityContext.get().requireProductAction("modify");
        if (fromLinkSites.isEmpty())
            return;

        final List<ArtifactLink> reusedArtifactLinks;
        // Any ProductDefinitionException from loading or saving is rethrown as a message-box
        // exception, so this method declares no checked exception.
        try {
            reusedArtifactLinks = loadArtifactLinksForSites(client, fromLinkSites);

            // Unlike addLinksToSite, this path only requires modify and does not validate the
            // copied link URIs.
            if (toSite.itemVersionUri() != null) {
                ItemVersionResource toItemVersion =
                    productApi.getResource(client, toSite.itemVersionUri(), ItemVersionResource.class);
                addLinksToItemVersionNoSecurity(client, toSite.getPartContext(), toItemVersion, reusedArtifactLinks);
            }
            else {
                ConfigurationVersionResource toConfigVersion =
                    productApi.getResource(client, toSite.configVersionUri(), ConfigurationVersionResource.class);
                addLinksToConfigVersionNoSecurity(client, toConfigVersion, reusedArtifactLinks);
            }
        }
        catch (final ProductDefinitionException pde) {
            throw ExceptionMap.asMessageBoxException(pde);
        }
    }

    /**
     * Returns the link named by each site, in site order, looked up by URI on that site's
     * versioned resource. A site whose link is no longer on the resource is skipped, so the result
     * can be shorter than the input. Two sites naming the same link add it twice.
     */
    private List<ArtifactLink> loadArtifactLinksForSites(final HttpClient client, final List<Site> fromLinkSites) throws ProductDefinitionException {
        // several sites may share the same versioned resource, so load each resource only once
        final Map<Uri, AbstractVersionedResource> cachedVersionedResources = New.hashMap();
        final List<ArtifactLink> artifactLinks = New.arrayList(fromLinkSites.size());
        for (Site fromLinkSite : fromLinkSites) {
            Uri fromResourceVersionUri = fromLinkSite.resourceVersionUri();
            // For example, three sites spread over two resources cause two getResource calls; the
            // third site reuses the map entry.
            AbstractVersionedResource fromResourceVersion = cachedVersionedResources.get(fromResourceVersionUri);
            if (fromResourceVersion == null) {
                fromResourceVersion = productApi.getResource(client, fromResourceVersionUri, AbstractVersionedResource.class);
                cachedVersionedResources.put(fromResourceVersionUri, fromResourceVersion);
            }
            // A null result means the resource no longer carries that link, and the site adds
            // nothing.
            ArtifactLink artifactLink = findArtifactLink(fromResourceVersion.getArtifactLinks(), fromLinkSite.linkUri());
            if (artifactLink != null)
                artifactLinks.add(artifactLink);
        }
        return artifactLinks;
    }

    /**
     * Check that the string is a well-formed URL with a protocol and a host, and that it forms a
     * valid URI once its query and fragment are escaped. Does not connect to the URL.
     * @param urlString
     * @throws MessageBoxException if the URL is not valid
     */
    private static void validateUri(final String urlString) {
        try {
            URL url = new URL(urlString);
            String query = url.getQuery();
            String ref = url.getRef();
            String protocol = url.getProtocol();
            String host = url.getHost();
            String authority = url.getAuthority();
            String path = url.getPath();
            // Rejects URLs that parse but have an empty host. For example, file:/tmp/x parses, but
            // its host is the empty string.
            if (protocol == null || host == null || host.length() == 0) {
                throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("LinkHelper.InvalidUrl"))
                    .setExplanation(Messages.getClientString("LinkHelper.InvalidUrl$explanation"));
            }
            String formatted = String.format("%s://%s%s", protocol, authority, path);
            if (query != null)
                formatted += "?" + Escape.escapeUrl(query);
            if (ref != null)
                formatted += "#" + Escape.escapeUrl(ref);
            // URI.create is called only as a check. A malformed string throws
            // IllegalArgumentException, which is caught below, and the built string is discarded.
            URI.create(formatted);
        }
        catch (final MalformedURLException mue) {
            //the URL itself is not included in the message since it may contain credentials
            throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("LinkHelper.InvalidUrl"), mue)
                .setExplanation(Messages.getClientString("LinkHelper.InvalidUrl$explanation"));
        }
        catch (final IllegalArgumentException iae) {
            // Both failure kinds produce the same message and explanation, and each keeps its
            // cause attached.
            throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("LinkHelper.InvalidUrl"), iae)
                .setExplanation(Messages.getClientString("LinkHelper.InvalidUrl$explanation"));
        }
    }

    /**
     * Replaces the link with the same artifact URI on the site's item version by the given one,
     * unless their private baselines are equal.
     * @param httpClient
     * @param toSite
     * @param newBaselineLink
     * @throws ProductDefinitionException
     */
    public void replaceDoorsBaselineLink(final JazzHttpClient httpClient,
                                         final Site toSite,
                                         final ArtifactLink newBaselineLink) throws ProductDefinitionException {
        // Needs both deleteProperty and addProperty, checked before anything is saved.
        SecurityContext.get().requireProductAction("deleteProperty", Messages.getClientString("LinkHelper.NoRemoveLinks"));
        SecurityContext.get().requireProductAction("addProperty", Messages.getClientString("LinkHelper.NoAddLinks"));
        // The new link's URI is checked before the item version is loaded, so a bad URI fails
        // without a request for the resource.
        validateUri(newBaselineLink.getArtifactUri().asUriString());
        // Only the site's item version URI is read here; its configuration version URI plays no
        // part.
        ItemVersionResource itemVersion = productApi.getResource(httpClient, toSite.itemVersionUri(), ItemVersionResource.class);
        ArtifactLink oldBaselineLink = null;
        // The old link is matched by artifact URI alone, so the old and new links share a URI and
        // may differ in private baseline. The first match is used.
        for (ArtifactLink link : itemVersion.getArtifactLinks()) {
            if (link.getArtifactUri().equals(newBaselineLink.getArtifactUri())) {
                oldBaselineLink = link;
                break;
            }
        }
        // When no link with that URI is on the item version, the stale-hyperlink message is raised
        // and nothing is saved.
        if (oldBaselineLink == null) {
            throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("ProductVersionService.HyperlinkStale"))
                .setExplanation(Messages.getClientString("ProductVersionService.HyperlinkStale$explanation"))
                .setUserAction(Messages.getClientString("ProductVersionService.HyperlinkStale$useraction"));
        }
        // Equal private baselines leave nothing to change, so no update is written.
        if (oldBaselineLink.getPrivateBaseline().equals(newBaselineLink.getPrivateBaseline())) {
            return;
        }
        // Removing and adding are written together in a single save; the new link's URI was
        // validated above.
        itemVersion.removeArtifactLink(oldBaselineLink);
        // Both permissions were checked above, so the helper that skips the checks is used.
        addLinksToItemVersionNoSecurity(httpClient, toSite.getPartContext(), itemVersion, Collections.singletonList(newBaselineLink));
    }


    /**
     * For use when moving hyperlinks.
     * <p>
     * Moves a list of links, possibly from multiple sites, to a site. Links are added to the target
     * site and removed from every source site other than the target one.
     * @param client
     * @param fromLinkSites
     * @param toSite
     */
    public void moveLinksToSite(final HttpClient client, final List<Site> fromLinkSites, final Site toSite) {
        // Links are loaded first, then added to the target, then removed from the sources. The add
        // and each removal are separate saves, so a failure during removal leaves the links on the
        // target and on some sources.
        try {
            final List<ArtifactLink> movedArtifactLinks = loadArtifactLinksForSites(client, fromLinkSites);

            // Only addProperty is checked here. deleteProperty is checked later by
            // removeLinksFromSites, after the add has already been saved.
            addLinksToSite(client, toSite, movedArtifactLinks); //performs security checks

            //links coming from the target site itself are not removed
            List<Site> uniqueFromLinkSites = New.arrayList(fromLinkSites.size());
            for (Site fromLinkSite : fromLinkSites) {
                // Sites are compared by resource version URI, so every site on the target's
                // resource is dropped. Removing those links would delete the ones just added to
                // the target.
                if (fromLinkSite.resourceVersionUri().equals(toSite.resourceVersionUri()))
                    continue;
                uniqueFromLinkSites.add(fromLinkSite);
            }
            removeLinksFromSites(client, uniqueFromLinkSites);
        }
        catch (final ProductDefinitionException pde) {
            throw ExceptionMap.asMessageBoxException(pde);
        }
    }

    /**
     * For use when deleting hyperlinks.
     * @param client
     * @param fromSites
     * @throws ProductDefinitionException
     */
    public void removeLinksFromSites(final HttpClient client,
                                     final List<Site> fromSites) throws ProductDefinitionException {
        // The permission is checked before any grouping or loading. An empty list passes the check
        // and saves nothing.
        SecurityContext.get().requireProductAction("deleteProperty", Messages.getClientString("LinkHelper.NoRemoveLinks"));
        // Configuration version sites are grouped by configuration version URI. Item version sites
        // are grouped by context part URI, and each group is later written using the part context
        // and item version URI of its first site.
        final Map<Uri, List<Uri>> linkUrisByTopLevelConfigVersionUri = New.hashMap();
        final Map<Uri, List<Site>> linkSitesByItemVersionContextPartUri = New.hashMap();
        for (Site linkSite : fromSites) {
            // A site is treated as a configuration version site whenever its configuration version
            // URI is set. This test comes in the reverse order from the one in addLinksToSite,
            // which looks at the item version URI first.
            if (linkSite.configVersionUri() != null) {
                List<Uri> configVersionLinkUris = MoveReuseHelper.getInitList(linkUrisByTopLevelConfigVersionUri, linkSite.configVersionUri());
                configVersionLinkUris.add(linkSite.linkUri());
            }
            else {
                List<Site> itemVersionLinkSites = MoveReuseHelper.getInitList(linkSitesByItemVersionContextPartUri, linkSite.contextPartUri());
                itemVersionLinkSites.add(linkSite);
            }
        }

        //one update per configuration version and per item version
        for (Map.Entry<Uri, List<Uri>> entry : linkUrisByTopLevelConfigVersionUri.entrySet()) {
            Uri configVersionUri = entry.getKey();
            List<Uri> configVersionLinkSites = entry.getValue();
            removeLinksFromConfigVersionUriNoSecurity(client, configVersionUri, configVersionLinkSites);
        }
        // HashMap iteration has no fixed order. All configuration version groups are updated
        // first, then the item version groups, each set in arbitrary order. A failure stops the
        // loop, and the groups already written stay saved.
        for (Map.Entry<Uri, List<Site>> entry : linkSitesByItemVersionContextPartUri.entrySet()) {
            List<Site> commonItemVersionSites = entry.getValue();
            Site firstSite = commonItemVersionSites.get(0);
            PartContext commonPartContext = firstSite.getPartContext();
            Uri commonItemVersionUri = firstSite.itemVersionUri();
            removeLinksFromItemVersionUriNoSecurity(client, commonPartContext, commonItemVersionUri, Site.pluckLinkUris(commonItemVersionSites));
        }
    }

    /**
     * Loads a fresh copy of the configuration version by URI before removing links, so the save
     * starts from the server's current state.
     */
    private void removeLinksFromConfigVersionUriNoSecurity(final HttpClient client, final Uri toConfigVersionUri, final Collection<Uri> linkUris) throws ProductDefinitionException {
        final ConfigurationVersionResource configVersion =
            productApi.getResource(client, toConfigVersionUri, ConfigurationVersionResource.class);
        removeLinksFromConfigVersionNoSecurity(client, configVersion, linkUris);
    }

    private void removeLinksFromConfigVersionNoSecurity(final HttpClient client, final ConfigurationVersionResource toConfigVersion, final Collection<Uri> linkUris) throws ProductDefinitionException {
        toConfigVersion.removeArtifactLinksByUri(linkUris);
        productApi.updateConfigurationVersion(client, toConfigVersion, null);
    }

    private void removeLinksFromItemVersionUriNoSecurity(final HttpClient client, final PartContext partContext, final Uri toItemVersionUri, final List<Uri> linkUris) throws ProductDefinitionException {
        final ItemVersionResource toItemVersion =
            productApi.getResource(client, toItemVersionUri, ItemVersionResource.class);
        removeLinksFromItemVersionNoSecurity(client, partContext, toItemVersion, linkUris);
    }

    /**
     * Removes the links by URI from the loaded copy, then saves it in the given part context.
     */
    private void removeLinksFromItemVersionNoSecurity(final HttpClient client, final PartContext partContext, final ItemVersionResource toItemVersion, final List<Uri> linkUris) throws ProductDefinitionException {
        toItemVersion.removeArtifactLinksByUri(linkUris);
        productApi.updateItemVersion(client, partContext, toItemVersion);
        // The debug line is written only after the update returns, so a failed save logs nothing
        // here.
        log.debug("Removed links from " + toItemVersion.getTitleString() + ": " + linkUris);
    }
}
