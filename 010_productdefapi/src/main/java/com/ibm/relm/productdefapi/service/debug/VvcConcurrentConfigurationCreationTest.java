/*
 * Load test in which three threads post new VVC configurations to the configuration CRUD service
 * at the same time for a fixed period. runTest first creates one point resource that every
 * configuration refers to and looks up the service URI. It then starts the threads and returns
 * without waiting for them. Each VvcConfigurationCreator keeps its own HTTP context and counters,
 * loops create-then-sleep until its time is up, and prints a summary of successes and errors when
 * it stops. getHttpEntity and toHttpEntity turn a configuration object into an RDF/XML request
 * body.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.VvcAdminUtils;
import com.ibm.relm.productdefapi.internal.VvcPointResource;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;
import com.ibm.team.vvc.shared.core.models.ConfigurationResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

class VvcConcurrentConfigurationCreationTest
    implements DebugTest
{
    @Override
    public void runTest()
        throws ProductDefinitionException
    {
        // First create a VVC point resource as a place to put the configuration being created.
        VvcPointResource point = new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
        // Created before the threads start so every posted configuration can refer to an already
        // created point through its frontside URI.
        ResourceUtils.createResource(point);
        String pointUri = point.getFrontsideUri().asUriString();

        // Get the VVC CRUD service where each thread will post the VVC resource.
        String vvcCrudServiceUri =
            ProductDefinitionUtils.getVvcServices().
                getConfigurationResourceService().
                getServersideServiceUri().
                asUriString();

        // Now create several VVC configurations in separate threads and collect statistics.
        long duration = 30 * 1000L;  // 30 seconds, expressed in milliseconds
        // Each thread runs for 30000 ms and sleeps 10 ms between posts, so one thread makes at
        // most about 3000 posts, and fewer as request time adds up.
        VvcConfigurationCreator creator1 = new VvcConfigurationCreator("1", duration, 10L, pointUri, vvcCrudServiceUri);
        VvcConfigurationCreator creator2 = new VvcConfigurationCreator("2", duration, 10L, pointUri, vvcCrudServiceUri);
        VvcConfigurationCreator creator3 = new VvcConfigurationCreator("3", duration, 10L, pointUri, vvcCrudServiceUri);
        // The threads are started but never joined, so runTest returns at once and the summaries
        // appear on standard output later, after the 30 seconds.
        creator1.start();
        creator2.start();
        creator3.start();
    }

    /**
     * The counters are fields of each thread and are used only from that thread's run, so totals
     * are kept and reported per thread without sharing.
     */
    private static class VvcConfigurationCreator
        extends Thread
    {
        private HttpContext httpContext;
        private HttpClient httpClient;
        private long durationMillis;
        private long sleepBetweenCreates;
        private int numberOfErrors = 0;
        private int numberOfResourcesCreated = 0;
        private String pointUri;
        private String vvcCrudServiceUri;

        VvcConfigurationCreator(String threadName, long durationMillis,
            long sleepBetweenCreates, String pointUri, String vvcCrudServiceUri)
        {
            super(threadName);
            this.durationMillis = durationMillis;
            this.sleepBetweenCreates = sleepBetweenCreates;
            this.pointUri = pointUri;
            this.vvcCrudServiceUri = vvcCrudServiceUri;
        }

        @Override
        public void run()
        {
            System.out.println("Thread " + this.getName() + " starting...");
            // Built inside run, so the context is created on the worker thread; wrapping the admin
            // context as parent gives each thread its own local attributes while shared ones are
            // read from the parent.
            this.httpContext = new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
            this.httpClient = ProductDefinitionUtils.getAdminHttpClient();
            // Create concurrent VVC configurations for the specified duration.
            Long startTimeMillis = System.currentTimeMillis();
            while (true)
            {
                // Stop here if the specified duration has elapsed
                long currentDuration = System.currentTimeMillis() - startTimeMillis;
                // Checked before each post, so a post begun just before the deadline still
                // completes and the thread can run a little past durationMillis.
                if (currentDuration > this.durationMillis) {
                    System.out.print(getSummary());
                    return;
                }

                createVvcResource();

                // Sleep between API invocations if requested.
                DebugUtils.sleepForMillis(sleepBetweenCreates);
            }
        }

        /**
         * Posts one configuration and updates the counters: a 201 response counts as created,
         * while an encoding failure, any other status or an I/O error counts as an error.
         */
        private void createVvcResource()
        {
            // Construct an RDF representation of a VVC configuration.
            ConfigurationResource configurationResource = new ConfigurationResource();
            // Every configuration gets the same title and the shared point, so the created
            // resources differ only in the URI the server assigns.
            configurationResource.setTitle("test");
            configurationResource.setPoint(this.pointUri);

            // Construct a POST request to the VVC CRUD service
            HttpPost post = new HttpPost(this.vvcCrudServiceUri);
            post.addHeader("Content-Type", "application/rdf+xml");
            post.addHeader("Content-Encoding", "UTF-8");
            HttpResponse jfsResponse = null;
            try
            {
                post.setEntity(VvcConcurrentConfigurationCreationTest.getHttpEntity(configurationResource));
            } catch (UnsupportedEncodingException exception) {
                // This should never happen!
                System.err.println(exception.getMessage());
                ++this.numberOfErrors;
                return;
            }

            try
            {
                // Execute the POST request and get the JFS response.
                jfsResponse = this.httpClient.execute(post, this.httpContext);
                int statusCode = jfsResponse.getStatusLine().getStatusCode();
                // Only 201 Created counts; a 200 or any other status is recorded as an error, and
                // its status line and body are printed.
                if (statusCode == HttpStatus.SC_CREATED) {
                    // VVC configuration was created successfully. Report success.
                    ++this.numberOfResourcesCreated;
                    Header locationHeader = jfsResponse.getFirstHeader("Location");
                    if (locationHeader != null) {
                        System.out.println("Resource " + locationHeader.getValue() + " created.");
                    }
                } else {
                    // VVC post was unsuccessful. Report the error.
                    ++this.numberOfErrors;
                    System.err.println("Thread " + this.getName() + " post to VVC reported: " +
                        HttpStatusUtils.getStatusLineDetails(jfsResponse.getStatusLine()));
                    System.err.println(EntityUtils.toString(jfsResponse.getEntity()));
                }
            } catch (IOException exception) {
                // Report unexpected I/O errors
                System.err.println(exception.getMessage());
                ++this.numberOfErrors;
            } finally {
                // Release the response entity
                ProductDefinitionUtils.consumeEntity(jfsResponse);
            }
        }

        /**
         * Example: a thread named 2 with 120 created and 3 errors prints a blank line, "Thread
         * 2:", then the indented lines "Number of VVC resources created=120" and "Number of
         * errors=3".
         */
        private String getSummary()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("\nThread ").append(this.getName()).append(":\n");
            builder.append("    Number of VVC resources created=");
            builder.append(Integer.toString(this.numberOfResourcesCreated)).append('\n');
            builder.append("    Number of errors=");
            builder.append(Integer.toString(this.numberOfErrors)).append('\n');
            return builder.toString();
        }
    }

    /**
     * Serializes a VVC object into an RDF/XML HTTP entity.
     */
    private static HttpEntity getHttpEntity(Object vvcObject)
        throws UnsupportedEncodingException
    {
        // RdfSerializer turns the VVC object into a Jena model, which toHttpEntity then writes
        // out.
        return toHttpEntity(RdfSerializer.serialize(vvcObject));
    }

    /**
     * Writes the model as RDF/XML into an HTTP entity.
     */
    private static HttpEntity toHttpEntity(Model model)
        throws UnsupportedEncodingException
    {
        Map<String, String> namespacesMap = ProductDefinitionProperties.getNamespacesMap();
        // Prefixes make the written RDF/XML use rdf, dcterms and vvc names taken from the
        // configured namespace map.
        model.setNsPrefix("rdf", namespacesMap.get("rdf"));
        model.setNsPrefix("dcterms", namespacesMap.get("dcterms"));
        model.setNsPrefix("vvc", namespacesMap.get("vvc"));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RDFWriter writer = model.getWriter("RDF/XML");
        // Sets the writer's allowBadURIs property so URIs the RDF/XML writer would otherwise
        // reject can still be written.
        writer.setProperty("allowBadURIs", Boolean.TRUE);
        writer.write(model, baos, "");

        // The bytes are decoded and re-encoded as UTF-8, matching the UTF-8 encoding header set on
        // the post.
        StringEntity entity = new StringEntity(new String(baos.toByteArray(), "UTF-8"), "UTF-8");
        entity.setContentType("application/rdf+xml");
        return entity;
    }
}
