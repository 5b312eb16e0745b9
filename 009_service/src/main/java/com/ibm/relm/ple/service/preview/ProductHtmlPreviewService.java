/*
 * Serves a GET endpoint that returns an HTML fragment describing one product version for a rich
 * hover. rmpsGet reads the two optional URIs and passes them to renderHtml, which resolves the
 * resource and builds property rows and link list items as already-escaped HTML. It then fills a
 * template, loaded once from the classpath, in two passes: titles, headers and the stylesheet URL
 * with XML escaping, then the prebuilt rows without it. Product definition errors are rethrown as
 * message box exceptions.
 */
package com.ibm.relm.ple.service.preview;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.LinkHelper;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.helper.PropertyHelper;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;

/**
 * A Front Service that returns an HTML string for use in the rich hover.
 * Parameters: configVersionUri or itemVersionUri, the product version for which we want an HTML fragment.
 *
 */
public class ProductHtmlPreviewService extends RmpsFrontService {
    private static final Logger log = Logger.getLogger(ProductHtmlPreviewService.class);
    private final ProductDefinitionApi productApi;
    private final PropertyHelper propertyHelper;
    private final LinkHelper linkHelper;
    private final ArtifactIcons artifactIcons;

    /**
     * Built once when the class initializes; if reading the resource fails, the error is logged
     * and this holds null.
     */
    private final static SimpleTemplate HTML_TEMPLATE = loadTemplate();

    private static SimpleTemplate loadTemplate() {
        InputStream htmlInput = null;
        try {
            // The relative name resolves in the package of CompactXmlRenderer, so the HTML file
            // must sit beside that class on the classpath.
            htmlInput = CompactXmlRenderer.class.getResourceAsStream("product_rich_hover.html"); //$NON-NLS-1$
            return new SimpleTemplate(IOUtils.toString(new InputStreamReader(htmlInput, "UTF-8"))); //$NON-NLS-1$
        } catch (Exception e) {
            log.error(Messages.getServerString("CompactXmlRenderer.CouldNotLoadProductCompactXmlTemplate"), e); //$NON-NLS-1$
            return null;
        } finally {
            // closeQuietly accepts a null stream, so a missing resource still reaches the catch
            // block's logging without a second exception here.
            IOUtils.closeQuietly(htmlInput);
        }
    }

