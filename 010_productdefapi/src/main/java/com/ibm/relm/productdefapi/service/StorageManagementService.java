/*
 * Serves GET, POST and DELETE on productdef/storagemanagement to read, create or delete the
 * product definition storage area. Each handler calls checkForJfsAdminUser, then rejects the
 * request if the enabled flag read by the constructor is false. It then swaps the thread's
 * HttpContext for the admin context, starts an API operation with the admin HTTP client, does its
 * one storage call and finalizes the operation. Finally it restores the previous context and
 * consumes the request entity. GET fetches the area from JFS through getStorageArea and returns
 * that entity as the response body.
 */
package com.ibm.relm.productdefapi.service;

import java.nio.charset.UnsupportedCharsetException;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.CounterResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.StorageManagementUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Manages the product definition storage area.
 */
public class StorageManagementService extends RmpsFrontService {
	
	/**
	 * Text of the RmpsRuntimeException that each handler throws when the enabled flag is false.
	 */
	private static final String DISABLED_MESSAGE =
			  "Storage management service is not available."
			+ "\nProperty storagemanagement.service.enabled is not set to true.";

	/**
	 * Read only once, in the constructor, so a later change to the property has no effect on an
	 * existing instance.
	 */
	private boolean enabled = false;
	
	/**
	 * Register a handler for HTTP GET, POST and DELETE requests to the
	 *    product definition storage management service.
	 * 
	 * @see com.ibm.relm.frontservice.jaf.RmpsFrontService#registerRmpsServices
	 */
	public StorageManagementService() {
		// All three methods are bound to the same productdef/storagemanagement path and differ
		// only by HTTP method.
		registerRmpsService(Method.GET,    "productdef", "storagemanagement");
		registerRmpsService(Method.POST,   "productdef", "storagemanagement");
		registerRmpsService(Method.DELETE, "productdef", "storagemanagement");

		ProductDefinitionProperties pdProps = ProductDefinitionProperties.getInstance();
		String enabledProp = pdProps.getProperty("storagemanagement.service.enabled");
		// Boolean.parseBoolean returns false for null or for any value other than "true" (any
		// case), so a missing or misspelled property leaves the service disabled.
		enabled = Boolean.parseBoolean(enabledProp);
	}
	
	/**
	 * Handle HTTP GET requests sent to the product definition storage management URL.
	 * Return the content of the storage area.
	 */
	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
		
