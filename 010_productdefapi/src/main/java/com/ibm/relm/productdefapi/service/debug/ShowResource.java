/*
 * Interactive debug test that reads a URL from standard input, fetches it as RDF/XML through the
 * shared Jazz HTTP client using the current thread's context, and prints the response. On a 200 it
 * prints the body and then every response header; on any other status it prints the status details
 * and the body to stderr. The response entity is consumed in a finally block so the shared
 * client's connection is released.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * This gets and prints the contents of the resource specified in the URL.
 */
public class ShowResource implements DebugTest
{
    /**
     * @see com.ibm.relm.productdefapi.service.debug.DebugTest#runTest()
     */
    @Override
    public void runTest() throws ProductDefinitionException, IOException
    {
        System.out.print("Server side URL? ");
        String url = DebugUtils.readLine();
        System.out.println("Using URL "+url);
        HttpGet get = new HttpGet(url);
        // Asks the server for RDF/XML rather than its default representation of the resource.
        get.addHeader("Accept", "application/rdf+xml");
        JazzHttpClient httpClient = RELMConfig.sharedHttpClient();
        HttpResponse jfsResponse = null;
        try {
            // Use the context from this thread.
            jfsResponse = httpClient.execute(get, new BasicHttpContext(ThreadContext.get()));
            StatusLine sl = jfsResponse.getStatusLine();
            if (sl.getStatusCode() == 200) {
                System.out.println("Entity contents of "+url+" is:");
                System.out.println(EntityUtils.toString(jfsResponse.getEntity()));
                System.out.println("Response headers:");
                // Headers are printed after the body, one name=value line each, in the order the
                // response returns them.
                for (Header header : jfsResponse.getAllHeaders())
                {
                    System.out.println(header.getName()+"="+header.getValue());
                }
            }
            else {
                // A non-200 status is only reported and not thrown, so the test returns normally.
                System.err.println("Could not get resource.");
                System.err.println(HttpStatusUtils.getStatusLineDetails(sl));
                System.err.println(EntityUtils.toString(jfsResponse.getEntity()));
            }
        }
        finally
        {
            ProductDefinitionUtils.consumeEntity(jfsResponse);
        }
    }
}
