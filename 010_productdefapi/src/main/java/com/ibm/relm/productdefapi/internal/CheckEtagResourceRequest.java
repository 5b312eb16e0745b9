/*
 * Checks whether an existing resource's local ETag still matches the server's by sending an HTTP
 * HEAD to its serverside URI. The constructor accepts only resources that already exist, and
 * getHttpRequestInternal refuses services that do not support HEAD. processResponse never throws:
 * it adds PdError entries to the caller's collection, so an unchanged collection means the copy is
 * current.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;

class CheckEtagResourceRequest extends AbstractResourceRequest {

	CheckEtagResourceRequest(AbstractResource resource)
			throws ProductDefinitionException {
		super(resource, null, null);
		// A resource that has not been created yet has no server copy or ETag to compare against,
		// so it is rejected up front.
		if (!resource.resourceExists()) {
			throw new IllegalArgumentException("Resource is not for an existing resource");
		}
	}

	@Override
	HttpUriRequest getHttpRequestInternal() throws ProductDefinitionException {
		IResourceService<? extends AbstractResource> resourceService = getResource().getResourceService();
		if (!resourceService.isSupported(HttpHead.class)) {
			throw new UnsupportedOperationException("Service " + resourceService.getServiceName()
					+ " does not support HEAD");
		}
		return new HttpHead(getResource().getServersideUri().asUriString());
	}

	@Override
	void processResponse(Collection<PdError> errors) {
		HttpResponse response = getHttpResponse();
		IResourceService<?> resourceService = getResource().getResourceService();
		int statusCode = response.getStatusLine().getStatusCode();
		// A 200 with a matching ETag adds no error at all.
		if (statusCode == 200) {
			Header etagHeader = response.getFirstHeader("ETag");
			if (etagHeader == null) {
				errors.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
						"Missing etag header in response to HEAD.")
						);
			} else {
				String resourceEtag = getResource().getEtag();
				// Exact string comparison: if the resource holds no ETag (null), any header value
				// counts as a mismatch.
				if (!etagHeader.getValue().equals(resourceEtag)) {
					errors.add(new PdError(ErrorDefinition.MISMATCHING_ETAG, getResource().getFrontsideUriForErrorReporting()));
				}
			}
		} else if (statusCode == 404) {
			// Not-found handling is left to the service so each service reports a missing resource
			// its own way.
			resourceService.handleNotFoundHttpResponse(this, response, errors);				} else {
			// Add error about unexpected failure.
			errors.add(resourceService.getErrorForUserForUnexpectedError());
			// .. and add error about the resource URI for logs
			errors.add(new PdError(ErrorDefinition.COULD_NOT_GET_RESOURCE,
					getResource().getFrontsideUriForErrorReporting(),
					getCachedRequest(),
					response));
		}
		
	}

}