		try {
			// The admin check runs before the enabled test, so it still applies when the service
			// is disabled.
			checkForJfsAdminUser(request);
			if (!enabled) {
				throw new RmpsRuntimeException(DISABLED_MESSAGE);
			}
			// The caller's context is saved here and restored in the finally below, so the admin
			// context lasts only for this request on this thread.
			HttpContext oldContext = ThreadContext.get();
			ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
			HttpClient adminHttpClient = ProductDefinitionUtils.getAdminHttpClient();
			try {
				// The matching finalizeApiOperation is in the inner finally, so the operation is
				// closed even when getStorageArea throws.
				ProductDefinitionUtils.startApiOperation(adminHttpClient, "StorageManagementService.doGet", null);
				try {
					HttpEntity entity = getStorageArea();
					response.setEntity(entity);
					response.setStatusCode(HttpStatus.SC_OK);
				} finally {
					ProductDefinitionUtils.finalizeApiOperation();
				}
			} catch (ProductDefinitionException e) {
				// Only the exception message is carried into the RmpsRuntimeException here.
				throw new RmpsRuntimeException(e.getMessage());
			} finally {
				ThreadContext.set(oldContext);
			}
		} finally {
			// The outer finally consumes the request entity on every exit, including the
			// admin-check and disabled failures.
			ProductDefinitionUtils.consumeEntity(request);
		}
	}
	
	/**
	 * Handle HTTP POST requests sent to the product definition storage management URL.
	 * Create and initialize the repository storage area.
	 */
	@Override
	public void doPost(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
		
		try {
			checkForJfsAdminUser(request);
			if (!enabled) {
				throw new RmpsRuntimeException(DISABLED_MESSAGE);
			}
			HttpContext oldContext = ThreadContext.get();
			ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
			HttpClient adminHttpClient = ProductDefinitionUtils.getAdminHttpClient();
			try {
				ProductDefinitionUtils.startApiOperation(adminHttpClient, "StorageManagementService.doPost", null);
				try {
					// A true result gives 201 Created. A false result means the area already
					// exists and gives 409 Conflict.
					boolean areaCreated = StorageManagementUtils.createPdStorageArea();
					if (areaCreated) {
						response.setStatusCode(HttpStatus.SC_CREATED);
						response.setEntity(new StringEntity("Product definition storage area created.", "UTF-8"));
					} else {
						response.setStatusCode(HttpStatus.SC_CONFLICT);
						response.setEntity(new StringEntity("Product definition storage area already exists.", "UTF-8"));
					}
				} finally {
					ProductDefinitionUtils.finalizeApiOperation();
				}
			} catch (ProductDefinitionException e) {
				throw new RmpsRuntimeException(e.getMessage(), e);
			} catch (UnsupportedCharsetException e) {
				throw new RmpsRuntimeException(e.getMessage(), e);
			} finally {
				ThreadContext.set(oldContext);
				// Unlike GET and DELETE, POST also resets the HTTP client held by
				// ProductDefinitionUtils after it restores the context.
				ProductDefinitionUtils.setHttpClient(null);
			}
		} finally {
			ProductDefinitionUtils.consumeEntity(request);
		}
	}
	
	/**
	 * Handle HTTP DELETE requests sent to the product definition storage management URL.
	 * Delete the entire product definition storage area.   All information will be lost
	 * and can't be recovered!
	 */
	@Override
	public void doDelete(HttpRequest request, HttpResponse response) throws IOException {
		
		try {
			checkForJfsAdminUser(request);
			if (!enabled) {
				throw new RmpsRuntimeException(DISABLED_MESSAGE);
			}
			HttpContext oldContext = ThreadContext.get();
			ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
			HttpClient adminHttpClient = ProductDefinitionUtils.getAdminHttpClient();
			try {
				ProductDefinitionUtils.startApiOperation(adminHttpClient, "StorageManagementService.doDelete", null);
				try {
					StorageManagementUtils.deletePdStorageArea();
					// Runs only if deletePdStorageArea returned without throwing. If the delete
					// fails, the cached repository GUID in CounterResource is left as it was.
					CounterResource.clearCachedRepositoryGuid();
					response.setStatusCode(HttpStatus.SC_OK);
					response.setEntity(new StringEntity("Product definition storage area deleted.", "UTF-8"));
				} finally {
					ProductDefinitionUtils.finalizeApiOperation();
				}
			} catch (ProductDefinitionException e) {
				throw new RmpsRuntimeException(e.getMessage());
			} catch (UnsupportedCharsetException e) {
				throw new RmpsRuntimeException(e.getMessage());				
			} finally {
				ThreadContext.set(oldContext);
			}
		} finally {
			ProductDefinitionUtils.consumeEntity(request);
		}
	}

	/**
	 * Return the content of the product definition storage area.
	 * 
	 * @throws ProductDefinitionException if an error occurs while handling the request.
	 * @return                            an HTTP entity that contains the content
	 *                                    of the storage area.
	 */
	private static HttpEntity getStorageArea() throws ProductDefinitionException {
				
		try {
			// The request goes to the server-side URI of the storage area, not to its
			// client-facing form.
			Uri storageAreaUri = StorageManagementUtils.getProductDefinitionStorageArea().getServersideUri();
			HttpGet jfsGet = new HttpGet(storageAreaUri.asUriString());
			HttpResponse jfsResponse = ProductDefinitionUtils.executeJfsRequest(jfsGet);
			StatusLine jfsStatus = jfsResponse.getStatusLine();
			// Any status other than 200, including other 2xx codes such as 204, is treated as
			// failure. The PdError records both the request and the response.
			if (jfsStatus.getStatusCode() != HttpStatus.SC_OK) {
				PdError error = new PdError(ErrorDefinition.COULD_NOT_GET_STORAGE_AREA, jfsGet, jfsResponse);
				throw new ProductDefinitionInternalException(error);
			}
			// The entity is returned unread and becomes the doGet response body directly.
			return jfsResponse.getEntity();
		} catch (IOException ex) {
			// I/O failures from the JFS request are wrapped as internal product definition errors.
			throw new ProductDefinitionInternalException(ex);
		}
	}
}
