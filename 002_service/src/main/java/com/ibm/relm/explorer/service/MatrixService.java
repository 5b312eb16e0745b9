package com.ibm.relm.explorer.service;

import com.ibm.relm.explorer.service.impl.ServiceBase;
import com.ibm.relm.explorer.service.query.RelmQueryPermissionException;
import com.ibm.relm.explorer.service.view.config.RelmPermissionException;
import com.ibm.relm.frontservice.ProcessSecurityData;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPutRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Serves the matrixInfo resource kept in the JFS "query" storage area. It seeds that resource from
 * conf/app/matrixInfo.json, or from "[]" when the file is absent.
 */
public class MatrixService extends ServiceBase {
	
	private static Log logger = LogFactory.getLog(MatrixService.class);
	
	private static String MATRIX_INFO_NAME = "com.ibm.relm.matrixInfo";
	private static String CONTENT_TYPE = "text/javascript";
	private static String EMPTY_CONTENT = "[]";
	
	/**
	 * Gets information about the matrix.
	 * 
	 * The method first checks to see if the matrixInfo resource has already been created. If it has not,
	 * or a "reset" parameter is given, it creates (or resets) it and returns the contents of the file.
	 * 
	 * Otherwise it returns the stored data as is.
	 */
	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		// Any "reset" parameter triggers the rewrite. Only its absence lets stored data be
		// returned as is.
		Map<String,String[]> params = HttpRequestUtil.getRequestParameterMap(request);
		String reset = HttpRequestUtil.getParamFirstValue(params,"reset");
		
		// This call must come before createMatrixInfoResource. It copies the stored resource's
		// response headers into the response, and a reset reads the ETag back from there.
		String matrixInfo = getMatrixInfo(request,response);
		
