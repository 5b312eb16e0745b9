/*
 * Exposes the full import as an HTTP front service under productdef/fullimport. GET only answers
 * with usage text. POST checks for a JFS admin user and installs the configured Jazz client
 * through ProductDefinitionUtils.setHttpClient. It then reads a zip path from the body, runs the
 * import with this object as progress listener, and returns the imported root item version URIs as
 * plain text. Both handlers consume the request entity in a finally block, so it is drained
 * whether the call succeeds or throws.
 */
package com.ibm.relm.productdefapi.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ImportStatistics;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProgressEvent;
import com.ibm.relm.productdefapi.ProgressListener;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * This service allows JFS admin users to invoke the
 * {@link ProductDefinitionApi#importFromZipFile(com.ibm.team.jfs.app.http.client.JazzHttpClient, String, ProgressListener) java method} to
 * import a set of tree item versions from a zip file.
 * 
 * <p>REVIEW: rename to FullImportFrontService?
 *
 */
public class FullImportService extends RmpsFrontService implements ProgressListener {

	public FullImportService() {
		 registerRmpsService(Method.GET, "productdef", "fullimport");
		 registerRmpsService(Method.POST, "productdef", "fullimport");
	}
	

    protected void rmpsGet(HttpRequest request, HttpResponse response)
    		throws RmpsRuntimeException {
    	try {
    		// REVIEW: add some sort of information to the response
            response.setStatusCode(HttpStatus.SC_OK);
            response.setEntity(new StringEntity("Full import service is available to JFS admin users.\n" + 
            		"Use POST with a body that has a path to zip file."));
    	
    	} catch (UnsupportedEncodingException exception) {
	       	throw new RmpsRuntimeException(exception);

	    } finally {
	        ProductDefinitionUtils.consumeEntity(request);
	    }

    }
	
       
	public void doPost(HttpRequest request, HttpResponse response)
			throws RmpsRuntimeException {
		
        try {
            // Checked first, before any client setup or import work.
            checkForJfsAdminUser(request);
        	JazzHttpClient client = RELMConfig.getInstance().getJazzHttpClient();
            ProductDefinitionUtils.setHttpClient(client);

        	// TBD: describe required json input event service
            response.setStatusCode(HttpStatus.SC_OK);
            ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
            
			try {
	            // The whole body is taken as the path, and trim drops surrounding whitespace, so a
	            // body of "/tmp/pdexport_1.zip" followed by a newline yields the path without the
	            // newline.
	            String zipFile = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()).trim();
				ImportStatistics statistics = pdApi.importFromZipFile(client, zipFile, this);
				StringBuilder builder = new StringBuilder();
				builder.append("Imported root item versions:\n");
				// One URI per line after a fixed header; if no roots were imported, the body is
				// just the header line.
				for (Uri uri : statistics.getImportedRootItemVersionUris()) {
					builder.append(uri.asUriString()).append('\n');
				}
                response.setEntity(new StringEntity(builder.toString(), "UTF-8"));
			} catch (IOException exception) {
       			// Read failures and import failures are both mapped to SC_METHOD_FAILURE, and only
       			// the exception message is kept.
       			throw new RmpsRuntimeException(HttpStatus.SC_METHOD_FAILURE, exception.getMessage());
			} catch (ProductDefinitionException exception) {
       			throw new RmpsRuntimeException(HttpStatus.SC_METHOD_FAILURE, exception.getMessage());
			}
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }

    }

	@Override
	public void notifyProgress(ProgressEvent event) {
		Logger logger = ProductDefinitionUtils.getLogger();
		// Progress is only logged at trace level; for example, an event at 40 percent complete
		// yields "Import 40%".
		logger.trace(MessageFormat.format("Import {0}%", event.getPercentComplete()));
	}
	
    
}