    public ProductHtmlPreviewService() {
        this.productApi = ApiFactory.productDefinitionApi();
        this.propertyHelper = ApiFactory.propertyHelper();
        this.linkHelper = ApiFactory.linkHelper();
        this.artifactIcons = ApiFactory.artifactIcons();

        // Requests are routed to rmpsGet for GET on the path segments ple/preview.html.
        this.registerRmpsService(RmpsFrontService.Method.GET, new String[] { "ple", "preview.html" }); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException,
    RmpsRuntimeException {
        // Either parameter may be absent; renderHtml uses configVersionUri whenever it is present
        // and ignores itemVersionUri in that case.
        final Uri itemVersionUri = Param.optionalUri(request, "itemVersionUri");
        final Uri configVersionUri = Param.optionalUri(request, "configVersionUri");

        try {
            final String html = renderHtml(configVersionUri, itemVersionUri);
            response.setEntity(new StringEntity(html, "text/html", "UTF-8")); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            log.error("Could not send back product preview for rich hover.", e); //$NON-NLS-1$
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Both cells are escaped here, so callers pass plain text; the same builder is returned to
     * allow chaining.
     */
    private static StringBuilder appendRow(StringBuilder rows, String title, String value) {
        rows.append("<tr>"); //$NON-NLS-1$
        rows.append("<td class=\"j-label\">"); //$NON-NLS-1$ 
        rows.append(XmlUtil.xmlSafe(title));
        rows.append("</td>"); //$NON-NLS-1$
        rows.append("<td>"); //$NON-NLS-1$
        rows.append(XmlUtil.xmlSafe(value));
        rows.append("</td>"); //$NON-NLS-1$
        rows.append("</tr>"); //$NON-NLS-1$

        return rows;
    }

    private String renderHtml(Uri configVersionUri, Uri itemVersionUri) throws ProductDefinitionException {
        final ResourceCache cache = new ResourceCache();

        final JazzHttpClient client = RELMConfig.sharedHttpClient();
        final AbstractVersionedResource resourceVersion;
        // For a configuration version, the member of the tree returned by getTree is the resource
        // shown; otherwise the item version is fetched with its display-only properties.
        if (configVersionUri != null)
            resourceVersion =
                this.productApi.getTree(client, new OptionalPartContext(configVersionUri), 0, Uri.EMPTY_SET, cache)
                .getMember();
        else
            resourceVersion =
                this.productApi.getItemVersionWithCachedDisplayOnlyProperties(client, itemVersionUri, cache);

        final String propRows = renderPropertyRows(resourceVersion);
        final String linkRows = renderLinkListItems(resourceVersion);

        // An empty row string selects the localized placeholder text; otherwise the placeholder
        // key is replaced by an empty string so nothing extra appears.
        final String noProps =
            propRows.length() == 0 ? Messages.getClientString("ProductHtmlPreviewService.NoProperties") : "";
        final String noLinks =
            linkRows.length() == 0 ? Messages.getClientString("ProductHtmlPreviewService.NoLinks") : "";

        final String title = PdUtil.title(resourceVersion);
        // First pass: every value here is plain text, so substituteXml escapes it; the row HTML is
        // not inserted yet, or its tags would be escaped too.
        String html =
            HTML_TEMPLATE.substituteXml(New.hashMap("stylesheet",
                RELMConfig.getInstance().getRelmFrontSideUrl() + "/web/com.ibm.relm.ple.web/styles/rich_hover.css", //$NON-NLS-1$
                "title", title, //$NON-NLS-1$
                "propertiesHeader", Messages.getClientString("ProductHtmlPreviewService.PropertiesHeader"), "noProperties", noProps, //$NON-NLS-1$ //$NON-NLS-2$
                "linksHeader", Messages.getClientString("ProductHtmlPreviewService.LinksHeader"), "noLinks", noLinks)); //$NON-NLS-1$ //$NON-NLS-2$

        // Second pass on the result of the first, without escaping, because the rows are already
        // escaped. Since it runs last, text inside a property value such as %title% is no longer
        // replaced.
        return new SimpleTemplate(html).substitute(New.hashMap("propertyTableRows", propRows, "linkListItems", linkRows), //$NON-NLS-1$ //$NON-NLS-2$
            false);
    }

    private String renderLinkListItems(AbstractVersionedResource resourceVersion) throws ProductDefinitionException {
        final List<ArtifactLink> links = this.linkHelper.getSortedLinks(resourceVersion);
        final String relmUrl = RELMConfig.getInstance().getRelmFrontSideUrl();

        final StringBuilder buffer = new StringBuilder();

        // All link URIs are collected first so their icons can be requested in one call, waiting
        // at most two seconds.
        final List<String> uris = New.arrayList(links.size());
        for (ArtifactLink link : links) {
            uris.add(link.getArtifactUri().toString());
        }
        
        final Map<String, String> icons = this.artifactIcons.getIconsWithin(uris, 2, TimeUnit.SECONDS);

        for (ArtifactLink link : links) {
            buffer.append("<li>"); //$NON-NLS-1$
            final String artifactUri = link.getArtifactUri().asUriString();
            final String target = (artifactUri.startsWith(relmUrl) ? "_top" : "_blank"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append("<a target=\"" + target + "\" href=\"").append(XmlUtil.xmlSafe(link.getArtifactUri().toString())).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append("<img width=\"16\" height=\"16\" src=\"").append(XmlUtil.xmlSafe(String.valueOf(icons.get(artifactUri)))).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
            final XmlLiteral title = link.getTitle();
            // A title is written as its already-escaped string; without one, the escaped URI is
            // used as the link text.
            buffer.append(title != null ? title.getEscapedString() : XmlUtil.xmlSafe(link.getArtifactUri().asUriString()));
            buffer.append("</a>"); //$NON-NLS-1$
            buffer.append("</li>"); //$NON-NLS-1$
        }

        return buffer.toString();
    }

    private String renderPropertyRows(AbstractVersionedResource resourceVersion) throws ProductDefinitionException {
        final StringBuilder buffer = new StringBuilder();

        // Each entry becomes one table row, in the map's iteration order.
        final Map<Uri, String> userProperties = this.propertyHelper.getUserProperties(resourceVersion);

        for (Map.Entry<Uri, String> entry : userProperties.entrySet()) {
            final Uri predicate = entry.getKey();
            final String value = entry.getValue();

            // The predicate URI is turned into a display name and placed into the localized label
            // pattern.
            final String propertyName = PropertyHelper.getPropertyDisplayName(predicate.asUriString());
            final String label =
                NLS.bind(Messages.getClientString("ProductHtmlPreviewService.PropertyXLabel"), propertyName); //$NON-NLS-1$

            appendRow(buffer, label, value);
        }

        return buffer.toString();
    }
}
