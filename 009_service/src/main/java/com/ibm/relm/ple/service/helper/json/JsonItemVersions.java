/*
 * Builds the JSON objects the service returns for product-definition tree nodes, resource
 * versions, search hits and artifact links. Most public converters go through
 * treeNodeAsJsonItemNoChildren or resourceVersionAsJsonItemNoChildren. Those either mark a missing
 * version as an emptyPart or fill shared fields through addCommonProperties, which adds creator,
 * dimension, favorite, RTC and optional user properties. Children appear in two forms: a boolean
 * "children" flag saying a node can be expanded, or an array of child nodes and links. Tree-node
 * lists and child arrays are sorted with the thread-locale comparator, while search hits and plain
 * resource-version lists keep their input order. Apart from the injected helpers held in final
 * fields, the class keeps no state between calls.
 */
package com.ibm.relm.ple.service.helper.json;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.ple.service.dimensions.DimensionHelper;
import com.ibm.relm.ple.service.dimensions.ProductLocalDimensionItemTitleCache;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.FavoritesHelper;
import com.ibm.relm.ple.service.helper.LinkHelper;
import com.ibm.relm.ple.service.helper.LinkRewriter;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.helper.PropertyHelper;
import com.ibm.relm.ple.service.helper.search.SearchHit;
import com.ibm.relm.ple.service.rtc.RtcSettingsService;
import com.ibm.relm.ple.service.rtc.RtcUris;
import com.ibm.relm.ple.service.rtc.variability.config.ConfigFormatter;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.UserResource;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.internal.AbstractPdRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.log4j.Logger;

public class JsonItemVersions
{
  private static final Logger log = Logger.getLogger(JsonItemVersions.class);

  /**
   * Used only for config versions, to set "isFavorite" in addFavoriteInfo.
   */
  private final FavoritesHelper favoritesHelper;
  /**
   * Supplies the user-defined properties copied into items when USER_AND_SYSTEM is requested, and
   * always by itemVersionAsJsonItemNoChildren.
   */
  private final PropertyHelper propertyHelper;
  /**
   * Turns artifact URIs into the "oslcUri" and "oslcConceptUri" values of link items.
   */
  private final LinkRewriter linkRewriter;
  private final LinkHelper linkHelper;
  /**
   * Supplies the title cache that addDimensionInfo uses to label product-local dimension values.
   */
  private final BranchHelper branchHelper;

  /**
   * Chooses whether user-defined properties are added on top of the fixed system fields built by
   * addCommonProperties.
   */
  public static enum IncludeProperties
  {
    SYSTEM_ONLY,
    USER_AND_SYSTEM;
    
    /**
     * Boolean.parseBoolean yields true only for the text "true" in any letter case, so a missing,
     * empty or other parameter value selects SYSTEM_ONLY.
     */
    public static IncludeProperties fromRequest(HttpRequest request)
    {
      boolean includeUserProperties = Boolean.parseBoolean(RmpsFrontService.getOptionalParameter(request, "includeUserProperties"));
      return includeUserProperties ? USER_AND_SYSTEM : SYSTEM_ONLY;
    }
  }

  public JsonItemVersions(FavoritesHelper favoritesHelper,
                          PropertyHelper propertyHelper,
                          LinkRewriter linkRewriter,
                          LinkHelper linkHelper,
                          BranchHelper branchHelper)
  {
    this.favoritesHelper = favoritesHelper;
    this.propertyHelper = propertyHelper;
    this.linkRewriter = linkRewriter;
    this.linkHelper = linkHelper;
    this.branchHelper = branchHelper;
  }
  
  /**
   * Each hit becomes a system-only item with no children, plus the hit's match summary under
   * "hitSummary". The result keeps the order of the hit list.
   */
  public JSONArray searchHitsAsJsonItems(List<SearchHit> itemVersions, ResourceCache cache) throws ProductDefinitionException
  {
    JSONArray jsonItems = new JSONArray(itemVersions.size());

    for(SearchHit hit : itemVersions)
    {
      AbstractVersionedResource itemVersion = hit.getResourceVersion();
      JSONObject jsonHit = resourceVersionAsJsonItemNoChildren(itemVersion, IncludeProperties.SYSTEM_ONLY, cache);
      jsonHit.put("hitSummary", hit.getMatchSummary());
      jsonItems.add(jsonHit);
    }

    return jsonItems;
  }
  
