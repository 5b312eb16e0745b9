/*
 * Serves user resources read-only over HTTP GET from a single base service URI. Frontside and
 * serverside URIs are the same value, so URI mapping methods pass their argument through. The
 * inner factory turns a GET response into a UserResource: it parses RDF, requires an ETag,
 * rewrites URIs relative to the resource and supplies a FOAF person type when none is present.
 * There is no storage area, cache or extra request headers. A 404 becomes a
 * RESOURCE_DOES_NOT_EXIST error, and an IOException becomes an exception that carries a user error
 * and a log error.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.UserResource;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class JfsUserService implements IResourceService<UserResource> {
	
	private class UserResourceFactory implements IResourceFactory<UserResource> {
		
		@Override
		public UserResource createResource(Uri resourceFrontsideUri, Uri resourceServersideUri, HttpResponse httpResponse)
				throws ProductDefinitionException {
			
			try {
				
				// The body is parsed using this service's content type, application/rdf+xml.
				RdfJsonEntity entity = new RdfJsonEntity(httpResponse, getHttpContentType());
				
				Header ifMatch = httpResponse.getFirstHeader("ETag");
				// A response without an ETag is rejected before any model is read.
				if (ifMatch == null) {
					throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "Missing ETAG header.", null, httpResponse));
				}
				
				Model model = entity.getModel();
				model.setNsPrefixes(ProductDefinitionProperties.getNamespacesMap());
				
				// The model is replaced by one whose URIs are relative to the frontside URI; every
				// later step works on this relative form.
				model = ModelUtils.convertModelToRelativeUris(entity.getModel(), resourceFrontsideUri);
				
				Uri rdfTypeUri = ModelUtils.getUriForPredicate(model, RdfConstants.RDF_TYPE, false);
				// When no rdf:type is found, the resource is typed as a FOAF person, with
				// Uri.EMPTY as the subject.
				if (rdfTypeUri == null) {
					model.add(Uri.EMPTY.asResource(), RdfConstants.RDF_TYPE.asProperty(), RdfConstants.FOAF_RDF_TYPE_PERSON.asResource());
				}
				
				// The resource keeps a reference to this service, and both URIs are set after
				// construction.
				UserResource userResource = new UserResource(JfsUserService.this, model);
				((AbstractResource) userResource).setFrontsideUri(resourceFrontsideUri);
				((AbstractResource) userResource).setServersideUri(resourceServersideUri);
			
				return userResource;
				
			}
			catch (IOException ioe) {
				throw new ProductDefinitionInternalException(ioe);
			}
			catch (ModelUtils.BadStatementException bse) {
				throw new ProductDefinitionInternalException(bse.getError(resourceFrontsideUri.asUriString()));
			}
		}

	}

	private Uri serversideServiceUri;
	private IBulkOperationsService bulkOperationsService;
	private ResourceServiceListenerHandler listenerHandler = new ResourceServiceListenerHandler();


	/**
	 * A null URI fails at once; the bulk service may be null, as JfsServices passes it.
	 */
	JfsUserService(Uri serversideServiceUri, IBulkOperationsService bulkOperationsService) {
		if (serversideServiceUri == null) {
			throw new NullPointerException("null serversideServiceUrl");
		}
		this.serversideServiceUri = serversideServiceUri;
		this.bulkOperationsService = bulkOperationsService;
	}
	
	@Override
	public String getServiceName() {
		return "user";
	}
	
	@Override
	public boolean isSupported(Class<? extends HttpRequest> requestClazz) {
		// Accepts HttpGet and any subclass of it, so no write requests are supported.
		return HttpGet.class.isAssignableFrom(requestClazz);
	}
	
	@Override
	public IResourceFactory<UserResource> getResourceFactory() {
		// A new factory is made on each call; it holds no state of its own.
		return new UserResourceFactory();
	}
	
	@Override
	public Uri getServersideServiceUri() {
		return this.serversideServiceUri;
	}
	
	@Override
	public Uri getFrontsideResourceUri(String resourceName) {
		// Appends a slash and the name to the service URI, so a service URI S and the name n give
		// S/n.
		return new Uri(this.serversideServiceUri.asUriString() + "/" + resourceName);
	}
	
	@Override
	public Uri getServersideResourceUri(String resourceName) {
		return this.getFrontsideResourceUri(resourceName);
	}
	
	@Override
	public boolean matchesFrontsideUri(Uri frontsideResourceUri) {
		// Frontside and serverside forms are identical, so both match checks use the same test.
		return this.matchesServersideUri(frontsideResourceUri);
	}
	
	@Override
	public boolean matchesServersideUri(Uri serversideResourceUri) {
		// A URI matches when relativeTo against the service URI returns a non-null value.
		if (serversideResourceUri.relativeTo(this.serversideServiceUri) != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public Uri getFrontsideResourceUri(Uri serversideResourceUri)
			throws ProductDefinitionException {
		return serversideResourceUri;
	}
	
	@Override
	public Uri getServersideResourceUri(Uri frontsideResourceUri)
			throws ProductDefinitionException {
		return frontsideResourceUri;
	}
	
	@Override
	public String getContentEncoding() {
		return "UTF-8";
	}
	
	@Override
	public String getHttpContentType() {
		return "application/rdf+xml";
	}
	
	@Override
	public IBulkOperationsService getBulkOperationsService() {
		return this.bulkOperationsService;
	}
	
	@Override
	public ResourceServiceListenerHandler getListenerHandler() {
		return this.listenerHandler;
	}
	
	@Override
	public boolean etagHeaderRequired() {
		return false;
	}
	
	@Override
	public StorageArea getStorageArea() {
		// Callers receive null here and from getStorageCache, since users have neither a storage
		// area nor a cache.
		return null;
	}
	
	@Override
	public void processLastModifiedHeader(Header lastModifiedHeader) {
		// no-op
	}
	
	@Override
	public void handleNotFoundHttpResponse(AbstractResourceRequest request, HttpResponse response, Collection<PdError> errors) {
		// Building the error can itself throw; in that case its internal errors are added instead,
		// so the collection gains entries either way.
		try {
			errors.add(new PdError(ErrorDefinition.RESOURCE_DOES_NOT_EXIST, request.getFrontsideUri().asUriString(), request.getCachedRequest(), response));
		}
		catch (ProductDefinitionException e1) {
			errors.addAll(e1.getInternalErrors());
		}
	}
	
	@Override
	public void handleIOException(IOException ioe) throws ProductDefinitionException {
		// Always throws, with a user-facing JTS failure plus a log error holding the stack trace,
		// and the IOException chained as the cause.
		ProductDefinitionException pde = new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.JTS_REQUEST_FAILED), new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, ProductDefinitionUtils.getStackTrace(ioe))));
		pde.initCause(ioe);
		throw pde;
	}
	
	
	@Override
	public PdError getErrorForUserForUnexpectedError() {
		return new PdError(ErrorDefinition.JTS_REQUEST_FAILED);
	}
	
	@Override
	public StorageCache getStorageCache() {
		return null;
	}
	
	@Override
	public Collection<Header> getRequestHeadersForService() {
		return Collections.emptyList();
	}

}
