/*
 * Serves GET requests for the product tree and dispatches on the filter parameter. A missing or
 * empty filter returns one configuration version with its direct children. "favorites", "recents"
 * and "recentlyImportedBaselines" fetch a list from the matching helper and send it through
 * sendNamedCollection. Any other value is taken as the URI of a saved SPARQL query, which is run
 * through LQE, and an unknown query falls back to the recents list. Each path creates its own
 * ResourceCache for both fetching and JSON conversion. Failures reach the client as
 * MessageBoxExceptions.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.ConfigGroupingHelper;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

/**
 * <p>Provides the resources to be displayed in the product tree as JSON:
 * either a configuration version with its direct children, identified by
 * contextConfigVersionUri or a rootPathSegment id, or a named collection
 * selected by the filter parameter (favorites, recents, recently imported
 * baselines or a saved grouping query).</p>
 */
public class ProductTreeJsonRestStore extends RmpsFrontService {

	private final ProductDefinitionApi productApi = ApiFactory.productDefinitionApi();
	private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
	private final ConfigGroupingHelper configGroupingHelper = ApiFactory.configGroupingHelper();
	
	private static final Logger log = Logger.getLogger(ProductTreeJsonRestStore.class);

	
	public ProductTreeJsonRestStore() {
		registerRmpsService(Method.GET, "ple", "product_tree");
	}