  /**
   * Null members are skipped instead of producing emptyPart items. Each remaining node gets a
   * children flag, and the array is sorted by the thread-locale comparator, not by the locale
   * argument.
   */
  public JSONArray namedMembersAsJsonRefsWithChildrenFlag(Collection<? extends PdTreeNode> members, Locale locale, ResourceCache cache) throws ProductDefinitionException
  {
    JSONArray treeNodes = new JSONArray();

    for(PdTreeNode member : members)
    {
      if (member == null)
      {
        continue;
      }
      JSONObject nodeWithChildrenFlag = treeNodeAsJsonItemWithChildrenFlag(member, IncludeProperties.SYSTEM_ONLY, cache);
      treeNodes.add(nodeWithChildrenFlag);
    }

    Collections.sort(treeNodes, JsonItemComparator.forThreadLocale());

    return treeNodes;
  }

  /**
   * Unlike the other converters, this one adds only "pathSegment" and the user properties, with no
   * uri, name or type.
   */
  @Deprecated
  public JSONObject itemVersionAsJsonItemNoChildren(PartResource part, ItemVersionResource boundItemVersion, ResourceCache cache) throws ProductDefinitionException
  {
    JSONObject item = new JSONObject();

    // A part that has no bound version yields an empty object, so callers get {} instead of an
    // exception.
    if (boundItemVersion == null)
    {
      /*
       * This is a problem when a part cannot be bound to any item version because no matching version exists
       */
      return item;
    }

    // A non-null part wins here, so the segment is the part's equivalence id. Without a part, the
    // last URI component of the version is used.
    item.put("pathSegment", pathSegment(part, boundItemVersion));
    addUserProperties(item, boundItemVersion);

    return item;
  }

  /**
   * Turns a URL into a compact tree id from its MD5 digest. Each of the 16 digest bytes is shifted
   * by 128 into 0..255 and written as unpadded hex, so each byte adds one or two characters. For
   * example, byte 0 gives 128 and "80", and byte -1 gives 127 and "7f".
   */
  private static String digestUrl(String url)
  {
    try
    {
      final MessageDigest digest = MessageDigest.getInstance("MD5");
      final byte[] bytes = digest.digest(url.getBytes("utf-8"));
      
      final StringBuffer buf = new StringBuffer();
      
      for (byte b : bytes)
      {
        // Adding 128 avoids the sign extension that Integer.toHexString would give a negative
        // byte, which would print as eight characters such as "ffffffff".
        int positiveByte = b + 128;
        buf.append(Integer.toHexString(positiveByte));
      }
      
      return buf.toString();
    }
    catch (Exception e)
    {     
      log.debug("The URL could not be converted to a digest for use as tree ID.,", e);
      return url;
    }
  }

  /**
   * Keeps the order of the given links and does not sort them.
   */
  public JSONArray linksAsJsonItems(Collection<? extends ArtifactLink> links)
  {
    JSONArray jsonLinks = new JSONArray(links.size());

    for(ArtifactLink link : links)
    {
      jsonLinks.add(linkAsJsonItem(link));
    }

    return jsonLinks;
  }

  /**
   * Builds a full link item. For a DOORS baseline, the path segment is digested from the private
   * baseline URI instead of the artifact URI. That way, links to one artifact through different
   * baselines get different tree ids.
   */
  public JSONObject linkAsJsonItem(ArtifactLink link)
  {
    JSONObject item = new JSONObject();

    Uri artifactUri = link.getArtifactUri();
    Uri uniqueUri = (link.isDoorsBaseline()) ? link.getPrivateBaseline() : artifactUri;
    String digestedUniqueUri = pathSegmentForArtifactLink(uniqueUri);

    item.put("pathSegment", digestedUniqueUri);
    String title = link.getTitleString();
    // Falls back to the artifact URI as the display name when the link has no title.
    item.put("name", (title != null) ? title : artifactUri.asUriString());

    if (link.getDescription() != null)
    {
      item.put("description", link.getDescriptionString());
    }

    item.put("type", "link");
    item.put("uri", artifactUri.asUriString());

    Uri conceptUri = link.getArtifactConceptUri();
    if (conceptUri == null)
    {
      // conceptUri may be undefined for imported/unknown links
      conceptUri = link.getArtifactUri();
    }

    String conceptUriString = (conceptUri == null) ? null : conceptUri.asUriString();
    item.put("conceptUri", conceptUriString);

    if (link.isDoorsBaseline())
    {
      item.put("isDoorsBaseline", true);
      item.put("privateBaseline", link.getPrivateBaseline().asUriString());
    }

    String oslcUri = this.linkRewriter.rewrite(artifactUri.asUriString());
    item.put("oslcUri", oslcUri);

    // May receive null when the link has neither a concept URI nor an artifact URI, and in that
    // case it passes whatever the rewriter returns for null.
    String oslcConceptUri = linkRewriter.rewrite(conceptUriString);
    item.put("oslcConceptUri", oslcConceptUri);

    return item;
  }

