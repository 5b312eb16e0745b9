/*
 * Command-line tool that reads a resource URL, fetches the resource as RDF/XML and adds a dcterms
 * modified statement with the current date-time to its model. It then PUTs the model back to the
 * same URL and prints whether the update succeeded. The PUT carries the GET response's content
 * type, owning-context header and ETag, the last as If-Match. A non-200 status at either step
 * prints the status details and the response body, and the last response's entity is consumed in
 * the finally block.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class UpdateResource implements DebugTest {

	public UpdateResource() {
	}

	@Override
	public void runTest() throws ProductDefinitionException, IOException {
		System.out.print("Server side URL? ");
		String url = DebugUtils.readLine();
		System.out.println("Using URL " + url);
		
		final HttpGet httpGetRequest = new HttpGet(url);
		httpGetRequest.addHeader("Accept", "application/rdf+xml");
		JazzHttpClient httpClient = RELMConfig.sharedHttpClient();
		HttpResponse jfsGetResponse = null;
		
		// The request context is derived from the calling thread's ThreadContext, so that context
		// must be set before runTest is called.
		HttpContext httpContext = new BasicHttpContext(ThreadContext.get());
		try {
			jfsGetResponse = httpClient.execute(httpGetRequest, httpContext);
			StatusLine statusLine = jfsGetResponse.getStatusLine();
			// Only a 200 lets the update go ahead; any other status is reported and nothing is
			// sent.
			if (statusLine.getStatusCode() == 200) {
				// Make the change to the resources.
				RdfJsonEntity entity = new RdfJsonEntity(jfsGetResponse.getEntity(), "", "application/rdf+xml");
				Model model = entity.getModel();
				model.add(Uri.EMPTY.asResource(), RdfConstants.DCTERMS_MODIFIED.asProperty(),
					ModelUtils.createTypedLiteralForCurrentDateTime());
				
				// Now we can submit it.
				Header contextHeader = jfsGetResponse.getFirstHeader("X-Jazz-Owning-Context");
				Header etagHeader = jfsGetResponse.getFirstHeader("ETag");
				Header contentTypeHeader = jfsGetResponse.getFirstHeader("Content-Type");
				
				final HttpPut httpPutRequest = new HttpPut(url);
				RdfJsonEntity rdfJsonEntity = new RdfJsonEntity(model, "", "application/rdf+xml", null);
				httpPutRequest.setEntity(rdfJsonEntity);
				// The fixed Content-Type is replaced by setHeader when the GET response carried
				// one, so the PUT echoes the server's own media type.
				httpPutRequest.addHeader("Content-Type", "application/rdf+xml");
				if (contentTypeHeader != null) {
					httpPutRequest.setHeader(contentTypeHeader);
				}
				if (contextHeader != null) {
					httpPutRequest.addHeader(contextHeader);
				}
				if (etagHeader != null) {
					// Makes the PUT conditional on the ETag from the GET, so under HTTP rules the
					// server can refuse it if the resource changed in between.
					httpPutRequest.addHeader("If-Match", etagHeader.getValue());
				}
				
				jfsGetResponse = httpClient.execute(httpPutRequest, httpContext);
				statusLine = jfsGetResponse.getStatusLine();
				// Only 200 counts as success; any other status, including other 2xx codes, is
				// reported as a failed update.
				if (statusLine.getStatusCode() == 200) {
					System.out.println("Update resource " + url + " was successful.");
				} else {
					System.err.println("Could not update resource.");
					System.err.println(HttpStatusUtils.getStatusLineDetails(statusLine));
					System.err.println(EntityUtils.toString(jfsGetResponse.getEntity()));
				}
				
			} else {
				System.err.println("Could not get resource.");
				System.err.println(HttpStatusUtils.getStatusLineDetails(statusLine));
				System.err.println(EntityUtils.toString(jfsGetResponse.getEntity()));
			}
		} finally {
			ProductDefinitionUtils.consumeEntity(jfsGetResponse);
		}
	}
}
