/*
 * Reads, adds and removes user-defined RDF properties on product item and configuration versions,
 * and converts between property names and predicate URIs. updateProperties checks the caller's
 * product permissions, loads the resource, applies deletions and then additions, validates
 * condition and configuration text when RTC integration is on, and saves through the product API.
 * Bare names become predicate URIs under the front-side URL plus "/property/" via
 * getUserPredicate, while full URIs that pass isValidPredicate are kept as given.
 * getUserProperties hides the internal predicates in SYSTEM_PROPERTIES, and getPropertyDisplayName
 * shortens a URI to its last segment for error messages.
 */
package com.ibm.relm.ple.service.helper;

import com.hp.hpl.jena.shared.InvalidPropertyURIException;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.dimensions.ProductLocalDimensionItemTitleCache;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.RtcUris;
import com.ibm.relm.ple.service.rtc.variability.ConditionFactory;
import com.ibm.relm.ple.service.rtc.variability.config.ConfigParser;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.Escape;
import com.ibm.relm.util.New;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;

public class PropertyHelper {
	
	// Properties that are hidden from the user's property list
	private static final Set<Uri> SYSTEM_PROPERTIES = new HashSet<Uri>(Arrays.asList(
			PlePredictates.DEPRECATED_RESERVED_FOR_RTC, 
			PlePredictates.RTC_TITLE_PREDICATE, 
			PlePredictates.RTC_BASELINE_NAME,
			PlePredictates.RTC_STREAM_PREDICATE,
			PlePredictates.RTC_BASELINE_PREDICATE,
			PlePredictates.RTC_BASELINE_CREATION_TIME,
			PlePredictates.RTC_COMPONENT_PREDICATE,
			PlePredictates.RTC_SERVER,
			PlePredictates.ORIGINAL_RTC_STREAM,
			PlePredictates.ORIGINAL_RTC_STREAM_NAME,
			
			PlePredictates.CONDITION_VARIABLES_PREDICATE,
			PlePredictates.CONDITION_PREDICATE,
			PlePredictates.LAST_RTC_BASELINES_JSON
			)
		);

	private final ProductDefinitionApi productApi;
	private final ProductLocalDimensionItemTitleCache dimensionTitleCache;
	
	public PropertyHelper(ProductDefinitionApi productApi, ProductLocalDimensionItemTitleCache dimensionTitleCache) {
		this.productApi = productApi;
		this.dimensionTitleCache = dimensionTitleCache;
	}
	
	/**
	 * Each key goes through getUserPredicate, so a bare name and its full URI form (for example
	 * "color" and the front-side URL plus "/property/color") land on one key, and whichever the
	 * HashMap iteration reaches last wins.
	 */
	private Map<Uri, String> asPredicatesToValues(Map<String, String> stringMap) {
		Map<Uri, String> predicates = New.hashMap(stringMap.size());
		for (Map.Entry<String, String> entry : stringMap.entrySet()) {
			Uri predicate = getUserPredicate(entry.getKey());
			predicates.put(predicate, entry.getValue());
		}
		return predicates;
	}
	