  /**
   * Builds a minimal link item when only the artifact URI is known. Every URI field, and the name,
   * come from that one URI, and "link" holds it as well.
   */
  public JSONObject linkAsJsonStub(Uri artifactUri)
  {
    JSONObject item = new JSONObject();

      String pathSegment = pathSegmentForArtifactLink(artifactUri);
      item.put("pathSegment", pathSegment);
      item.put("link", artifactUri.asUriString());
    item.put("name", artifactUri.asUriString());
    item.put("type", "link");

    item.put("uri", artifactUri.asUriString());
    item.put("conceptUri", artifactUri.asUriString());

    String oslcUri = this.linkRewriter.rewrite(artifactUri.asUriString());
    item.put("oslcUri", oslcUri);

    String oslcConceptUri = linkRewriter.rewrite(artifactUri.asUriString());
    item.put("oslcConceptUri", oslcConceptUri);

    return item;
  }

  /**
   * Each node gets a boolean children flag instead of its child list, and the array is then sorted
   * by the thread-locale comparator.
   */
  public JSONArray treeNodesAsJsonItemsWithChildrenFlags(List<PdTreeNode> treeNodes, IncludeProperties includeProperties, ResourceCache cache) throws ProductDefinitionException
  {
    JSONArray jsonItems = new JSONArray(treeNodes.size());

    for(PdTreeNode treeNode : treeNodes)
    {
      jsonItems.add(treeNodeAsJsonItemWithChildrenFlag(treeNode, includeProperties, cache));
    }
    
    Collections.sort(jsonItems, JsonItemComparator.forThreadLocale());

    return jsonItems;
  }

  /**
   * Same as the method above, but without the children flag. Each item has only the node's own
   * fields.
   */
  public JSONArray treeNodesAsJsonItemsNoChildren(List<PdTreeNode> treeNodes, IncludeProperties includeProperties, ResourceCache cache) throws ProductDefinitionException
  {
    JSONArray jsonItems = new JSONArray(treeNodes.size());

    for(PdTreeNode treeNode : treeNodes)
    {
      jsonItems.add(treeNodeAsJsonItemNoChildren(treeNode, includeProperties, cache));
    }

    Collections.sort(jsonItems, JsonItemComparator.forThreadLocale());

    return jsonItems;
  }

  /**
   * Builds the node's own fields. The path segment, pin mode and context config and part URIs come
   * from the tree node; everything else comes from its bound member version, if there is one.
   */
  public JSONObject treeNodeAsJsonItemNoChildren(PdTreeNode treeNode, IncludeProperties includeUserProperties, ResourceCache cache) throws ProductDefinitionException
  {
    AbstractVersionedResource resourceVersion = treeNode.getMember();

    JSONObject jsonItem = new JSONObject();
    jsonItem.put("pathSegment", pathSegment(treeNode));
    
    // Unpinned nodes get null here, so "pinnedMode" is left out instead of being set to null.
    String pinnedModeString = pinnedModeString(treeNode.getPinMode());
    if (pinnedModeString != null)
    {
      jsonItem.put("pinnedMode", pinnedModeString);
    }
    
    ConfigurationVersionResource contextConfigVersion = treeNode.getConfigurationVersion();
    if (contextConfigVersion != null)
    {
      jsonItem.put("contextConfigVersionUri", contextConfigVersion.getFrontsideUri().asUriString());
    }
    
    Uri partUri = treeNode.getPartUri();
    if (partUri != null)
    {
      jsonItem.put("contextPartUri", partUri.asUriString());
    }

    // A node whose part is not bound to any version has no member. It is named by the tree node's
    // title and typed emptyPart.
    if (resourceVersion == null)
    {
      // Dangling part without a bound resource version.

      jsonItem.put("name", treeNode.getTitleString());

      boolean isPartForConfigVersion = treeNode.isBindingForConfigurationVersion();

      // The flag is written only when true, so clients must treat a missing key as false.
      if (isPartForConfigVersion)
      {
        jsonItem.put("isPartForConfigVersion", isPartForConfigVersion);
      }
      
      addEmptyPartProperties(jsonItem);
    }
    else
    {
      addCommonProperties(jsonItem, resourceVersion, includeUserProperties, cache);
    }

    return jsonItem;
  }

