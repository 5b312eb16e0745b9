package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * Resource service for the resources of one JFS storage area. Resources are created by a POST to
 * the storage area, read, checked, updated and deleted at the storage area URI plus "/" and the
 * resource name; ETag headers are required. The frontside URIs are those of the storage area's
 * frontside URI.
 */
public class JfsResourceService<T extends AbstractResource> extends AbstractResourceService<T> {

	private static final Set<Class<? extends HttpRequest>> SUPPORTED_REQUESTS = new HashSet<Class<? extends HttpRequest>>();
	static {
		SUPPORTED_REQUESTS.add(HttpGet.class);
		SUPPORTED_REQUESTS.add(HttpHead.class);
		SUPPORTED_REQUESTS.add(HttpPost.class);
		SUPPORTED_REQUESTS.add(HttpPut.class);
		SUPPORTED_REQUESTS.add(HttpDelete.class);
	}

	private final StorageArea storageArea;
	private final String httpContentType;
	/**
	 * May be null when caching is disabled for the storage area.
	 */
	private final StorageCache storageCache;


	JfsResourceService(String serviceName, StorageArea storageArea, String httpContentType,
			IResourceFactory<T> resourceFactory, IBulkOperationsService bulkOperationsService,
			StorageCache storageCache) {
		super(serviceName, storageArea.getServersideUri(), storageArea.getFrontsideUri(), resourceFactory, bulkOperationsService);
		if (httpContentType == null) {
			throw new NullPointerException("null httpContentType");
		}
		this.storageArea = storageArea;
		this.httpContentType = httpContentType;
		this.storageCache = storageCache;
	}


	@Override
	public boolean isSupported(Class<? extends HttpRequest> requestClass) {
		// Subclasses of the listed request types are accepted too.
		for (Class<? extends HttpRequest> supported : SUPPORTED_REQUESTS) {
			if (supported.isAssignableFrom(requestClass)) {
				return true;
			}
		}
		return false;
	}


	@Override
	public Uri getServersideResourceUri(String resourceName) {
		return new Uri(getServersideServiceUri().asUriString() + "/" + resourceName);
	}


	@Override
	public String getHttpContentType() {
		return httpContentType;
	}


	@Override
	public boolean etagHeaderRequired() {
		return true;
	}


	@Override
	public StorageArea getStorageArea() {
		return storageArea;
	}


	@Override
	public void handleNotFoundHttpResponse(AbstractResourceRequest request, HttpResponse response, Collection<PdError> errors) {
		// If building the not-found error throws, its errors are added instead.
		try {
			errors.add(new PdError(ErrorDefinition.PD_RESOURCE_DOES_NOT_EXIST, request.getFrontsideUri().asUriString()));
			errors.add(new PdError(ErrorDefinition.RESOURCE_DOES_NOT_EXIST, request.getFrontsideUri().asUriString(), request.getCachedRequest(), response));
		}
		catch (ProductDefinitionException e) {
			errors.addAll(e.getErrors());
		}
	}


	@Override
	public void handleIOException(IOException exception) throws ProductDefinitionException {
		// Always throws: the user sees that the JTS request failed, the log gets the stack trace.
		ProductDefinitionException productDefinitionException = new ProductDefinitionInternalException(
				Arrays.asList(new PdError(ErrorDefinition.JTS_REQUEST_FAILED),
						new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, ProductDefinitionUtils.getStackTrace(exception))));
		productDefinitionException.initCause(exception);
		throw productDefinitionException;
	}


	@Override
	public PdError getErrorForUserForUnexpectedError() {
		return new PdError(ErrorDefinition.JTS_REQUEST_FAILED);
	}


	@Override
	public StorageCache getStorageCache() {
		return storageCache;
	}


	@Override
	public Collection<Header> getRequestHeadersForService() {
		return Collections.emptyList();
	}

}
