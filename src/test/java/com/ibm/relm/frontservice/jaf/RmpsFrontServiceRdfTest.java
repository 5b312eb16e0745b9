/*
 * Checks the static RDF helpers of RmpsFrontService without a server. produceJenaModelResponse
 * writes a one-statement Jena model in a format chosen from the Accept header.
 * parseJenaModelRequest reads a request body in the format named by its Content-Type. Both refuse
 * formats they do not handle by throwing an RmpsRuntimeException carrying 406.
 */
package com.ibm.relm.frontservice.jaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/** The RDF formats a front service reads from requests and writes to responses. */
public class RmpsFrontServiceRdfTest {

	/**
	 * Builds one triple, runs it through the response writer, and returns the Content-Type value,
	 * a space, then the body. A single startsWith assertion thus checks both the format chosen and
	 * the start of the serialized text.
	 */
	private static String modelResponse(String accept) throws Exception {
		Model model = ModelFactory.createDefaultModel();
		model.createResource("http://example.org/a").addProperty(model.createProperty("http://example.org/p"), "v");
		BasicHttpRequest request = new BasicHttpRequest("GET", "http://localhost/relm/model");
		if (accept != null) {
			request.setHeader("Accept", accept);
		}
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		RmpsFrontService.produceJenaModelResponse(request, response, model);
		return response.getFirstHeader("Content-Type").getValue() + " " + EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
	}

	@Test
	public void theModelIsWrittenInTheAcceptedFormatAndAnUnacceptableOneIsRefused() throws Exception {
		assertTrue(modelResponse("application/ntriples").startsWith("application/ntriples <http://example.org/a> <http://example.org/p> \"v\" ."));
		// text/json is accepted but answered as application/rdf+json, so the Content-Type names
		// the format produced, not the one asked for.
		assertTrue(modelResponse("text/json").startsWith("application/rdf+json {"));
		assertTrue(modelResponse("*/*").startsWith("application/rdf+xml <?xml"));
		assertTrue(modelResponse(null).startsWith("application/rdf+xml <?xml"));
		try {
			modelResponse("image/png");
			fail("image/png accepted");
		} catch (RmpsRuntimeException expected) {
			// The refusal is thrown rather than written into the response, so the caller must turn
			// it into the 406 reply.
			assertEquals(406, expected.getStatusCode());
		}
	}

	@Test
	public void theRequestModelIsReadInItsContentTypeAndAnUnknownOneIsRefused() throws Exception {
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", "http://localhost/relm/model");
		// The charset parameter after the media type must not stop N-Triples being recognised. A
		// size of 1 confirms the single statement was read.
		request.setHeader("Content-Type", "application/ntriples; charset=UTF-8");
		request.setEntity(new StringEntity("<http://example.org/a> <http://example.org/p> \"v\" .\n", StandardCharsets.UTF_8));
		assertEquals(1, RmpsFrontService.parseJenaModelRequest(null, request).size());

		// The same N-Triples body under text/turtle is refused, also with 406.
		request.setHeader("Content-Type", "text/turtle");
		try {
			RmpsFrontService.parseJenaModelRequest(null, request);
			fail("text/turtle accepted");
		} catch (RmpsRuntimeException expected) {
			assertEquals(406, expected.getStatusCode());
		}
	}
}
