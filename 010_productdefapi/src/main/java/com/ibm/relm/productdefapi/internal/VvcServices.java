/*
 * Discovers the VVC service endpoints by fetching a root services RDF document, then builds one
 * resource service per VVC resource kind and hands them out through the IVvcServices getters. The
 * constructor fetches the model with getModel, resolves each endpoint with getServiceUri, derives
 * two query URIs from the root URL, and records every service in a shared list used for mapping.
 * The dimension and enumeration value services share one optional storage cache that also listens
 * to their events, and the mapping service gets a MappingCreationLogger listener. Construction
 * ends by starting a background thread that preloads shared dimensions and enumeration values, but
 * only once the upgrade has completed successfully.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.UpgradeInfo;
import com.ibm.relm.productdefapi.UpgradeStatus;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 * Helper class to hold the VVC resource services.
 *
 */
class VvcServices implements IVvcServices {
    /**
     * Predicates looked up on the root services document's own subject; the object of each gives
     * one service endpoint.
     */
    private static final Uri VVC_POINTS = new Qname("vvc", "points");
    private static final Uri VVC_SPACES = new Qname("vvc", "spaces");
    private static final Uri VVC_MAPPINGS = new Qname("vvc", "mappings");
    private static final Uri VVC_ENUMERATIONS = new Qname("vvc", "enumerations");
    private static final Uri VVC_DIMENSIONS = new Qname("vvc", "dimensions");
    private static final Uri VVC_CONFIGURATIONS = new Qname("vvc", "configurations");

    /**
     * Static, so every VvcServices instance and every resource service built here share this one
     * IndexerDate, which getIndexerDate also returns.
     */
    private static final IndexerDate vvcIndexerDate = new IndexerDate("VVC");

    /**
     * Used both to ask whether storage caching is enabled and to name the StorageCache that is
     * created.
     */
    private static final String VVC_STORAGE_CACHE_KEY = "vvc";

    private final Uri configurationsServiceUri;
    private final Uri spacesServiceUri;
    private final Uri dimensionsServiceUri;
    private final Uri enumerationsServiceUri;
    private final Uri mappingsServiceUri;
    private final Uri pointsServiceUri;
    
    /**
     * These endpoints are not read from the root services document; the constructor builds them
     * from the root URL.
     */
    private final Uri dimensionsQueryServiceUri;
    private final Uri enumerationValuesQueryServiceUri;

    private final IResourceService<AbstractVvcResource> configurationResourceService;
    private final IResourceService<AbstractVvcResource> configurationSpaceResourceService;
    private final IResourceService<AbstractVvcResource> dimensionResourceService;
    private final IResourceService<AbstractVvcResource> enumerationValueResourceService;
    private final IResourceService<AbstractVvcResource> mappingResourceService;
    private final IResourceService<AbstractVvcResource> pointResourceService;

    /**
     * Holds the six resource services in creation order; it is filled only by the constructor and
     * exposed read-only by getServicesForMapping.
     */
    private final List<IResourceService<? extends AbstractResource>> services = new ArrayList<IResourceService<? extends AbstractResource>>();

