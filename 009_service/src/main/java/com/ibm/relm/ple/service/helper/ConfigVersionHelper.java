package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.dimensions.DimensionHelper;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 *
 * This class handles ConfigVersion calls.
 *
 */
@SuppressWarnings("nls") public class ConfigVersionHelper {

    private final ProductDefinitionApi api;
    private final RecentsHelper recentsHelper;
    private final FavoritesHelper favoritesHelper;
    private final DimensionHelper dimensionHelper;
    private static final Logger log = Logger.getLogger(ConfigVersionHelper.class);

    public ConfigVersionHelper(ProductDefinitionApi api, RecentsHelper recentsHelper, FavoritesHelper favoritesHelper, DimensionHelper dimensionHelper) {
        this.api = api;
        this.recentsHelper = recentsHelper;
        this.dimensionHelper = dimensionHelper;
        this.favoritesHelper = favoritesHelper;
    }

    /**
     * Replace configVersion in site with its root parts. Will fail if the configVersion has no parts in it.
     *
     * @param client The client to use for communication
     * @param configVersionSite The site containing the ConfigVersion being replaced
     * @return The part of the first replacement
     */
    public PartResource replaceConfigVersionWithRoots(HttpClient client, Site configVersionSite) {
        // The permission check runs before any server call.
        SecurityContext.get().requireProductAction("modify");
        try {
            PartContext partContext = configVersionSite.getPartContext();
            // The configuration version is loaded only to check that it has parts.
            ConfigurationVersionResource configNode = api.getResource(client, configVersionSite.configVersionUri(), ConfigurationVersionResource.class);

            // An empty configuration is rejected with a message instead of calling the replace
            // operation.
            if ( configNode.getPartUris().isEmpty()) {
                // The ConfigurationVersion is empty.
                throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("ConfigVersionHelper.NoRootProductsToReplaceWith"));
            }

            // replace the ConfigurationVersion, then get the part of the first replacement
            List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> infoList = api.replaceConfigurationVersionWithRoots(client, partContext);

            // Only the first replacement's part is returned. Any other replacements are made but
            // not reported.
            VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource> info = infoList.get(0);
            Uri newPartUri = info.getPartUri();
            return api.getResource(client, newPartUri, PartResource.class);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Refreshes the bindings of the given ConfigurationVersion.
     *
     * @param configVersionUri
     * @return the result reported by the API
     */
    public boolean refreshConfigurationVersionBindings(Uri configVersionUri) {
        SecurityContext.get().requireProductAction("modify");
        try {
            return this.api.refreshConfigurationVersionBindings(RELMConfig.sharedHttpClient(), configVersionUri);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Creates a baseline of the given ConfigVersion.
     *
     * @param client
     * @param configVersionUri URI of the (local) ChangeableConfigVersion to create the baseline from
     * @param baselineName
     * @return the URI of the new baseline
     * @throws MessageBoxException
     */
    public Uri createBaseline(HttpClient client, Uri configVersionUri, String baselineName) {
        // Baselines need the "createSnapshot" action, not "modify".
        SecurityContext.get().requireProductAction("createSnapshot");
        try {
            Uri baselineUri = api.createBaseline(client, configVersionUri, baselineName);
            // The recent entry is added after the baseline exists. A failure here still surfaces
            // as an error, even though the baseline was created.
            recentsHelper.addRecentConfigVersion(client, baselineUri);
            return baselineUri;
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Creates a checkout of the given ConfigVersion.
     *
     * @param client
     * @param partContext The PartContext of the Part that you will be editing
     * @param configVersionUri
     * @param title
     * @param dimensionsJson
     * @return the checked out ConfigurationVersion
     * @throws MessageBoxException
     */
    public ConfigurationVersionResource createConfigCopy(HttpClient client, PartContext partContext, Uri configVersionUri, String title, List<JSONObject> dimensionsJson) {
        try {
            SecurityContext.get().requireProductAction("modify");
            // Dimension JSON is converted before the checkout, so bad dimension input fails before
            // anything is created.
            Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues = dimensionHelper.jsonDimensionsToResourceMap(client, dimensionsJson);
            ConfigurationVersionResource configVersionCopy = api.checkOutConfigurationVersion(client, partContext, configVersionUri, dimensionsAndValues, null);
            // The title is changed by a second server call. If that call fails, the copy already
            // exists with its original title.
            updateTitleIfDifferent(client, title, configVersionCopy);

            // Recents and favorites run after the copy exists, so their errors are only logged and
            // the copy is still returned.
            try {
                recentsHelper.addRecentConfigVersion(client, configVersionCopy.getFrontsideUri());
                favoritesHelper.addFavoriteConfiguration(client, configVersionCopy.getFrontsideUri());
            } catch (ProductDefinitionException e) {
                //If we can't add to the recents or favorites, it shouldn't be fatal
                log.warn(e.getMessage(), e);
            }

            return configVersionCopy;
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Updates the title of the ConfigurationVersion if does not match the title parameter
     *
     * @Invariant configVersion != null
     * @param title
     * @param configVersion
     * @throws ProductDefinitionException
     */
    private void updateTitleIfDifferent(HttpClient client, String title, ConfigurationVersionResource configVersion) throws ProductDefinitionException {
        // Update the title if it was specified
        if (title == null) {
            return;
        }
        // A matching title skips the server update.
        if (title.equals(configVersion.getTitleString())) {
            return;
        }
        configVersion.setTitleString(title);
        api.updateConfigurationVersion(client, configVersion, null);
    }

    /**
     * Changes the ConfigVersion to which the Part in the given part context points.
     *
     * @param httpClient
     * @param partContext
     * @param configVersionToUse
     */
    public void replaceConfigVersion(HttpClient httpClient, PartContext partContext, Uri configVersionToUse) {
        try {
            SecurityContext.get().requireProductAction("modify");
            api.useVersionInPart(httpClient, partContext, configVersionToUse);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }


    /**
     * Patch a baseline.
     *
     * @param client
     * @param partContext
     * @param baselineUri URI of the baseline to patch
     * @param title
     * @param dimensionsJson
     * @return the new patch ConfigurationVersion
     * @throws MessageBoxException
     */
    public ConfigurationVersionResource patchBaseline(HttpClient client, PartContext partContext, Uri baselineUri, String title, List<JSONObject> dimensionsJson) {
        try {
            SecurityContext.get().requireProductAction("modify");
            Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues = dimensionHelper.jsonDimensionsToResourceMap(client, dimensionsJson);
            // This follows the same order as createConfigCopy: dimensions, then checkout, then
            // title, then recents and favorites.
            ConfigurationVersionResource newPatchConfigVersion = api.checkOutBaselineForPatch(client, partContext, baselineUri, dimensionsAndValues, null);
            updateTitleIfDifferent(client, title, newPatchConfigVersion);

            // Recents and favorites failures are not fatal here either, because the patch already
            // exists.
            try {
                recentsHelper.addRecentConfigVersion(client, newPatchConfigVersion.getFrontsideUri());
                favoritesHelper.addFavoriteConfiguration(client, newPatchConfigVersion.getFrontsideUri());
            } catch (ProductDefinitionException e) {
                //If we can't add to the recents or favorites, it shouldn't be fatal
                log.warn(e.getMessage(), e);
            }

            return newPatchConfigVersion;
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

   public Set<ConfigurationVersionResource> getAllConfigVersionsForPart(HttpClient client, Uri partUri,
           ResourceCache cache) throws ProductDefinitionException {
        // The part is resolved to its configuration concept, whose versions are then listed.
        PartResource part = api.getResource(client, partUri, PartResource.class);
        Uri itemUri = part.getConfigurationUri();
        return getAllConfigVersions(client, itemUri, cache);
   }

    public Set<ConfigurationVersionResource> getAllConfigVersions(HttpClient httpClient, Uri configConceptUri,
            ResourceCache cache) throws ProductDefinitionException {
        Set<Uri> configVersionUris = this.api.allVersionsOfConceptResource(httpClient, configConceptUri);
        // The set is pre-sized to the number of version URIs.
        Set<ConfigurationVersionResource> configVersions = New.hashSet(configVersionUris.size());
        for (Uri configVersionUri : configVersionUris) {
            // One depth-0 tree is fetched per version, through the caller's cache. The returned
            // set has no defined order.
            PdTreeNode treeNode = this.api.getTree(httpClient, new OptionalPartContext(configVersionUri), 0, Uri.EMPTY_SET, cache);
            configVersions.add((ConfigurationVersionResource) treeNode.getMember());
        }
        return configVersions;
    }

}