  /**
   * Any constant not listed, including the unpinned mode, maps to null. A null pinMode throws
   * NullPointerException, because switching on a null enum does.
   */
  private static String pinnedModeString(PinMode pinnedMode)
  {
    switch (pinnedMode)
    {
      case VERSION_PINNED:
        return "versionPinned";
      case BRANCH_PINNED:
        return "branchPinned";
      case BRANCH_PINNED_WHILE_MUTABLE:
        return "branchPinnedWhileMutable";
      default:
        // unpinned
        return null;
    }
  }

  /** Adds the properties of an empty part to a JSON item */
  private void addEmptyPartProperties(JSONObject jsonItem)
  {
    // The "uri" key is present with a null value, not left out, so clients can rely on the key
    // existing.
    jsonItem.put("uri", null);
    jsonItem.put("type", "emptyPart");
  }

  /**
   * A null version produces an emptyPart item instead of an exception. This lets list converters
   * pass null entries through.
   */
  public JSONObject resourceVersionAsJsonItemNoChildren(AbstractVersionedResource resourceVersion, IncludeProperties includeProperties, ResourceCache cache) throws ProductDefinitionException
  {
    JSONObject jsonItem = new JSONObject();

    if (resourceVersion == null)
    {
      addEmptyPartProperties(jsonItem);
    }
    else
    {
      addCommonProperties(jsonItem, resourceVersion, includeProperties, cache);
    }

    return jsonItem;
  }

  /**
   * Unlike treeNodeAsJsonItemWithDirectChildren, "children" is set even when there are no links,
   * and it holds only links in the order linkHelper returns them.
   */
  public JSONObject resourceVersionAsJsonItemWithLinks(AbstractVersionedResource resourceVersion, IncludeProperties includeProperties, ResourceCache cache) throws ProductDefinitionException
  {
    JSONObject jsonItem = resourceVersionAsJsonItemNoChildren(resourceVersion, includeProperties, cache);
    JSONArray jsonLinks = new JSONArray();

    List<ArtifactLink> links = linkHelper.getSortedLinks(resourceVersion);
    jsonLinks.addAll(linksAsJsonItems(links));
    jsonItem.put("children", jsonLinks);
    return jsonItem;
  }

  /**
   * Keeps input order, and each null entry becomes an emptyPart item.
   */
  public JSONArray resourceVersionsAsJsonItemsNoChildren(Collection<? extends AbstractVersionedResource> resourceVersions, IncludeProperties includeProperties, ResourceCache cache) throws ProductDefinitionException
  {
    JSONArray jsonItems = new JSONArray(resourceVersions.size());

    for(AbstractVersionedResource resourceVersion : resourceVersions)
    {
      jsonItems.add(resourceVersionAsJsonItemNoChildren(resourceVersion, includeProperties, cache));
    }

    return jsonItems;
  }

  /**
   * Short representation: {@code { pathSegment: "id" }}
   */
  public JSONObject partAsPathSegmentItem(PartResource part)
  {
    try
    {
    JSONObject jsonItem = new JSONObject();
    jsonItem.put("pathSegment", pathSegment(part, null));
      return jsonItem;
    }
    catch (ProductDefinitionException e)
    {
      // The checked product-definition exception is rethrown in the form the front end shows as a
      // message box, so this method declares no checked exception.
      throw ExceptionMap.asMessageBoxException(e);
  }
  }

