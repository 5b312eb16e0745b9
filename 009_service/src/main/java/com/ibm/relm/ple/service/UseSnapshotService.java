/*
 * Serves "ple/use_snapshot". GET lists a branch's item versions, newest first, as JSON. POST makes
 * a parent use a new item version in place of an old one and returns the resulting part URI. GET
 * fills a ResourceCache with the branch query, reads every ItemVersionResource back out of it,
 * sorts them, and converts them using the same cache. POST passes its parameters and a new
 * CheckOutArgs to SnapshotHelper.useSnapshot.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.CheckOutArgs;
import com.ibm.relm.ple.service.helper.SnapshotHelper;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class UseSnapshotService extends RmpsFrontService {

	private static final Logger log = Logger.getLogger(UseSnapshotService.class);
	private final ProductDefinitionApi productApi = ApiFactory.productDefinitionApi();
	private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
	private final SnapshotHelper snapshotHelper = ApiFactory.snapshotHelper();

	public UseSnapshotService() {
		 super();
		 registerRmpsService(Method.POST, "ple", "use_snapshot");
		 registerRmpsService(Method.GET, "ple", "use_snapshot");
	}

	@Override
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException,
			RmpsRuntimeException {
		Uri branchUri = new Uri(getRequiredParameter(request, "branchUri"));
		
		final ResourceCache cache = new ResourceCache();
		// JAZZ_USER_INFO is requested as additional content for the query that fills this cache.
		cache.setAdditionalContent(Collections.singleton(AdditionalCacheContent.JAZZ_USER_INFO));
		
		try {
			productApi.queryItemVersionsForBranch(RELMConfig.sharedHttpClient(), branchUri, cache);
			
	        // The cache's resources are copied into an ArrayList, which Collections.sort can
	        // reorder in place.
	        List<ItemVersionResource> snapshots = new ArrayList<ItemVersionResource>(cache.getResources(ItemVersionResource.class));
	        // sort by date descending: newest first, oldest last
	        Collections.sort(snapshots, new Comparator<ItemVersionResource>() {
				@Override
				public int compare(ItemVersionResource o1, ItemVersionResource o2) {
					try {
						// This sorts ascending by creation date, and the reverse below turns that
						// into newest first. If a date cannot be read, the assertion fails when
						// assertions are enabled; otherwise the pair is ordered by toString.
						return o1.getCreated().compareTo(o2.getCreated());
					} catch (ProductDefinitionException e) {
						assert false : "failed to compare item versions by date";
						return o1.toString().compareTo(o2.toString());
					}
				}
			});
	        Collections.reverse(snapshots);
	        
	        // The conversion uses the same cache, so it reads the user info gathered above.
	        JSONArray jsonSnapshots = jsonItemVersions.resourceVersionsAsJsonItemsNoChildren(snapshots, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
			response.setEntity(JSONEntity.createJSONEntity(jsonSnapshots));

        } catch (ProductDefinitionException e) {
        	throw ExceptionMap.asMessageBoxException(e);
        } catch (IOException e) {
        	// Here IOExceptions are wrapped by MessageBoxException, while
        	// ProductDefinitionExceptions are mapped through ExceptionMap.
        	throw MessageBoxException.wrap(e);
		}
	}

	@Override
	protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException,
			RmpsRuntimeException {
		Uri oldItemVersionUri = new Uri(getRequiredParameter(request, "oldItemVersionUri"));
		Uri newItemVersionUri = new Uri(getRequiredParameter(request, "newItemVersionUri"));
		Uri parentVersionUri = new Uri(getRequiredParameter(request, "parentVersionUri"));
		String part = getFirstParameter(request, "partUri");
		// An absent partUri is passed on as null, not Uri.EMPTY.
		Uri partUri = (part == null) ? null : new Uri(part);

		final CheckOutArgs args = new CheckOutArgs();
		
		// This call sits outside any try, so nothing in this method maps its exceptions.
		Uri newPartUri = snapshotHelper.useSnapshot(RELMConfig.sharedHttpClient(), parentVersionUri, partUri, args, oldItemVersionUri, newItemVersionUri);
		
		JSONObject result = new JSONObject();
		result.put("partUri", newPartUri.asUriString());
		try {
			response.setEntity(JSONEntity.createJSONEntity(result));
		} catch (IOException e) {
			// A failure building the entity is only logged, and no entity is set on the response.
			log.error(e.getLocalizedMessage(), e);
		}
	}

}