	/**
	 * Each permission is checked only when its collection is non-empty, so a call with both empty
	 * needs neither permission yet still loads and saves the resource. Deletions run before
	 * additions, so a name in both lists is removed and then set again to the new value.
	 */
	public AbstractVersionedResource updateProperties(HttpClient httpClient, OptionalPartContext partContext, Map<String, String> newProperties, List<String> deleteProperties, ResourceCache cache) {
		if (!newProperties.isEmpty()) {
			SecurityContext.get().requireProductAction("addProperty", Messages.getClientString("PropertyHelper.NoAddProperty"));
		}
		if (!deleteProperties.isEmpty()) {
			SecurityContext.get().requireProductAction("deleteProperty", Messages.getClientString("PropertyHelper.NoDeleteProperty"));
		}
		try {
			// Only the node's member resource is used; nothing else in the returned tree is read
			// here.
			PdTreeNode treeNode = productApi.getTree(httpClient, partContext, 0, Uri.EMPTY_SET, cache);
			AbstractVersionedResource resourceVersion = treeNode.getMember();
			// This type test selects every later branch: configuration versions skip the
			// dimension-title purge and the RTC checks and are saved with
			// updateConfigurationVersion, while anything else is cast to ItemVersionResource.
			boolean isConfigVersion = resourceVersion instanceof ConfigurationVersionResource;
			for (String deleteProperty : deleteProperties) {
				// Link predicates are never removed here; the assert fires only when assertions
				// are enabled, and otherwise the entry is ignored.
				if (deleteProperty.equals(ArtifactLink.PREDICATE.asUriString())) {
					assert false : "Use LinkHelper to work with links";
				}
				else {
					resourceVersion.removeUserProperty(getUserPredicate(deleteProperty));
				}
			}
			Map<Uri, String> newPredicates = asPredicatesToValues(newProperties);
			for (Map.Entry<Uri, String> entry : newPredicates.entrySet()) {
				Uri newPredicate = entry.getKey();
				String newValue = entry.getValue();
				// A title is stored through setTitleString, not as a user property, and for items
				// the dimension title cache is purged for this item version so it does not keep
				// the old title.
				if (newPredicate.equals(RdfConstants.DCTERMS_TITLE)) {
					resourceVersion.setTitleString(newValue);
					if (!isConfigVersion) {
						dimensionTitleCache.purgeDimensionsForItemVersion(httpClient, (ItemVersionResource) resourceVersion);
					}
				}
				else {
					resourceVersion.setUserProperty(newPredicate, newValue);
				}
			}
			// Validation runs after all edits and before the update call, so a malformed condition
			// or configuration throws before anything is sent to the product API.
			if (!isConfigVersion && RtcUris.isRtcIntegrationEnabled()) {
				checkForMalformedCondition((ItemVersionResource) resourceVersion);
				checkForMalformedConfiguration((ItemVersionResource) resourceVersion);
			}
			if (isConfigVersion) {
				// Configurations are returned as modified locally, whereas items return the
				// resource that updateItemVersion gives back.
				productApi.updateConfigurationVersion(httpClient, (ConfigurationVersionResource) resourceVersion, null);
				return resourceVersion;
			}
			return productApi.updateItemVersion(httpClient, PartContext.requirePart(partContext), (ItemVersionResource) resourceVersion);
		} catch (InvalidPropertyURIException e) {
			// The exception message is taken as the offending property URI and shortened for the
			// error dialog.
			String badProperty = e.getMessage();
			String badShortName = getPropertyDisplayName(badProperty);
			MessageBoxException message = new MessageBoxException(
					MessageBoxException.Type.ERROR, 
					Messages.getClientString("PropertyHelper.PropertyXContainsIllegalCharacters", badShortName, e)); 
			message.setExplanation(Messages.getClientString("PropertyHelper.PropertyXContainsIllegalCharacters$explanation")); 
			message.setUserAction(Messages.getClientString("PropertyHelper.PropertyXContainsIllegalCharacters$useraction")); 
			throw message;
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

	private static void checkForMalformedCondition(ItemVersionResource product) {
		// The built condition is discarded; the call exists only for the exception it throws on
		// bad input.
		ConditionFactory.forDefaultConditionPredicate().conditionFromItemVersion(product); // this will throw if the value is malformed
	}

	private static void checkForMalformedConfiguration(ItemVersionResource configuration) {
		// Parses the configuration so that it will throw if the text is malformed
		Map<Uri, ?> userProps = configuration.getUserProperties();
		// Only items carrying the condition-variables predicate are treated as configurations, and
		// the cast requires that value to be a String.
		String config = (String) userProps.get(PlePredictates.CONDITION_VARIABLES_PREDICATE);
		boolean isConfiguration = config != null;
		if (isConfiguration) {
			new ConfigParser(config).parseNamesAndValues();
		}
		// else not a configuration
	}



	public static String getPropertyDisplayName(String fullUri) {
		// Taking the larger index makes whichever of '#' or '/' comes last the split point; -1
		// means neither occurs and the input is returned unchanged.
		int splitPoint = Math.max(fullUri.lastIndexOf('#'), fullUri.lastIndexOf('/'));
		if (splitPoint == -1) {
			return fullUri;
		}
		String localName = fullUri.substring(++splitPoint);
		try {
			if (localName.startsWith("_")) {
				localName = localName.substring(1, localName.length() - 1);
				return Escape.unescapeUrl(localName);
			}
			return localName;
		} catch (IndexOutOfBoundsException e) {
			return localName;
		} catch (IllegalArgumentException e) {
			return fullUri;
		}
	}

	/**
	 * Full URIs pass through unchanged; other names are appended to the path of the default
	 * prefix. The multi-argument URI constructor quotes illegal characters, so "my prop" becomes
	 * ".../property/my%20prop", and the base's user info, query and fragment are dropped.
	 */
	public static Uri getUserPredicate(String propertyName) {
		if (isValidPredicate(propertyName)) {
			return new Uri(propertyName);
		}
		
		// URI.create throws IllegalArgumentException if the configured front-side URL is not a
		// valid URI.
		URI base = URI.create(getDefaultUriPrefix());
		try {
			URI uri = new URI(
					base.getScheme(),
					null,
					base.getHost(),
					base.getPort(),
					base.getPath() + propertyName,
					null,
					null
					);
			return new Uri(uri.toString());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isValidPredicate(String propertyName) {
		URI uri;
		try {
			uri = new URI(propertyName);
		} catch (URISyntaxException e) {
			return false;
		}
		String scheme = uri.getScheme();
		String authority = uri.getAuthority();
		String path = uri.getPath();
		if (scheme == null || authority == null || path == null)
			return false;
		String fragment = uri.getFragment();
		if (fragment != null) {
			path += '#' + fragment;
		}
		String[] pathComponents = path.split("[#/]");
		if (pathComponents.length < 3 || pathComponents[2].length() == 0)
			return false;
		return true;
	}

	/**
	 * Builds a new map with each value turned into text by toString; the resource itself is not
	 * changed.
	 */
	public Map<Uri, String> getUserProperties(AbstractVersionedResource resourceVersion) throws ProductDefinitionException {
		Map<Uri, String> propertyNames = New.hashMap();
		Map<Uri, Object> userProperties = resourceVersion.getUserProperties();
		for (Map.Entry<Uri, ?> entry : userProperties.entrySet()) {
			Uri predicate = entry.getKey();
			if (!SYSTEM_PROPERTIES.contains(predicate)) {
				propertyNames.put(predicate, entry.getValue().toString());
			}
		}
		return propertyNames;
	}

	/**
	 * The front-side URL is read from RELMConfig on every call, so configuration changes apply to
	 * later predicate names.
	 */
	private static String getDefaultUriPrefix() {
		RELMConfig relmConfig = RELMConfig.getInstance();
		String uriPrefix = relmConfig.getRelmFrontSideUrl();
		return uriPrefix + "/property/"; 
	}
}
