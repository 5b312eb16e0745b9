package com.ibm.relm.productdefapi.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.service.test.PdTest;
import com.ibm.relm.productdefapi.service.test.PdTestException;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;

/**
 * Executes functional test scripts that are defined using 
 * RDF attached to an HTTP POST request.
 */
public class TestService extends RmpsFrontService {
	
	/**
	 * Header names the client must send exactly. executePost rejects a POST that lacks either one.
	 */
	public static final String BACKGROUND_HEADER = "background";
	public static final String RESULTS_DIRECTORY_HEADER = "resultsDirectory";
	
	/**
	 * Returned by GET when the service is enabled. It describes the two headers that POST
	 * requires.
	 */
	private static final String ENABLED_MESSAGE =
			  "Test service is available."
			+ "\n\nUse POST with RDF functional test content with"
	        + "\nfollowing headers:\n\nUse a header \"" + RESULTS_DIRECTORY_HEADER + "\" to define the directory"
			+ "\nin which the test output results file will be written."
			+ "\n\nUse a header \"" + BACKGROUND_HEADER + "\" set to true to run the test"
			+ "\nin the background, or set to false to wait synchronronously"
			+ "\nfor test completion.";
	private static final String DISABLED_MESSAGE =
			"Test service is not available."
			+ "\nProperty test.service.enabled is not set to true.";

	private boolean enabled = false;
	
	/**
	 * Register a handler for HTTP GET and POST requests to the test URL.
	 * 
	 * @see com.ibm.relm.frontservice.jaf.RmpsFrontService#registerRmpsServices
	 */
	public TestService() {
		registerRmpsService(Method.GET, "productdef", "test");
		registerRmpsService(Method.POST, "productdef", "test");

		ProductDefinitionProperties pdProps = ProductDefinitionProperties.getInstance();
		String enabledProp = pdProps.getProperty("test.service.enabled");
		enabled = Boolean.parseBoolean(enabledProp);
	}

	/**
	 * Handle HTTP GET requests sent to a test URL.
	 * Return a message that describes how to POST test content.
	 */
	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
		
		try {
			checkForJfsAdminUser(request);
			// GET never fails because the service is disabled. It explains which property enables
			// the service instead.
			String message = enabled
		         ? ENABLED_MESSAGE
		         : DISABLED_MESSAGE;
			response.setEntity(new StringEntity(message));
		} catch (UnsupportedEncodingException ex) {
			throw new RmpsRuntimeException(ex);
		} finally {
			ProductDefinitionUtils.consumeEntity(request);
		}
	}
	
	/**
	 * Handle HTTP POST requests sent to a test URL.
	 * The POST entity contains a RDF test script.
	 * The test action is to perform the HttpRequests defined within that
	 * test script, record the HttpResponse that is sent back, and then
	 * check to see if the HttpResponse matches the test expectations.
	 */
	@Override
	public void doPost(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {

		try {			
			checkForJfsAdminUser(request);
			if (!enabled) {
				// A disabled service is reported to POST callers as 400 Bad Request.
				throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST, DISABLED_MESSAGE);
			}
			
			// The shared Jazz client is used here. executePost accepts any client, so a test
			// harness can substitute its own.
			HttpClient httpClient = RELMConfig.getInstance().getJazzHttpClient();
			executePost(httpClient, request, response);
		} catch (PdTestException ex) {
			throw new RmpsRuntimeException(ex);
		} finally {
			ProductDefinitionUtils.consumeEntity(request);
		}
	}
	
	/**
	 * Execute the test script represented by the content of the POST entity.
	 * Rely on the provided HttpClient to perform each test HTTP transaction.
	 * 
	 * This method allows an alternative HttpClient to be used to process
	 * requests instead of sending the requests to an external server.
	 * 
	 * @throws PdTestException       if an error occurs during test.
	 * @throws RmpsRuntimeException  if a required header is missing or the content can't be read.
	 */
	public void executePost(HttpClient httpClient, HttpRequest postRequest, HttpResponse postResponse) throws PdTestException, RmpsRuntimeException {
		
		// A missing header is a 400 error. A present but empty value is passed through unchanged.
		Header resultsDirectoryHeader = postRequest.getFirstHeader(RESULTS_DIRECTORY_HEADER);
		if (resultsDirectoryHeader == null) {
			throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST, "Missing " + RESULTS_DIRECTORY_HEADER + " header");
		}
		String resultsDirectory = resultsDirectoryHeader.getValue();
		
		Header backgroundHeader = postRequest.getFirstHeader(BACKGROUND_HEADER);
		if (backgroundHeader == null) {
			throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST, "Missing " + BACKGROUND_HEADER + " header");
		}
		String backgroundHeaderValue = backgroundHeader.getValue();
		// Only "true", ignoring case, runs the test in the background. Any other value, including
		// an empty one, waits for completion.
		boolean runInBackground = Boolean.parseBoolean(backgroundHeaderValue);
		
		// Set before the script runs, so every request the script issues goes through the given
		// client. It is reset to null in the finally, even if the test fails.
		ProductDefinitionUtils.setHttpClient(httpClient);
		try {
			String baseUri = "http://nowhere.org/nowhere";
			// The script is parsed as RDF/XML against a fixed base URI and then converted to URIs
			// relative to that same base.
			RdfJsonEntity scriptModelEntity = new RdfJsonEntity(postRequest, baseUri, "application/rdf+xml");
			Model scriptModel = scriptModelEntity.getModel();
			scriptModel = ModelUtils.convertModelToRelativeUris(scriptModel, baseUri);
						
			PdTest scriptInstance = new PdTest(scriptModel);
			scriptInstance.execute(postResponse, resultsDirectory, runInBackground);
		} catch (IOException e) {
			// A failure while reading the POST content becomes a runtime error.
			throw new RmpsRuntimeException(e);
		} finally {
			ProductDefinitionUtils.setHttpClient(null);
		}	
	}
}
