/*
 * Serves the OSLC compact XML used for hover previews of product-definition resources. Two XML
 * templates are read from the class path when the class initializes. renderProduct converts the
 * request URI, and getCompactXml fetches the resource and dispatches on its runtime type. One of
 * three builders then fills a template with the about-URI, title, short title and icon, and for
 * versions also a preview document URL and a hint height. The result is written to the response as
 * UTF-8 with the compact content type; a resource of any other type is reported with status 406.
 */
package com.ibm.relm.ple.service.preview;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.render.IProductRenderer;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.helper.PropertyHelper;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.util.nls.NLS;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Renderer plugin for the PLE
 * 
 * Produces the minimal compact XML used for hover previews.
 */
public class CompactXmlRenderer implements IProductRenderer {
    
    private static final ProductDefinitionApi productApi = ApiFactory.productDefinitionApi();
    private static final PropertyHelper propertyHelper = ApiFactory.propertyHelper();
    
    /**
     * Both templates load in static initializers, so a missing template makes class initialization
     * fail with the AssertionError from loadTemplate rather than failing a single request.
     */
    private static final SimpleTemplate PRODUCT_COMPACT_XML_TEMPLATE =
            new SimpleTemplate(loadTemplate("product_compact.xml"));
    private static final SimpleTemplate ITEM_COMPACT_XML_TEMPLATE =
            new SimpleTemplate(loadTemplate("item_compact.xml"));

    /**
     * Load the XML document used for the small preview form.
     * @param templateName The name of the template resource.
     * @return the template, read as UTF-8, suitable for substitutions
     */
    private static String loadTemplate(final String templateName) {
        InputStream compactXmlInput = null;
        try {
            // Resolved relative to this class's package; a missing resource gives null, which the
            // InputStreamReader constructor rejects with an exception that is wrapped below.
            compactXmlInput = CompactXmlRenderer.class.getResourceAsStream(templateName);
            return IOUtils.toString(new InputStreamReader(compactXmlInput, "UTF-8"));
        } catch (Exception e) {
            AssertionError assertion = new AssertionError(
              "Internal error: Could not load XML template for compact renderings. Rich hover preview will not be supported.");
            assertion.initCause(e);
            throw assertion;
        } finally {
            // closeQuietly tolerates the null stream left when the resource was not found.
            IOUtils.closeQuietly(compactXmlInput);
        }
    }
    
    /**
     * Constructs the compact rendering for any type of product
     */
    private static String getCompactXml(Uri resourceUri) {
        try {
            JazzHttpClient client = RELMConfig.sharedHttpClient();
            // Fetched as the generic AbstractResource to learn its type. The item branch reuses
            // this object, while the version branches fetch again with their own calls and caches.
            AbstractResource resource = productApi.getResource(client, resourceUri, AbstractResource.class);

            // ItemVersionResource is tested before ItemResource, so an object of both types takes
            // the version branch; the IllegalArgumentException for other types becomes a 406 in
            // renderProduct.
            if ((Object) resource instanceof ItemVersionResource) {
                return getItemVersionCompactXml(client, resourceUri);
            } else if ((Object) resource instanceof ItemResource) {
                return getItemCompactXml((ItemResource) (Object) resource);
            } else if ((Object) resource instanceof ConfigurationVersionResource) {
                return getConfigVersionCompactXml(client, resourceUri);
            } else {
                throw new IllegalArgumentException();
            }
        } catch (ProductDefinitionException pde) {
            // The unchecked exception that ExceptionMap builds from the product-definition failure
            // is thrown as is; only IllegalArgumentException is turned into a 406 by
            // renderProduct.
            throw ExceptionMap.asMessageBoxException(pde);
        }
    }

    private static String getItemCompactXml(ItemResource item) throws ProductDefinitionException {
		RELMConfig config = RELMConfig.getInstance();
        // Unversioned items get the fixed product icon and a title bound into the
        // CompactXmlRenderer.AllSnapshotsOfX message, but no preview document or hint height.
        return ITEM_COMPACT_XML_TEMPLATE.substituteXml(New.hashMap(
                "rdfAbout", item.getFrontsideUri().asUriString(),
                "dctermsTitle", NLS.bind(Messages.getClientString("CompactXmlRenderer.AllSnapshotsOfX"),
                        item.getTitleString(), new Object[0]),
                "oslcShortTitle", item.getTitleString(),
                "oslcIcon", config.getRelmFrontSideUrl() + "/web/com.ibm.relm.ple.web/ui/images/product_co.gif"
                ));
    }

