package com.ibm.relm.ple.service.helper;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.json.JsonItemComparator;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions.IncludeProperties;
import com.ibm.relm.ple.service.helper.json.JsonProductGroupingComparator;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.UserResource;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates services needed by the saved queries resource.
 *
 */
public class ProductGroupingHelper {

	private final ProductDefinitionApi pdApi;
	private final JsonItemVersions jsonItemVersions;

	public static final String NAME = "name";
	public static final String CREATED_BY = "creator";
	public static final String MODIFIED = "modified";

	private static final String URI = "uri";
	private static final String DESCRIPTION = "description";
	private static final String SPARQL = "sparql";

	public ProductGroupingHelper(ProductDefinitionApi productDefinitionApi,
								 JsonItemVersions jsonItemVersions) {
		pdApi = productDefinitionApi;
		this.jsonItemVersions = jsonItemVersions;
	}

	/**
	 * @return JSONArray containing product groupings (saved queries).
	 */
    public JSONArray getProductGroupings() {
        try {
            final Set<SavedQueryResource> savedQueries =
            		pdApi.getSavedQueries(RELMConfig.sharedHttpClient());
            return savedQueriesToJson(savedQueries);
        } catch (ProductDefinitionException e) {
        	throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * @param uri The uri of a product grouping (saved query).
     * @return JSONObject describing the product grouping (saved query).
     */
	public JSONObject getProductGrouping(String uri) {
    	try {
			SavedQueryResource query = (SavedQueryResource) pdApi.getResource(RELMConfig.sharedHttpClient(),
					new Uri(uri), SavedQueryResource.class);
			return savedQueryToJson(query);
    	} catch (ProductDefinitionException e) {
    		throw ExceptionMap.asMessageBoxException(e);
    	}
    }

    /**
     * Creates or updates a product grouping (saved query).
     *
     * @param grouping product grouping to create or update.  If the uri of this grouping is not empty, an update
     *  is performed, otherwise the product grouping specified is created.
     * @return JSONObject describing the saved query that was created or updated.
     */
    public JSONObject createUpdateProductGrouping(JSONObject grouping) {
        // Converts, saves, then serializes the same object, so the returned JSON is built from the
        // query after the save call.
        SavedQueryResource query = jsonToSavedQuery(grouping);
        createUpdateProductGrouping(query);
        return savedQueryToJson(query);
	}

    /**
     * Updates or creates the specified query.
     *
	 * @param query The query to update or create.
	 * @throws MessageBoxException Wraps ProductDefinitionException
	 */
	public void createUpdateProductGrouping(SavedQueryResource query) {
		try {
			pdApi.updateCreateSavedQuery(RELMConfig.sharedHttpClient(), query);
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

    /**
     * Updates or creates the specified query with an explicitly specified project.
     *
	 * @param query The query to update or create.
	 * @param projectUri The project in which the query should be updated or created.
	 *
	 * @throws MessageBoxException Wraps ProductDefinitionException
	 */
	public void createUpdateProductGrouping(SavedQueryResource query, String projectUri) {
		try {
			pdApi.updateCreateSavedQuery(RELMConfig.sharedHttpClient(), query, new Uri(projectUri));
		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

	/**
	 * Converts a JSONObject to a saved query.
	 *
	 * @param grouping JSONObject describing the saved query.
	 * @return the SavedQueryResource representing the saved query described in the
	 *      JSONObject.  This will be the same one returned by pdApi.getResource()
	 *      if the JSONObject has a URI.
	 *
	 * @throws MessageBoxException Wraps ProductDefinitionException
	 */
	SavedQueryResource jsonToSavedQuery(JSONObject grouping) {

        // Both values must be strings, or the casts throw ClassCastException.
        final String name = (String) grouping.get(NAME);
        final String uriString = (String) grouping.get(URI);

        SavedQueryResource query = null;

		try {

        // A null or empty uri means create. Any other value loads the existing query and renames
        // it, so an update keeps every field not set below.
        if (uriString != null && uriString.length() > 0) {
        	Uri uri = new Uri(uriString);
			query = (SavedQueryResource) pdApi.getResource(RELMConfig.sharedHttpClient(), uri, SavedQueryResource.class);
			query.setTitleString(name);
        } else {
        	query = new SavedQueryResource(name);
        }

        // These are set on both the create and update paths, so an update replaces the stored text
        // with what the JSON holds.
        query.setQueryString((String) grouping.get(SPARQL));
        query.setDescription((String) grouping.get(DESCRIPTION));

		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}

        return query;
	}

	/**
	 * Converts a set of saved queries to a JSONArray.
	 *
	 * @param savedQueries set of saved queries.
	 * @return a JSONArray containing JSONObjects, each describing a saved query.
	 */
	JSONArray savedQueriesToJson(Set<SavedQueryResource> savedQueries) {
        JSONArray groupings = new JSONArray();
        for (SavedQueryResource savedQueryResource : savedQueries) {
            groupings.add(savedQueryToJson(savedQueryResource));
        }
        // Sorted after conversion because the comparator works on the JSON objects under the
        // caller thread's locale, not on set iteration order.
        Collections.sort(groupings, JsonProductGroupingComparator.forThreadLocale());
        return groupings;
	}

	/**
	 * Converts a saved query to a JSONObject.
	 *
	 * @param query Describes a saved query.
	 * @return a JSONObject.
	 *
	 * @throws MessageBoxException Wraps ProductDefinitionException
	 */
	JSONObject savedQueryToJson(SavedQueryResource query) {
		try {

        JSONObject grouping = new JSONObject();
        grouping.put(NAME, query.getTitleString());

        Uri creator = query.getCreator();
        // This is one extra lookup per query to get the creator's display name, so a list of n
        // groupings makes n such calls.
        final UserResource user = (UserResource) pdApi.getResource(RELMConfig.sharedHttpClient(), creator, UserResource.class);

        JSONObject creatorInfo = new JSONObject();
        creatorInfo.put(URI, creator.toString());
        creatorInfo.put(NAME, user.getUserName());
        grouping.put(CREATED_BY, creatorInfo);

        Date modified = query.getModified();
		// Sent as milliseconds since the epoch, a number rather than a formatted date string.
		grouping.put(MODIFIED, modified.getTime());
        // This is the value a client sends back under "uri" to make createUpdateProductGrouping
        // update rather than create.
        grouping.put(URI, query.getFrontsideUri().toString());

        grouping.put(SPARQL, query.getQueryString());
        grouping.put(DESCRIPTION, query.getDescription());
        return grouping;

		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

	/**
	 * Deletes the specified saved query.
	 *
	 * @param savedQueryUri the uri of the query to delete
	 *
	 * @throws MessageBoxException Wraps ProductDefinitionException
	 */
	public void deleteProductGrouping(Uri savedQueryUri) {
		try {

        	// Loaded first because deleteSavedQuery takes the resource, not its URI.
        	SavedQueryResource query = (SavedQueryResource) pdApi.getResource(RELMConfig.sharedHttpClient(), savedQueryUri,
        			SavedQueryResource.class);

			pdApi.deleteSavedQuery(RELMConfig.sharedHttpClient(), query);

		} catch (ProductDefinitionException e) {
			throw ExceptionMap.asMessageBoxException(e);
		}
	}

	/**
	 * Runs the SPARQL and fetches the set of items in the results that are item versions, into a JSONArray.
	 * Does not include decomposition trees.
	 *
	 * @param lqe Used to run the SPARQL query.
	 * @param sparql The SPARQL query string.
	 * @param systemParameters Any system parameter values used in the SPARQL query.
	 * @return members of the saved query's output.
	 *
	 * @throws ProductDefinitionException For failures obtaining the members of the saved query's output.
	 * @throws JfsException For failures running the SPARQL query.
	 */
	public JSONArray getPreviewItemVersions(LqeSparqlService lqe, String sparql,
										Map<String, Object> systemParameters) throws ProductDefinitionException, JfsException {

		// -1 returns item versions only, without decomposition trees.
		return fetchProductGroupingMembersJson(lqe, sparql, systemParameters, -1);

	}

	/**
	 * Runs the SPARQL and fetches the set of items in the results that are item versions, into a JSONArray, and includes
	 * the Decomposition tree in each item version's JSONObject representation.
	 *
	 * @param lqe Used to run the SPARQL query.
	 * @param sparql The SPARQL query string.
	 * @param systemParameters Any system parameter values used in the SPARQL query.
	 *
	 * @return members of the saved query's output.
	 *
	 * @throws ProductDefinitionException For failures obtaining the members of the saved query's output.
	 * @throws JfsException For failures running the SPARQL query.
	 */
	public JSONArray getItemVersionsForTree(LqeSparqlService lqe, String sparql,
										Map<String, Object> systemParameters) throws ProductDefinitionException, JfsException {

		// 0 fetches and includes the direct children of each item version.
		return fetchProductGroupingMembersJson(lqe, sparql, systemParameters, 0);

	}

	/**
	 * Runs the SPARQL and fetches the set of items in the results that are item versions, into a JSONArray, optionally
	 * including the Decomposition tree in each item version's JSONObject representation.
	 *
	 * @param lqe Used to run the SPARQL query.
	 * @param sparql The SPARQL query string.
	 * @param systemParameters Any system parameter values used in the SPARQL query.
	 * @param depth the decomposition tree depth to follow to include the cached value of each item version's tree in the returned JSON array.
	 * -1 does not include decomposition trees, and 0 only includes the direct child components of each item version.
	 *
	 * @return members of the saved query's output.
	 *
	 * @throws ProductDefinitionException For failures obtaining the members of the saved query's output.
	 * @throws JfsException For failures running the SPARQL query.
	 */
	JSONArray fetchProductGroupingMembersJson(LqeSparqlService lqe, String sparql,
										Map<String, Object> systemParameters, int depth) throws ProductDefinitionException, JfsException {


		// One cache per call, shared by the fetch and the JSON conversion so resources loaded for
		// the trees are reused when building the JSON.
		final ResourceCache cache = new ResourceCache();

		final List<ItemVersionResource> itemVersions = fetchProductGroupingMembers(lqe, sparql, systemParameters, depth, cache);

		// Sized to the member count. Fewer entries are added when depth is neither -1 nor 0.
		final JSONArray jsonItemVersions = new JSONArray(itemVersions.size());
		for (ItemVersionResource itemVersion : itemVersions) {
			if (depth == -1) {
				final JSONObject jsonItemVersion = this.jsonItemVersions.resourceVersionAsJsonItemNoChildren(itemVersion, IncludeProperties.SYSTEM_ONLY, cache);
				jsonItemVersions.add(jsonItemVersion);
			} else if (depth == 0) {
				final JSONObject jsonItemVersion =
						this.jsonItemVersions.resourceVersionAsJsonItemWithLinks(itemVersion, IncludeProperties.SYSTEM_ONLY, cache);
				jsonItemVersions.add(jsonItemVersion);
			}
			// otherwise, the item version is not added to the JSON.
		}

		// The final order comes from this sort on the JSON items under the thread's locale.
		Collections.sort(jsonItemVersions, JsonItemComparator.forThreadLocale());

		return jsonItemVersions;
	}


	/**
	 * Runs the SPARQL and fetches the set of items in the results that are item versions, optionally including the
	 * decomposition trees.
	 *
	 * @param lqe Used to run the SPARQL query.
	 * @param sparql The SPARQL query string.
	 * @param systemParameters Any system parameter values used in the SPARQL query.
	 * @param depth the decomposition tree depth to fetch for each item version into the cache.
	 * @param cache {@link ResourceCache} reference to use for fetching. Can be populated after this call.
	 *	@return members of the saved query's output.
	 *
	 * @throws ProductDefinitionException For failures obtaining the members of the saved query's output.
	 */
	public List<ItemVersionResource> fetchProductGroupingMembers(LqeSparqlService lqe, String sparql,
			Map<String, Object> systemParameters, int depth, ResourceCache cache) throws ProductDefinitionException {


		// An empty query returns an empty list without contacting the query service.
		if (sparql.length() == 0) {
			return New.arrayList(0);
		}

		// System parameter values are substituted into the query text before it is executed.
		final HashMap<String, Object> parameterValues = LqeSparqlService.extractQueryParamValues(systemParameters);
		sparql = LqeSparqlService.replaceQueryParameters(sparql, parameterValues);


		ResultSet results = null;
		try {
			results = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, sparql);
		} catch (JfsException e) {
			// The user sees the underlying cause, if any, rather than the JfsException wrapper: its stack
			// trace and toString become the message box's.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			MessageBoxException messageBox = new MessageBoxException(
					MessageBoxException.Type.ERROR,
					Messages.getClientString("ProductGrouping.FailedToFetchMembers"), //$NON-NLS-1$
					cause);
			messageBox.setStackTrace(cause.getStackTrace());
			messageBox.setExplanation(cause.toString());

			throw messageBox;
		}


		// Keyed by URI, so an item version that appears in several result rows is fetched and
		// returned once. The value is the tree depth to fetch for it.
		final Map<Uri, Integer> itemVersionUris = New.hashMap();

		final List<String> resultVars = results.getResultVars();
		// A query that projects no variables yields an empty list.
		if (resultVars.size() == 0) {
			return New.arrayList(0);
		}
		// Only the first projected variable is read. For example, in SELECT ?a ?b only the ?a
		// values count.
		final String firstVar = resultVars.get(0);

		while (results.hasNext()) {
			final QuerySolution crnt = results.next();
			final RDFNode itemVersionNode = crnt.get(firstVar);
			// Literals, blank nodes and unbound values are skipped, as are URIs that are not item
			// versions.
			if (itemVersionNode != null && itemVersionNode.isURIResource()) {
				final Resource resource = itemVersionNode.asResource();
				final String uri_str = resource.getURI();
				if (PdUtil.isItemVersionUri(uri_str)) {
					itemVersionUris.put(new Uri(uri_str),  depth);
				}
			}
		}


		// Fills the cache with each item version and its tree to the requested depth. The loop
		// below reads them back from the cache.
		pdApi.getResources(RELMConfig.sharedHttpClient(), itemVersionUris.keySet(), cache);

		final List<ItemVersionResource> itemVersions = New.arrayList(itemVersionUris.size());
		for (Uri itemVersionUri : itemVersionUris.keySet()) {
			ItemVersionResource itemVersion = cache.getItemVersionResource(itemVersionUri);
			itemVersions.add(itemVersion);
		}

		// Sorted by label in the thread's locale because HashMap key order is arbitrary.
		Collections.sort(itemVersions, new ResourceVersionLabelComparator(LocaleContext.getFromThreadLocal()));
		return itemVersions;
	}

}
