/*
 * Walks one change set through its whole life against the storage services, and logs each header
 * of interest to standard output. It creates a change set, posts two plain-text resources into it
 * and reads each back with the change set in the query. It then commits the change set and reads
 * both resources again, once with the change set and once without, printing their ETags. Every
 * response goes through checkResponse, which stops the run on an unexpected status, and then
 * through consumeEntity before the next request. All requests share one admin client and one
 * context, so each step runs only after the previous one has succeeded.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Simulates the error seen in JFS defect 204786:
 * <ol>
 * <li>create a change set</li>
 * <li>submit POST requests to create resources in the same change set</li>
 * <li>commit the change set and get the resources with and without the change set</li>
 * </ol>
 */
class JfsDefect204786 implements DebugTest {

  /**
   * Name of the response header that carries the commit ETag. It is read only from the POST and
   * GET responses made inside the change set before the commit; after the commit only the plain
   * ETag is printed.
   */
  private static final String JAZZ_COMMIT_ETAG = "X-Jazz-Commit-ETag";

  /**
   * Run the test.
   * @see com.ibm.relm.productdefapi.service.debug.DebugTest#runTest()
   */
  @Override
  public void runTest() throws IOException {
    // Wrapping the admin context as a parent means lookups fall back to the shared admin
    // attributes. Attributes set during this run land in the new child context instead. The same
    // child is passed to every request below, so state the client keeps in the context carries
    // from one call to the next.
    final HttpContext httpContext = new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
    final HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
    
    // find the storage change service
    String storageChangeService = ProductDefinitionUtils.getJfsServices().getStorageChangeServiceUrl();
    System.out.println("Using storage change service at " + storageChangeService);
    
    // find the storage area
    final String storageArea = ProductDefinitionUtils.getPdStorageService().getServersideServiceUri().asUriString();
    System.out.println("Using storage area at " + storageArea);

    // create the change set
    HttpPost postChangeSet = new HttpPost(storageChangeService);
    // An empty POST to the storage change service creates the change set; anything other than 201
    // (Created) makes checkResponse throw and ends the test here.
    HttpResponse postChangeSetResponse = httpClient.execute(postChangeSet, httpContext);
    checkResponse(postChangeSet, postChangeSetResponse, HttpStatus.SC_CREATED);
    // The Location header of the creation response is the change set URI, used both as the change
    // query parameter for resource requests and as the target of the commit POST. getFirstHeader
    // returns null when the header is absent, so a response without it ends the run with a
    // NullPointerException.
    final String changeSetUri = postChangeSetResponse.getFirstHeader("Location").getValue();
    System.out.println("Created change set " + changeSetUri);
    // The headers are read before the entity is consumed, and the entity is consumed before the
    // next request, so the response content is fully read before the client sends again.
    consumeEntity(postChangeSetResponse);

    // post the first resource to the storage change set
    HttpPost postResource1 = new HttpPost(storageArea + "?change=" + changeSetUri);
    StringEntity postResource1Entity = new StringEntity("First");
    postResource1.setEntity(postResource1Entity);
    postResource1.addHeader("Content-Type", "text/plain");
    HttpResponse postResource1Response = httpClient.execute(postResource1, httpContext);
    checkResponse(postResource1, postResource1Response, HttpStatus.SC_CREATED);
    final String resource1Uri = postResource1Response.getFirstHeader("Location").getValue();
    System.out.println("Created first resource " + resource1Uri);
    String etag = postResource1Response.getFirstHeader("ETag").getValue();
    System.out.println("Response ETAG=" + etag);
    // The same variable is reused for both headers: first the plain ETag is printed, then it is
    // overwritten with the commit ETag, which must also be present or the NullPointerException
    // described above ends the run.
    etag = postResource1Response.getFirstHeader(JAZZ_COMMIT_ETAG).getValue();
    System.out.println("Response JAZZ_COMMIT_ETAG=" + etag);
    consumeEntity(postResource1Response);

    // get the first resource specifying the change set
    HttpGet getResource1 = new HttpGet(resource1Uri + "?change=" + changeSetUri);
    HttpResponse getResource1Response = httpClient.execute(getResource1, httpContext);
    checkResponse(getResource1, getResource1Response, HttpStatus.SC_OK);
    etag = getResource1Response.getFirstHeader("ETag").getValue();
    System.out.println("First resource ETAG from GET with transaction=" + etag);
    etag = getResource1Response.getFirstHeader(JAZZ_COMMIT_ETAG).getValue();
    System.out.println("Response JAZZ_COMMIT_ETAG=" + etag);
    consumeEntity(getResource1Response);

    // post the second resource to the storage change set
    HttpPost postResource2 = new HttpPost(storageArea + "?change=" + changeSetUri);
    StringEntity postResource2Entity = new StringEntity("Second");
    postResource2.setEntity(postResource2Entity);
    postResource2.addHeader("Content-Type", "text/plain");
    HttpResponse postResource2Response = httpClient.execute(postResource2, httpContext);
    checkResponse(postResource2, postResource2Response, HttpStatus.SC_CREATED);
    final String resource2Uri = postResource2Response.getFirstHeader("Location").getValue();
    System.out.println("Created second resource " + resource2Uri);
    etag = postResource2Response.getFirstHeader("ETag").getValue();
    System.out.println("Response ETAG=" + etag);
    etag = postResource2Response.getFirstHeader(JAZZ_COMMIT_ETAG).getValue();
    System.out.println("Response JAZZ_COMMIT_ETAG=" + etag);
    consumeEntity(postResource2Response);

    // get the second resource specifying the change set
    HttpGet getResource2 = new HttpGet(resource2Uri + "?change=" + changeSetUri);
    HttpResponse getResource2Response = httpClient.execute(getResource2, httpContext);
    checkResponse(getResource2, getResource2Response, HttpStatus.SC_OK);
    etag = getResource2Response.getFirstHeader("ETag").getValue();
    System.out.println("Second resource ETAG from GET with transaction=" + etag);
    etag = getResource2Response.getFirstHeader(JAZZ_COMMIT_ETAG).getValue();
    System.out.println("Response JAZZ_COMMIT_ETAG=" + etag);
    consumeEntity(getResource2Response);

    // commit the change set
    HttpPost commitPost = new HttpPost(changeSetUri);
    // The literal body COMMIT posted to the change set URI asks for the commit, and only a 200
    // (OK) response counts as success.
    StringEntity commitEntity = new StringEntity("COMMIT");
    commitPost.setEntity(commitEntity);
    HttpResponse commitResponse = httpClient.execute(commitPost, httpContext);
    checkResponse(commitPost, commitResponse, HttpStatus.SC_OK);
    System.out.println("Commit was successful.");
    consumeEntity(commitResponse);

    // get the first resource specifying the change set
    getResource1 = new HttpGet(resource1Uri + "?change=" + changeSetUri);
    getResource1Response = httpClient.execute(getResource1, httpContext);
    checkResponse(getResource1, getResource1Response, HttpStatus.SC_OK);
    etag = getResource1Response.getFirstHeader("ETag").getValue();
    System.out.println("First resource ETAG from GET with transaction=" + etag);
    consumeEntity(getResource1Response);

    // get the first resource without specifying the change set
    getResource1 = new HttpGet(resource1Uri);
    getResource1Response = httpClient.execute(getResource1, httpContext);
    checkResponse(getResource1, getResource1Response, HttpStatus.SC_OK);
    etag = getResource1Response.getFirstHeader("ETag").getValue();
    System.out.println("First resource ETAG from GET without transaction=" + etag);
    consumeEntity(getResource1Response);

    // get the second resource specifying the change set
    getResource2 = new HttpGet(resource2Uri + "?change=" + changeSetUri);
    getResource2Response = httpClient.execute(getResource2, httpContext);
    checkResponse(getResource2, getResource2Response, HttpStatus.SC_OK);
    etag = getResource2Response.getFirstHeader("ETag").getValue();
    System.out.println("Second resource ETAG from GET with transaction=" + etag);
    consumeEntity(getResource2Response);

    // get the second resource without specifying the change set
    getResource2 = new HttpGet(resource2Uri);
    getResource2Response = httpClient.execute(getResource2, httpContext);
    checkResponse(getResource2, getResource2Response, HttpStatus.SC_OK);
    etag = getResource2Response.getFirstHeader("ETag").getValue();
    System.out.println("Second resource ETAG from GET without transaction=" + etag);
    consumeEntity(getResource2Response);

    System.out.println("End of test.");
  }
  
