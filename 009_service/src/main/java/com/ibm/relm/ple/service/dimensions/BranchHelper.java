/*
 * Formats branch names and changes or creates branches of versioned product definition resources.
 * The static methods read a resource's branch dimension pairs from its cached display-only
 * properties, sort them with a locale-aware Collator, and join localized "dimension = value"
 * strings. The instance methods first require the "branch" product action. They then convert JSON
 * dimension descriptions into a dimension-to-value map through DimensionHelper and call
 * ProductDefinitionApi to update a configuration version or check out an item version. The item
 * title cache is only held and handed out through its accessor.
 */
package com.ibm.relm.ple.service.dimensions;

import com.ibm.icu.text.Collator;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.RelmStreamUpdater;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePairMap;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;

/**
 * Helper for working with branches.
 *
 */
public class BranchHelper {

    private final ProductDefinitionApi api;
    private final DimensionHelper dimensionHelper;
    /**
     * No method in this class reads this field; it is only returned by
     * productLocalDimensionItemTitleCache().
     */
    private final ProductLocalDimensionItemTitleCache productLocalDimensionCache;

    public BranchHelper(ProductDefinitionApi productApi, DimensionHelper dimensionHelper,
            ProductLocalDimensionItemTitleCache productLocalDimensionCache) {
        this.api = productApi;
        this.dimensionHelper = dimensionHelper;
        this.productLocalDimensionCache = productLocalDimensionCache;
    }

    public ProductLocalDimensionItemTitleCache productLocalDimensionItemTitleCache() {
        return productLocalDimensionCache;
    }

    /**
     * Gets a sorted list of the dimension pairs in the resource's branch, sorted by dimension title, then enumeration value title.
     */
    public static List<VvcDimensionEnumerationValuePair> getSortedBranchDimensions(AbstractVersionedResource resource) {
        // The pairs come from the resource's cached display-only properties under the key
        // "branchDimensionEnumerationValuePairMap", not from a server call.
        VvcDimensionEnumerationValuePairMap dimensionValuePairMap = (VvcDimensionEnumerationValuePairMap) resource
                .getCachedDisplayOnlyProperties().get("branchDimensionEnumerationValuePairMap");

        // When that property is absent, an empty list is returned, and formatCompactBranchName
        // then produces an empty string.
        if (dimensionValuePairMap == null) {
            return New.arrayList();
        }

        // The Collator follows the locale stored for the current thread, so the order uses that
        // language's rules rather than String.compareTo.
        final Collator collator = Collator.getInstance(LocaleContext.getFromThreadLocal());
        Comparator<VvcDimensionEnumerationValuePair> comparator = new Comparator<VvcDimensionEnumerationValuePair>() {
            @Override
            public int compare(VvcDimensionEnumerationValuePair left, VvcDimensionEnumerationValuePair right) {
                // Pairs are sorted by dimension title, with the value title breaking ties. For
                // example, (Region, West), (Market, EU) and (Region, East) sort to Market EU,
                // Region East, Region West.
                int titleDiff = collator.compare(left.getDimensionTitle(), right.getDimensionTitle());
                if (titleDiff != 0) {
                    return titleDiff;
                }
                return collator.compare(left.getEnumerationValueTitle(), right.getEnumerationValueTitle());
            }
        };

        List<VvcDimensionEnumerationValuePair> sortedBranchDimensions = New
                .arrayList(dimensionValuePairMap.getDimensionEnumerationValuePairs());
        Collections.sort(sortedBranchDimensions, comparator);
        return sortedBranchDimensions;
    }

    /**
     * Formats a short branch name consisting of dimension and enumeration value titles.
     */
    public static String formatCompactBranchName(AbstractVersionedResource resource) {
        return formatCompactBranchName(getSortedBranchDimensions(resource));
    }

    /**
     * Formats a short branch name consisting of dimension and enumeration value titles.
     */
    public static String formatCompactBranchName(List<VvcDimensionEnumerationValuePair> dimensionPairs) {
        List<String> dimensionValuePairNames = New.arrayList(dimensionPairs.size());

        for (VvcDimensionEnumerationValuePair pair : dimensionPairs) {
            dimensionValuePairNames.add(formatDimensionValuePair(pair));
        }
        // Each pair is formatted with the "BranchHelper.BranchNameDimensionXEqualsValueX" message,
        // and the pairs are joined with the localized separator message. The caller's list order
        // is kept.
        return StringUtils.join(dimensionValuePairNames, Messages.getClientString("BranchHelper.BranchNameSeparator"));
    }

    private static String formatDimensionValuePair(VvcDimensionEnumerationValuePair pair) {
        return Messages.getClientString("BranchHelper.BranchNameDimensionXEqualsValueX", pair.getDimensionTitle(),
                pair.getEnumerationValueTitle());
    }

    public void updateBranch(JazzHttpClient httpClient, Uri resourceVersionUri, List<JSONObject> dimensionsJson)
            throws ProductDefinitionException {
        // The permission is checked before the resource is fetched.
        SecurityContext.get().requireProductAction("branch");

        AbstractVersionedResource resource = (AbstractVersionedResource) this.api.getResource(httpClient, resourceVersionUri,
                AbstractVersionedResource.class);

        // Only configuration versions are updated. For any other resource type, the method returns
        // without a change after fetching.
        if (resource instanceof ConfigurationVersionResource) {
            Map<VvcDimensionResource, VvcEnumerationValueResource> newBranchDimensions = dimensionHelper
                    .jsonDimensionsToResourceMap(httpClient, dimensionsJson);

            for (VvcDimensionResource dim : newBranchDimensions.keySet()) {
                // A dimension that is not shared and has no frontside URI rejects the whole update
                // before updateConfigurationVersion runs, so no partial change is sent. The
                // message key reports that a dimension local to a configuration cannot be created.
                if (!dim.isShared() && dim.getFrontsideUri() == null) {
                    throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("BranchHelper.CannotCreateDimensionLocalToConfiguration")) //$NON-NLS-1$
                            .setExplanation(Messages.getClientString("BranchHelper.CannotCreateDimensionLocalToConfiguration$explanation")) //$NON-NLS-1$
                            .setUserAction(Messages.getClientString("BranchHelper.CannotCreateDimensionLocalToConfiguration$useraction")); //$NON-NLS-1$
                }
            }

            this.api.updateConfigurationVersion(httpClient, (ConfigurationVersionResource) resource, newBranchDimensions);
        }
    }

    /**
     * Checks out the item version into a branch with the given dimensions.
     *
     * @param httpClient
     * @param itemVersionUri the item version to branch
     * @param partContext the configuration part context, or null if there is none
     * @param dimensions new dimensions
     * @throws ProductDefinitionException
     */
    public void createBranch(HttpClient httpClient, Uri itemVersionUri, PartContext partContext, List<JSONObject> dimensions)
            throws ProductDefinitionException {
        // The branch permission is required here too, before any fetch or conversion.
        SecurityContext.get().requireProductAction("branch");

        ItemVersionResource itemVersion = api.getResource(httpClient, itemVersionUri, ItemVersionResource.class);
        // Dimensions are converted before stream properties are removed. A failed conversion
        // therefore leaves the fetched item version untouched.
        Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions = dimensionHelper
                .jsonDimensionsToResourceMap(httpClient, dimensions);
        // Remove stream properties from the item version before checking it out into the branch
        RelmStreamUpdater.removeAllStreamProperties(itemVersion);

        // The checkout is given itemVersionUri and the converted dimension map. The caller passes
        // a null partContext when there is no configuration part.
        api.checkOutItemVersion(httpClient, partContext, itemVersionUri, branchDimensions);
    }
}
