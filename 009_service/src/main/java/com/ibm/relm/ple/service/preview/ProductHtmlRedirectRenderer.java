package com.ibm.relm.ple.service.preview;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.render.IProductRenderer;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.util.Escape;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Answers an HTML request for a product by redirecting to its page in the web UI rather than
 * rendering it.
 */
public class ProductHtmlRedirectRenderer implements IProductRenderer {

    @Override
    public String getAcceptType() {
        return "text/html";
    }

    @Override
    public void renderProduct(URI itemVersionUri, HttpRequest req, HttpResponse res) {
        // Use the first project area of the current user for the presentation URL.
        IBasicJfsClient jfs = JfsBasicClient.create(req);

        String userUri = jfs.getCurrentUserEntry().getUserUri();

        String projectName = null;
        Map<String, IJfsProjectArea> projects = jfs.getJfsProjectAreas(userUri);
        // Only the first entry in the map's iteration order is used. Which project that is depends
        // on the map returned.
        for (Iterator<Map.Entry<String, IJfsProjectArea>> i = projects.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, IJfsProjectArea> entry = i.next();
            IJfsProjectArea proj = entry.getValue();
            // Escape.escapeUrl encodes a space as "+", which the next line turns into %20 because
            // the name goes into a path segment. For example "My Project" becomes "My+Project" and
            // then "My%20Project".
            projectName = Escape.escapeUrl(proj.getName());
            // Encode spaces as %20 rather than +.
            projectName = projectName.replace("+", "%20");

            break;
        }

        String redirectTo = getPresentationUrl(itemVersionUri, projectName);
        res.addHeader("Location", redirectTo);

        // 307 tells the client to repeat the same request method at the new Location.
        res.setStatusCode(HttpStatus.SC_TEMPORARY_REDIRECT);
    }

    private String getPresentationUrl(URI itemVersionOrItemUri, String projectName) {
        // Everything after "#" is a fragment the web client reads. The server only sees the path
        // up to the project name.
        // A user with no project area is sent to the web UI without a project segment.
        String url = RELMConfig.getInstance().getRelmFrontSideUrl() + (projectName == null ? "/web#" : "/web/projects/" + projectName + "#");
        String openParameter;

        try {
            final ProductDefinitionApi productDefinitionApi = ApiFactory.productDefinitionApi();
            Uri relmUri = new Uri(itemVersionOrItemUri.toString());
            AbstractResource resource = productDefinitionApi.getResource(RELMConfig.sharedHttpClient(), relmUri, AbstractResource.class);
            
            // Only an ItemResource opens the history view. Every other resource type, and any
            // failed lookup, opens read-only.
            if (resource instanceof ItemResource) {
                // An item URI, not version specific: open the history of the product.
                openParameter = "action=ple.history&product=" + Escape.escapeUrl(itemVersionOrItemUri);
            } else {
                // Any other resource is opened as a read-only product.
                openParameter = "action=ple.read_only_product&product=" + Escape.escapeUrl(itemVersionOrItemUri);
            }
        } catch (ProductDefinitionException e) {
            // The resource could not be fetched; fall back to opening it read-only.
            openParameter = "action=ple.read_only_product&product=" + Escape.escapeUrl(itemVersionOrItemUri);
        }

        
        return url + openParameter;
    }

}
