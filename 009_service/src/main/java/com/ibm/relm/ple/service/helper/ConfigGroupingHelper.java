package com.ibm.relm.ple.service.helper;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.json.JsonConfigGroupingComparator;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.UserResource;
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

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

/**
 * Read/Write helper to handle all configuration grouping requests from the UI.
 */
public class ConfigGroupingHelper {

    /**
     * The server API all reads and writes go through; it is fixed at construction.
     */
    private final ProductDefinitionApi api;
    private final JsonItemVersions jsonItemVersions;
    /**
     * These keys name the fields of a grouping's JSON form. jsonToSavedQuery reads the same keys
     * that savedQueryToJson writes, so a renamed key must change in both places.
     */
    public static final String NAME = "name";
    public static final String CREATED_BY = "creator";
    public static final String MODIFIED = "modified";
    private static final String URI = "uri";
    private static final String DESCRIPTION = "description";
    private static final String SPARQL = "sparql";

    private final Logger  logger = Logger.getLogger(ConfigGroupingHelper.class);

    public ConfigGroupingHelper(ProductDefinitionApi productDefinitionApi, JsonItemVersions jsonItemVersions) {
        this.api = productDefinitionApi;
        this.jsonItemVersions = jsonItemVersions;
    }

    /**
     * Gets the information about all configuration groupings in the system.
     * @return {@link JSONArray} of {@link JSONObject}.
     */
    public JSONArray getConfigGroupings() {
        try {
            Set<SavedQueryResource> savedQueries = api.getSavedQueries(RELMConfig.sharedHttpClient());
            return savedQueriesToJson(savedQueries);
        } catch (ProductDefinitionException e) {
            // Checked API errors are turned into MessageBoxException so the UI receives a
            // displayable message.
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Get information about a particular configuration grouping.
     * @param uri The URI identifying the configuration grouping
     * @return a {@link JSONObject} so the json serializer knows that's it's an object, not an array
     */
    public JSONObject getConfigGrouping(String uri) {
        try {
            SavedQueryResource query =
                (SavedQueryResource) api.getResource(
                    RELMConfig.sharedHttpClient(), new Uri(uri), SavedQueryResource.class);
            return savedQueryToJson(query);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Create or update configuration grouping. When the grouping has a URI the existing
     * saved query is loaded and updated, otherwise a new one is created.
     *
     * @invariant {@link JSONObject#get(NAME)} name of the config grouping
     * @invariant {@link JSONObject#get(URI)} the URI of the config grouping
     * @invariant {@link JSONObject#get(SPARQL)} the raw SPARQL query
     *
     * @param grouping {@link JSONObject} received which has information sufficient to update / create savedQuery
     * @return a {@link JSONObject} so the json serializer knows that it's an object, not an array
     * @throws MessageBoxException If there was an error
     * @see {@link ProductDefinitionApi#updateCreateSavedQuery}
     */
    public JSONObject createUpdateConfigGrouping(JSONObject grouping) {
        // The grouping is built or loaded, saved, and then serialized. The reply comes from the
        // same object that was passed to the save call; it is not reloaded from the server.
        SavedQueryResource query = jsonToSavedQuery(grouping);
        createUpdateConfigGrouping(query);
        return savedQueryToJson(query);
    }

    /**
     * Create or update configuration grouping.
     *
     * @param query {@link SavedQueryResource} received which has information
     * sufficient to create or update the config grouping. The API
     * will figure out whether it is a create or update operation.
     * @throws MessageBoxException If there was an error
     */
    private void createUpdateConfigGrouping(SavedQueryResource query) {
        try {
            api.updateCreateSavedQuery(RELMConfig.sharedHttpClient(), query);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Create or update configuration grouping in the given project.
     *
     * @param query {@link SavedQueryResource} received which has information
     * sufficient to create or update the config grouping. The API
     * will figure out whether it is a create or update operation.
     * @param projectUri project under which the config grouping will belong too
     * @throws MessageBoxException If there was an error
     */
    public void createUpdateConfigGrouping(SavedQueryResource query, String projectUri) {
        try {
            api.updateCreateSavedQuery(RELMConfig.sharedHttpClient(), query, new Uri(projectUri));
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * From json get the {@link SavedQueryResource}.
     *
     * @param grouping the JSON representation of the config grouping
     * @return the loaded or newly created saved query with the JSON values applied
     */
    SavedQueryResource jsonToSavedQuery(JSONObject grouping) {
        // A missing key gives null. A value that is not a String throws ClassCastException here,
        // outside the try.
        String name = (String)grouping.get(NAME);
        String uriString = (String) grouping.get(URI);

        SavedQueryResource query;
        try {
            // A null or empty URI means create. Any other value loads the existing saved query,
            // and failures while loading become MessageBoxException.
            if (uriString != null && uriString.length() > 0) {
                Uri uri = new Uri(uriString);
                query =
                    (SavedQueryResource) api.getResource(
                        RELMConfig.sharedHttpClient(), uri, SavedQueryResource.class);
                // On update the name replaces the loaded title. On create it is passed to the
                // constructor instead.
                query.setTitleString(name);
            } else {
                query = new SavedQueryResource(name);
            }
            // The query and description are set in both branches. An absent key therefore writes
            // null over an existing value.
            query.setQueryString((String)grouping.get(SPARQL));
            query.setDescription((String) grouping.get(DESCRIPTION));
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
        return query;
    }

    /**
     * Gets a JSON array to represent the given set of saved queries.
     * @param savedQueries the set of saved queries to transform
     * @return the JSON representation
     */
    JSONArray savedQueriesToJson(Set<SavedQueryResource> savedQueries) {
        JSONArray groupings = new JSONArray();
        for (SavedQueryResource savedQueryResource : savedQueries) {
            groupings.add(savedQueryToJson(savedQueryResource));
        }
        // The sort runs after every entry is built, using the comparator for the current thread's
        // locale. The same groupings can come back in a different order for users with different
        // locales.
        Collections.sort(groupings, JsonConfigGroupingComparator.forThreadLocale());
        return groupings;
    }

    /**
     * Converts a {@link SavedQueryResource} to a {@link JSONObject}.
     *
     * @param query the saved query to convert
     * @return the JSON representation
     */
    @SuppressWarnings("unchecked")
    JSONObject savedQueryToJson(SavedQueryResource query) {
        try {
            JSONObject grouping = new JSONObject();
            grouping.put(NAME, query.getTitleString());

            Uri creator = query.getCreator();
            // Each converted query makes its own request for its creator's user resource, with no
            // cache. A list of N groupings costs N such lookups.
            UserResource user =
                (UserResource) api.getResource(
                    RELMConfig.sharedHttpClient(), creator, UserResource.class);

            JSONObject creatorInfo = new JSONObject();
            creatorInfo.put(URI, creator.toString());
            // This literal is the same text as NAME.
            creatorInfo.put("name", user.getUserName());
            grouping.put(CREATED_BY, creatorInfo);

            Date modified = query.getModified();
            // Sent as milliseconds since the epoch. For example, 1.5 seconds after the epoch
            // becomes 1500.
            grouping.put(MODIFIED, modified.getTime());
            // The frontside URI is the value clients send back in the URI field for
            // getConfigGrouping and updates.
            grouping.put(URI, query.getFrontsideUri().toString());
            grouping.put(SPARQL, query.getQueryString());
            grouping.put(DESCRIPTION, query.getDescription());

            return grouping;
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }


    /**
     * Delete a config grouping {@link SavedQueryResource}.
     *
     * @param savedQueryUri the URI of the saved query to delete
     */
    public void deleteConfigGrouping(Uri savedQueryUri) {
        try {
            // The saved query is loaded first because the delete call takes the resource, not its
            // URI.
            SavedQueryResource query = (SavedQueryResource) api.getResource(
                    RELMConfig.sharedHttpClient(), savedQueryUri, SavedQueryResource.class);
            api.deleteSavedQuery(RELMConfig.sharedHttpClient(), query);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

    /**
     * Method returns the configuration that can be used as preview {@code sparql} query on the config grouping.
     *
     * @param lqe {@link LqeSparqlService} instance configured to interact with the LQE
     * @param sparql valid config GROUPING sparql query
     * @return {@link JSONArray} of {@link JSONObject} that will allow creating preview of the resultset
     * @throws ProductDefinitionException
     * @throws JfsException
     * @see {@link JsonItemVersions}
     */
    public JSONArray getConfigVersionsForPreview(LqeSparqlService lqe, String sparql,
            Map<String, Object> systemParameters) throws ProductDefinitionException, JfsException {
        // Depth -1 selects the flat preview form without children information.
        return fetchConfigGroupingMembersAsJson(lqe, sparql, systemParameters, -1);
    }

    /**
     * Method returns the configuration that can be used as tree for {@code sparql} query on the config grouping.
     *
     * @param lqe {@link LqeSparqlService} instance configured to interact with the LQE
     * @param sparql valid config GROUPING sparql query
     * @return {@link JSONArray} of {@link JSONObject} that will allow creating tree of the resultset
     * @throws ProductDefinitionException
     * @throws JfsException
     * @see {@link JsonItemVersions}
     */
    public JSONArray getConfigVersionsForTree(LqeSparqlService lqe, String sparql,
            Map<String, Object> systemParameters) throws ProductDefinitionException, JfsException {
        // Depth 0 selects the tree form, where each item carries flags about its children.
        return fetchConfigGroupingMembersAsJson(lqe, sparql, systemParameters, 0);
    }

    /**
     * Executes the given {@code sparql} query, collects all members and returned as {@link JSONArray}
     * as can be used by respective UI widget.
     *
     * @param lqe {@link LqeSparqlService} instance configured to interact with the LQE
     * @param sparql valid config GROUPING sparql query
     * @param depth the tree depth to fetch; -1 produces items without children information
     * @return {@link JSONArray} of {@link JSONObject} that will allow creating preview of the resultset
     * @throws ProductDefinitionException
     * @throws JfsException
     * @see {@link JsonItemVersions}
     */
    JSONArray fetchConfigGroupingMembersAsJson(LqeSparqlService lqe, String sparql,
            Map<String, Object> systemParameters, int depth) throws ProductDefinitionException, JfsException {
        // One cache is created per request. It is shared by the tree fetch and the JSON
        // conversion, so resources downloaded while fetching are reused when building the JSON.
        ResourceCache cache = new ResourceCache();
        List<PdTreeNode> configVersions = fetchConfigGroupingMembers(lqe, sparql, systemParameters, depth, cache);
        JSONArray jsonItemVersions;
        // Only -1 selects the no-children form. Every other depth uses children flags.
        if (depth == -1) {
            jsonItemVersions =
                this.jsonItemVersions.treeNodesAsJsonItemsNoChildren(configVersions,
                        JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
        } else {
            jsonItemVersions =
                this.jsonItemVersions.treeNodesAsJsonItemsWithChildrenFlags(configVersions,
                        JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
        }
        return jsonItemVersions;
    }

    /**
     * Executes the given {@code sparql} query and collects all members.
     *
     * @param lqe {@link LqeSparqlService} instance configured to interact with the LQE
     * @param sparql valid config GROUPING sparql query
     * @param systemParameters a map of system parameter data, whose values will be substituted into the query body
     * @param cache a place to put resources which have been downloaded from the product-definition server
     * @return a list of {@link PdTreeNode} resource trees that will allow creating grouping preview
     * @throws ProductDefinitionException
     * @see {@link JsonItemVersions}
     */
    public List<PdTreeNode> fetchConfigGroupingMembers(LqeSparqlService lqe, String sparql,
            Map<String, Object> systemParameters, int depth, ResourceCache cache) throws ProductDefinitionException {
        // An empty query returns an empty list without contacting LQE.
        if (sparql.length() == 0) {
            return New.arrayList(0);
        }

        HashMap<String, Object> parameterValues = LqeSparqlService.extractQueryParamValues(systemParameters);
        // System parameter values are substituted into the query text before it is executed.
        sparql = LqeSparqlService.replaceQueryParameters(sparql, parameterValues);
        ResultSet results = null;
        try {
            long startTime = System.currentTimeMillis();
            logger.trace("Starting execution of config grouping sparql query");
            results = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, sparql);
            logger.trace("Complete execution of config grouping sparql query. Elapsed Time:"
                    + DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - startTime));
        } catch (JfsException e) {
            // The message box uses the JfsException's cause for its stack trace and explanation.
            // When there is no cause, it uses the JfsException itself.
            Throwable cause = e.getCause();
            MessageBoxException t = new MessageBoxException(
                MessageBoxException.Type.ERROR, Messages.getClientString("ConfigGrouping.FailedToFetchMembers"), cause);
            if (cause == null) {
                cause = e;
            }
            t.setStackTrace(cause.getStackTrace());
            t.setExplanation(cause.toString());
            throw t;
        }

        // The tracked URIs make each configuration version appear once, in the order it first
        // shows up in the results, even if several rows name it.
        Set<Uri> seenUris = New.hashSet();
        List<PdTreeNode> treeNodes = New.arrayList();

        long startTime = System.currentTimeMillis();
        List<String> resultVars = results.getResultVars();
        // A result with no variables has no column to read members from.
        if (resultVars.size() == 0) {
            return New.arrayList(0);
        }
        // Only the first result column is read; any other columns are ignored.
        String firstVar = resultVars.get(0);

        while (results.hasNext()) {
            QuerySolution crnt = results.next();
            RDFNode configVersionNode = crnt.get(firstVar);
            // Unbound values, literals and blank nodes are skipped.
            if (configVersionNode != null && configVersionNode.isURIResource()) {
                Resource resource = configVersionNode.asResource();
                Uri uri = new Uri(resource.getURI());
                // URIs that are not configuration versions are ignored.
                if (PdUtil.isConfigVersionUri(uri) && !seenUris.contains(uri)) {
                    OptionalPartContext partContext = new OptionalPartContext(uri);
                    try {
                        PdTreeNode treeNode =
                            this.api.getTree(RELMConfig.sharedHttpClient(), partContext, depth, Uri.EMPTY_SET, cache);
                        // A URI is marked as seen only after its tree loads. A row skipped as
                        // deleted is tried again if the same URI appears later.
                        seenUris.add(uri);
                        treeNodes.add(treeNode);
                    } catch (ProductDefinitionException e) {
                        // Deleted or missing configurations are skipped so the remaining members
                        // are still returned. Any other error aborts the whole fetch.
                        if (ExceptionMap.hasErrorDef(e,
                            ErrorDefinition.CONFIGURATION_WAS_DELETED,
                            ErrorDefinition.RESOURCE_DOES_NOT_EXIST)) {
                            // Swallow this exception, move to the next result row
                        } else {
                            throw e;
                        }
                    }
                }
            }
        }
        // The count equals the size of treeNodes, because a URI is added to both at the same time.
        logger.trace(String.format("Finished fetching %s configuration versions. Elapsed time: "
                + DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - startTime), seenUris.size()));

        return treeNodes;
    }

}
