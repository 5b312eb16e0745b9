/*
 * Helpers for product definition resources: reading titles, baseline names and RTC markers,
 * choosing icon URLs, classifying URIs by their trailing segment, and fetching resources through
 * the injected API with its errors turned into message box exceptions. The static helpers work on
 * resources that are already loaded or on plain URIs, and only the instance methods getResource
 * and getBranchUriIfTip call the API. title, isRtcStream and isRtcComponent fall back to an empty
 * string or false when the resource can't answer.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractPdRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Utility methods for product definition resources; the instance methods
 * use an injected ProductDefinitionApi.
 */
public class PdUtil {
  private static final Logger log = Logger.getLogger(PdUtil.class);

  /**
   * A named null for ResourceCache arguments; getItemVersions reads from its cache, so it can
   * accept this value only with an empty URI collection.
   */
  public static final ResourceCache NO_CACHE = null;
  
  private final ProductDefinitionApi productApi;
  
  public PdUtil(ProductDefinitionApi productApi) {
    this.productApi = productApi;
  }
  
  /**
   * Any ProductDefinitionException becomes an empty title and is logged at debug level with the
   * resource's URI.
   */
  public static String title(AbstractRdfResource resource) {
    try {
      return resource.getTitleString();
    } catch (ProductDefinitionException e) {
      log.debug("No title could be found for the product. Will use the empty string for product at " 
          + resource.getFrontsideUriForErrorReporting());
      return "";
    }
  }

  public static String baselineName(ItemVersionResource itemVersion) throws ProductDefinitionException {
    String baselineName = (String) itemVersion.getUserProperty(PlePredictates.RTC_BASELINE_NAME);
    // A missing baseline name property yields an empty string, so callers never get null.
    return baselineName != null ? baselineName : "";
  }

