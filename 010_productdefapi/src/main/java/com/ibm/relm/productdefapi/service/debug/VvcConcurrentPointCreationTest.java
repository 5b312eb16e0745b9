/*
 * Load-tests the VVC point service by having three threads post new points at the same time for a
 * fixed period. runTest reads the point service URI and the configuration space URI once and
 * passes them to three VvcPointCreator threads. It then returns without waiting for them. Each
 * thread builds its own admin HTTP context and repeatedly turns an empty Point in that
 * configuration space into RDF/XML through getHttpEntity and toHttpEntity. It posts the point,
 * counts 201 replies as creations and other outcomes as errors, and prints its totals when time
 * runs out.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.VvcAdminUtils;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;
import com.ibm.team.vvc.shared.core.models.Point;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

final class VvcConcurrentPointCreationTest implements DebugTest {

  public void runTest() throws ProductDefinitionException {

    // Get the VVC point service URI
    String vvcCrudServiceUri = ProductDefinitionUtils.getVvcServices().getPointResourceService()
        .getServersideServiceUri().asUriString();
    // How long to issue posts to VVC before stopping.
    long durationMillis = 60000; // 60 seconds.
    // Get the configuration space
    String configurationSpaceUri = VvcAdminUtils.getVvcConfigurationSpaceUri().asUriString();
    // How long each thread will sleep between creating a VVC point.
    long sleepBetweenCreates = 10;
    // The three creators differ only in the name passed here, which is what tells their log lines
    // and summaries apart.
    VvcPointCreator creator1 = new VvcPointCreator("1", durationMillis, sleepBetweenCreates, vvcCrudServiceUri,
        configurationSpaceUri);
    VvcPointCreator creator2 = new VvcPointCreator("2", durationMillis, sleepBetweenCreates, vvcCrudServiceUri,
        configurationSpaceUri);
    VvcPointCreator creator3 = new VvcPointCreator("3", durationMillis, sleepBetweenCreates, vvcCrudServiceUri,
        configurationSpaceUri);
    // Each start() runs a creator on its own thread, so runTest ends at once and the summaries are
    // printed about 60 seconds later.
    creator1.start();
    creator2.start();
    creator3.start();
  }

  /**
   * The counters and HTTP objects are per instance and are only touched from this thread's run(),
   * so the threads share no mutable state here.
   */
  private static class VvcPointCreator extends Thread {
    private HttpClient httpClient;
    private HttpContext httpContext;
    private long sleepBetweenCreates;
    private long durationMillis;
    private int numberOfErrors = 0;
    private int numberOfResourcesCreated = 0;
    private String vvcCrudServiceUri;
    private String configSpaceUri;

    VvcPointCreator(String threadName, long durationMillis, long sleepBetweenCreates, String vvcCrudServiceUri,
        String configSpaceUri) {
      super(threadName);
      this.durationMillis = durationMillis;
      this.sleepBetweenCreates = sleepBetweenCreates;
      this.vvcCrudServiceUri = vvcCrudServiceUri;
      this.configSpaceUri = configSpaceUri;
    }

    public void run() {
      System.out.println(new StringBuilder("Thread ").append(getName()).append(" starting...").toString());
      // This runs on the worker thread. Wrapping the admin context in a fresh BasicHttpContext
      // keeps attributes set during one thread's requests local to that thread, while lookups
      // still fall through to the shared parent.
      this.httpContext = new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
      this.httpClient = ProductDefinitionUtils.getAdminHttpClient();

      // Keep issuing posts to the VVC CRUD service until our
      // durationMillis is exhausted.
      Long startTimeMillis = System.currentTimeMillis();
      // Elapsed time is checked only before each post, so a post started just before the limit
      // still finishes. With 60000 ms and a 10 ms sleep, every pass takes over 10 ms, which limits
      // a thread to fewer than 6000 posts.
      do {
        long currentDuration = System.currentTimeMillis() - startTimeMillis;
        if (currentDuration > durationMillis) {
          System.out.print(getSummary());
          return;
        }

        createVvcResource();
        DebugUtils.sleepForMillis(sleepBetweenCreates);
      } while (true);
    }

    /**
     * Every call adds to exactly one counter: a serialization failure, an IOException or a non-201
     * status adds an error, and a 201 adds a creation.
     */
    private void createVvcResource() {
      Point point = new Point();
      point.setConfigurationSpace(this.configSpaceUri);
      HttpPost post = new HttpPost(vvcCrudServiceUri);
      post.addHeader("Content-Type", "application/rdf+xml");
      post.addHeader("Content-Encoding", "UTF-8");
      HttpResponse jfsResponse = null;

      try {
        post.setEntity(getHttpEntity(point));
      } catch (UnsupportedEncodingException exception) {
        System.err.println(exception.getMessage());
        numberOfErrors++;
        return;
      }

      try {
        jfsResponse = httpClient.execute(post, httpContext);
        int statusCode = jfsResponse.getStatusLine().getStatusCode();
        // Only 201 Created counts as success, so any other 2xx status is counted as an error.
        if (statusCode == 201) {
          // Resource successfully created.
          numberOfResourcesCreated++;

          Header locationHeader = jfsResponse.getFirstHeader("Location");
          if (locationHeader != null) {
            System.out.println(new StringBuilder("Resource ").append(locationHeader.getValue()).append(" created.")
                .toString());
          }
        } else {
          // Resource not created.
          numberOfErrors++;
          System.err.println(new StringBuilder("Thread ").append(getName()).append(" post to VVC reported: ")
              .append(HttpStatusUtils.getStatusLineDetails(jfsResponse.getStatusLine())).toString());
          // Reading the body here logs the server's explanation before the finally block releases
          // the response.
          System.err.println(EntityUtils.toString(jfsResponse.getEntity()));
        }
      } catch (IOException exception) {
        System.err.println(exception.getMessage());
        numberOfErrors++;
        return;
      } finally {
        // This also runs after the early return in the catch block. jfsResponse is still null
        // there when execute itself threw.
        ProductDefinitionUtils.consumeEntity(jfsResponse);
      }
    }

    private String getSummary() {
      StringBuilder builder = new StringBuilder();

      builder.append("\nThread ").append(getName()).append(":\n");
      builder.append("    Number of VVC resources created=");
      builder.append(Integer.toString(numberOfResourcesCreated)).append('\n');
      builder.append("    Number of errors=");
      builder.append(Integer.toString(numberOfErrors)).append('\n');

      return builder.toString();
    }
  }

  private static HttpEntity getHttpEntity(Object vvcObject) throws UnsupportedEncodingException {
    // RdfSerializer maps the VVC object to a Jena Model, which toHttpEntity then writes out as
    // RDF/XML.
    return toHttpEntity(RdfSerializer.serialize(vvcObject));
  }

  private static HttpEntity toHttpEntity(Model model) throws UnsupportedEncodingException {
    // Set the namespace prefixes used in the serialized model.
    Map<String, String> namespacesMap = ProductDefinitionProperties.getNamespacesMap();
    model.setNsPrefix("rdf", namespacesMap.get("rdf"));
    model.setNsPrefix("dcterms", namespacesMap.get("dcterms"));
    model.setNsPrefix("vvc", namespacesMap.get("vvc"));

    // Serialize the model to the output stream
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    RDFWriter writer = model.getWriter("RDF/XML");
    // This lets the RDF/XML writer emit URIs that it would otherwise reject.
    writer.setProperty("allowBadURIs", Boolean.TRUE);
    writer.write(model, baos, "");

    // Create an HTTP entity from the ByteArrayOutputStream.
    StringEntity entity = new StringEntity(new String(baos.toByteArray(), "UTF-8"), "UTF-8");
    // This matches the Content-Type header that createVvcResource also adds to the post.
    entity.setContentType("application/rdf+xml");
    return entity;

  }
}
