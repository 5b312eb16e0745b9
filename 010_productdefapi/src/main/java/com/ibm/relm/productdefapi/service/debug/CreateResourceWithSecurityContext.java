/*
 * Posts a new resource straight to the PD Storage service with a security context entered at the
 * console, bypassing ProductDefinitionApi. It builds an RDF model with a type and a title, asks
 * for the title and the security context on standard input, and sends the model as RDF/XML in a
 * POST to the storage service's server-side URI. The security context goes in the
 * X-Jazz-Owning-Context header. A 201 response prints the Location header. Any other status prints
 * the status details and the response body.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class CreateResourceWithSecurityContext implements DebugTest {

    @Override
    public void runTest()
            throws ProductDefinitionException, IOException {
        // The POST target is the storage service's server-side service URI.
        final Uri storageAreaUri = ProductDefinitionUtils.getPdStorageService().getServersideServiceUri();
        System.out.println("PD Storage area at " + storageAreaUri.asUriString());
        HttpPost post = new HttpPost(storageAreaUri.asUriString());
        // Create the entity body
        final Model entityModel = ModelFactory.createDefaultModel();
        entityModel.setNsPrefixes(ProductDefinitionProperties.getNamespacesMap());
        // Both this triple and the title triple use the same Uri.EMPTY subject, so they describe
        // one and the same resource in the posted body.
        entityModel.add(Uri.EMPTY.asResource(), RdfConstants.RDF_TYPE.asProperty(), rdfType);
        System.out.print("Resource title? ");
        final String title = DebugUtils.readLine();
        entityModel.add(Uri.EMPTY.asResource(),
                        RdfConstants.DCTERMS_TITLE.asProperty(),
                        ResourceFactory.createPlainLiteral(title));
        System.out.print("Security context? ");
        // The text is sent exactly as typed, with no checking, as the owning-context header value.
        final String secContext = DebugUtils.readLine();
        System.out.println("Using security context " + secContext);
        post.addHeader("X-Jazz-Owning-Context", secContext);
        post.setEntity(new RdfJsonEntity(entityModel,
                                         "",
                                         "application/rdf+xml",
                                         null));
        // Content-Type is set explicitly after the entity so the request declares RDF/XML.
        post.setHeader("Content-Type", "application/rdf+xml");
        final JazzHttpClient client = RELMConfig.sharedHttpClient();
        HttpResponse jfsResponse = null;
        try {
            // Uses the shared client with a fresh BasicHttpContext whose parent is the calling
            // thread's current ThreadContext.
            jfsResponse = client.execute(post, new BasicHttpContext(ThreadContext.get()));
            final StatusLine statusLine = jfsResponse.getStatusLine();
            // Only 201 Created counts as success. A 200 or any other status goes to the failure
            // branch.
            if (statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
                // Reads the first Location header of the 201 response as the address of the new
                // resource.
                final String location = jfsResponse.getFirstHeader("Location").getValue();
                System.out.println("Created resource at " + location);
            }
            else {
                System.err.println("Could not create resource.");
                System.err.println(HttpStatusUtils.getStatusLineDetails(statusLine));
                System.err.println(EntityUtils.toString(jfsResponse.getEntity()));
            }
            
        }
        finally {
            ProductDefinitionUtils.consumeEntity(jfsResponse);
        }
    }
    /**
     * The rdf:type value given to every resource this test creates.
     */
    private static final Resource rdfType = ResourceFactory.createResource("http://example.com/test");

}