  /**
   * If part is non-null its equivalence id is used; otherwise the last component of the config
   * version's URI is used.
   */
  public JSONObject configVersionAsPathSegmentItem(PartResource part, ConfigurationVersionResource configVersion)
  {
    try
    {
      JSONObject jsonItem = new JSONObject();
      jsonItem.put("pathSegment", pathSegment(part, configVersion));
      return jsonItem;
    }
    catch (ProductDefinitionException e)
    {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  /**
   * Fills the fields shared by every bound version, then branches on type. Config versions get
   * "configVersion", favorite, baseline-name and patch fields. Any other version is cast to
   * ItemVersionResource and gets "product", RTC and import fields. A different subclass would fail
   * the cast with ClassCastException.
   */
  private void addCommonProperties(JSONObject jsonItem, AbstractVersionedResource resourceVersion, IncludeProperties includeProperties, ResourceCache cache) throws ProductDefinitionException
  {
    jsonItem.put("uri", uri(resourceVersion));
    jsonItem.put("conceptUri", resourceVersion.getConceptUri().asUriString());
    jsonItem.put("name", resourceVersion.getTitleString());
    jsonItem.put("createdMillis", resourceVersion.getCreated().getTime());
    jsonItem.put("modifiedMillis", resourceVersion.getModified().getTime());
    jsonItem.put("isImmutable", resourceVersion.isImmutable());
    jsonItem.put("version", resourceVersion.getVersionId());
    jsonItem.put("etag", resourceVersion.getEtag());


    // Adds nothing when cache is null, so callers can skip creator lookups by passing null.
    addCreatorInfo(jsonItem, resourceVersion, cache);
 
    // Failures inside addDimensionInfo are logged and swallowed, so a dimension problem never
    // stops the rest of the item from being built.
    addDimensionInfo(jsonItem, resourceVersion, includeProperties);

    boolean isConfigVersion = resourceVersion instanceof ConfigurationVersionResource;

    if (isConfigVersion)
    {
      ConfigurationVersionResource configVersion = (ConfigurationVersionResource) resourceVersion;
            
      jsonItem.put("type", "configVersion");

      addFavoriteInfo(jsonItem, resourceVersion);

      if (configVersion.getBaselineName() != null)
      {
        jsonItem.put("baselineName", configVersion.getBaselineName());
      }

      if (configVersion.isPatch())
      {
        jsonItem.put("isPatch", true);
      }
    }
    else
    {
      ItemVersionResource itemVersion = (ItemVersionResource) resourceVersion;

      jsonItem.put("type", "product");

      addRtcInfo(jsonItem, itemVersion, cache);

      boolean isImported = itemVersion.isImported();

      if (isImported)
      {
        jsonItem.put("isImported", true);
      }
    }

    // User properties are added last, keyed by their URI strings.
    if (includeProperties == IncludeProperties.USER_AND_SYSTEM)
    {
      addUserProperties(jsonItem, resourceVersion);
    }
  }

  /**
   * Expands one level. Child tree nodes get children flags, and the member's links are appended.
   * Both kinds are then sorted together by the thread-locale comparator.
   */
  public JSONObject treeNodeAsJsonItemWithDirectChildren(PdTreeNode treeNode, IncludeProperties includeProperties, ResourceCache cache) throws ProductDefinitionException
  {
    JSONObject jsonItem = treeNodeAsJsonItemNoChildren(treeNode, includeProperties, cache);
    JSONArray jsonChildren = new JSONArray();

    Set<? extends PdTreeNode> children = treeNode.getChildren();

    for(PdTreeNode childTreeNode : children)
    {
      JSONObject jsonChild = treeNodeAsJsonItemWithChildrenFlag(childTreeNode, includeProperties, cache);
      jsonChildren.add(jsonChild);
    }

    AbstractVersionedResource resourceVersion = treeNode.getMember();

    if (resourceVersion != null)
    {
      List<ArtifactLink> links = linkHelper.getSortedLinks(resourceVersion);
      jsonChildren.addAll(linksAsJsonItems(links));
    }
    
    // The "children" key is left out when the node has no child nodes and no links.
    if (!jsonChildren.isEmpty())
    {
      jsonItem.put("children", jsonChildren);
    }
    
    // The array is sorted after it has been attached to the item, and the item is returned with
    // these sorted children.
    Collections.sort(jsonChildren, JsonItemComparator.forThreadLocale());

    return jsonItem;
  }

  /**
   * Each user property becomes a top-level key named by its property URI string, with the
   * property's string value.
   */
  private void addUserProperties(JSONObject jsonItem, AbstractVersionedResource resourceVersion) throws ProductDefinitionException
  {
    Map<Uri, String> userProperties = propertyHelper.getUserProperties(resourceVersion);

    for (Map.Entry<Uri, String> entry : userProperties.entrySet())
    {
      jsonItem.put(entry.getKey().toString(), entry.getValue());
    }
  }

  /**
   * The flag is true when the member has any artifact links or part URIs. Otherwise the key is
   * absent, never false. Dangling parts never get the flag.
   */
  public JSONObject treeNodeAsJsonItemWithChildrenFlag(PdTreeNode node,
                                                                 IncludeProperties includeProperties,
                                                                 ResourceCache cache)
    throws ProductDefinitionException
  {
    JSONObject jsonItem = treeNodeAsJsonItemNoChildren(node, includeProperties, cache);

    AbstractVersionedResource resourceVersion = node.getMember();

    if (resourceVersion != null)
    {
      boolean hasLinks = !resourceVersion.getArtifactLinks().isEmpty();
      boolean hasChildItemVersions = !resourceVersion.getPartUris().isEmpty();

      if (hasLinks || hasChildItemVersions)
      {
        jsonItem.put("children", true);
      }
    }

    return jsonItem;
  }

  /**
   * Adds branch data. Item versions get "branchUri". If the version has any branch dimensions, it
   * also gets a compact branch name and a dimension array with product-local titles fetched over
   * the shared HTTP client.
   */
  private void addDimensionInfo(JSONObject jsonItem, AbstractVersionedResource resourceVersion, IncludeProperties includeProperties)
  {
    try
    {
      if (resourceVersion instanceof ItemVersionResource)
      {
        jsonItem.put("branchUri", ((ItemVersionResource) resourceVersion).getBranchUri().toString());
      }

      List<VvcDimensionEnumerationValuePair> dimensions = BranchHelper.getSortedBranchDimensions(resourceVersion);

      JazzHttpClient client = RELMConfig.sharedHttpClient();
      
      // Titles are looked up before the empty check, so even a version without dimensions makes
      // this cache call.
      Map<Uri, ProductLocalDimensionItemTitleCache.LocalDimensionTitle> itemTitles = 
        branchHelper.productLocalDimensionItemTitleCache().getTitlesForProductLocalDimension(client, dimensions);
      
      if (!dimensions.isEmpty())
      {
        jsonItem.put("branchName", BranchHelper.formatCompactBranchName(resourceVersion));
        jsonItem.put("branchDimensions", DimensionHelper.asJsonDimensions(resourceVersion, dimensions, itemTitles));
      }
    }
    catch (Exception e)
    {
      log.error("Failed to add dimension information to node for " + PdUtil.title(resourceVersion), e);
    }
  }

  /**
   * Tests for and adds the properties from the Rational Team Concert integration.
   */
  private static void addRtcInfo(JSONObject jsonItem, ItemVersionResource itemVersion, ResourceCache cache)
  {
    // When the prototype flag is on, the fake configuration values stored as user properties are
    // copied under their property-URI keys.
    if (RtcSettingsService.prototype50)
    {
      try
      {
        String fakeConfiguration = (String) itemVersion.getUserProperty(new Uri("http://jazz.net/ns/vvc#configuration_fake"));
        if (fakeConfiguration != null)
        {
          jsonItem.put("http://jazz.net/ns/vvc#configuration_fake", fakeConfiguration);
        }
        
        String fakeGlobalConfiguration = (String) itemVersion.getUserProperty(new Uri("http://jazz.net/ns/vvc#configuration_fake_global"));
        if (fakeGlobalConfiguration != null)
        {
          jsonItem.put("http://jazz.net/ns/vvc#configuration_fake_global", fakeGlobalConfiguration);
        }
      }
      catch (ProductDefinitionException e)
      {
        // An error here returns at once, so the regular RTC fields below are skipped for this item
        // as well.
        log.warn(e.getMessage(), e);
       
        return;
      }      
    }
    
    if (!RtcUris.isRtcIntegrationEnabled())
    {
      return;
    }

    // Copies each RTC-related user property that is present. An exception part-way through keeps
    // the fields already written and drops the rest.
    try
    {
      String configurationVariables = (String) itemVersion.getUserProperty(PlePredictates.CONDITION_VARIABLES_PREDICATE);

      if (configurationVariables != null)
      {
        jsonItem.put("conditionVariables", configurationVariables);
        // The HTML form is rendered from the same condition-variable text for direct display.
        jsonItem.put("conditionVariablesHtml", ConfigFormatter.configAsHtml(configurationVariables));
      }
      
      String stream = (String) itemVersion.getUserProperty(PlePredictates.RTC_STREAM_PREDICATE);

      if (stream != null)
      {
        jsonItem.put("rtcStream", stream);
      }

      String rtcTitle = (String) itemVersion.getUserProperty(PlePredictates.RTC_TITLE_PREDICATE);
      if (rtcTitle != null)
      {
        jsonItem.put("rtcTitle", rtcTitle);
      }

      String component = (String) itemVersion.getUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE);
      if (component != null)
      {
        jsonItem.put("rtcComponent", component);
      }

      String baseline = (String) itemVersion.getUserProperty(PlePredictates.RTC_BASELINE_PREDICATE);
      if (baseline != null)
      {
        jsonItem.put("rtcBaseline", baseline);
      }

      Date baselineCreationTime = (Date) itemVersion.getUserProperty(PlePredictates.RTC_BASELINE_CREATION_TIME);
      if (baselineCreationTime != null)
      {
        jsonItem.put("rtcBaselineCreationTime", baselineCreationTime.getTime());
      }

      String baselineName = (String) itemVersion.getUserProperty(PlePredictates.RTC_BASELINE_NAME);
      if (baselineName != null)
      {
        jsonItem.put("rtcBaselineName", baselineName);
      }
      else
      {
        // the RTC adapter did not find the baseline name.
        jsonItem.put("rtcBaselineName", baseline);
      }
      
      String origRtcStream = (String) itemVersion.getUserProperty(PlePredictates.ORIGINAL_RTC_STREAM);
      if (origRtcStream != null)
      {
        jsonItem.put("originalRtcStream", origRtcStream);
      }

      String origRtcStreamName = (String) itemVersion.getUserProperty(PlePredictates.ORIGINAL_RTC_STREAM_NAME);
      if (origRtcStreamName != null)
      {
        jsonItem.put("originalRtcStreamName", origRtcStreamName);
      }
      
      String condition = (String) itemVersion.getUserProperty(PlePredictates.CONDITION_PREDICATE);
      if (condition != null)
      {
        jsonItem.put("condition", condition);
      }
      
      Uri rtcServer = RtcUris.rtcServerForProduct(itemVersion);
      if (rtcServer != null)
      {
        jsonItem.put("rtcServer", rtcServer.asUriString());
        
        // The server is shown by its friend title when a friend entry matches the server URI and
        // has a title; otherwise by the URI itself.
        IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(rtcServer.asUriString());
        String name = rtcServer.asUriString();
        
        if (friend != null)
        {
          if (friend.getTitle() != null)
          {
            name = friend.getTitle();
          }
        }
        jsonItem.put("rtcServerName", name);
      }

    }
    catch (ProductDefinitionException e)
    {
      log.warn(e.getMessage(), e);
    }
  }

  /**
   * Records who created the version. Config versions, and item versions marked explicitly updated,
   * use their own creator. Other item versions, treated as imported, take the user from the last
   * cached audit entry and set isIndirectlyCreated to true. If the user cannot be resolved in the
   * cache, no creator fields are written.
   */
  private void addCreatorInfo(JSONObject jsonItem, AbstractVersionedResource resourceVersion, ResourceCache cache) throws ProductDefinitionException
  {
    if (cache == null)
    {
      return;
    }

    Uri creator = null;

    creator = resourceVersion.getCreator();

     // Import may or may not have run on this item version
    ItemVersionResource maybeItemVersion = (resourceVersion instanceof ItemVersionResource) ? (ItemVersionResource) resourceVersion : null;
    
    // True for every config version, since only item versions can carry the import state.
    boolean isMaybeItemVersionNullOrExplicitlyUpdated = (maybeItemVersion == null) || maybeItemVersion.isExplicitlyUpdated();
    
    if (isMaybeItemVersionNullOrExplicitlyUpdated)
    {
      UserResource creatorInfo = cache.getUserResource(creator);

      if (creatorInfo != null)
      {
        jsonItem.put("creatorName", creatorInfo.getUserName());
        jsonItem.put("isIndirectlyCreated", false);
      }
    }
    else if (maybeItemVersion != null)
    {
      // if we imported the product then gather the creator from the last audit record
      // this will reflect the real creator of the product from the backend

      // The audits are cached on the product resource on import
      List<AuditEntry> audit = maybeItemVersion.getCachedAuditEntries();
      int auditLength = audit.size();

      // With no cached audit entries there is no creator to report, so the item gets no creator
      // fields.
      if (auditLength < 1) {
        return;
      }
      
      // the last audit in the stack is create
      Uri auditCreator = audit.get(auditLength -1).getUser();
      
      if (auditCreator != null)
      {
        UserResource auditCreatorInfo = cache.getUserResource(auditCreator);

        if (auditCreatorInfo != null)
        {
          jsonItem.put("creatorName", auditCreatorInfo.getUserName());
          jsonItem.put("isIndirectlyCreated", true);
        }
      }
    }
  }

  private void addFavoriteInfo(JSONObject jsonItem, AbstractVersionedResource resourceVersion) throws ProductDefinitionException
  {
    // Only exact matches count, as the helper's name says, and the result is always written as a
    // boolean.
    boolean isExactFavorite = favoritesHelper.isExactFavorite(resourceVersion);
    log.trace(String.format("Is %s (%s) a favorite? %s", PdUtil.title(resourceVersion), resourceVersion.getFrontsideUri(), isExactFavorite));
    jsonItem.put("isFavorite", isExactFavorite);
  }

  /**
   * Passes fake configuration values down the tree. A child inherits its parent's own value first,
   * then the parent's global value, then the parent's inherited value. If the parent has none of
   * these, the child's inherited key is set to null.
   */
  void addCachedProperties(JSONObject jsonItem, JSONObject jsonParent)
  {
    if (RtcSettingsService.prototype50)
    {
      if (jsonParent.containsKey("http://jazz.net/ns/vvc#configuration_fake"))
      {
        jsonItem.put("http://jazz.net/ns/vvc#configuration_fake_inherited", jsonParent.get("http://jazz.net/ns/vvc#configuration_fake"));
      }
      else if (jsonParent.containsKey("http://jazz.net/ns/vvc#configuration_fake_global"))
      {
        jsonItem.put("http://jazz.net/ns/vvc#configuration_fake_inherited", jsonParent.get("http://jazz.net/ns/vvc#configuration_fake_global"));
      }
      else
      {
        jsonItem.put("http://jazz.net/ns/vvc#configuration_fake_inherited", jsonParent.get("http://jazz.net/ns/vvc#configuration_fake_inherited"));
      }
    }
  }

  private static String uri(AbstractPdRdfResource resource)
  {
    String asUriString = resource.getFrontsideUri().asUriString();
    return asUriString;
  }

  /**
   * Returns the text after the last slash. For ".../resource/abc" that is "abc", and a URI with no
   * slash is returned whole, because lastIndexOf gives -1.
   */
  private static String lastUriComponent(Uri uri)
  {
    String uriString = uri.asUriString();
    int lastSlash = uriString.lastIndexOf('/');
    return uriString.substring(lastSlash + 1);
  }

  /**
   * Path segment (part selector) of an item version resource.
   *
   * @throws ProductDefinitionException  if the part or item version hasn't been read, or doesn't exist
   */
  public String pathSegment(PartResource part, AbstractVersionedResource resourceVersion) throws ProductDefinitionException
  {
    // With both arguments null this throws NullPointerException.
    if (part != null)
    {
      return part.getEquivalenceId();
    }
    else
    {
      // Without a part, use the last component of the resource version URI.
      return lastUriComponent(resourceVersion.getFrontsideUri());
    }
  }

  /**
   * Path segment (part selector) of a top-level configuration version resource.
   */
  public String pathSegmentForTopLevelConfigVersionUri(Uri topLevelConfigVersionUri)
  {
    return lastUriComponent(topLevelConfigVersionUri);
  }

  /**
   * Artifact links are identified by a digest of their URI instead of a URI component, so any URI
   * maps to a short hex id.
   */
  public String pathSegmentForArtifactLink(Uri artifactLinkUri)
  {
      return digestUrl(artifactLinkUri.asUriString());
  }

  /**
   * Path segment (part selector) of a tree node.
   */
  public String pathSegment(PdTreeNode treeNode) throws ProductDefinitionException
  {
    // Part-bound nodes use the part's equivalence id. Only the root, which has no part, falls back
    // to the last URI component of its configuration version.
    String equivId = treeNode.getPartEquivalenceId();

    if (equivId != null)
    {
      return equivId;
    }
    else
    {
      AbstractVersionedResource configVersion = treeNode.getMember();
      if (configVersion == null)
      {
        // Should not happen (what would be the part title?)
        throw new AssertionError("expected a non-null root configuration");
      }
      assert configVersion instanceof ConfigurationVersionResource;
      return lastUriComponent(configVersion.getFrontsideUri());
    }
  }

  /**
   * Splits a Branch-based (ItemVersion) tree ID into a branch URI and item URI.
   *
   * @param treeId  treeNodeId from an engineering tree in the JSON object in the model
   * @return  the <em>{branch URI, item URI}</em> pair corresponding to the tree ID parameter
   */
  public static List<Uri> splitBranchTreeId(String treeId)
  {
    // The item id is the text before the first '#'. For "abc#def", the branch URI ends in
    // "resource/abc#def" and the item URI ends in "resource/abc". An id without '#' yields two
    // equal URIs.
    String itemFragment = treeId.split("#")[0];
    String frontUrl = RELMConfig.getInstance().getRmpsFrontSideUrl();
    String branchUri = frontUrl + "/productdef/resource/" + treeId;
    String itemUri = frontUrl + "/productdef/resource/" + itemFragment;

    return Arrays.asList(new Uri(branchUri), new Uri(itemUri));
  }
}