  public <T extends AbstractPdRdfResource> T getResource(HttpClient httpClient, Uri frontsideUri, Class<? extends T> resourceClass) {
    try {
      return (T) productApi.getResource(httpClient, frontsideUri, resourceClass);
    } catch (ProductDefinitionException e) {
      // The result of asMessageBoxException is thrown from a method with no throws clause, so it
      // is unchecked and reaches callers without being declared.
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  public Uri getBranchUriIfTip(HttpClient http, Uri itemVersionUri) throws ProductDefinitionException {
    Uri tipItemVersionUri = productApi.getTipItemVersionUri(http, itemVersionUri);
    // Only the tip resolves to its branch, which costs a second API call; any older version is
    // returned as given. Example: passing the latest version on a branch yields the branch URI.
    if (tipItemVersionUri.equals(itemVersionUri)) {
      ItemVersionResource itemVersion = productApi.getResource(http, tipItemVersionUri, ItemVersionResource.class);
      Uri branchUri = itemVersion.getBranchUri();
      return branchUri;
    }
    return itemVersionUri;
  }

  public static boolean nodeBindsItemVersion(PdTreeNode treeNode) {
    // Bindings of configuration versions, and nodes without a member, don't count as item version
    // bindings.
    if (treeNode.isBindingForConfigurationVersion()) {
      return false;
    }
    AbstractVersionedResource member = treeNode.getMember();
    if (member == null) {
      return false;
    }
    return true;
  }
  
  public static Set<ItemVersionResource> getItemVersions(Collection<Uri> uris, ResourceCache cache) {
    Set<ItemVersionResource> items = New.hashSet();
    // Every URI must already be in the cache: the first missing one aborts with
    // IllegalArgumentException, and duplicate resources collapse in the set.
    for (Uri uri : uris) {
      ItemVersionResource itemVersion = cache.getItemVersionResource(uri);
      if (itemVersion == null) {
        throw new IllegalArgumentException("URI missing from cache: " + uri);
      }
      items.add(itemVersion);
    }
    return items;
  }

  public static String getConfigVersionIcon(ConfigurationVersionResource configVersion) throws ProductDefinitionException {
    String baseUrl = RELMConfig.getInstance().getRelmFrontSideUrl();
    
    // Immutability is checked before the patch flag, so an immutable patched configuration gets
    // the baseline icon.
    if (configVersion.isImmutable()) {
      return baseUrl + "/web/com.ibm.relm.ple.web/ui/images/product_config_baseline.gif";
    }
    
    if (configVersion.isPatch()) {
      return baseUrl + "/web/com.ibm.relm.ple.web/ui/images/product_config_patched.gif";
    }
    
    return baseUrl + "/web/com.ibm.relm.ple.web/ui/images/product_configuration.gif"; 
  }

  public static String getProductIcon(ItemVersionResource itemVersion) throws ProductDefinitionException {
    String icon;
    RELMConfig config = RELMConfig.getInstance();
    
    boolean isRtcStream = isRtcStream(itemVersion);
    boolean isRtcComponent = isRtcComponent(itemVersion);
    boolean immutable = itemVersion.isImmutable();
    
    // The stream marker wins over the component marker, and each of the three kinds has one icon
    // for mutable versions and one for immutable versions.
    if (isRtcStream) {
      icon = config.getRelmFrontSideUrl() + 
          (!immutable ? "/web/com.ibm.relm.ple.web/ui/images/product_stream.gif" :
            "/web/com.ibm.relm.ple.web/ui/images/product_stream_checked_in.gif");
    } else if (isRtcComponent) {
      icon = config.getRelmFrontSideUrl() + 
          (!immutable ? "/web/com.ibm.relm.ple.web/ui/images/product_component.gif" :
            "/web/com.ibm.relm.ple.web/ui/images/product_component_checked_in.gif");
    } else {
      icon = config.getRelmFrontSideUrl() + 
          (!immutable ? "/web/com.ibm.relm.ple.web/ui/images/product_co.gif" : 
            "/web/com.ibm.relm.ple.web/ui/images/productInSnapshot_co.gif");
    }
    return icon;
  }

  /**
   * Each pattern needs at least one character, then the kind name, an underscore and digits up to
   * the end. Example: res/itemVersion_12 matches ITEM_VERSION_REX but not ITEM_REX, because the
   * text before _12 ends in itemVersion rather than item.
   */
  private static final Pattern ITEM_VERSION_REX = Pattern.compile(".+itemVersion_\\d+$");
  private static final Pattern BRANCH_REX = Pattern.compile(".+branch_\\d+$");
  private static final Pattern CONFIG_VERSION_REX = Pattern.compile(".+configurationVersion_\\d+$");
  private static final Pattern ITEM_REX = Pattern.compile(".+item_\\d+$");

  public static boolean isItemUri(String uri) {
    if (uri == null) {
      return false;
    }
    return ITEM_REX.matcher(uri).matches();
  }

  public static boolean isItemUri(Uri uri) {
    if (uri == null) {
      return false;
    }
    return isItemUri(uri.asUriString());
  }

  public static boolean isConfigVersionUri(String uri) {
    if (uri == null) {
      return false;
    }
    return CONFIG_VERSION_REX.matcher(uri).matches();
  }

  public static boolean isConfigVersionUri(Uri uri) {
    if (uri == null) {
      return false;
    }
    return isConfigVersionUri(uri.asUriString());
  }

  public static boolean isItemVersionUri(String uri) {
    if (uri == null) {
      return false;
    }
    return ITEM_VERSION_REX.matcher(uri).matches();
  }

  public static boolean isBranchUri(String uri) {
    if (uri == null) {
      return false;
    }
    return BRANCH_REX.matcher(uri).matches();
  }

  public static boolean isBranchUri(Uri uri) {
    if (uri == null) {
      return false;
    }
    return isBranchUri(uri.asUriString());
  }

  public static boolean isRtcStream(ItemVersionResource itemVersion) {
    try {
      // Any non-null value of the property marks a stream, and a lookup failure counts as not a
      // stream.
      String rtcStreamProperty = (String) itemVersion.getUserProperty(PlePredictates.RTC_STREAM_PREDICATE);
      return rtcStreamProperty != null;
    } catch (ProductDefinitionException e) {
      return false;
    }
  }

  public static boolean isRtcComponent(ItemVersionResource itemVersion) {
    try {
      // Same test as isRtcStream, using the component property.
      String rtcComponentProperty = (String) itemVersion.getUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE);
      return rtcComponentProperty != null;
    } catch (ProductDefinitionException e) {
      return false;
    }
  }

  /**
   * Maps each of the given URIs to the same depth.
   */
  public static Map<Uri,Integer> depthsOf(Collection<? extends Uri> uris, int depth) {
    // Duplicate URIs collapse to one entry, so the map may be smaller than the input.
    Map<Uri, Integer> depths = New.hashMap(uris.size());
    for (Uri uri : uris) {
      depths.put(uri, depth);
    }
    return depths;
  }
  
  public static List<Uri> asUris(Collection<? extends AbstractResource> resources) {
    // Keeps the input order and any duplicates, with one frontside URI per resource.
    List<Uri> uris = New.arrayList(resources.size());
    for (AbstractResource r : resources) {
      uris.add(r.getFrontsideUri());
    }
    
    return uris;
  }
}