    /**
     * A null URL is rejected as a user error before any network call. Any failure to fetch the
     * root document or resolve a service URI throws, so no instance is returned with unset
     * services and the loader thread is not started.
     */
    VvcServices(String vvcRootServicesUrl) throws ProductDefinitionException {
        if (vvcRootServicesUrl == null) {
            throw new ProductDefinitionUserException(new PdError(ErrorDefinition.VVC_ROOT_SERVICE_NOT_AVAILABLE));
        }
        new PdError(ErrorDefinition.USING_VVC_ROOT_SERVICE, vvcRootServicesUrl).log();

        // Discover the services
        Model vvcServicesModel = getModel(vvcRootServicesUrl);

        // Each lookup uses the root URL itself as the RDF subject, so the document must describe
        // itself under exactly the URL it was fetched from.
        configurationsServiceUri = getServiceUri(vvcServicesModel, vvcRootServicesUrl,
                VVC_CONFIGURATIONS);
        spacesServiceUri = getServiceUri(vvcServicesModel, vvcRootServicesUrl, VVC_SPACES);
        dimensionsServiceUri = getServiceUri(vvcServicesModel, vvcRootServicesUrl, VVC_DIMENSIONS);
        enumerationsServiceUri = getServiceUri(vvcServicesModel, vvcRootServicesUrl,
                VVC_ENUMERATIONS);
        mappingsServiceUri = getServiceUri(vvcServicesModel, vvcRootServicesUrl, VVC_MAPPINGS);
        pointsServiceUri = getServiceUri(vvcServicesModel, vvcRootServicesUrl, VVC_POINTS);
        
        // Build the extra service URIs that are derived from the base root service URI.
        String vvcBaseUrl = vvcRootServicesUrl.substring(0, vvcRootServicesUrl.lastIndexOf('/'));
        dimensionsQueryServiceUri = new Uri(vvcBaseUrl + "/DimensionsQuery");
        enumerationValuesQueryServiceUri = new Uri(vvcBaseUrl + "/EnumerationValuesQuery");

        Logger logger = ProductDefinitionUtils.getLogger();
        StringBuilder sb = new StringBuilder();
        sb.append("Using VVC services:\n");
        sb.append("    configurations services at ").append(configurationsServiceUri).append('\n');
        sb.append("    configuration spaces service at ").append(spacesServiceUri).append('\n');
        sb.append("    dimensions service at ").append(dimensionsServiceUri).append('\n');
        sb.append("    enumeration values service at ").append(enumerationsServiceUri).append(
                '\n');
        sb.append("    mappings service at ").append(mappingsServiceUri).append('\n');
        sb.append("    points service at ").append(pointsServiceUri).append('\n');
        sb.append("    dimensions query service at ").append(dimensionsQueryServiceUri).append('\n');
        sb.append("    enumeration values query service at ").append(enumerationValuesQueryServiceUri).append('\n');
        // Logged at trace level only, so the endpoint list appears only when tracing is switched
        // on.
        logger.trace(sb.toString());

        // Create the resource services
        configurationResourceService = new VvcResourceService("vvc:configurations", configurationsServiceUri, 
                configurationsServiceUri, new VvcResourceFactory(VvcConfigurationResource.class), null,
                vvcIndexerDate, null);
        // The order of these adds is the order callers of getServicesForMapping see.
        services.add(configurationResourceService);
        configurationSpaceResourceService = new VvcResourceService("vvc:configurationSpaces",
                spacesServiceUri, spacesServiceUri, new VvcResourceFactory(VvcConfigurationSpaceResource.class),
                null, vvcIndexerDate, null);
        services.add(configurationSpaceResourceService);

		// Stays null unless storage caching is enabled for the "vvc" key; the null is then passed
		// to the dimension and enumeration value services.
		StorageCache vvcStorageCache = null;
		
		if(ProductDefinitionProperties.isStorageCacheEnabled(VVC_STORAGE_CACHE_KEY)){
			vvcStorageCache = new StorageCache(VVC_STORAGE_CACHE_KEY);
		}

        dimensionResourceService = new VvcResourceService("vvc:dimensions", dimensionsServiceUri, 
                dimensionsServiceUri, new VvcResourceFactory(VvcDimensionResource.class), 
                null, vvcIndexerDate, vvcStorageCache);
		if(vvcStorageCache != null){
			// The cache both backs this service and listens to its events; listener registration
			// is skipped when there is no cache.
			dimensionResourceService.getListenerHandler().addResourceServiceListener(vvcStorageCache);
		}
        services.add(dimensionResourceService);

        enumerationValueResourceService = new VvcResourceService("vvc:enumerationValues", enumerationsServiceUri, 
                enumerationsServiceUri, new VvcResourceFactory(VvcEnumerationValueResource.class), 
                null, vvcIndexerDate, vvcStorageCache);
		if(vvcStorageCache != null){
			enumerationValueResourceService.getListenerHandler().addResourceServiceListener(vvcStorageCache);
		}
        services.add(enumerationValueResourceService);

        mappingResourceService = new VvcResourceService("vvc:mappings", mappingsServiceUri, 
                mappingsServiceUri,
                new VvcResourceFactory(VvcMappingResource.class), null, vvcIndexerDate, null);
        services.add(mappingResourceService);
        // Only the mapping service gets this listener.
        mappingResourceService.getListenerHandler().addResourceServiceListener(
                new MappingCreationLogger());

        pointResourceService = new VvcResourceService("vvc:points", pointsServiceUri, 
                pointsServiceUri, new VvcResourceFactory(VvcPointResource.class), 
                null, vvcIndexerDate, null);
        services.add(pointResourceService);
        
        // Load the shared dimensions and their enumeration values on a separate thread
        Thread sharedDimensionsLoader = new SharedDimensionsLoader();
        // Started last, after every field is assigned; the constructor does not wait, so the
        // services can be used before preloading finishes, and loader failures never reach the
        // caller.
        sharedDimensionsLoader.start();
    }
    
    /**
     * A thread to load the shared dimensions resources; it runs on its own asynchronous thread.
     */
    private static class SharedDimensionsLoader extends Thread {
    	/**
    	 * Captured on the constructing thread, because run executes on a new thread that does not
    	 * inherit the caller's thread-local context or client.
    	 */
    	private final HttpContext httpContext;
    	private final HttpClient httpClient;
    	
    	/* package */ SharedDimensionsLoader() {
    		super("SharedDimensionsLoader"); //$NON-NLS-1$
            // A new context whose lookups fall back to the caller's current ThreadContext as
            // parent.
            this.httpContext = new BasicHttpContext(ThreadContext.get());
            this.httpClient = ProductDefinitionUtils.getHttpClient();
    	}