		if( matrixInfo != null && reset == null ) {
			// we've got the matrix info so just return it
			StringEntity entity;
			entity = new StringEntity(matrixInfo, "UTF-8");
			entity.setContentType(CONTENT_TYPE);
			response.setEntity(entity);
			return;
		} 
		// create the matrixInfo.json resource (and potentially do a reset)
		createMatrixInfoResource(request, response, matrixInfo != null);
	}

	/**
	 * Update the contents of the matrixInfo in the JFS query area
	 */
	@Override
	public void doPut(HttpRequest request, HttpResponse response) throws IOException {
		// security
		ProcessSecurityData secureContext = SecurityContext.get();		
		// Updating requires the same "delete" action on the operations view as creating or
		// resetting.
		if(!secureContext.isAllowedAction("com.ibm.relm.process.operations.view", "delete")){
			throw new RmpsRuntimeException(new RelmQueryPermissionException());
		}
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		// The caller's ETag header, if present, is forwarded with the PUT; otherwise null is
		// passed. A request without a body sends nothing and leaves the response untouched.
		try {
			// Get etag header
			Header etag = request.getFirstHeader("ETag");
			// create put request
			JfsPutRequest put = new JfsPutRequest(_getMatrixInfoUri(), etag!=null?etag.getValue():null);
			// get the updated matrix info
			if (request instanceof HttpEntityEnclosingRequest) {
	            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
	            HttpEntity entity = entityRequest.getEntity();
	            String content = EntityUtils.toString(entity);
	            // set the body of the put request
	            put.setRequestBody(content, CONTENT_TYPE, "UTF-8");
				// put the updated matrix info
				jfsResponse = client.execute(put);
				// Headers from the storage response are copied back to the client.
				jfsResponse.transferResponseHeaders(response);
			}
		} catch (RmpsRuntimeException e) {
			
			// JFS failures are logged and rethrown.
			logger.error(e);
			throw e;
		} catch (JfsException e) {
		
			logger.error(e);
			throw new IOException(e);
		} finally {
			// Released on every path. It is still null when no request was executed.
			client.releaseResponse(jfsResponse);
		}
	}
	
	/**
	 * Creates the matrixInfo json resource
	 * 
	 * If the resource doesn't exist yet it is added by posting; on a reset the existing
	 * resource is overwritten by putting to it.
	 */
	private void createMatrixInfoResource(HttpRequest request, HttpResponse response, boolean reset)
	throws FileNotFoundException {
        
		// Requires the "delete" permission on the operations view.
		ProcessSecurityData secureContext = SecurityContext.get();
		
		// Creation and reset both require the "delete" action.
		if( !secureContext.isAllowedAction("com.ibm.relm.process.operations.view", "delete")) {
			throw new RmpsRuntimeException(new RelmPermissionException());
		}
		
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {
			// read matrixInfo.json from the conf/app directory
			IAppStaticContext appContext = getAppStaticContext(request);
			File configDir = appContext.getAppContextConfigDir();
			if (configDir==null || !configDir.exists() || !configDir.isDirectory())
			{
			    throw new IllegalStateException("Application conf directory doesn't exist");
			}
			
			File matrixInfoFile = new File(configDir.getPath()+"/matrixInfo.json");
			
			// post the initial data 
			if( reset ) {
				// This ETag comes from the headers getMatrixInfo copied into the response, so a
				// reset depends on that earlier call.
				Header etag = response.getFirstHeader("ETag");
				JfsPutRequest method = new JfsPutRequest(_getMatrixInfoUri(), etag.getValue());
				if(  matrixInfoFile.exists() ) {
					method.setRequestBody(matrixInfoFile, CONTENT_TYPE);
				} else {
					method.setRequestBody(EMPTY_CONTENT,CONTENT_TYPE,"UTF-8");
				}
				jfsResponse = client.execute(method);
				response.removeHeaders("ETag");
				jfsResponse.transferResponseHeaders(response);
			} else {
				// Posts under MATRIX_INFO_NAME, the same name _getMatrixInfoUri appends, so later
				// GETs and PUTs find this resource.
				JfsPostRequest method = new JfsPostRequest(_getQueryServiceUri(), MATRIX_INFO_NAME, null);
				if(  matrixInfoFile.exists() ) {
					method.setRequestBody(matrixInfoFile, CONTENT_TYPE);
				} else {
					method.setRequestBody(EMPTY_CONTENT,CONTENT_TYPE,"UTF-8");
				}
				jfsResponse = client.execute(method);
			}
			
			// now take the resource we have created and push that data into the body
			HttpEntity responseEntity = null;
			FileInputStream fin = null;
			// The client gets the seed content itself, not the storage response body.
			if(  matrixInfoFile.exists() ) {
				fin = new FileInputStream(matrixInfoFile);	
				// A length of -1 marks the content length as unknown to HttpCore.
				responseEntity = new InputStreamEntity(fin, -1);
			} else {
				responseEntity = new StringEntity(EMPTY_CONTENT, "text/plain", "UTF-8");
			}
			((AbstractHttpEntity) responseEntity).setContentType(CONTENT_TYPE);
			// push it into the responseEntity
			response.setEntity(responseEntity);
						
		} catch (JfsException e) {

			logger.error(e);
			throw new IllegalStateException("Unable to store matrix info", e);
		} catch (UnsupportedEncodingException e ) {
			throw new IllegalStateException("Unable to store matrix info", e);
			
		} finally {
			client.releaseResponse(jfsResponse);
			
		}
        
	}
	
	/**
	 * Gets the matrix info from the matrixInfo resource stored in the query storage area of JFS.
	 * Returns null if the request fails
	 */
	private String getMatrixInfo( HttpRequest request, HttpResponse response ) {
		// Returns null when the GET fails with a JfsException; doGet then treats the resource as
		// missing and posts a new one.
		IBasicJfsClient client = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try {	
			// get
            JfsGetRequest get = new JfsGetRequest(_getMatrixInfoUri(),"text/javascript");
            jfsResponse = client.execute(get);
            // Transfer headers
            jfsResponse.transferResponseHeaders(response);
            return jfsResponse.getResponsBodyAsString("UTF-8");
			
		} catch (JfsException e) {
			logger.error(e);
		} finally {
			client.releaseResponse(jfsResponse);
		}
		return null;		
		
	}
	
	/**
	 * URI of the query storage area
	 */
	private String _getQueryServiceUri() {
				
		// The result has the form <storageServiceUrl>/<query area id>.
		return new StringBuilder()
			.append(RELMConfig.getInstance().getStorageServiceUrl() ).append('/')
			.append(RELMStorageAreaManager.getStorageAreaId("query")).toString();
	}
	
	private String _getMatrixInfoUri() {
		return new StringBuilder( _getQueryServiceUri() ).append('/').append( MATRIX_INFO_NAME ).toString();
	}
	
}