	@Override
	protected void rmpsGet(HttpRequest req, HttpResponse resp) throws JfsException, RmpsRuntimeException {
		
		try {
			String filter = getFirstParameter(req, "filter");
			// An empty filter string is handled the same way as an absent one.
			if (filter != null && filter.length() > 0) {
				if ("favorites".equals(filter)) {
					doGetFavorites(req, resp);
				} else if ("recents".equals(filter)) {
					doGetRecents(req, resp);
				} else if ("recentlyImportedBaselines".equals(filter))
				{
					getGetRecentlyImportedBaselines(req, resp);					
				} else {
					// Any filter value not matched above is treated as the URI of a saved grouping
					// query.
					long startTime = System.currentTimeMillis();
					log.trace("Starting load of product grouping");
					
					
					// The LQE service is built from a client for this request before the query
					// lookup, so it is created even when the fallback path runs.
					LqeSparqlService lqe = LqeSparqlService.create(JfsBasicClient.create(req));
					SavedQueryResource grouping;
					try {
						grouping = productApi.getResource(RELMConfig.sharedHttpClient(), new Uri(filter), SavedQueryResource.class);
					} catch (ProductDefinitionException e) {
						log.debug("Saved query for product grouping does not exist: " + filter);
						// fall back to the recents list
						doGetRecents(req, resp);
						// Without this return, the code below would run with grouping unassigned,
						// and Java's definite-assignment rule would reject it.
						return;
					}
					String sparql = grouping.getQueryString();
					
					String jsonParameterValues = getFirstParameter(req, Param.GROUPING_PARAMETERS);
					// The "parameters" value holds JSON object text whose entries become the
					// values for the saved query's parameters.
					Map<String, Object> parameterValues = RestServiceUtil.parseJsonObject(jsonParameterValues);
					
					
					JSONArray topLevelProducts = configGroupingHelper.getConfigVersionsForTree(lqe, sparql, parameterValues);
					RestServiceUtil.sendJsonArray(resp, topLevelProducts);
					
					// formatDurationHMS formats milliseconds as H:mm:ss.SSS; for example, 1500 ms
					// is logged as "0:00:01.500".
					log.trace("Sent product grouping response. Elapsed time: " + DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - startTime) );
				}
			} else {
				doGetConfigVersionOrItemVersion(req, resp);
			}
			
		} catch (ProductDefinitionException e) {
			// ProductDefinitionException becomes a message box. IOException is logged and also
			// reported as an error message box.
			throw ExceptionMap.asMessageBoxException(e);
		} catch (IOException e) {
			// The full stack trace is logged, while the client sees only the exception's toString
			// text in an error message box.
			log.error(e.toString() ,e);
			throw new MessageBoxException(MessageBoxException.Type.ERROR, e.toString());
		}
	}
	
	

	
	/**
	 * Builds the resource URI from the front-side base URL; for example, "configurationVersion_12"
	 * becomes the base URL followed by "/productdef/resource/configurationVersion_12". The format
	 * check runs only when assertions are enabled; otherwise any string is appended.
	 */
	private Uri convertConfigVersionIdToUri(String configVersionId) {
		assert Pattern.matches("configurationVersion_\\d+", configVersionId) : "Not an expected configuration version ID";
		String baseUrl = BasicRmpsConfig.getInstance().getRmpsFrontSideUrl();
		return new Uri( baseUrl + "/productdef/resource/" + configVersionId );
	}
	
	
	private void doGetConfigVersionOrItemVersion(HttpRequest req, HttpResponse resp) {
		
		Uri contextConfigVersionUri = Param.optionalUri(req, Param.CONTEXT_CONFIG_VERSION_URI);
		Uri contextPartUri = Param.optionalUri(req, Param.CONTEXT_PART_URI);
		

		// rootPathSegment is read only when contextConfigVersionUri is absent, and a request with
		// neither parameter is rejected with an error message box.
		if (contextConfigVersionUri == null) {
			// fallback for a rootPathSegment identifier
			String rootPathSegment = getOptionalParameter(req, "rootPathSegment");
			if (rootPathSegment == null) 
				throw new MessageBoxException(MessageBoxException.Type.ERROR, "Missing required parameter. Must pass rootPathSegment or contextConfigVersionUri");
			
			contextConfigVersionUri = convertConfigVersionIdToUri( rootPathSegment ); 
		}
		
		JsonItemVersions.IncludeProperties includeProperties = JsonItemVersions.IncludeProperties.fromRequest(req);
		// The part URI may be null here, and OptionalPartContext accepts it.
		OptionalPartContext partContext = new OptionalPartContext(contextConfigVersionUri, contextPartUri);
		ResourceCache cache = new ResourceCache();
		
		try {
			// A depth of 1 is requested so the node comes back with its direct children for the
			// JSON conversion that follows.
			PdTreeNode resource = productApi.getTree(RELMConfig.sharedHttpClient(), partContext, 1, Uri.EMPTY_SET, cache);
			JSONObject jsonItem = jsonItemVersions.treeNodeAsJsonItemWithDirectChildren(resource, includeProperties, cache);
			
			RestServiceUtil.sendJsonObject(resp, jsonItem);
			return;

		} catch (ProductDefinitionException e) {
			// Tree failures are converted by ExceptionMap in the same way as in rmpsGet.
			throw ExceptionMap.asMessageBoxException(e);
		}
	}
	
	private void doGetFavorites(HttpRequest req, HttpResponse resp) throws IOException, ProductDefinitionException {
		ResourceCache cache = new ResourceCache();
		// The cache filled while loading favorites is passed on to sendNamedCollection for the
		// JSON conversion.
		List<PdTreeNode> favorites = ApiFactory.favoritesHelper().getFavorites(RELMConfig.sharedHttpClient(), cache);	
		sendNamedCollection(req, resp, favorites, cache);
	}
	
	private void doGetRecents(HttpRequest req, HttpResponse resp) throws IOException, ProductDefinitionException {
		ResourceCache cache = new ResourceCache();
		List<PdTreeNode> recents = ApiFactory.recentsHelper().getRecents(RELMConfig.sharedHttpClient(), cache);		
		sendNamedCollection(req, resp, recents, cache);
	}
	
	private void getGetRecentlyImportedBaselines(HttpRequest req, HttpResponse resp) throws IOException, ProductDefinitionException {
		ResourceCache cache = new ResourceCache();
		// This uses a separate helper from the recents list but the same getRecents call shape and
		// the same sending path.
		List<PdTreeNode> recentlyImportedBaselines = ApiFactory.recentImportedBaselinesHelper().getRecents(RELMConfig.sharedHttpClient(), cache);
		sendNamedCollection(req, resp, recentlyImportedBaselines, cache);
	}
	
	/**
	 * Writes the members as a JSON array of references, each with a flag for whether it has
	 * children, with names resolved for the caller's locale.
	 */
	private void sendNamedCollection(HttpRequest req, HttpResponse resp, List<PdTreeNode> members, ResourceCache cache) 
			throws IOException, ProductDefinitionException {
	
		// returning [] for an empty collection, without acquiring the locale
		if (members.isEmpty()) {
			// The empty array is set directly as the entity, so the response body is "[]" and no
			// client is created to look up a locale.
			resp.setEntity( JSONEntity.createJSONEntity( new JSONArray() ) );
			return;
		}

		// The locale comes from a client built on this request and is used when the members' names
		// are rendered.
		Locale locale = JfsBasicClient.create(req).getLocale();
		JSONArray itemVersions = jsonItemVersions.namedMembersAsJsonRefsWithChildrenFlag(members, locale, cache);
		RestServiceUtil.sendJsonArray(resp, itemVersions);
	}
}
