/*
 * Builds an RtcStream from a product tree linked to an RTC stream, and reads or clears the RTC
 * link properties kept as user properties on item versions. Both load methods fetch the stream's
 * item version, require its stream UUID, and pass a set of part URIs to collectRtcBaselines. That
 * method walks the tree depth-first. It adds a component baseline for each child that carries both
 * a component and a baseline UUID, then recurses into the child's parts with a longer path and a
 * status inherited from the parent. Other helpers check a product's stream link, detect another
 * branch whose tip uses the same stream, and parse stored baseline JSON;
 * ProductDefinitionException is rethrown as MessageBoxException.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.variability.Condition;
import com.ibm.relm.ple.service.rtc.variability.ConditionFactory;
import com.ibm.relm.ple.service.rtc.variability.ConfigurationVariables;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class RtcUtils
{
    private final static Logger log = Logger.getLogger(RtcUtils.class);
    /**
     * One product definition API instance, obtained when the class initialises and used by every
     * static method below.
     */
    private static final ProductDefinitionApi api = ApiFactory.productDefinitionApi();

    /**
     * Separator for paths in the product tree; appendTitleToPath escapes any occurrence in a title
     * with a backslash.
     */
    private final static String PATH_SEP = "/";
    /**
     * Path given to baselines of the stream's direct children, so they sit at the root of the
     * tree.
     */
    private final static String ROOT_PATH = PATH_SEP;

    /**
     * True when the version has any user property under the RTC baseline predicate, whatever its
     * value; a null version yields false.
     */
    public static boolean isRtcBaseline(
        AbstractVersionedResource resourceVersion)
    {
        if (resourceVersion == null)
            return false;

        Map<Uri,Object> userProperties = resourceVersion.getUserProperties();
        return userProperties.containsKey(PlePredictates.RTC_BASELINE_PREDICATE);
    }


    /**
     * Map the RTC configuration as a collection of ItemVersionResources.
     * Only include the stream and its direct components.
     * Mark baselines PINNED which are pinned and will no longer be kept up-to-date.
     * Exclude products whose variability conditions do not match those of the selected product.
     * Paths are also reset to the selected product.
     */
    public static RtcStream loadStreamUnderSelectedItemVersion(
        HttpClient client,
        Site selectedSite,
        Uri            streamPartUri,
        String         pathToSelectedItemVersion)
    {
        try
        {
            // This cache is filled by the getTree call below and then read by
            // ConfigurationVariables, so variability is judged from what that call loaded for the
            // stream part.
            ResourceCache cache = new ResourceCache();
            PartContext streamPartContext = new PartContext(
                selectedSite.contextConfigVersionUri(),
                streamPartUri);
            PdTreeNode streamTreeNode =
                api.getTree(client, streamPartContext, 1, Uri.EMPTY_SET, cache);
            ItemVersionResource streamItemVersion =
                (ItemVersionResource)streamTreeNode.getMember();

            // Throws MessageBoxException before any child is loaded when the stream item version
            // has no RTC stream UUID.
            String streamUuid = requireStreamUuid(streamItemVersion);
            RtcStream rtcStream = new RtcStream(
                streamUuid,
                streamItemVersion.getTitleString());

            // No status is inherited here, so only each child's own pin mode and conditions give
            // it a status.
            BaselineStatus baselineStatus = null;
            // use the selected item version as the basis for variability
            ConfigurationVariables
                variabilityParameters =
                ConfigurationVariables.forAllConfigurationsInCache(cache);

            // Only the selected part is walked, and its baselines get pathToSelectedItemVersion as
            // their path; this is how paths are reset to the selected product.
            Set<Uri> selectedPartUri =
                New.hashSet(selectedSite.contextPartUri());
            // includeExcluded is false, so a child failing its condition is skipped together with
            // its whole subtree.
            collectRtcBaselines(client, rtcStream, pathToSelectedItemVersion,
                selectedSite.contextConfigVersionUri(), selectedPartUri,
                variabilityParameters, baselineStatus, false);
            return rtcStream;
        }
        catch (ProductDefinitionException e)
        {
            // Callers see a MessageBoxException instead of the checked ProductDefinitionException.
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Map the RTC configuration as a collection of ItemVersionResources.
     * Only include the stream and its direct components.
     * Mark baselines PINNED which are pinned and will no longer be kept up-to-date.
     * Exclude products whose variability conditions do not match those of the stream.
     */
    public static RtcStream loadStream(HttpClient client, Site streamSite,
        boolean includeExcluded)
    {
        try
        {
            Uri streamContextItem = streamSite.contextConfigVersionUri();
            ResourceCache cache = new ResourceCache();
            // Passes 0 where the other loader passes 1; the children are fetched one by one inside
            // collectRtcBaselines.
            PdTreeNode streamTreeNode =
                api.getTree(client, streamSite.getPartContext(), 0, Uri.EMPTY_SET, cache);
            ItemVersionResource streamItemVersion =
                (ItemVersionResource)streamTreeNode.getMember();

            String streamUuid = requireStreamUuid(streamItemVersion);
            RtcStream rtcStream = new RtcStream(
                streamUuid,
                streamItemVersion.getTitleString());

            // When the stream node is pinned, every child starts from PINNED, which
            // determineBaselineStatus turns into PARENT_PINNED.
            BaselineStatus baselineStatus =
                (streamTreeNode.getPinMode() == PinMode.UNPINNED) ?
                    null : BaselineStatus.PINNED;

            Set<Uri> childPartUris = streamItemVersion.getPartUris();

            // Null variability parameters make the first collectRtcBaselines call build them from
            // the cache of the level it loads, the stream's direct children, and pass them down
            // unchanged.
            collectRtcBaselines(client, rtcStream, ROOT_PATH, streamContextItem,
                childPartUris,
                null, baselineStatus, includeExcluded);

            return rtcStream;
        }
        catch (ProductDefinitionException e)
        {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /** Recursively collect the RTC baselines in the product tree
     * @param variabilityParameters to use for configuration variables.
     *    If null, set based on the currently selected configurations (resourceCache)
     */
    private static void collectRtcBaselines(
        HttpClient client,
        RtcStream rtcStream,
        String currentPath,
        Uri contextConfigVersionUri,
        Set<Uri> childPartUris,
        ConfigurationVariables variabilityParameters,
        BaselineStatus parentBaselineStatus,
        boolean includeExcluded) throws ProductDefinitionException
    {
        // A fresh cache is made for each level; it feeds the variability parameters only when the
        // caller passed null.
        ResourceCache cache =  new ResourceCache();
        List<PdTreeNode> childItemVersionNodes =
            New.arrayList(childPartUris.size());
        for (Uri partUri: childPartUris)
        {
            PartContext partContext =
                new PartContext(contextConfigVersionUri, partUri);
            PdTreeNode node = api.getTree(client, partContext, 0, Uri.EMPTY_SET, cache);
            // Nodes that do not bind an item version are dropped before any status or condition is
            // checked.
            if (!PdUtil.nodeBindsItemVersion(node))
                continue;
            childItemVersionNodes.add(node);
        }

        if (variabilityParameters == null)
        {
            variabilityParameters =
                    ConfigurationVariables.forAllConfigurationsInCache(cache);
        }
        ConditionFactory conditionFactory =
            ConditionFactory.forDefaultConditionPredicate();

        for (PdTreeNode childItemVersionNode : childItemVersionNodes)
        {
            ItemVersionResource childItemVersion =
                (ItemVersionResource)childItemVersionNode.getMember();

            // Status comes from the parent's status and this node's pin mode, before the
            // variability test can override it.
            BaselineStatus childBaselineStatus = determineBaselineStatus(
                parentBaselineStatus, childItemVersionNode);

            Condition condition = conditionFactory.conditionFromItemVersion(childItemVersion);
            boolean matchesVariabilityExpression =
                variabilityParameters.testCondition(condition);
            // A failed condition replaces any inherited or pinned status, so this child's
            // descendants will get PARENT_VARIABILITY.
            if (!matchesVariabilityExpression)
            {
                childBaselineStatus = BaselineStatus.VARIABILITY;
            }

            // With includeExcluded true, a mismatching child is kept, marked VARIABILITY, and
            // still descended into.
            if (!includeExcluded && !matchesVariabilityExpression)
            {
                log.debug("Stream integration: Skipping "
                    + childItemVersionNode.getTitleString()
                    + ". Does not match all variability rules.");
                continue;
            }

            String streamUuid = (String)childItemVersion.getUserProperty(
                PlePredictates.RTC_STREAM_PREDICATE);
            String componentUuid = (String)childItemVersion.getUserProperty(
                PlePredictates.RTC_COMPONENT_PREDICATE);
            String baselineUuid = (String)childItemVersion.getUserProperty(
                PlePredictates.RTC_BASELINE_PREDICATE);

            // A child bound to an RTC stream of its own is neither added nor descended into.
            if (nonNull(streamUuid))
                continue;

            // Only children carrying both UUIDs become baselines; children without them are still
            // walked so that deeper baselines are found.
            if (nonNull(componentUuid) && nonNull(baselineUuid))
            {
                String baselineName = PdUtil.baselineName(childItemVersion);
                Date creationTime =
                    (Date) childItemVersion.getUserProperty(PlePredictates.RTC_BASELINE_CREATION_TIME);

                RtcComponentBaseline.Builder builder =
                    new RtcComponentBaseline.Builder(
                        componentUuid,
                        PdUtil.title(childItemVersion),
                        baselineUuid,
                        baselineName);

                builder.setPathInProductTree(currentPath);
                builder.setCreationTime(creationTime);

                // Example: a child with its own pin, no inherited status and a matching condition
                // has status PINNED; if it is not immutable the status becomes null. That null is
                // also passed to the recursion, so its children do not inherit PARENT_PINNED.
                if (!matchesVariabilityExpression || childBaselineStatus != null)
                {
                    if (!matchesVariabilityExpression)
                        childBaselineStatus = BaselineStatus.VARIABILITY;
                    else if (childBaselineStatus == BaselineStatus.PINNED)
                    {
                        if (childItemVersion.isImmutable())
                            childBaselineStatus = BaselineStatus.PINNED;
                        else
                            childBaselineStatus = null;
                    }
                    builder.setStatus(childBaselineStatus);
                }

                rtcStream.addComponentBaseline(builder.build());
            }

            Set<Uri> grandChildPartUris = childItemVersion.getPartUris();

            String nextPath = appendTitleToPath(currentPath, childItemVersion);

            // The recursion shares the client, stream, context version and variability parameters;
            // only the path, parts and inherited status change per level.
            collectRtcBaselines(client, rtcStream, nextPath, contextConfigVersionUri, grandChildPartUris,
                variabilityParameters, childBaselineStatus, includeExcluded);
        }
    }

    /** Append the given product's title (with path separators escaped) to the parentPath */
    private static String appendTitleToPath(String parentPath,
        ItemVersionResource childItemVersion)
    {
        String title = PdUtil.title(childItemVersion);
        // Example: for parent "/" and title "A/B" the result is "/A\/B"; a child titled "C" then
        // gets "/A\/B/C".
        String escapedTitle = title.replace(PATH_SEP, "\\" + PATH_SEP);
        // Avoids a doubled separator when the parent is the root path "/".
        if (parentPath.endsWith(PATH_SEP))
            return parentPath + escapedTitle;
        return parentPath + PATH_SEP + escapedTitle;
    }

    private static boolean nonNull(Object o)
    {
        return (o != null) ? true : false;
    }

    /**  propagate baseline status information down the product hierarchy */
    private static BaselineStatus determineBaselineStatus(
        BaselineStatus parentBaselineStatus,
        PdTreeNode childTreeNode)
    {
        // Example: a parent status of PARENT_PINNED gives PARENT_PINNED whatever this node's pin
        // mode; a null parent status with a pinned node gives PINNED; a null parent with an
        // unpinned node gives null.
        boolean pinned= (childTreeNode.getPinMode() != PinMode.UNPINNED);

        // variability takes precedence over pinned
        if (parentBaselineStatus == BaselineStatus.VARIABILITY ||
            parentBaselineStatus == BaselineStatus.PARENT_VARIABILITY)
        {
            return BaselineStatus.PARENT_VARIABILITY;
        }

        // Pinning is inherited only when the parent has no variability status, because the check
        // above returns first.
        if (parentBaselineStatus == BaselineStatus.PARENT_PINNED ||
            parentBaselineStatus == BaselineStatus.PINNED)
        {
            return BaselineStatus.PARENT_PINNED;
        }

        if (pinned)
        {
            return BaselineStatus.PINNED;
        }
        // If neither variability nor pinned encountered
        return null;
    }

    /**
     * Removes all seven RTC link properties from the stream site's item version and saves them
     * with one update call.
     */
    public static void disconnectFromRtc(JazzHttpClient client, Site streamSite)
    {
        // Declared outside the try so the failure message can use the product title if the fetch
        // succeeded and the URI if it did not.
        ItemVersionResource itemVersion = null;
        try
        {
            itemVersion = (ItemVersionResource)api.getResource(client, streamSite.itemVersionUri(), ItemVersionResource.class);

            itemVersion.removeUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE);
            itemVersion.removeUserProperty(PlePredictates.RTC_BASELINE_PREDICATE);
            itemVersion.removeUserProperty(PlePredictates.RTC_BASELINE_CREATION_TIME);
            itemVersion.removeUserProperty(PlePredictates.RTC_STREAM_PREDICATE);
            itemVersion.removeUserProperty(PlePredictates.LAST_RTC_BASELINES_JSON);
            itemVersion.removeUserProperty(PlePredictates.RTC_TITLE_PREDICATE);
            itemVersion.removeUserProperty(PlePredictates.RTC_SERVER);
            api.updateItemVersion(client, streamSite.getPartContext(), itemVersion);
        }
        catch (ProductDefinitionException e)
        {
            final String title = (itemVersion == null) ?
                    streamSite.itemVersionUri().asUriString() : PdUtil.title(itemVersion);
            // The failure is logged as a warning before it is rethrown to the caller.
            log.warn(Messages.getClientString("RtcUtils.productDisconnectFailed", title));
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Fetches the item version and returns it only if it carries an RTC stream UUID; otherwise
     * requireStreamUuid throws MessageBoxException.
     */
    public static ItemVersionResource ensureIsRtcStream(JazzHttpClient client, Uri itemVersionUri)
    {
        try
        {
            ItemVersionResource streamItemVersion =
                (ItemVersionResource)api.getResource(client, itemVersionUri, ItemVersionResource.class);

            // test that the product is valid
            requireStreamUuid(streamItemVersion);

            return streamItemVersion;
        }
        catch (ProductDefinitionException e)
        {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /** Require the item version to be associated with an RTC stream or exception */
    public static String requireStreamUuid(ItemVersionResource streamProduct) throws ProductDefinitionException
    {
        // The property value is cast to String; when it is absent, the error message names the
        // product and carries a user action.
        String streamId = (String)streamProduct.getUserProperty(PlePredictates.RTC_STREAM_PREDICATE);
        if (streamId == null)
        {
            MessageBoxException notStreamException = new MessageBoxException(MessageBoxException.Type.ERROR,
                    Messages.getClientString("RtcUtils.productNotConnected", PdUtil.title(streamProduct)));
            notStreamException.setUserAction(Messages.getClientString("RtcUtils.productNotConnected$useraction"));
            throw notStreamException;

        }
        return streamId;
    }

    /** Verify that there is no existing, active product bound to the RTC stream */
    public static void checkForExistingTipProductConnnectedToRtcStream(
        HttpClient client, ItemVersionResource newStreamProduct, String streamUuid)
    {
        try
        {
            // Single-key query matching item versions whose RTC stream property equals streamUuid.
            Map<Qname, String> queryForStreamId = Collections.singletonMap(
                PlePredictates.RTC_STREAM_PREDICATE, streamUuid);

            ResourceCache cache = new ResourceCache();

            // The results are loaded into the cache, and the loop below reads each item version
            // from that cache.
            Set<Uri> itemVersionsForStream = api.queryItemVersions(client,
                queryForStreamId, -1, cache);

            // check if there are other tip products with the same stream id
            Map<Uri, Uri> branchesToAnyOtherItemVersions = New.hashMap();
            Uri newBranch = newStreamProduct.getBranchUri();

            for (Uri otherItemVersionUri : itemVersionsForStream)
            {
                ItemVersionResource otherItemVersion =
                    cache.getItemVersionResource(otherItemVersionUri);

                // The new product itself and any version on its own branch are skipped; only other
                // branches matter.
                if (otherItemVersion.equals(newStreamProduct))
                    continue;

                Uri otherBranch = otherItemVersion.getBranchUri();

                if (newBranch.equals(otherBranch))
                    continue;

                // Keyed by branch so each other branch is checked once; a later version on the
                // same branch replaces the earlier one, and either one leads to the same tip.
                branchesToAnyOtherItemVersions.put(otherBranch, otherItemVersionUri);
            }

            for (Uri otherItemVersionUri : branchesToAnyOtherItemVersions.values())
            {
                // A branch counts only if its current tip still carries the same stream UUID; an
                // older version of that branch linked to it is not enough.
                Uri otherTipUri = api.getTipItemVersionUri(client, otherItemVersionUri);
                ItemVersionResource otherTip = (ItemVersionResource)
                    api.getResource(client, otherTipUri, ItemVersionResource.class);
                Object otherStreamUuid = otherTip.getUserProperty(
                    PlePredictates.RTC_STREAM_PREDICATE);

                if (streamUuid.equals(otherStreamUuid))
                {
                    // The warning names the new product, and its user action points to the other
                    // tip's frontside URI.
                    throw new MessageBoxException(MessageBoxException.Type.WARNING,
                        Messages.getClientString("RtcUtils.StreamInUse",
                            PdUtil.title(newStreamProduct)))
                    .setExplanation(Messages.getClientString("RtcUtils.StreamInUse$explanation"))
                    .setUserAction(Messages.getClientString("RtcUtils.StreamInUse$useraction",
                        otherTip.getFrontsideUri()));
                }
            }
        }
        catch (ProductDefinitionException e)
        {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }


    /**
     * Each array element is cast to JSONObject and parsed in array order.
     */
    static List<RtcComponentBaseline> parseRtcBaselines(JSONArray array)
    {
        List<RtcComponentBaseline> rtcComponentBaselines = New.arrayList(array.size());

        for (Object o : array)
        {
            RtcComponentBaseline rtcBaseline = RtcComponentBaseline.fromJson((JSONObject)o);
            rtcComponentBaselines.add(rtcBaseline);
        }

        return rtcComponentBaselines;
    }
}
