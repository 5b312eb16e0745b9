/*
 * Starts two threads that race to create and delete a storage resource under one fixed name for a
 * fixed time. Each thread POSTs the named resource; on 201 it DELETEs it using the ETag from that
 * POST, and on 409 it pauses and POSTs again. Any other POST status, and any DELETE status other
 * than 200, is printed and counted, and each thread reports its two totals when its time runs out.
 * The threads share only the static URIs; each keeps its own client handle, context and ETag.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Simulates the error seen in JTS defect 215225: two threads repeatedly create and delete
 * a resource with the same name, retrying a POST that responds with 409 (Conflict), and
 * report the number of POST and DELETE errors.
 */
class JtsDefect215225 implements DebugTest {

  private final static String RESOURCE_NAME = "__test__";
  /**
   * Both URIs are computed once, when the class is initialised, so every thread posts to the same
   * storage area and deletes the same named resource.
   */
  private static String storageAreaUri = ProductDefinitionUtils.getPdStorageService().getServersideServiceUri().asUriString();
  private static String resourceUri = ProductDefinitionUtils.getPdStorageService().getServersideResourceUri(RESOURCE_NAME).asUriString();
  
  /**
   * Run the test.
   * @see com.ibm.relm.productdefapi.service.debug.DebugTest#runTest()
   */
  @Override
  public void runTest() throws ProductDefinitionException, IOException {
    long durationMillis = 5000L;
    // Runs two threads, named 1 and 2, for 5000 ms each. runTest returns right after starting
    // them, without waiting for them to finish.
    for (int i = 1; i <= 2; i++) {
      ResourceCreateDeleteThread thread = new ResourceCreateDeleteThread(Integer.toString(i), durationMillis);
      thread.start();
    }
  }

  private static class ResourceCreateDeleteThread extends Thread {
    
    private long durationMillis;
    private long startTimeMillis;
    private HttpClient httpClient;
    private HttpContext httpContext;
    /**
     * ETag of the last POST response from this thread that carried one. It stays unchanged when a
     * response has no ETag header, and deleteResource sends it as If-Match.
     */
    private String etag;
    
    ResourceCreateDeleteThread(String threadName, long durationMillis) {
      super(threadName);
      this.durationMillis = durationMillis;
    }
    
    @Override
    public void run() {
      System.out.println("Thread " + getName() + " starting...");

      // The client and context are set up in run rather than in the constructor, so this setup and
      // the start time belong to the new thread.
      httpClient = ProductDefinitionUtils.getAdminHttpClient();
      httpContext = new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
      startTimeMillis = System.currentTimeMillis();

      int numberOfPostErrors = 0;
      int numberOfDeleteErrors = 0;
      // Elapsed time is checked before each outer pass and before each POST attempt, so a thread
      // stops near its duration even while POSTs keep failing.
      while ((System.currentTimeMillis() - startTimeMillis) < durationMillis) {
        try {
          while ((System.currentTimeMillis() - startTimeMillis) < durationMillis) {
            // create the resource
            int statusCode = postResource();
            if (statusCode == HttpStatus.SC_CREATED) {
              // delete the resource
              statusCode = deleteResource();
              if (statusCode != HttpStatus.SC_OK) {
                System.err.println("DELETE responded with " + HttpStatusUtils.getCodeAndName(statusCode));
                ++numberOfDeleteErrors;
              }
              // After one create and delete, the inner loop breaks out to the outer loop, which
              // starts a fresh cycle if time remains.
              break;
            }
            // A 409 means the other thread's resource with this name still exists, so it is not
            // counted as an error; the POST is retried after a 100 ms pause. Every other non-201
            // status is counted and retried immediately.
            if (statusCode == HttpStatus.SC_CONFLICT) {
              // pause before retrying the POST
              DebugUtils.sleepForMillis(100);
            } else {
              System.err.println("POST responded with " + HttpStatusUtils.getCodeAndName(statusCode));
              ++numberOfPostErrors;
            }
          }
        } catch (IOException ex) {
          // An IOException from either request is printed and abandons only the current inner
          // loop; the outer loop then resumes the cycle until the duration elapses.
          ex.printStackTrace(System.err);
        }
      }
      
      System.out.println("Thread " + getName() + " completed:");
      System.out.println("    Number of POST errors=" + Integer.toString(numberOfPostErrors));
      System.out.println("    Number of DELETE errors=" + Integer.toString(numberOfDeleteErrors));
    }

    private int postResource() throws IOException {
      HttpPost post = new HttpPost(storageAreaUri);
      post.addHeader("Name", JtsDefect215225.RESOURCE_NAME);
      StringEntity entity = new StringEntity("test", "UTF-8");
      post.setEntity(entity);
      HttpResponse response = httpClient.execute(post, httpContext);
      EntityUtils.consume(response.getEntity());
      Header etagHeader = response.getFirstHeader("ETag");
      if (etagHeader != null) {
        etag = etagHeader.getValue();
      }
      return response.getStatusLine().getStatusCode();
    }

    private int deleteResource() throws IOException {
      HttpDelete delete = new HttpDelete(resourceUri);
      // The delete succeeds only if the ETag still matches the resource on the server. If the
      // other thread has recreated the resource since this thread's POST, the ETag may differ.
      delete.addHeader("If-Match", etag);
      HttpResponse response = httpClient.execute(delete, httpContext);
      EntityUtils.consume(response.getEntity());
      return response.getStatusLine().getStatusCode();
    }
  }
}
