/*
 * Defines the request parameter names used by the PLE services as string constants, plus static
 * helpers that read those parameters from an HttpRequest and turn them into Uri or Site values.
 * Single-valued reads go through RmpsFrontService's first-value or required-value lookups.
 * Multi-valued reads take every value stored under a key in the extracted parameter map. The class
 * holds no state, so its helpers can be called in any order.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;

public abstract class Param {
	
	public static final String TO_SITE = "toSite";
	public static final String FROM_SITES = "fromSites";
	public static final String SITES = "sites";
	public static final String SITE = "site";
	public static final String CONCEPT_URI ="conceptUri";
	public static final String ITEM_URI = "itemUri";
	public static final String ITEM_PART_URI = "itemPartUri";
	public static final String ITEM_ORIGIN_URI = "itemOriginUri";
	public static final String ITEM_ORIGIN_PART_URI = "itemOriginPartUri";
	public static final String ITEM_DESTINATION_URI = "itemDestinationUri";
	public static final String ITEM_DESTINATION_PART_URI = "itemDestinationPartUri";
	public static final String CHILD_ITEM_URI = "childItemUri";
	public static final String PART_AND_CHILD_URIS = "partAndChildUris";
	public static final String ITEM_VERSION_URI = "itemVersionUri";
	public static final String ITEM_VERSION_URIS = "itemVersionUris";
	public static final String OLD_ITEM_VERSION_URI = "oldItemVersionUri";
	public static final String NEW_ITEM_VERSION_URI = "newItemVersionUri";
	public static final String STREAM_SITE = "streamSite";
	public static final String VIEW_MEMBER_URI = "viewMemberUri";
	public static final String PINNED_MODE = "pinnedMode";
	public static final String PINNED = "pinned";
	public static final String PARENT_VERSION_URI = "parentVersionUri";
	public static final String BRANCH_URI =  "branchUri";
	public static final String ADD_ITEM_VERSION_URI = "addItemVersionUri";
	public static final String LEFT_ITEM_VERSION_URI = "leftItemVersionUri";
	public static final String RIGHT_ITEM_VERSION_URI = "rightItemVersionUri";
	public static final String ADD_LINK = "addLink";
	public static final String URI = "uri";
	public static final String ARTIFACT_URI = "artifactUri";
	public static final String PRIVATE_BASELINE = "privateBaseline";
	public static final String REPLACE_PRIVATE_BASELINE = "replacePrivateBaseline";
	public static final String ARTIFACT_CONCEPT_URI = "artifactConceptUri";
	public static final String ARTIFACT_TITLE = "artifactTitle";
	public static final String TITLE = "title";
	public static final String BASELINE_NAME = "baselineName";
	public static final String ARTIFACT_DESCRIPTION = "artifactDescription";
	public static final String REMOVE_LINK = "removeLink";
	public static final String REMOVE_FROM_PARENT = "removeFromParent";
	public static final String REMOVE_URI = "removeUri";
	public static final String IS_FAVORITE_TIP = "isFavoriteTip";
	public static final String FIND_USE_ITEM_VERSION_URI = "findUseItemVersionUri";
	public static final String FIND_USE_ARTIFACT_URI = "findUseArtifactUri";
	public static final String HYPERLINK = "hyperlink";
	public static final String FILTERED_TYPES = "filteredTypes";
	/**
	 * The key is "q", not a name derived from the constant; ProductSearchService reads the search
	 * text from this key.
	 */
	public static final String SEARCH_STRING = "q";
	public static final String NEWEST_ONLY = "newestOnly";
	public static final String COLLAPSE_VERSIONS = "collapseVersions";
	public static final String PAGE_SIZE = "pageSize";
	public static final String PAGE_NUMBER = "pageNumber";
	public static final String DIMENSIONS = "dimensions";
	public static final String DIMENSION_URIS = "dimensionUris";
	public static final String METHOD = "method";
	public static final String LOAD_GROUPINGS = "loadGroupings";
	
	public static final String GROUPING_PREVIEW = "previewGrouping";
	public static final String SPARQL = "sparql";
	public static final String GET_GROUPING = "getGrouping";
	public static final String QUERY_URI = "queryUri";
	/**
	 * The key is "parameters"; ProductTreeJsonRestStore parses its value as a JSON object of
	 * values for a saved grouping query.
	 */
	public static final String GROUPING_PARAMETERS = "parameters";
	
	public static final String RESOURCE_VERSION_URI = "resourceVersionUri";
	public static final String IS_CONFIG_VERSION = "isConfigVersion";
	public static final String CONFIG_VERSION_URI = "configVersionUri";
	public static final String CONTEXT_CONFIG_VERSION_URI = "contextConfigVersionUri";
	public static final String CONTEXT_PART_URI = "contextPartUri";
	public static final String INCLUDE_USER_PROPERTIES = "includeUserProperties";
	public static final String FILE_PATH = "filePath";
	public static final String AND_DELETE = "andDelete";
	public static final String AND_REMOVE = "andRemove";

	
	/**
	 * A null string gives a null result instead of a Uri, so an absent optional value stays null
	 * for callers to test.
	 */
	public static Uri uri(String uri) {
		return (uri == null ? null : new Uri(uri) );	
	}
		
	/**
	 * Takes the first value of the parameter and passes it through uri, so a null value comes back
	 * as null; PinService relies on this null to choose between pinning and unpinning.
	 */
	public static Uri optionalUri(HttpRequest req, String param) {
		return uri( RmpsFrontService.getFirstParameter(req, param) );	
	}
	
	/**
	 * Unlike optionalUri, there is no null mapping here: the value from getRequiredParameter goes
	 * straight into the Uri constructor, so presence checking rests with that lookup.
	 */
	public static Uri requiredUri(HttpRequest req, String param) {
		return new Uri(RmpsFrontService.getRequiredParameter(req, param));
	}
	
	/**
	 * The required "site" parameter carries JSON text, which Site.siteFromJson turns into the Site
	 * the services work against.
	 */
	public static Site siteFromRequest(HttpRequest req) {
		return Site.siteFromJson( RmpsFrontService.getRequiredParameter(req, SITE) );
	}

	/**
	 * Reads every value stored under the key, not just the first. A key with no entry gives an
	 * immutable empty list; otherwise the values are converted in order by uris.
	 */
	public static List<Uri> allUris(HttpRequest req, String param) {
		Map<String, String[]> params = RmpsFrontService.extractRequestParameters(req);
		// The variable name says "site", but it holds the values of whatever key is passed in.
		String[] siteParams = params.get(param);
		if (siteParams == null) {
			return Collections.emptyList();
		} else {
			return uris( Arrays.asList(siteParams) );
		}
	}
	
	/**
	 * Converts each string to a Uri in input order and drops null entries. For example, ["a",
	 * null, "b"] yields two Uris, for "a" and "b", and an empty input yields an empty list.
	 */
	public static List<Uri> uris(List<String> uris) {
		List<Uri> result = New.arrayList(uris.size());
		for (String uri : uris) {
			if (uri == null) continue;
			result.add( new Uri(uri) );
		}
		return result;
	}

}
