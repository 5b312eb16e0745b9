package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentInfo;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

@SuppressWarnings("nls") public class CreateHelper {
    private static final Logger log = Logger.getLogger(CreateHelper.class);
    private final ProductDefinitionApi api;
    private final RecentsHelper recentsHelper;
    private final FavoritesHelper favoritesHelper;

    public CreateHelper(ProductDefinitionApi productApi, RecentsHelper recentsHelper, FavoritesHelper favoritesHelper) {
        this.api = productApi;
        this.recentsHelper = recentsHelper;
        this.favoritesHelper = favoritesHelper;
    }

    /**
     * Creates an ItemVersion child of a parent ItemVersion.
     *
     * @param client
     * @param contextConfigVersionUri A URI of the ConfigurationVersion in whose context the given dimensionsToValues should be interpreted
     * @param parentItemVersionUri An item version under which a child item version will be created
     * @param titleOfNewItemVersion A title for the newly created {@link ItemVersionResource}
     * @param initialPropertiesOfNewItemVersion Initial values for properties that can be set on the newly created {@link ItemVersionResource}
     * @param dimensionsToValues A Map containing values to set for dimensions applicable on the newly created {@link ItemVersionResource}
     * @return A new PartResource that holds the newly created ItemVersion
     */
    public PartResource createChildItemVersion(HttpClient client,
        Uri contextConfigVersionUri,
        Uri parentItemVersionUri,
        String titleOfNewItemVersion,
        Map<Uri, Object> initialPropertiesOfNewItemVersion,
        Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsToValues)
    {
        // The permission check is outside the try, so whatever it throws does not go through
        // ExceptionMap.
        SecurityContext.get().requireProductAction("modify");
        try {
            ItemVersionResource itemVersionContent = new ItemVersionResource(titleOfNewItemVersion);
            // An empty property map leaves the user properties unset.
            if (!initialPropertiesOfNewItemVersion.isEmpty()) {
                itemVersionContent.setUserProperties(initialPropertiesOfNewItemVersion);
            }
            VersionedObjectWithParentInfo<ItemVersionResource> newItemVersionWithParent =
                this.api.createItemVersion(client,
                    contextConfigVersionUri, parentItemVersionUri, itemVersionContent, dimensionsToValues);
            newItemVersionWithParent.getVersionedObject();
            // The new item version is reached through the part that holds it.
            Uri newPartUri = newItemVersionWithParent.getPartUri();
            PartResource newPart = this.api.getResource(client, newPartUri, PartResource.class);
            return newPart;
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Creates a new ConfigVersionResource to replace an ItemVersion in a
     * site. This allows the addition of a configuration to a part that might
     * have been previously added as an ItemVersionResource.
     *
     * @param client
     * @param itemVersionSite The site of the ItemVersion to be replaced
     * @return the new part bound to the new ConfigurationVersion
     * @throws MessageBoxException
     */
    public ConfigBinding createConfigVersionReplacingItemVersion
        (HttpClient client, Site itemVersionSite)
    {
        SecurityContext.get().requireProductAction("modify");
        try {
            // The site's part context identifies the item version to replace.
            VersionedObjectWithParentInfo<ConfigurationVersionResource> info =
                    this.api.createConfigurationVersionReplacingItemVersion(client, itemVersionSite.getPartContext());
            PartResource newPart = this.api.getResource(client, info.getPartUri(), PartResource.class);
            // The new part is returned together with the configuration version that replaced the
            // item version.
            return new ConfigBinding(newPart, info.getVersionedObject());
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Creates a ConfigurationVersionResource which may or may not be a
     * floating configuration, depending on the <tt>parentItemVersionUri</tt>
     * and the <tt>parentConfigurationVersionUri</tt> provided.
     *
     * @param client
     * @param parentConfigurationVersionUri If null, you must supply a non-null parentItemVersionUri
     * @param parentItemVersionUri If null, you must supply a non-null parentConfigurationVersionUri
     * @param title
     * @param dimensionsToValues Values for dimensions that will apply to the new ConfigurationVersionResource. Cannot include
     * values for dimensions that have no representation in <tt>parentConfigurationVersionUri</tt> chain
     * @return the new ConfigurationVersion with its part, if it has one
     * @throws ProductDefinitionException
     */
    public ConfigBinding createConfigVersion
        (HttpClient client, Uri parentConfigurationVersionUri,
            Uri parentItemVersionUri, String title,
            Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsToValues)
        throws ProductDefinitionException
    {
        // The permission check comes before the new configuration's content is built.
        SecurityContext.get().requireProductAction("modify");
        ConfigurationVersionResource configVersionContent = new ConfigurationVersionResource(title);
        VersionedObjectWithParentInfo<ConfigurationVersionResource> newConfigVersionWithParent =
            this.api.createConfigurationVersion(client,
            parentConfigurationVersionUri, parentItemVersionUri, configVersionContent, dimensionsToValues);
        ConfigurationVersionResource newConfigVersion = newConfigVersionWithParent.getVersionedObject();
        // A null parent configuration creates a floating configuration. Only floating ones are
        // added to recents and favorites. Errors there propagate as ProductDefinitionException
        // after the configuration already exists.
        if (parentConfigurationVersionUri == null) {
            this.recentsHelper.addRecentConfigVersion(client, newConfigVersion.getFrontsideUri());
            this.favoritesHelper.addFavoriteConfiguration(client, newConfigVersion.getFrontsideUri());
            log.debug("Created new floating configuration: " + newConfigVersion);
        } else {
            log.debug("Created new child configuration: " + newConfigVersion);
        }
        Uri newPartUri = newConfigVersionWithParent.getPartUri();
        // The part URI may be null, and then the returned binding has no part.
        PartResource newPart = newPartUri == null ? null :
            this.api.getResource(client, newPartUri, PartResource.class);
        return new ConfigBinding(newPart, newConfigVersion);
    }

}
