/*
 * Serves GET requests for a product search. It reads the search text, a required scope, a
 * collapse-versions flag and paging values, then runs ProductSearchHelper.search. The hits of the
 * returned page are converted to JSON and sent back together with the overall result count. One
 * ResourceCache is shared by the search and the JSON conversion, so data gathered while searching
 * is available when the hits are turned into JSON.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.helper.search.Page;
import com.ibm.relm.ple.service.helper.search.PageInfo;
import com.ibm.relm.ple.service.helper.search.ProductSearchHelper;
import com.ibm.relm.ple.service.helper.search.SearchHit;
import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collections;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

/**
 * Look for products within a scope using a search string and return a page of hits as JSON.
 * 
 */
public class ProductSearchService extends RmpsFrontService {
	
	private static final Logger log = Logger.getLogger(ProductSearchService.class);
		
	private final ProductSearchHelper productSearch = ApiFactory.productSearchHelper();
	private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
	
	public ProductSearchService() {
		// Registering in the constructor binds this handler to GET requests at
		// "ple"/"product_search".
		registerRmpsService(RmpsFrontService.Method.GET, "ple", "product_search");
	}

	@Override
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException,
			RmpsRuntimeException {
		// The search text is optional and is passed to the search as is, even when it is null.
		String searchString = getFirstParameter(request, Param.SEARCH_STRING);		
		String scope = getRequiredParameter(request, "scope");
		// Boolean.parseBoolean returns false for null or any value other than "true" in any case,
		// so an absent flag means false and "TRUE" means true.
		boolean collapseVersions = Boolean.parseBoolean(getFirstParameter(request, Param.COLLAPSE_VERSIONS));
		
		String pageSizeStr = getFirstParameter(request, Param.PAGE_SIZE);
		String pageNumStr = getFirstParameter(request, Param.PAGE_NUMBER);
		// The raw page size and page number strings, either of which may be null, are left to
		// PageInfo.fromStrings to interpret.
		PageInfo pageInfo = PageInfo.fromStrings(pageSizeStr, pageNumStr);
		
		try {
			ResourceCache cache = new ResourceCache();
			// The cache is told to also gather Jazz user information; the same cache is handed to
			// the JSON conversion below.
			cache.setAdditionalContent( Collections.singleton(AdditionalCacheContent.JAZZ_USER_INFO) );
			
			Page<SearchHit> resultPage = productSearch.search(RELMConfig.sharedHttpClient(), scope, searchString, collapseVersions, 
					pageInfo, cache);
						
			JSONArray jsonHits = jsonItemVersions.searchHitsAsJsonItems(resultPage.getPageMembers(), cache);
			JSONObject searchResults = new JSONObject();
			searchResults.put("hits", jsonHits);
			// "hits" holds only the members of this page, while "totalResults" is the count across
			// all pages.
			searchResults.put("totalResults", resultPage.getTotalResults());
			
			// Clients may reuse the response for up to five seconds.
			response.setHeader("Cache-Control", "max-age=5");
			response.setEntity( JSONEntity.createJSONEntity(searchResults) );
			
		} catch (final IOException e) {
			// An IOException is logged and the client receives a server error status.
			log.error(e.getMessage(), e);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} catch (final ProductDefinitionException e) {
			// A product definition failure is rethrown as a MessageBoxException rather than
			// setting a status code.
			throw MessageBoxException.wrap(e);
		}
	}
	
}