  /**
   * Compares the status code with exactly one expected value, so a different success code still
   * counts as a failure. On a mismatch it writes the request method and URI, the status details,
   * every response header and the body, if any, to standard error. For example, a 409 answer to
   * the change set POST that expects 201 prints all of that and then throws.
   */
  private static void checkResponse(HttpRequest request, HttpResponse response, int expectedStatusCode) throws IOException {
    StatusLine statusLine = response.getStatusLine();
    if (statusLine.getStatusCode() != expectedStatusCode) {
      final RequestLine requestLine = request.getRequestLine();
      System.err.println("Request: " + requestLine.getMethod() + " " + requestLine.getUri());
      System.err.println("Response: " + HttpStatusUtils.getStatusLineDetails(statusLine));
      for (Header header : response.getAllHeaders()) {
        System.err.println("    " + header.getName() + '=' + header.getValue());
      }
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        System.err.println(EntityUtils.toString(entity));
      }
      // The IOException propagates out of runTest because no caller in this class catches it, so
      // the first mismatched status ends the test.
      throw new IOException("Test failed");
    }
  }

  /**
   * Reads and discards any response body. A null entity is skipped, and an
   * UnsupportedOperationException from consume is printed to standard error rather than stopping
   * the test.
   */
  private static void consumeEntity(HttpResponse response) throws IOException {
    HttpEntity entity = response.getEntity();
    if (entity != null) {
      try {
        EntityUtils.consume(entity);
      } catch (UnsupportedOperationException ex) {
        // report and continue
        System.err.println(ex.getMessage());
      }
    }
  }
  
}