    private static String getItemVersionCompactXml(HttpClient client,
                                                   Uri itemVersionUri) throws ProductDefinitionException {
        // A fresh ResourceCache for each rendering, used by the version fetch that follows.
        ResourceCache cache = new ResourceCache();
        ItemVersionResource itemVersion = productApi.getItemVersionWithCachedDisplayOnlyProperties(
            client, itemVersionUri, cache);
        RELMConfig config = RELMConfig.getInstance();
        
        String htmlTitle = FormatTitle.forProductHtml(client, itemVersion); 
        String icon = PdUtil.getProductIcon(itemVersion);
        
        List<? extends NameValuePair> previewParams = Arrays.asList(
                new BasicNameValuePair("hover", "small"),
                new BasicNameValuePair("itemVersionUri", itemVersionUri.asUriString()));
        
        // The hint height starts at 180 pixels and adds 20 per user property and 20 per artifact
        // link: 3 properties and 2 links give 180 + 60 + 40 = 280, written as "280px".
        int hintHeight = 180;
        hintHeight += (propertyHelper.getUserProperties(itemVersion).size() * 20);
        hintHeight += (itemVersion.getArtifactLinks().size() * 20);
        
        // oslcDocumentSmall points to preview.html with form-encoded parameters joined by '&',
        // e.g. .../ple/preview.html?hover=small&itemVersionUri=<encoded URI>.
        return PRODUCT_COMPACT_XML_TEMPLATE.substituteXml(New.hashMap(
                "rdfAbout", itemVersionUri.asUriString(),
                "dctermsTitle", htmlTitle,
                "oslcShortTitle", PdUtil.title(itemVersion),
                "oslcIcon", icon,
                "oslcDocumentSmall",
                    config.getRelmFrontSideUrl() +
                    "/ple/preview.html?" +
                    URLEncodedUtils.format(previewParams, "UTF-8"),
                "oslcHintHeight", hintHeight + "px"
                ));
    }
    
    private static String getConfigVersionCompactXml(HttpClient client,
                                                     Uri configVersionUri) throws ProductDefinitionException {
        ResourceCache cache = new ResourceCache();
        // Depth 0 with an empty URI set requests only the configuration version's own node, whose
        // member is then cast to ConfigurationVersionResource.
        PdTreeNode treeNode = productApi.getTree(client,
                                               new OptionalPartContext(configVersionUri),
                                               /* depth */ 0,
                                               Uri.EMPTY_SET,
                                               cache);
        ConfigurationVersionResource configVersion = (ConfigurationVersionResource) treeNode.getMember();
        RELMConfig config = RELMConfig.getInstance();
        
        String htmlTitle = FormatTitle.forConfigVersionHtml(configVersion);
        String icon = PdUtil.getConfigVersionIcon(configVersion);
        
        List<? extends NameValuePair> previewParams = Arrays.asList(
            new BasicNameValuePair("hover", "small"),
            new BasicNameValuePair("configVersionUri", configVersionUri.asUriString()));
        
        // Same sizing rule as for item versions: 180 plus 20 per user property and per artifact
        // link.
        int hintHeight = 180;
        hintHeight += (propertyHelper.getUserProperties(configVersion).size() * 20);
        hintHeight += (configVersion.getArtifactLinks().size() * 20);
        
        return PRODUCT_COMPACT_XML_TEMPLATE.substituteXml(New.hashMap(
                "rdfAbout", configVersionUri.asUriString(),
                "dctermsTitle", htmlTitle,
                "oslcShortTitle", PdUtil.title(configVersion),
                "oslcIcon", icon,
                "oslcDocumentSmall",
                    config.getRelmFrontSideUrl() +
                    "/ple/preview.html?" +
                    URLEncodedUtils.format(previewParams, "UTF-8"),
                "oslcHintHeight", hintHeight + "px"
                ));
    }

    @Override
	public void renderProduct(URI itemVersionUri, HttpRequest request, HttpResponse response) {
        try {
            // The java.net.URI is rebuilt from its string form as the product-definition Uri.
            String compactXml = getCompactXml(new Uri(itemVersionUri.toString()));
            response.setEntity(new StringEntity(compactXml, getAcceptType(), "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            // This really should never happen. UTF-8 is always available on the JRE.
            throw new RuntimeException(uee.getMessage(), uee);
        } catch (IllegalArgumentException e) {
            // The passed in URI is not a product resource with a compact rendering.
            throw new RmpsRuntimeException(406, 
                    "No compact rendering is available for the resource at " + itemVersionUri.toString());
        }
    }

	/**
	 * Also used as the content type of the entity written in renderProduct.
	 */
	@Override
	public String getAcceptType() {
		return "application/x-oslc-compact+xml";
	}

}
