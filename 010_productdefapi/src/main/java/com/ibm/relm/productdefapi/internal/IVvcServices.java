package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;

/**
 * Interface to the services that operate on VVC resources.
 */
public interface IVvcServices {
    /**
     * Gets the VvcConfigurationResource service.
     *
     * @return the IResourceService implementation for VvcConfigurationResource resources.
     */
    public IResourceService< AbstractVvcResource > getConfigurationResourceService();

    /**
     * Gets the VvcConfigurationSpaceResource service.
     *
     * @return the IResourceService implementation for VvcConfigurationSpaceResource resources.
     */
    public IResourceService< AbstractVvcResource > getConfigurationSpaceResourceService();

    /**
     * Gets the VvcEnumerationValueResource service.
     *
     * @return the IResourceService implementation for VvcEnumerationValueResource resources.
     */
    public IResourceService< AbstractVvcResource > getEnumerationValueResourceService();

    /**
     * Gets the VvcDimensionResource service.
     *
     * @return the IResourceService implementation for VvcDimensionResource resources.
     */
    public IResourceService< AbstractVvcResource > getDimensionResourceService();

    /**
     * Gets the VvcMappingResource service.
     *
     * @return the IResourceService implementation for VvcMappingResource resources.
     */
    public IResourceService< AbstractVvcResource > getMappingResourceService();

    /**
     * Gets the VvcPointResource service.
     *
     * @return the IResourceService implementation for VvcPointResource resources.
     */
    public IResourceService< AbstractVvcResource > getPointResourceService();

    /**
     * Get the VVC resource types for mappings parsing.
     * 
     * The services MUST be sorted in the following order:
     * VvcDimensionResource
     * VvcEnumerationValueResource
     * VvcConfigurationResource
     * VvcPointResource
     * VvcConfigurationSpaceResource
     * VvcMappingResource
     * 
     * @return the ordered collection of resource service classes to perform mapping.
     */
    public Collection< IResourceService< ? extends AbstractResource > > getServicesForMapping();
 
    /**
     * Gets the URI that must be used for a dimensions query.
     *
     * @return the URI to use for a dimensions query.
     */
    public Uri getDimensionsQueryServiceUri();

    /**
     * Gets the URI that must be used for an enumeration values query.
     *
     * @return the URI to use for an enumeration values query.
     */
    public Uri getEnumerationValuesQueryServiceUri();
}