        @Override
    	public void run() {
            // Installed before any request so calls made by the loader use the caller's context
            // and client.
            ThreadContext.set(httpContext);
            ProductDefinitionUtils.setHttpClient(httpClient);
    		ApiMonitor apiMonitor = null;
        	try {
                // A non-null monitor marks a started operation; the finally block finalizes only
                // in that case.
                apiMonitor = ProductDefinitionUtils.startApiOperation(httpClient,
                        "SharedDimensionsLoader", null);
                // Only load once the upgrade has completed successfully
                UpgradeInfo upgradeInfo = UpgradeThread.getUpgradeInfo();
                UpgradeStatus upgradeStatus = upgradeInfo.getStatus();
				// Any other status skips loading entirely; nothing retries later.
				if (upgradeStatus.equals(UpgradeStatus.COMPLETED_SUCCESSFULLY)) {
					// A fresh cache scoped to this one preload.
					ResourceCache resourceCache = new ResourceCache();
					VvcAdminUtils.getSharedDimensionsAndEnumerationValues(resourceCache);
				}
			} catch (ProductDefinitionException e) {
				// Product definition errors are only logged; the thread then ends without
				// rethrowing.
				e.log();
			} finally {
                if (apiMonitor != null)
                    ProductDefinitionUtils.finalizeApiOperation();
			}
    	}
    }

    /**
     * Get the URI for a service from a root services document.
     * 
     * @param vvcServicesModel The VVC root services model to query
     * @param vvcServicesDocumentUri The URI the root services model was retrieved from
     * @param serviceType The service type to get
     * @return The service URI
     * @throws ProductDefinitionException on error
     */
    private Uri getServiceUri(Model vvcServicesModel, String vvcServicesDocumentUri, Uri serviceType) throws ProductDefinitionException {
        // Reads the object of the triple (document URI, serviceType, ?). A BadStatementException
        // is turned into an internal error naming the document, and an object that is not a URI
        // resource, such as a literal or blank node, is also rejected.
        RDFNode serviceNode = null;
        try {
            serviceNode = ModelUtils.getObjectForSubjectAndPredicate(vvcServicesModel, ResourceFactory
                    .createResource(vvcServicesDocumentUri), serviceType.asProperty(), true);
        } catch (ModelUtils.BadStatementException e) {
            throw new ProductDefinitionInternalException(e.getError(vvcServicesDocumentUri));
        }
        if (!serviceNode.isURIResource()) {
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                    "Root services document has non-resource service URI as object."));
        }
        return new Uri(serviceNode.asResource().getURI());
    }

    /**
     * Issues a GET through executeJfsRequest; any status other than 200 throws with the status
     * line details, otherwise the body is parsed as RDF/XML into a Jena model. The finally block
     * consumes the response on every path, including when the request itself threw and response is
     * still null.
     */
    private Model getModel(String serviceDocumentUri) throws ProductDefinitionException {
        HttpResponse response = null;
        try {
            HttpGet httpGet = new HttpGet(serviceDocumentUri);
            response = ProductDefinitionUtils.executeJfsRequest(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                // Couldn't get a valid response - gripe and error out
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Could not get content from " + serviceDocumentUri + ": " +
                        HttpStatusUtils.getStatusLineDetails(statusLine)));
            }
            // The content type is given explicitly rather than taken from the response headers.
            RdfJsonEntity resultEntity = new RdfJsonEntity(response.getEntity(), "application/rdf+xml");
            return resultEntity.getModel();
        } catch (IOException e) {
            throw new ProductDefinitionInternalException(e);
        } finally {
            ProductDefinitionUtils.consumeEntity(response);
        }
    }

    @Override
    public IResourceService<AbstractVvcResource> getConfigurationResourceService() {
        return configurationResourceService;
    }

    @Override
    public IResourceService<AbstractVvcResource> getConfigurationSpaceResourceService() {
        return configurationSpaceResourceService;
    }

    @Override
    public IResourceService<AbstractVvcResource> getDimensionResourceService() {
        return dimensionResourceService;
    }

    @Override
    public IResourceService<AbstractVvcResource> getEnumerationValueResourceService() {
        return enumerationValueResourceService;
    }

    @Override
    public IResourceService<AbstractVvcResource> getMappingResourceService() {
        return mappingResourceService;
    }

    @Override
    public IResourceService<AbstractVvcResource> getPointResourceService() {
        return pointResourceService;
    }

    @Override
    public Collection<IResourceService<? extends AbstractResource>> getServicesForMapping() {
        // Callers cannot add or remove services through this view.
        return Collections.<IResourceService<? extends AbstractResource>> unmodifiableList(services);
    }
    
    @Override
    public com.ibm.relm.productdefapi.Uri getDimensionsQueryServiceUri() {
    	return dimensionsQueryServiceUri;
    }

    @Override
    public com.ibm.relm.productdefapi.Uri getEnumerationValuesQueryServiceUri() {
    	return enumerationValuesQueryServiceUri;
    }

    /**
     * Not declared on the interface; returns the shared static IndexerDate.
     */
    public IndexerDate getIndexerDate() {
    	return vvcIndexerDate;
    }
}
