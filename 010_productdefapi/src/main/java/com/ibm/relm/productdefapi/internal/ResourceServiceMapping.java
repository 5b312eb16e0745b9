package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the resource services supported by a product definition service and
 * looks them up by name, frontside URI or serverside URI.
 */
class ResourceServiceMapping {

    /**
     * Mapping from resource service name to service
     */
    private Map<String, IResourceService<? extends AbstractResource>> serviceForName = new LinkedHashMap<String, IResourceService<? extends AbstractResource>>();
    
    /**
     * Adds a resource service
     * @param resourceService the service to add
     * @throws IllegalArgumentException if the service has a name which is already used by another service that
     * has been added or if the service has a null name
     * @throws NullPointerException if resourceService is null
     */
    void addResourceService(IResourceService<? extends AbstractResource> resourceService) {
        if (resourceService == null) {
            throw new NullPointerException("null resourceService");
        }
        String serviceName = resourceService.getServiceName();
        if (serviceName == null) {
            throw new IllegalArgumentException("resourceService has null name");
        }
        
        // The duplicate check comes before the put, so a service already added is never replaced.
        // Insertion order also decides which service wins a URI lookup.
        if (this.serviceForName.containsKey(serviceName)) {
            throw new IllegalArgumentException(new StringBuilder("The resource service ").append(serviceName).append(" has already been added").toString());
        }
        
        this.serviceForName.put(serviceName, resourceService);
    }
    
    /**
     * Adds a collection of resource services.
     * @param resourceServices
     * @throws IllegalArgumentException if any two services have the same name or if any service has
     * a null name
     */
    void addResourceServices(Collection<IResourceService<? extends AbstractResource>> resourceServices) {
        if (resourceServices == null) {
            throw new NullPointerException("null resourceServices");
        }
        
        // Services are added one at a time. If one is null, unnamed or a duplicate, the ones
        // before it stay added and the rest are not added.
        for (IResourceService<? extends AbstractResource>resourceService : resourceServices) {
            addResourceService(resourceService);
        }
    }
    
    /**
     * Effectively clears all the resource services
     */
    void clear() {
        serviceForName.clear();
    }
    
    /**
     * Gets the resource service for a service name
     * @param serviceName the service name
     * @return the resource service or null if not found
     */
    IResourceService<? extends AbstractResource> getResourceServiceForServiceName(String serviceName) {
        // Returns null for an unknown name. Because null names are rejected on add, a null
        // serviceName also gives null.
        return serviceForName.get(serviceName);
    }
    
    /**
     * Gets the resource service for the specified frontside URI.
     * @param frontsideUri a frontside URI
     * @return the resource service whose frontside URI template can be used to fill in the specified
     * frontside URI
     * @throws ProductDefinitionException if no such resource service can be found
     */
    IResourceService<? extends AbstractResource> getResourceServiceForFrontsideUri(Uri frontsideUri) throws ProductDefinitionException {
        // Services are tried in the order they were added, so when more than one service matches a
        // URI, the first one added is returned.
        for (IResourceService<? extends AbstractResource> service : serviceForName.values()) {
            if (service.matchesFrontsideUri(frontsideUri)) {
                return service;
            }
        }
        
        // No match is reported as an internal error, and the message lists every known service for
        // the log.
        throw new ProductDefinitionInternalException((new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                new StringBuilder("Could not identify service for frontside URI ").append(frontsideUri).append('\n').
                    append("services=").append(serviceForName.toString()).toString())));
    }
    
    /**
     * Gets the resource service for the specified serverside URI.
     * @param serversideUri a serverside URI
     * @return the resource service whose serverside URI method can be used to fill in the
     * specified serverside URI
     * @throws ProductDefinitionException if no such resource service can be found
     */
    IResourceService<? extends AbstractResource> getResourceServiceForServersideUri(Uri serversideUri) throws ProductDefinitionException {
        // Uses the same first-added-wins order as the frontside lookup.
        for (IResourceService<? extends AbstractResource> service : serviceForName.values()) {
            if (service.matchesServersideUri(serversideUri)) {
                return service;
            }
        }
        
        throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                new StringBuilder("Could not identify service for serverside URI ").append(serversideUri).append('\n').
                    append("services=").append(serviceForName.toString()).toString()));
    }

    /**
     * Gets the resource services which have attached storage areas along with
     * the storage areas.
     * 
     * @return a map from the resource service to the attached storage area. Only
     * contains entries for the services which have attached storage areas. May return
     * a map that can be modified
     */
    Map<IResourceService<?>, StorageArea> getResourceServicesWithStorageAreas() {
        // Keyed by service. Services with a null storage area get no entry, so an empty map means
        // no service has storage.
        Map<IResourceService<?>, StorageArea> storageAreaForService = new HashMap<IResourceService<?>, StorageArea>();
        for (IResourceService<?> service : serviceForName.values()) {
            StorageArea storageArea = service.getStorageArea();
            if (storageArea != null) {
                storageAreaForService.put(service, storageArea);
            }
        }
        return storageAreaForService;
    }
    
    /**
     * Gets the set of storage areas.
     * @return the set. May return a set that can be modified
     */
    Set<StorageArea> getStorageAreas() {
        Set<StorageArea> storageAreas = new HashSet<StorageArea>();
        // The set collapses a storage area shared by several services into a single entry.
        storageAreas.addAll(getResourceServicesWithStorageAreas().values());
        return storageAreas;
    }

}
