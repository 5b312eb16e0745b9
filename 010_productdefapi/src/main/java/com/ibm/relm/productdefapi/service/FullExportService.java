package com.ibm.relm.productdefapi.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProgressEvent;
import com.ibm.relm.productdefapi.ProgressListener;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * This service allows JFS admin users to invoke the
 * {@link ProductDefinitionApi#exportFullTreesToZipFile(com.ibm.team.jfs.app.http.client.JazzHttpClient, java.util.List, boolean, String, ProgressListener) java method} to
 * export a set of tree item versions.
 * 
 * <p>REVIEW: rename to FullExportFrontService?
 *
 */
public class FullExportService extends RmpsFrontService implements ProgressListener {

	/**
	 * GET only returns usage text. POST runs the export.
	 */
	public FullExportService() {
		 registerRmpsService(Method.GET, "productdef", "fullexport");
		 registerRmpsService(Method.POST, "productdef", "fullexport");
	}
	

    protected void rmpsGet(HttpRequest request, HttpResponse response)
    		throws RmpsRuntimeException {
    	try {
    		// REVIEW: add some sort of information to the response
            response.setStatusCode(HttpStatus.SC_OK);
            response.setEntity(new StringEntity("Full export service is available to JFS admin users.\n" + 
            		"Use POST with a body that has one or more URIs of item versions separated by newlines."));
    	
    	} catch (UnsupportedEncodingException exception) {
	       	throw new RmpsRuntimeException(exception);

	    } finally {
	        // The request body is consumed on every exit path, including when an exception is
	        // thrown.
	        ProductDefinitionUtils.consumeEntity(request);
	    }

    }
	
       
	public void doPost(HttpRequest request, HttpResponse response)
			throws RmpsRuntimeException {
		
        try {
            // Kept first so the admin check comes before any client setup or export work.
            checkForJfsAdminUser(request);
        	JazzHttpClient client = RELMConfig.getInstance().getJazzHttpClient();
            // The client is stored before the API is obtained and used for this request.
            ProductDefinitionUtils.setHttpClient(client);

        	// TBD: describe required json input event service
            response.setStatusCode(HttpStatus.SC_OK);
            ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
            
            // The cast assumes a POST always carries an entity.
            List<Uri> itemVersionUris = getUrisFromRequest((HttpEntityEnclosingRequest) request);
            // A body with no lines, or only blank lines, yields no URIs and is rejected. The
            // thrown status replaces the OK set above.
            if (itemVersionUris.isEmpty()) {
    			throw new RmpsRuntimeException(HttpStatus.SC_METHOD_FAILURE, "No URIs were specified");
            }
            String zipFile = null;
            try {
				// The zip is a temporary file on the server and is deleted here only on failure. Its absolute
				// path is the whole response body, so callers must read it from the server's file
				// system.
				zipFile = File.createTempFile("pdexport_", ".zip").getAbsolutePath();
    			// Passing this routes progress events to notifyProgress.
    			pdApi.exportFullTreesToZipFile(client, itemVersionUris, true, zipFile, this);
                response.setEntity(new StringEntity(zipFile, "UTF-8"));
			} catch (IOException exception) {
       			if (zipFile != null) {
       				new File(zipFile).delete();
       			}
       			// I/O and product definition failures both map to SC_METHOD_FAILURE and keep only
       			// the message.
       			throw new RmpsRuntimeException(HttpStatus.SC_METHOD_FAILURE, exception.getMessage());
			} catch (ProductDefinitionException exception) {
       			if (zipFile != null) {
       				new File(zipFile).delete();
       			}
       			throw new RmpsRuntimeException(HttpStatus.SC_METHOD_FAILURE, exception.getMessage());
			}
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }

    }

	
	/**
	 * Get newline separated URIs from the entity
	 * 
	 * REVIEW: make JSON REST service as standard across all REST services
	 * 
	 * @param request is the HttpRequest
	 * @return a list of URIs
	 * @throws RmpsRuntimeException on error
	 */
	private List<Uri> getUrisFromRequest(HttpEntityEnclosingRequest request) throws RmpsRuntimeException {
		try {
			List<Uri> itemVersionUris = new ArrayList<Uri>();
			String postBody = EntityUtils.toString(request.getEntity());
			// The body is split on "\n" only. For example, "a\r\n\r\nb" gives "a\r", "\r" and "b".
			// Trimming turns these into "a", "" and "b", and the empty one is skipped, giving two
			// URIs.
			StringTokenizer tokenizer = new StringTokenizer(postBody, "\n");
			while (tokenizer.hasMoreTokens()) {
				String element = tokenizer.nextToken().trim();
				if (!element.isEmpty()) {
					itemVersionUris.add(new Uri(element));
				}
			}
			return itemVersionUris;
		} catch (ParseException exception) {
			throw new RmpsRuntimeException(HttpStatus.SC_METHOD_FAILURE, exception.getMessage());
		} catch (IOException exception) {
			throw new RmpsRuntimeException(HttpStatus.SC_METHOD_FAILURE, exception.getMessage());
		}
	}


	@Override
	public void notifyProgress(ProgressEvent event) {
		Logger logger = ProductDefinitionUtils.getLogger();
		// Progress is only logged at trace level. Nothing is sent to the client.
		logger.trace(MessageFormat.format("Export {0}%", event.getPercentComplete()));
	}
	
    
}
