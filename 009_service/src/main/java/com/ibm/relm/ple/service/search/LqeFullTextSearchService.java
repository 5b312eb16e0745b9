/*
 * Serves artifact-picker searches over both GET and POST. Each request becomes a search strategy:
 * full text from `q`, or a parameterized query from `sparql`. Its hits are wrapped in a pager,
 * cached for a minute under a per-user, per-query key, and paged out as JSON hits plus per-type
 * summaries. A typesOnly request loads one page of up to 5000 hits and returns just the type list,
 * with counts in the labels. Product item and configuration version hits can have their titles and
 * icons rewritten from the product definition API. A purge notification empties the search cache.
 */
package com.ibm.relm.ple.service.search;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.lqe.TypeLabels;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.ArtifactType;
import com.ibm.relm.ple.service.helper.CacheNotifier;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.helper.json.JsonAuditLogBuilder;
import com.ibm.relm.ple.service.helper.search.Page;
import com.ibm.relm.ple.service.helper.search.PageInfo;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.preview.FormatTitle;
import com.ibm.relm.ple.service.rtc.RqmSettingsService;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.cache.CommonCache;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.util.nls.NLS;
import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Date;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class LqeFullTextSearchService extends RmpsFrontService {
	
	/**
	 * Only hits of this RDF type are tested against the DOORS 9 module path pattern in doSearch.
	 */
	private static final String REQUIREMENT_COLLECTION = "http://open-services.net/ns/rm#RequirementCollection";
    private static final Logger log = Logger.getLogger(LqeFullTextSearchService.class);
	/**
	 * Resolves RDF type URIs to display labels through the LQE service passed in at each call.
	 */
	private final TypeLabels typeLabels = TypeLabels.createDefault();

	/**
	 * Both verbs go through the same handler, so parameters are read the same way whichever verb
	 * carries them.
	 */
	@Override
	public void rmpsPost(HttpRequest request, HttpResponse response) {
		doGetOrPost(request, response);
	}
	@Override
	public void rmpsGet(HttpRequest request, HttpResponse response) {
		doGetOrPost(request, response);
	}
	
	/**
	 * The same path is registered for GET and POST. The cache is assigned before the purge
	 * listener is added, so the listener always has a cache to purge.
	 */
	public LqeFullTextSearchService() {
		registerRmpsService(Method.GET, new String[] { "ple", "lqe_full_text_search" });
		registerRmpsService(Method.POST, new String[] { "ple", "lqe_full_text_search" });

		this.searchCache = new CommonCache();
		// Keeps the page cache on this node, because the cached values are live HitPager objects.
		searchCache.setCacheAffinity(PAGE_CACHE_NAME, ICache.CacheAffinity.LOCAL_ONLY);

		RqmSettingsService.RqmSettings settings = RqmSettingsService.getSavedSettings();
		// Baseline settings are pushed into the shared test-plan baselines cache, which every new
		// HitPager receives in fetchPage.
		ApiFactory.testPlanBaselinesCache().setBaselineSettings(settings);

		CacheNotifier.instance().addListener(new CacheNotifier.Listener() {
			@Override
			public void purgeCache() {
				searchCache.purgeAllItems();
				log.debug("Purged cached LQE full text search results");
			}
		});
	}
	
	
	public static final Set<String> IGNORED_RDF_TYPES = New.hashSet(new String[] {
			RdfConstants.PD_RDF_TYPE_PART.asUriString(), // Configuration item should not appear as a RM type
			"http://jazz.net/ns/dm/rhapsody/uml#Class",
			"http://jazz.net/ns/dm/rhapsody/uml#Link",
			"http://jazz.net/ns/pd#View",
			"http://www.w3.org/ns/ldp#Container",
	});
	
	/**
	 * `q` wins when both parameters are present, and its text gets wildcards injected. A `sparql`
	 * query carries the query parameter values taken from the request. If neither parameter is
	 * given, the request fails with an error message naming both.
	 */
	private static ArtifactPickerSearchStrategy getHitStrategy(HttpRequest request) {
		String fullTextSearchString = getFirstParameter(request,"q");
		if (fullTextSearchString != null) {
			return FullTextSearchStrategy.withInjectedWildcards(fullTextSearchString);
		} 
		String sparql = getFirstParameter(request, "sparql");
		if(sparql != null) {
			Map<String, Object> parameterValues = LqeSparqlService.extractQueryParamValuesFromRequest(request);
			return new QuerySearchStrategy(sparql, parameterValues);
		}
		throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RmpsFrontService.MissingRequiredParamX", "`q` or `sparql`"));
	}
		
	/**
	 * Reads all flags, builds the cache key and strategy, then sends the request either to the
	 * type-only load or to a paged search. Framework and message-box exceptions pass through
	 * unchanged. Parse and client failures are turned into error message boxes.
	 */
	public void doGetOrPost(HttpRequest request, HttpResponse response) {
		String fullTextSearchString = getFirstParameter(request,"q");
		String filterTypesIgnoreString = getFirstParameter(request, "filterTypesIgnore");
		
		boolean filterProducts = Boolean.parseBoolean(getFirstParameter(request, "filterProducts"));
		boolean filterUsers = Boolean.parseBoolean(getFirstParameter(request, "filterUsers"));
		// When the parameter is absent the flag defaults to true. When present, only the text
		// "true" (in any case) gives true, so "yes" gives false.
		boolean filterTypesIgnore = filterTypesIgnoreString == null ? true : Boolean.parseBoolean(getFirstParameter(request, "filterTypesIgnore"));
		boolean decorateProductTitles = Boolean.parseBoolean(getFirstParameter(request, "decorateProductTitles"));
		boolean typesOnly = Boolean.parseBoolean(getFirstParameter(request, "typesOnly"));
		// The timestamp is part of the cache key, so a client sending a new value bypasses the
		// cached pager.
		String timestamp = getRequiredParameter(request,"timestamp");
		
		PageInfo pageInfo = PageInfo.fromStrings(getFirstParameter(request, "pageSize"), getFirstParameter(request, "pageNumber"));
		
		String filteredTypesJson = getFirstParameter(request, "filteredTypes");

		try {
			// A malformed filter list throws IOException here, which is reported below with its
			// message.
			Set<ArtifactType> filterArtifactTypes = parseFilteredTypes(filteredTypesJson);
			SearchArgs searchArgs = new SearchArgs(filterArtifactTypes, filterProducts, filterUsers);

			LqeSparqlService lqe = LqeSparqlService.create(JfsBasicClient.create(request));
			// The key combines user, query text or sparql, filter list, product flag, timestamp and
			// loader choice, so a new timestamp from the client forces a fresh search. Every page
			// number and page size for the same key is served from one cached pager.
			String cacheQuery = fullTextSearchString != null ? "q:" + fullTextSearchString
					: "sparql:" + getFirstParameter(request, "sparql") + LqeSparqlService.extractQueryParamValuesFromRequest(request);
			// The trailing boolean records which HitLoader will be used, because doLoadTypes
			// always uses the ignore-filter loader. Example: user U, q "abc", no filteredTypes,
			// filterProducts false, timestamp 17 and the default flag give
			// "U:q:abc:[]:false:17:true".
			String userQueryCacheItemKey = itemKey(lqe.getUserUri(), cacheQuery, filteredTypesJson, filterProducts, timestamp) + ":" + (typesOnly || filterTypesIgnore);
			
			// Built after the key, so a request with neither `q` nor `sparql` still fails here
			// before any search runs.
			ArtifactPickerSearchStrategy hitStrategy = getHitStrategy(request);

			if (typesOnly) {
				doLoadTypes(response, lqe, hitStrategy, searchArgs, userQueryCacheItemKey);
			} else {
				doSearch(response, lqe, hitStrategy, pageInfo, decorateProductTitles, searchArgs, userQueryCacheItemKey, filterTypesIgnore); 
			}
		} catch (RmpsRuntimeException e) { // Avoid wrapping the framework's exceptions
			throw e;
		} catch (MessageBoxException e) {
			throw e; // Avoid wrapping these exceptions either
		} catch (IOException e) {
			// For IOException the error shows only the message; JfsException below uses toString,
			// which includes the exception class.
			throw new MessageBoxException(MessageBoxException.Type.ERROR, e.getMessage(), e);
		} catch (JfsException e) {
			throw new MessageBoxException(MessageBoxException.Type.ERROR, e.toString(), e);
		}
		
	}



	/**
	 * Joins the parts with colons in a fixed order, so every argument affects cache identity.
	 */
	static final String itemKey(String userUri, String query, String filteredTypes, boolean filterProducts, String timestamp) {
		if (filteredTypes == null) filteredTypes = "[]"; // A missing filter list keys the same as an empty one
		return userUri + ":" + query + ":" + filteredTypes + ":" + filterProducts + ":" + timestamp;
	}
	
	/**
	 * Requests page 1 with a page size of 5000 and passes true for filterTypesIgnore, matching the
	 * ":true" suffix the key gets when typesOnly is set. The response is a bare sorted array of
	 * type summaries whose labels carry the counts.
	 */
	private void doLoadTypes(HttpResponse response,  LqeSparqlService lqe, ArtifactPickerSearchStrategy hitStrategy, SearchArgs searchArgs, String itemKey)
			throws JfsException, IOException {
		PageInfo bigPage = new PageInfo(5000, 1);
		SearchResultsPage results = fetchPage(lqe, hitStrategy, searchArgs, bigPage, itemKey, true);
		JSONArray jsonTypes = typesAsJson(lqe, results.typeSummaries, true); // Labels include the counts
		response.setEntity(JSONEntity.createJSONEntity(jsonTypes));
	}
	
	private static final Pattern DOORS_9_MODULE_PATH_RE = Pattern.compile("[a-z]+://[^:/]+(?::\\d+)?/[a-z0-9]+/rm/urn:rational");
	/**
	 * Converts each hit on the requested page into a JSON object, remembering the positions of
	 * product-tree hits. It then fills in names, decorates those positions in place, and wraps
	 * hits, type summaries and totals into one response.
	 */
	private void doSearch(HttpResponse response, LqeSparqlService lqe, ArtifactPickerSearchStrategy hitStrategy, PageInfo pageInfo, boolean decoratePdTitle, SearchArgs searchArgs, String userQueryCacheItemKey, boolean filterTypesIgnore) throws JfsException,
			IOException {
		SearchResultsPage results = fetchPage(lqe, hitStrategy, searchArgs, pageInfo, userQueryCacheItemKey, filterTypesIgnore);
		
		// Labels are fetched once for every type in the summaries, then reused for each hit on the
		// page.
		Map<String, String> cachedTypeLabels = typeLabels.getLabels(lqe, rdfTypes(results.typeSummaries.keySet()));
		
		Page<HitProperties> page = results.page;
		List<JSONObject> filteredHits = New.arrayList(page.getPageMembers().size());
		List<Integer> itemVersionIndices = New.arrayList();
		List<Integer> configVersionIdices = New.arrayList();
		// Starting at -1 and incrementing first keeps i equal to the hit's position in
		// filteredHits, which the index lists rely on.
		int i = -1;
		for (HitProperties hit : page.getPageMembers()) {
			++i;
			JSONObject jsonHit = new JSONObject();
			jsonHit.put("relevance", -hit.score);
			// The graph is the version URI sent to the client as "uri"; the subject is sent as
			// "conceptUri".
			String versionUri = hit.graph;
			jsonHit.put("uri", versionUri);
			jsonHit.put("conceptUri", hit.subject);
			jsonHit.put("artifactType", hit.artifactType.getLabel(cachedTypeLabels));
			String rdfType = hit.artifactType.getRdfType();
			jsonHit.put("rdfType", rdfType);
			// DOORS 9 modules are RequirementCollections recognized by their path containing "/rm/urn:rational".
			if (rdfType.equals(REQUIREMENT_COLLECTION)) {
				Matcher m = DOORS_9_MODULE_PATH_RE.matcher(versionUri);
				if (m.find(0)) {
					jsonHit.put("isDoors9Module", true);
				}
			}
			// The product and configuration decorators replace this text with an HTML title for
			// their hits.
			jsonHit.put("text", hit.prettyTitle); // will likely get overwritten as below for item versions
			String contributorId = null;
			if (hit.contributorUri != null) {
				// The short id is the last component of the contributor URI.
				contributorId = JsonAuditLogBuilder.lastUriComponent(hit.contributorUri);
				jsonHit.put("contributorId", contributorId);
				jsonHit.put("contributorUri", hit.contributorUri);
			}
			if (hit.contributorName != null) jsonHit.put("contributorName", hit.contributorName);
			if (hit.mbox != null) jsonHit.put("mbox", hit.mbox);
			if (hit.numericId != null) jsonHit.put("identifier", hit.numericId);
			if (hit.title != null) jsonHit.put("title", hit.title);
			if (hit.description != null) jsonHit.put("description", hit.description);
			if (hit.cmStatus != null) jsonHit.put("cmStatus", hit.cmStatus);
			// Zero or negative times and depths are left out of the JSON rather than sent as
			// values.
			if (hit.modifiedTime > 0) jsonHit.put("modifiedTime", hit.modifiedTime);
			if (hit.createdTime > 0) jsonHit.put("createdTime", hit.createdTime);
			if (hit.depth > 0) jsonHit.put("depth", hit.depth);
			if (hit.isPartOf != null) jsonHit.put("isPartOf", hit.isPartOf);
			String iconUrl = getIconUrl(rdfType);
			if (iconUrl != null) jsonHit.put("iconUrl", iconUrl);
			// A hit with both version flags is listed in both index lists and decorated twice, the
			// configuration pass running last.
			if (hit.isItemVersion) {
				jsonHit.put("isForProductTree", true);
				itemVersionIndices.add(i);
			}
			if (hit.isConfigVersion) {
				jsonHit.put("isForProductTree", true);
				configVersionIdices.add(i);
			}
			if (hit.isBaselined) {
				jsonHit.put("isBaselined", true);
			}
			filteredHits.add(jsonHit);
		}
		
		// When the property is unset, parseBoolean gives false, so names and project titles are
		// filled by default.
		boolean useOldQuery = Boolean.parseBoolean(ConfigUtil.getConfigurationPropertiesService().getString("relm.artifactPicker.oldQuery"));
		if (!useOldQuery) {
			fillCachedUserNamesAndProjectTitles(lqe, filteredHits);
		}
		
		// `&!` is a non-short-circuit AND with a negation; both operands are evaluated, but the
		// result equals that of `&&`.
		if (decoratePdTitle &! itemVersionIndices.isEmpty()) {
			decorateProductTitlesAndIcon(RELMConfig.sharedHttpClient(), itemVersionIndices, filteredHits);
		}
		
		if (decoratePdTitle &! configVersionIdices.isEmpty()) {
			decorateConfigVersionTitlesAndIcons(RELMConfig.sharedHttpClient(), configVersionIdices, filteredHits);
		}
		
		JSONArray jsonHits = new JSONArray();
		for (JSONObject jsonHit : filteredHits) {
			jsonHits.add(jsonHit);
		}
		
		Map<ArtifactType, ArtifactTypeSummary> artifactTypes = results.typeSummaries;
		// Here the labels carry no counts; counts travel in each summary's "count" field.
		JSONArray jsonTypes = typesAsJson(lqe, artifactTypes, false);
		
		JSONObject jsonResults = new JSONObject();
		jsonResults.put("types", jsonTypes);
		jsonResults.put("hits", jsonHits);
		
		int total = results.page.getTotalResults();
		jsonResults.put("totalCount", total);
		jsonResults.put("isFuzzyTotal", results.page.isFuzzyTotal());
		
		// Lets the client reuse this response for six seconds.
		response.setHeader("Cache-Control", "max-age=6");
		response.setEntity(JSONEntity.createJSONEntity(jsonResults));
	}

	/**
	 * Gathers the distinct contributor URIs of hits that carry no name, and the distinct isPartOf
	 * URIs of all hits that have one. Each set is resolved in one batched cache lookup allowed up
	 * to five seconds. A URI absent from the returned map puts a null value under the hit's key.
	 */
	private void fillCachedUserNamesAndProjectTitles(LqeSparqlService lqe, Collection<JSONObject> hits) {
		Set<String> missingContributorUris = New.hashSet();
		Set<String> missingProjectUris = New.hashSet();
		List<JSONObject> hitsMissingContributorNames = New.arrayList();
		List<JSONObject> hitsMissingProjectTitles = New.arrayList();
		for (JSONObject hit : hits) {
			String contributor = (String)hit.get("contributorUri");
			String name = (String)hit.get("contributorName");
			String isPartOf = (String)hit.get("isPartOf");
			if (contributor != null  &&  name == null) {
				missingContributorUris.add(contributor);
				hitsMissingContributorNames.add(hit);
			}
			if (isPartOf != null) { // Prefetch DOORS 9 Module ProjectArea title
				missingProjectUris.add(isPartOf);
				hitsMissingProjectTitles.add(hit);
			}
		}
		if (!missingContributorUris.isEmpty()) {
			Map<String, String> urisToNames = contributorNameCache.getUserNamesWithin(lqe, missingContributorUris, 5, TimeUnit.SECONDS);
			for (JSONObject hit : hitsMissingContributorNames) {
				String contributor = (String)hit.get("contributorUri");
				String name = urisToNames.get(contributor);
				hit.put("contributorName", name);
			}
		}
		// This list is empty exactly when missingProjectUris is empty, since both are filled
		// together.
		if (!hitsMissingProjectTitles.isEmpty()) {
			Map<String, String> urisToTitles = doorsProjectTitleCache.getProjectNamesWithin(lqe, missingProjectUris, 5, TimeUnit.SECONDS);
			for (JSONObject hit : hitsMissingProjectTitles) {
				String projectUri = (String)hit.get("isPartOf");
				String title = urisToTitles.get(projectUri);
				hit.put("doorsProjectTitle", title);
			}
		}
	}

	/**
	 * Builds one summary per type holding count, enabled flag, marshalled value and an XML-escaped
	 * label. It then sorts the summaries by their final label with String.compareTo, which is
	 * case-sensitive.
	 */
	private JSONArray typesAsJson(LqeSparqlService lqe, Map<ArtifactType, ArtifactTypeSummary> artifactTypes, boolean includeCounts) {
		Map<String, String> cachedTypeLabels = typeLabels.getLabels(lqe, rdfTypes(artifactTypes.keySet()));

		JSONArray jsonTypes = new JSONArray();
		for (Map.Entry<ArtifactType, ArtifactTypeSummary> entry : artifactTypes.entrySet()) {
			ArtifactType type = entry.getKey();
			ArtifactTypeSummary summary = entry.getValue();
			JSONObject jsonSummary = new JSONObject();
			jsonSummary.put("count", summary.getCount());
			jsonSummary.put("enabled", summary.isEnabled());
			jsonSummary.put("value", type.marshall());
			String label = XmlUtil.xmlSafe(type.getLabel(cachedTypeLabels));
			jsonSummary.put("label", label);
			if (includeCounts) {
				Integer count = (Integer) jsonSummary.get("count");
				// The client message template binds the label and count into one string, so with
				// counts the sort runs on the combined text.
				String labelWithCount = NLS.bind(Messages.getClientString("LqeFullTextSearchService.TypeXWithCountX"), label, count);
				jsonSummary.put("label", labelWithCount);
			} else {
				jsonSummary.put("label", label);
			}
			jsonTypes.add(jsonSummary);
		}
		Collections.sort(jsonTypes, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				String left = (String) ((JSONObject) o1).get("label");
				String right = (String) ((JSONObject) o2).get("label");
				return left.compareTo(right);
			}
		});

		return jsonTypes;
	}
	
    /**
     * Both loaders take their chunk size from the site property when the service is built. The
     * second is built with false, and fetchPage picks between them by filterTypesIgnore. Both are
     * shared by all requests and by every cached pager.
     */
    private final HitLoader hitLoaderIgnoreFilterTypes = new HitLoader(getMaxUrisInValues());
    private final HitLoader hitLoaderOnlyIncludeFilterTypes = new HitLoader(getMaxUrisInValues(), false);
    /**
     * Maps a user query key to the HitPager that produced its pages.
     */
    private final ICache searchCache;
    
    // How long a page of search results stays cached.
    private static final String PAGE_CACHE_NAME = "com.ibm.relm.ple.service.LqeFullTExtSearchService.page";
    /**
     * Sixty seconds, added to the current time when a pager is stored.
     */
    private static final int CACHE_MAX_MILLIS = 60*1000;
    
    /**
     * Both name caches live as long as the service and are shared across requests and users.
     */
    private final FoafNameCache contributorNameCache = new FoafNameCache();
    private final DoorsProjectTitleCache doorsProjectTitleCache = new DoorsProjectTitleCache();
    
    /**
     * Pairs the requested page with the type summaries read from the whole pager.
     */
    private static class SearchResultsPage {
    	final Page<HitProperties> page;
    	final Map<ArtifactType, ArtifactTypeSummary> typeSummaries;
    	
		private SearchResultsPage(Page<HitProperties> page, Map<ArtifactType, ArtifactTypeSummary> summaries) {
			this.page = page;
			this.typeSummaries = summaries;
		}    	
    }
    
	/**
	 * On a cache hit, the cached pager builds the requested page using this request's LQE service
	 * and search arguments. A cache timeout is ignored and treated as a miss. On a miss, all hits
	 * are fetched and wrapped in a new pager, the page is built, and the pager is cached.
	 */
	private SearchResultsPage fetchPage(LqeSparqlService lqe, ArtifactPickerSearchStrategy hitStrategy, SearchArgs searchArgs, PageInfo pageInfo, String userQueryCacheItemKey,
			boolean filterTypesIgnore) throws JfsException {
		
		try {
			HitPager cachedResults = (HitPager) this.searchCache.get(PAGE_CACHE_NAME, userQueryCacheItemKey);
			if (cachedResults != null) {
				log.debug("Using cached search results page");
				Page<HitProperties> page = cachedResults.getPage(pageInfo, lqe, searchArgs);
				return new SearchResultsPage(page, cachedResults.getEncounteredArtifactTypes());
			}
		} catch (TimeoutException e) {
		}
		List<Hit> allHits = hitStrategy.fetchHits(lqe);
		if (allHits.isEmpty()) {
			// Empty results are not cached, so repeating the request runs the query again.
			return new SearchResultsPage(Page.empty(), Collections.EMPTY_MAP);
		}
		
		HitLoader loader;		
		if (filterTypesIgnore) {
			loader = hitLoaderIgnoreFilterTypes;
		} else {
			loader = hitLoaderOnlyIncludeFilterTypes;
		}
		HitPager pager = new HitPager(allHits, loader, ApiFactory.testPlanBaselinesCache(), hitStrategy.wantsRemoveDuplicates());
		Page<HitProperties> page = pager.getPage(pageInfo, lqe, searchArgs);
		cachePage(userQueryCacheItemKey, pager);
		// Type summaries are read after getPage has run on the pager.
		return new SearchResultsPage(page, pager.getEncounteredArtifactTypes());
	}

	/**
	 * A timeout while storing is ignored; the caller still gets its page, but the next request
	 * searches again.
	 */
	private void cachePage(String itemKey, HitPager results) {
		try {
			this.searchCache.setWithExpiration(PAGE_CACHE_NAME, itemKey, results, new Date(System.currentTimeMillis() + CACHE_MAX_MILLIS));
		} catch (TimeoutException e) {
		}
	}
	
	/**
	 * Looks up every item version URI in one batched call that fills a fresh ResourceCache. It
	 * then reads each item version from that cache to set an HTML title and product icon. A
	 * ProductDefinitionException is only logged, and hits not yet updated keep their plain title
	 * and type icon.
	 */
	private static void decorateProductTitlesAndIcon(HttpClient httpClient, List<Integer> productIndices, List<JSONObject> filteredHits) {
		
		ResourceCache cache = new ResourceCache();
		ProductDefinitionApi api = ApiFactory.productDefinitionApi();
		
		try {
			
			List<Uri> resourceVersionUris = New.arrayList(productIndices.size());
			for (Integer i : productIndices) {
				JSONObject productHit = filteredHits.get(i);
				Uri resourceVersionUri = new Uri((String)productHit.get("uri"));
				resourceVersionUris.add(resourceVersionUri);
			}

			api.getItemVersionsWithCachedDisplayOnlyProperties(httpClient, resourceVersionUris, cache);

			for (Integer i : productIndices) {
				JSONObject productTreeHit = filteredHits.get(i);
				// Checked only when assertions are enabled; the index list already holds just
				// item-version hits.
				assert((Boolean)productTreeHit.get("isForProductTree"));
				Uri resourceVersionUri = new Uri((String)productTreeHit.get("uri"));
				ItemVersionResource itemVersion = cache.getItemVersionResource(resourceVersionUri);
				
				String htmlTitle = FormatTitle.forProductHtml(httpClient, itemVersion);
				productTreeHit.put("text", htmlTitle);
				productTreeHit.put("iconUrl", PdUtil.getProductIcon(itemVersion));
			}
		} catch (ProductDefinitionException e) {
			log.warn(e.getMessage());
		}

	}
	
	/**
	 * Unlike the item-version pass, each configuration version is fetched with its own getTree
	 * call, with 0 and an empty URI set. A ProductDefinitionException ends the loop with a
	 * warning, leaving the remaining hits undecorated.
	 */
	private static void decorateConfigVersionTitlesAndIcons(HttpClient httpClient, List<Integer> configVersionIndices, List<JSONObject> filteredHits) {
		
		ResourceCache cache = new ResourceCache();
		ProductDefinitionApi api = ApiFactory.productDefinitionApi();
		
		try {
			for (Integer i : configVersionIndices) {
				JSONObject hit = filteredHits.get(i);
				assert((Boolean)hit.get("isForProductTree"));
				Uri configVersionUri = new Uri((String)hit.get("uri"));
				PdTreeNode treeNode = api.getTree(httpClient, new OptionalPartContext(configVersionUri), 0, Uri.EMPTY_SET, cache);
				// The cast assumes the tree root for a configuration version URI is a
				// ConfigurationVersionResource.
				ConfigurationVersionResource configVersion = (ConfigurationVersionResource) treeNode.getMember();
				String htmlTitle = FormatTitle.forConfigVersionHtml(configVersion);
				hit.put("text", htmlTitle);
				hit.put("iconUrl", PdUtil.getConfigVersionIcon(configVersion));
			}
		} catch (ProductDefinitionException e) {
			log.warn(e.getMessage());
		}

	}

	/**
	 * A null parameter means no filter types. Otherwise the input must be a JSON array of strings;
	 * a non-string element fails the cast with a ClassCastException.
	 */
	private static Set<ArtifactType> parseFilteredTypes(String filteredTypesJson) throws IOException {
		if (filteredTypesJson == null) return Collections.emptySet();
		JSONArray marshalledFilters = JSONArray.parse(new StringReader(filteredTypesJson));
		HashSet<ArtifactType> set = New.hashSet(marshalledFilters.size());
		for (Object marshalledType : marshalledFilters) {
			ArtifactType type = ArtifactType.unmarshall((String)marshalledType);
			set.add(type);
		}
		return set;
	}
	
	/**
	 * Keeps the key set's iteration order; two types sharing an RDF type give duplicate entries.
	 */
	private static List<String> rdfTypes(Collection<? extends ArtifactType> keySet) {
		List<String> rdfTypes = New.arrayList(keySet.size());
		for (ArtifactType type : keySet) {
			rdfTypes.add(type.getRdfType());
		}
		return rdfTypes;
	}
	
	
	/**
	 * Types missing from KNOWN_ICONS get the generic link icon. Example: the rm Requirement type
	 * gives the front-side URL followed by "/web/com.ibm.relm.ple.web/ui/images/requirement.png".
	 */
	private static String getIconUrl(String typeUri) {
		String iconName = KNOWN_ICONS.get(typeUri);
		if (iconName == null) iconName = "artifactLink_co.gif";
		return RELMConfig.getInstance().getRelmFrontSideUrl() + "/web/com.ibm.relm.ple.web/ui/images/" + iconName;
	}
	
	/**
	 * Compares at most the first ten characters, and never the last three of either string.
	 * Example: "Requirement A" and "Requirement B" both have length 13, so min(10, 10, 10) = 10
	 * and "Requiremen" matches, giving true. If either string has three or fewer characters,
	 * nothing is compared and the result is true.
	 */
	static boolean commonPrefix(String shortTitle, String title) {
		int maxToCheck = Math.min(Math.min(10, shortTitle.length() - 3), title.length() - 3);
		for (int i = 0; i < maxToCheck; ++i) {
			if (shortTitle.charAt(i) != title.charAt(i))
				return false;
		}
		return true;
	}

	// Icon file names per RDF type, relative to ui/images
	private static final Map<String, String> KNOWN_ICONS = New.hashMap(new String[] {
			"http://xmlns.com/foaf/0.1/Person", "userIcon.png",
			"http://open-services.net/ns/cm#ChangeRequest", "work-item.png",
			"http://open-services.net/ns/qm#TestPlan", "test-plan.png",
			"http://open-services.net/ns/qm#TestCase", "test-case.png",
			"http://open-services.net/ns/qm#TestScript", "test-script.png",
	        "http://open-services.net/ns/qm#TestExecutionRecord", "test-execution-record.png",
			"http://open-services.net/ns/qm#TestResult", "test-results.png",
			"http://open-services.net/ns/rm#Requirement", "requirement.png",
			"http://open-services.net/ns/rm#RequirementCollection", "requirement-collection.png",
			
			"http://jazz.net/ns/dm/rhapsody/uml#Actor", "dm/actor.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#UseCase", "dm/usecase.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#SequenceDiagram", "dm/sequenceDiagram.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#Operation", "dm/operation.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#Port", "dm/port.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#EnumerationLiteral", "dm/umlType.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#Requirement", "dm/dmRequirement.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#AssociationEnd", "dm/associationEnd.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#Tag", "dm/umlClass.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#UseCaseDiagram", "dm/useCaseDiagram.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#Package", "dm/package.gif",
			"http://jazz.net/ns/dm/rhapsody/uml#Object", "dm/umlObject.gif",
			
			"http://jazz.net/ns/pd#ConfigurationVersion", "product_configuration.gif",
			"http://jazz.net/ns/pd#Configuration", "product_configuration.gif",
			RdfConstants.PD_RDF_TYPE_ITEM_VERSION.asUriString(), "product_co.gif",
			RdfConstants.PD_RDF_TYPE_ITEM.asUriString(), "product_co.gif",

	});
	
	// Chunk size read from a site property; falls back to 400 when unset or malformed.
	private static int getMaxUrisInValues() {
	   // Read once for each loader when the service is built, not per request.
	   String strValue = ConfigUtil.getConfigurationPropertiesService().getString("com.ibm.relm.fullTextSearch.customChunkSize");
	   if (strValue != null && !strValue.isEmpty()) {
		   try {
			   // A negative value is made positive, so "-200" gives 200; "0" gives 0.
			   return Math.abs(Integer.parseInt(strValue));
		   } catch (NumberFormatException e) {
			   int fallbackValue = 400;
			   // The warning names both the rejected text and the fallback before the default is
			   // returned below.
			   log.warn(Messages.getServerString("LqeFullTextSearchService.BadPropertiesForSearchChunkSize", strValue, fallbackValue));
		   }
	   }
	   return 400;
	}
}
