/*
 * Serves the relmui query endpoints over HTTP: it stores, lists, runs and exports SPARQL queries
 * and manages the folders that hold them. GET, POST, PUT, DELETE and HEAD each enter through a
 * relm* override. A "method" request parameter picks the operation; without it, a request is
 * handled by its id segment and its parameters. Query results are built by createQueryEntity and
 * createFTSEntity, which call QueryUtil and pick CSV, XML or JSON from the Accept header. Folders
 * and queries are kept through the JFSFolderStore and JFSQueryStore singletons. Before adding,
 * updating, moving, copying or deleting them, the code calls permission helpers that check against
 * the query operations id.
 */
package com.ibm.relm.explorer.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.explorer.service.folder.FolderInfo;
import com.ibm.relm.explorer.service.folder.JFSFolderStore;
import com.ibm.relm.explorer.service.impl.ServiceBase;
import com.ibm.relm.explorer.service.internal.CompactRenderer;
import com.ibm.relm.explorer.service.internal.CompactRenderingEntity;
import com.ibm.relm.explorer.service.query.JFSQueryStore;
import com.ibm.relm.explorer.service.query.MatrixView;
import com.ibm.relm.explorer.service.query.ParameterInfo;
import com.ibm.relm.explorer.service.query.QueryInfo;
import com.ibm.relm.explorer.service.query.QueryUtil;
import com.ibm.relm.explorer.service.query.Vocabulary;
import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.util.New;
import com.ibm.relm.util.contentpackage.PackageEntity;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/**
 * Stateless request dispatcher: every handler reads what it needs from the request's parameter map
 * and delegates storage to the store singletons, so no data is kept between calls.
 */
public class QueryService extends ServiceBase{

    /**
     * Used both as the second path segment in the registrations and as the context argument passed
     * to the folder store and to every permission check.
     */
    public static final String SERVICE_CONTEXT = "query" ; //$NON-NLS-1$

    /**
     * In a GET without "method", the mere presence of this parameter returns the allowed query
     * actions instead of a query or list; its value is never read.
     */
    private static final String QUERY_PARAM_PERMISSION = "permission"; //$NON-NLS-1$
    /**
     * A non-empty value switches POST execution from running the "sparql" text to a full-text
     * search, even when "sparql" is also supplied.
     */
    private static final String QUERY_PARAM_FULLTEXTSEARCH = "fts"; //$NON-NLS-1$
    /**
     * Only the exact string "false" turns formatting off; an absent parameter or any other value
     * leaves it on.
     */
    private static final String QUERY_PARAM_FORMAT = "format"; //$NON-NLS-1$
    /**
     * Only its presence matters: when present, the full-text search gets allowMuliple false.
     */
    private static final String QUERY_PARAM_SINGLE = "single"; //$NON-NLS-1$

    /**
     * Carries the SPARQL text for adding, executing, substituting and updating queries.
     */
    private static final String QUERY_PARAM_QUERY = "sparql" ; //$NON-NLS-1$
    private static final String QUERY_PARAM_QUERYNAME = "queryName"; //$NON-NLS-1$
    private static final String QUERY_PARAM_DESCRIPTION = "description" ; //$NON-NLS-1$
    private static final String QUERY_PARAM_SCOPE = "scope" ; //$NON-NLS-1$
    private static final String QUERY_PARAM_OWNEDBY = "ownedBy" ; //$NON-NLS-1$
    private static final String QUERY_PARAM_CREATOR = "creator" ; //$NON-NLS-1$

    /**
     * Page size and index are passed to QueryUtil as raw strings; nothing here parses or checks
     * their range.
     */
    private static final String QUERY_PARAM_PAGESIZE = "size";//$NON-NLS-1$
    private static final String QUERY_PARAM_PAGEINDEX = "index";//$NON-NLS-1$

    /**
     * Read only on the CSV path of createQueryEntity.
     */
    private static final String QUERY_PARAM_TIMEZONE = "timezone";//$NON-NLS-1$

    /**
     * Checked only when no queryName is given; its value is passed to the store as the sample to
     * deploy.
     */
    private final static String QUERY_PARAM_DEPLOY_SAMPLE = "deploySample"; //$NON-NLS-1$
    /**
     * Present in a text/html GET, it sends the redirect to the compact rendering module instead of
     * the explorer page.
     */
    private final static String QUERY_PARAM_HOVER = "hover"; //$NON-NLS-1$
    /**
     * Present in a JSON GET, it returns the compact rendering JSON instead of going through the
     * query store.
     */
    private final static String QUERY_PARAM_PROPERTIES = "properties"; //$NON-NLS-1$

    /**
     * GET and POST compare it with equalsIgnoreCase, except for exportCSV and exportQueries in
     * POST, which use equals and so need exact case.
     */
    private static final String QUERY_PARAM_METHOD = "method"; //$NON-NLS-1$
    private static final String QUERY_PARAM_NAME = "name"; //$NON-NLS-1$
    private static final String QUERY_PARAM_FOLDERUUID = "folderUUID"; //$NON-NLS-1$
    private static final String QUERY_PARAM_PARENTUUID = "parentUUID"; //$NON-NLS-1$
    private static final String QUERY_PARAM_PROJECTAREAUUID = "projectAreaUUID"; //$NON-NLS-1$
    private static final String QUERY_PARAM_FILTER = "filter"; //$NON-NLS-1$

    /**
     * Multi-valued parameters like this one are read as the whole array from the map, not with
     * getParamFirstValue.
     */
    private static final String QUERY_PARAM_FOLDERUUIDs = "folderUUIDs"; //$NON-NLS-1$
    private static final String QUERY_PARAM_QUERYURI = "queryURI"; //$NON-NLS-1$
    private static final String QUERY_PARAM_QUERYURIs = "queryURIs"; //$NON-NLS-1$
    /**
     * Passed through unchanged to every QueryUtil result call.
     */
    private static final String QUERY_PARAM_RESULTUUID = "resultuuid"; //$NON-NLS-1$

    /**
     * Holds a JSON array of objects, each turned into a ParameterInfo by extractQueryParameters.
     */
    private static final String QUERY_PARAM_PARAMETERS = "parameters"; //$NON-NLS-1$

    /**
     * Keys read from each object of the "parameters" array; the "name" key is QUERY_PARAM_NAME,
     * shared with the folder name parameter.
     */
    private static final String QUERY_PARAM_PARAMETER_CLASS = "parameterClass"; //$NON-NLS-1$
    private static final String QUERY_PARAM_TYPE = "type"; //$NON-NLS-1$
    private static final String QUERY_PARAM_LABEL = "label"; //$NON-NLS-1$

    // Parameter for the Generate Matrix document
    private static final String QUERY_PARAM_ROWVALUES = "rowValues"; //$NON-NLS-1$
    /**
     * Row and column values and titles are read as whole arrays, while the variables, query URIs
     * and relation use getFirstParameter.
     */
    private static final String QUERY_PARAM_COLUMNVALUES = "columnValues"; //$NON-NLS-1$
    private static final String QUERY_PARAM_ROWTITLES = "rowTitles"; //$NON-NLS-1$
    private static final String QUERY_PARAM_COLUMNTITLES = "columnTitles"; //$NON-NLS-1$
    private static final String QUERY_PARAM_ROWVAR = "rowVar"; //$NON-NLS-1$
    private static final String QUERY_PARAM_COLUMNVAR = "columnVar"; //$NON-NLS-1$
    private static final String QUERY_PARAM_ROWQUERYURI = "rowQueryURI"; //$NON-NLS-1$
    private static final String QUERY_PARAM_COLUMNQUERYURI = "columnQueryURI"; //$NON-NLS-1$
    private static final String QUERY_PARAM_RELATION = "relation"; //$NON-NLS-1$

    // resource properties
    private static final String QUERY_PARAM_RESOURCE_URIS = "resourceUris"; //$NON-NLS-1$

    /**
     * Values of the "method" parameter; a value that no branch matches leaves the response
     * untouched.
     */
    private static final String QUERY_METHOD_GET_QUERIES = "queryDescriptors"; //$NON-NLS-1$
    private static final String QUERY_METHOD_GET_QUERIES_UNDER_NONPA_ROOT = "queryDescriptorsUnderNonProjectAreaRootFolder"; // $NON-NLS-1$
    private static final String QUERY_METHOD_GET_QUERY_INFO = "queryInfo"; //$NON-NLS-1$
    private static final String QUERY_METHOD_GET_SUBSTITUTED_QUERY = "getSubstitutedQuery"; //$NON-NLS-1$
    private static final String QUERY_METHOD_MOVE_QUERIES = "moveQueryDescriptors"; //$NON-NLS-1$
    private static final String QUERY_METHOD_COPY_QUERIES = "copyQueryDescriptors"; //$NON-NLS-1$

    private static final String QUERY_METHOD_GET_VOCABULARIES = "vocabularies"; //$NON-NLS-1$

    private static final String QUERY_METHOD_GENERATE_MATRIX = "generateMatrix"; //$NON-NLS-1$

    private static final String QUERY_METHOD_EXPORT_CSV = "exportCSV"; //$NON-NLS-1$

    private static final String QUERY_METHOD_EXPORT_QUERIES = "exportQueries"; //$NON-NLS-1$

    private static final String QUERY_METHOD_GET_RESOURCE_PROPERTIES = "resourceProperties"; //$NON-NLS-1$

    /**
     * Folder operations: root folders, folder lists and a single folder are handled in GET; the
     * save, delete, copy and move names are handled in POST.
     */
    private static final String FOLDER_METHOD_GET_ROOT_FOLDERS = "rootFolderDescriptors"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_GET_FOLDERS = "folderDescriptors"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_GET_FOLDER = "folderDescriptor"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_DELETE_FOLDER = "deleteFolderDescriptor"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_DELETE_FOLDERS = "deleteFolderDescriptors"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_RENAME_FOLDER = "renameFolderDescriptor"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_DELETE_QUERY = "deleteQueryDescriptor"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_DELETE_QUERIES = "deleteQueryDescriptors"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_SAVE_FOLDER = "saveFolderDescriptor"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_COPY_FOLDER = "copyFolderDescriptors"; //$NON-NLS-1$
    private static final String FOLDER_METHOD_MOVE_FOLDER = "moveFolderDescriptors"; //$NON-NLS-1$

    /**
     * Candidate types for negotiating a single query; getQuery branches on the type that wins.
     */
    private static final List<MediaRange> MEDIA_RANGES_FOR_QUERY = new ArrayList<MediaRange>();
    /**
     * A query list can only be returned as JSON, so an Accept header without a match ends in
     * HttpNotAcceptableException.
     */
    private static final List<MediaRange> MEDIA_RANGES_FOR_QUERY_LIST = new ArrayList<MediaRange>();
    static {
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/sparql-results+xml", null,       Float.valueOf(0.9f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/sparql-results+json", null,      Float.valueOf(0.9f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("text/csv", null,                             Float.valueOf(0.9f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/sparql-query", null,             Float.valueOf(0.9f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/rdf+xml", null,                  Float.valueOf(0.9f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/json", null,                     Float.valueOf(0.9f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("text/json", null,                            Float.valueOf(0.9f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("text/html", null,                          Float.valueOf(1.0f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/x-oslc-compact+xml", null,    Float.valueOf(0.5f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY.add(new MediaRange("application/x-jazz-compact-rendering", null, Float.valueOf(0.5f), null)); //$NON-NLS-1$

        MEDIA_RANGES_FOR_QUERY_LIST.add(new MediaRange("application/json", null, Float.valueOf(0.9f), null)); //$NON-NLS-1$
        MEDIA_RANGES_FOR_QUERY_LIST.add(new MediaRange("text/json", null,        Float.valueOf(0.9f), null)); //$NON-NLS-1$
    }

    /**
     * Prepended to every CSV body by _getEntityForCSV.
     */
    private static final byte[] UTF8BOM = new byte[]{(byte)0xef, (byte)0xbb, (byte)0xbf};

    /**
     * GET and POST are registered both for the base path and for "**" subpaths; PUT and DELETE
     * only for subpaths, where the id segment lives; HEAD only for the base path.
     */
    public QueryService() {
        registerRmpsService(RmpsFrontService.Method.GET, new String[] { "relmui", SERVICE_CONTEXT }); //$NON-NLS-1$
        registerRmpsService(RmpsFrontService.Method.POST, new String[] { "relmui", SERVICE_CONTEXT }); //$NON-NLS-1$
        registerRmpsService(RmpsFrontService.Method.GET, new String[] { "relmui", SERVICE_CONTEXT, "**" }); //$NON-NLS-1$ //$NON-NLS-2$
        registerRmpsService(RmpsFrontService.Method.POST, new String[] { "relmui", SERVICE_CONTEXT, "**" }); //$NON-NLS-1$ //$NON-NLS-2$
        registerRmpsService(RmpsFrontService.Method.PUT, new String[] { "relmui", SERVICE_CONTEXT, "**" }); //$NON-NLS-1$ //$NON-NLS-2$
        registerRmpsService(RmpsFrontService.Method.DELETE, new String[] { "relmui", SERVICE_CONTEXT, "**" }); //$NON-NLS-1$ //$NON-NLS-2$
        registerRmpsService(RmpsFrontService.Method.HEAD, new String[] { "relmui", SERVICE_CONTEXT }); //$NON-NLS-1$
    }

    @Override
    protected void relmGet(HttpRequest request, HttpResponse response) throws Exception {
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String method = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_METHOD);
        if(method==null) {
            String permission = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PERMISSION);
            if(permission!=null) {
                JSONArray json = new JSONArray();
                // A null action set still produces a response, the empty JSON array.
                Set<String> allowedActions = SecurityContext.get().getAllowedActions("com.ibm.relm.process.operations.query"); //$NON-NLS-1$
                if(allowedActions!=null) {
                    for (String action : allowedActions) {
                        json.add(action);
                    }
                }
                StringEntity entity = new StringEntity(json.toString(), "UTF-8");  //$NON-NLS-1$
                entity.setContentType("text/json"); //$NON-NLS-1$
                response.setEntity(entity);
            }
            else {
                // A null id segment means the collection itself was requested, so the list is
                // returned instead of one query.
                String queryId = getIdSegment(request);
                if(queryId==null) {
                    getQueryList(request, response);
                }
                else {
                    getQuery(request, response);
                }
            }
        } else {
            // Read once here, these three values are used only by the folder branches below.
            String projectAreaUuid = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROJECTAREAUUID);
            String parentUuid = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);
            String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);

            if (method.equalsIgnoreCase(QUERY_METHOD_GET_QUERIES)) {
                getQueryList(request, response);
            }
            else if (method.equalsIgnoreCase(QUERY_METHOD_GET_QUERIES_UNDER_NONPA_ROOT)) {
                getQueryListForNonpa(request, response);
            }
            else if (method.equalsIgnoreCase(QUERY_METHOD_GET_VOCABULARIES)) {
                getVocabularies(request, response);
            }
            else if (method.equalsIgnoreCase(QUERY_METHOD_GET_QUERY_INFO)) {
                String queryUri = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERYURI);
                getQueryInfoJson(request, response, queryUri);
            }
            else if (method.equalsIgnoreCase(QUERY_METHOD_GET_SUBSTITUTED_QUERY)) {
                String sparql = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERY);
                String queryUri = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERYURI);
                getSubstitutedQuery(request, response, queryUri, sparql);
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_GET_ROOT_FOLDERS)) {
                // Root folders are fetched by passing null for the parent, scope and filter that
                // the folder list branch supplies.
                JFSFolderStore.getInstance().getFolders(request, response, SERVICE_CONTEXT, projectAreaUuid, null, null, null);
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_GET_FOLDERS)) {
                String filter = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FILTER);
                JFSFolderStore.getInstance().getFolders(request, response, SERVICE_CONTEXT, projectAreaUuid, parentUuid, scope, filter);
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_GET_FOLDER)) {
                getFolderInfo(request, response);
            }
            else if (method.equalsIgnoreCase(QUERY_METHOD_EXPORT_CSV)) {
                // The query is loaded from the request with no explicit URI, and its SPARQL is run
                // with forceExportCSV true, so the body is CSV whatever the Accept header asks.
                QueryInfo qinfo = getQueryInfo(request, response);
                HttpEntity entity = createQueryEntity(request, qinfo.sparql, true);
                response.setEntity(entity);
                // For example a query named "a/b:c" becomes "a_b_c.csv", which is then URI-encoded
                // for the header.
                String filename = cleanUpFilePath(qinfo.name) + ".csv"; //$NON-NLS-1$
                String encodedFilename = UriUtil.encode(filename);

                // this is acting as a browser sniff to issue the correct content-disposition
                Header userAgentHeader = request.getFirstHeader("User-Agent"); //$NON-NLS-1$
                String userAgent = userAgentHeader != null ? userAgentHeader.getValue() : null;
                // Only user agents containing "MSIE 8" or "MSIE 7" get the plain filename form;
                // all others get the filename* form with UTF-8.
                if (userAgent != null && (userAgent.indexOf("MSIE 8") >= 0 || userAgent.indexOf("MSIE 7") >= 0)) {  //$NON-NLS-1$//$NON-NLS-2$
                    // IE 7 and 8 do not understand RFC 5987 (UTF-8 file names)
                    response.setHeader("Content-Disposition", new StringBuilder("attachment; filename=").append(encodedFilename).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    response.setHeader("Content-Disposition", new StringBuilder("attachment; filename*=UTF-8''").append(encodedFilename).toString());  //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /**
     * Replaces each of the characters > < | ? * : / \ and comma with an underscore; a null name
     * yields null, which the caller's concatenation then turns into "null.csv".
     */
    private String cleanUpFilePath(String originalFileName) {
        if (originalFileName == null) return null;
        return originalFileName.replaceAll("[><|?*:/\\\\,]", "_"); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
    /**
     * Looks the query up by the given URI and returns its JSON form, built with getJson(true), as
     * text/json.
     */
    private void getQueryInfoJson(HttpRequest request, HttpResponse response, String queryUri) throws IOException, RelmException {
        QueryInfo qinfo = getQueryInfo(request, response, queryUri);
        JSONObject qinfoJson = qinfo.getJson(true);
        StringEntity entity = new StringEntity(qinfoJson.toString(), "UTF-8");  //$NON-NLS-1$
        entity.setContentType("text/json");  //$NON-NLS-1$
        response.setEntity(entity);
    }

    /**
     * Inline SPARQL passed as "sparql" wins over the stored query; in both cases the parameter
     * values come from the same request and the result is returned as text/plain.
     */
    private void getSubstitutedQuery(HttpRequest request, HttpResponse response, String queryUri, String oldSparql) throws IOException, RelmException {
        String sparql = null;
        if (oldSparql != null) {
            // The stored query is not looked up here, so queryUri is ignored when SPARQL is
            // supplied inline.
            HashMap<String, Object> paramValues = LqeSparqlService.extractQueryParamValuesFromRequest(request);
            sparql = LqeSparqlService.replaceQueryParameters(oldSparql, paramValues);
        } else {
            QueryInfo qinfo = getQueryInfo(request, response, queryUri);
            HashMap<String, Object> paramValues = LqeSparqlService.extractQueryParamValuesFromRequest(request);
            sparql = LqeSparqlService.replaceQueryParameters(qinfo.sparql, paramValues);
        }
        StringEntity entity = new StringEntity(sparql, "UTF-8");  //$NON-NLS-1$
        entity.setContentType("text/plain");  //$NON-NLS-1$
        response.setEntity(entity);
    }

    /**
     * Returns a JSON array with one object per prefix known to the Vocabulary singleton, each
     * holding the prefix and its namespace.
     */
    private void getVocabularies(HttpRequest request, HttpResponse response) throws IOException {
        Vocabulary v  = Vocabulary.getInstance();
        JSONArray j = new JSONArray();
        for(String p: v.getPrefixes())
        {
            JSONObject pn = new JSONObject();
            pn.put("prefix",p);
            pn.put("namespace", v.getNamespaceForPrefix(p));
            j.add(pn);
        }
        StringEntity entity = new StringEntity(j.toString(), "UTF-8");  //$NON-NLS-1$
        entity.setContentType("text/json");  //$NON-NLS-1$
        response.setEntity(entity);
    }

    /**
     * The negotiated type only checks that JSON is acceptable; the store receives the response
     * along with the parent UUID, scope and filter.
     */
    private void getQueryList(HttpRequest request, HttpResponse response) throws UnsupportedEncodingException, HttpNotAcceptableException, RelmException {
        MediaRange preferred = MediaRange.computePreferredMediaRange(MEDIA_RANGES_FOR_QUERY_LIST, request);
        if (preferred == null) {
            throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", request)); //$NON-NLS-1$
        }
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
        String filter = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FILTER);
        String parentUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);
        JFSQueryStore.getInstance().getQueries(request, response, parentUUID, scope, filter);
    }

    /**
     * Same negotiation as getQueryList, but with no parent UUID; the store selects the queries
     * under the root folder that belongs to no project area.
     */
    private void getQueryListForNonpa(HttpRequest request, HttpResponse response) throws UnsupportedEncodingException, HttpNotAcceptableException, RelmException {

        MediaRange preferred = MediaRange.computePreferredMediaRange(MEDIA_RANGES_FOR_QUERY_LIST, request);
        if (preferred == null) {
            throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", request)); //$NON-NLS-1$
        }
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
        String filter = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FILTER);

        JFSQueryStore.getInstance().getQueriesUnderNonpaRootFolder(request, response, scope, filter);
    }

    /**
     * Negotiates among MEDIA_RANGES_FOR_QUERY and checks query permission before any branch runs,
     * so a refused check stops every format. Each branch then renders the query in the winning
     * type.
     */
    private void getQuery(HttpRequest request, HttpResponse response)
            throws IOException, RelmException {

        MediaRange preferred = MediaRange.computePreferredMediaRange(MEDIA_RANGES_FOR_QUERY, request);
        if (preferred == null) {
            throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", request)); //$NON-NLS-1$
        }
        String type = preferred.getType();

        JFSQueryStore.getInstance().checkQueryPermission(request, response, null);

        // The negotiated type only selects this branch; createQueryEntity negotiates again in its
        // own order, CSV, then XML, then JSON.
        if ("application/sparql-results+xml".equals(type) || "application/sparql-results+json".equals(type) || "text/csv".equals(type)) { //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            String sparql = getSparql(request, response);
            HttpEntity entity = createQueryEntity(request, sparql, false);
            response.setEntity(entity);
        } else if ("application/sparql-query".equals(type)) { //$NON-NLS-1$
            // Returns the raw stored SPARQL without a content type; getSparql gives an empty
            // string when no query is found.
            String sparql = getSparql(request, response);
            StringEntity entity = new StringEntity(sparql, "UTF-8"); //$NON-NLS-1$
            response.setEntity(entity);
        } else if ("application/json".equals(type) || "text/json".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$

            Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
            String propertiesOnly = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROPERTIES);
            if (propertiesOnly != null) {
                // only need properties
                String jsonString = CompactRenderer.getQueryCompactRenderingJSON(request).toString();
                StringEntity entity = new StringEntity(jsonString, "UTF-8"); //$NON-NLS-1$
                entity.setContentType("text/json"); //$NON-NLS-1$
                response.setEntity(entity);
            } else {
                getQueryInfo(request, response);
            }
        } else if("application/x-oslc-compact+xml".equals(type) || "application/x-jazz-compact-rendering".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$

            // The compact entity uses the request URI both as the resource URI and as its last
            // argument, with the title taken from the rendering JSON.
            JSONObject query = CompactRenderer.getQueryCompactRenderingJSON(request);

            String queryUri = request.getRequestLine().getUri();

            CompactRenderingEntity entity = new CompactRenderingEntity(queryUri, (String)query.get("title"), null, queryUri); //$NON-NLS-1$
            response.setHeader(entity.getContentType());
            response.setEntity(entity);
        } else if ("text/html".equals(type)) { //$NON-NLS-1$

            Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
            String hover = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_HOVER);

            String queryUri = request.getRequestLine().getUri();

            String webUri;
            if (hover != null) {
                // For example "/relmui/query/abc?hover=1" becomes "/relmui/query/abc"; a '?' at
                // index 0 is left in place because the test is > 0.
                int query = queryUri.lastIndexOf('?');
                if(query > 0) {
                    queryUri = queryUri.substring(0, query);
                }

                webUri = RELMConfig.getInstance().getRelmFrontSideUrl()
                + "/compactRenderingModule/?viewUri=" //$NON-NLS-1$
                + RestServiceUtil.urlEncode(queryUri);
            }
            else {
                // Without hover, the redirect opens the explorer web page with the full request
                // URI, query string included, as the queryUri fragment value.
                webUri = getBaseWebURL(request, null) + "#action=com.ibm.relm.explorer.web.showExplorer&queryUri=" //$NON-NLS-1$
                + RestServiceUtil.urlEncode(queryUri);
            }

            // Both redirect targets end as a 302 with the URI passed through URI.create, which
            // throws if the built string is not a valid URI.
            response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
            response.setHeader(HttpHeaders.LOCATION, URI.create(webUri).toString());
        }
    }

    @Override
    protected void relmHead(HttpRequest request, HttpResponse response) throws Exception {
        LqeSparqlService lqe = LqeSparqlService.create(JfsBasicClient.create(request));
        lqe.testLqeAuth();
    }

    @Override
    protected void relmPost(HttpRequest request, HttpResponse response) throws Exception {
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String method = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_METHOD);
        String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
        if(method==null) {
            // add or execute query
            String queryName = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERYNAME);
            String deploySample = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_DEPLOY_SAMPLE);
            // A non-empty queryName takes priority over deploySample, and execution is the
            // fallback when neither is set.
            if(queryName!=null && queryName.length()>0 ) {
                IBasicJfsClient jfsClient = JfsBasicClient.create(request);

                String sparql = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERY);
                String userUri = jfsClient.getCurrentUserEntry().getUserUri();
                String description = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_DESCRIPTION);
                String parentUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);
                // The result is null, not an empty list, when no "parameters" value was sent.
                ArrayList<ParameterInfo> parameters = extractQueryParameters(params);

                // The URI is null because the query is new, and the owner is always the current
                // user, whatever ownedBy says.
                QueryInfo q = new QueryInfo(null, queryName, userUri,scope, sparql, description, parentUUID, parameters);
                // The check runs before addQuery and its result is not examined here, so any
                // refusal must come as an exception to stop the add.
                isCreateAllowed(request, parentUUID);

                JFSQueryStore.getInstance().addQuery(request, response, q);
            }
            else if (deploySample != null) {

                // The sample is deployed from the configured sample content package folder into
                // the given project area.
                String pAreaUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROJECTAREAUUID);
                File configDirectory = RELMConfig.getInstance().getSampleContentPackageFolder();
                JFSQueryStore.getInstance().deploySample(request, response, deploySample, configDirectory, pAreaUUID);
            }
            else {
                executeSearchOrQuery(request, response, false);
            }
        }
        else {
            // Read once for every method branch; branches that do not use them ignore them.
            String folderUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FOLDERUUID);
            String parentUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);
            if(method.equalsIgnoreCase(FOLDER_METHOD_SAVE_FOLDER)) {
                String name = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_NAME);
                String description = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_DESCRIPTION);
                String pAreaUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROJECTAREAUUID);
                String creator = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_CREATOR);
                String owner = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_OWNEDBY);

                FolderInfo fInfo = new FolderInfo(folderUUID, name, description, parentUUID, creator, owner, scope, pAreaUUID);

                // A null or empty folderUUID means a new folder; any other value updates the
                // existing one.
                if(folderUUID==null || (folderUUID.equals(""))) { //$NON-NLS-1$
                    if (parentUUID == null) {
                        // With no parent given, the root folder for this scope and project area is
                        // looked up; the resolved UUID feeds only isCreateAllowed, since fInfo was
                        // built above from the request values.
                        FolderInfo rootFolder = JFSFolderStore.getInstance().getRootFolder(request, response, SERVICE_CONTEXT, scope, pAreaUUID);
                        parentUUID = rootFolder.folderUUID;
                    }
                    isCreateAllowed(request, parentUUID);

                    JFSFolderStore.getInstance().addFolder(request, response, SERVICE_CONTEXT, fInfo);
                } else {
                    // Updating checks modify rights on both the folder and the target parent, so
                    // moving a folder by saving it to a new parent passes through the same check.
                    isFolderModifyAllowed(request, folderUUID, parentUUID);

                    JFSFolderStore.getInstance().updateFolder(request, response, SERVICE_CONTEXT, fInfo);
                }
            }
            else if(method.equalsIgnoreCase(FOLDER_METHOD_RENAME_FOLDER)) {
                // renaming is not handled by this service
            }
            else if(method.equalsIgnoreCase(FOLDER_METHOD_DELETE_FOLDER)) {
                // The delete call gets a FolderInfo that carries only the UUID; all other fields
                // are null.
                isFolderDeleteAllowed(request, folderUUID);

                JFSFolderStore.getInstance().deleteFolder(request, response, new FolderInfo(folderUUID, null, null, null, null, null, null, null));
            }
            else if(method.equalsIgnoreCase(FOLDER_METHOD_DELETE_FOLDERS)) {
                // Every folder is checked before any is deleted, so one refused folder stops the
                // whole batch before the store is called.
                String[] folderUUIDs = params.get(QUERY_PARAM_FOLDERUUIDs);

                for (String uuid : folderUUIDs) {
                    isFolderDeleteAllowed(request, uuid);
                }

                JFSFolderStore.getInstance().deleteFolders(request, response, SERVICE_CONTEXT, folderUUIDs);
            }
            else if(method.equalsIgnoreCase(FOLDER_METHOD_DELETE_QUERIES)) {
                // As with folders, all permission checks finish before the first query is deleted.
                String[] queryURIs = params.get(QUERY_PARAM_QUERYURIs);

                for (String uri : queryURIs) {
                    isQueryDeleteAllowed(request, response, uri);
                }

                deleteQueries(request, response, queryURIs);
            }
            else if(method.equalsIgnoreCase(FOLDER_METHOD_DELETE_QUERY)) {
                String queryURI = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERYURI);

                isQueryDeleteAllowed(request, response, queryURI);

                JFSQueryStore.getInstance().deleteQuery(request, response, queryURI);
            }
            else if(method.equalsIgnoreCase(FOLDER_METHOD_COPY_FOLDER)) {
                // Copying checks only the target parent once, not each source folder.
                String[] folderUUIDs = params.get(QUERY_PARAM_FOLDERUUIDs);

                isCopyAllowed(request, parentUUID);

                moveFolders(request, response, folderUUIDs, parentUUID, true);
            }
            else if(method.equalsIgnoreCase(FOLDER_METHOD_MOVE_FOLDER)) {

                // Moving checks each folder against its new parent before any move begins.
                String[] folderUUIDs = params.get(QUERY_PARAM_FOLDERUUIDs);

                for (String uuid : folderUUIDs) {
                    isFolderMoveAllowed(request, response, uuid, parentUUID);
                }

                moveFolders(request, response, folderUUIDs, parentUUID, false);
            }
            else if(method.equalsIgnoreCase(QUERY_METHOD_COPY_QUERIES)) {
                String[] queryURIs = params.get(QUERY_PARAM_QUERYURIs);

                isCopyAllowed(request, parentUUID);

                moveQueries(request, response, queryURIs, parentUUID, true);
            }
            else if(method.equalsIgnoreCase(QUERY_METHOD_MOVE_QUERIES)) {
                String[] queryURIs = params.get(QUERY_PARAM_QUERYURIs);

                for (String uri : queryURIs) {
                    isQueryMoveAllowed(request, response, uri, parentUUID);
                }

                moveQueries(request, response, queryURIs, parentUUID, false);
            }
            else if(method.equalsIgnoreCase(QUERY_METHOD_GENERATE_MATRIX)) {
                // The matrix is built from the posted values and titles and returned as CSV with a
                // UTF8BOM prefix, content type "text/csv;" and a Content-Disposition naming
                // matrix.csv.
                String[] rowValues = params.get(QUERY_PARAM_ROWVALUES);
                String[] columnValues = params.get(QUERY_PARAM_COLUMNVALUES);
                String[] rowTitles = params.get(QUERY_PARAM_ROWTITLES);
                String[] columnTitles = params.get(QUERY_PARAM_COLUMNTITLES);
                String rowQueryURI = getFirstParameter(request, QUERY_PARAM_ROWQUERYURI);
                String rowVar = getFirstParameter(request, QUERY_PARAM_ROWVAR);
                String columnQueryURI = getFirstParameter(request, QUERY_PARAM_COLUMNQUERYURI);
                String columnVar = getFirstParameter(request, QUERY_PARAM_COLUMNVAR);
                String relations = getFirstParameter(request, QUERY_PARAM_RELATION);

                MatrixView matrix = new MatrixView(rowValues, rowTitles, columnValues, columnTitles, relations, rowQueryURI , rowVar, columnQueryURI, columnVar);
                HttpEntity entity = _getEntityForCSV(matrix.generateCSV(request), "text/csv;");  //$NON-NLS-1$
                String matrixName = "matrix.csv"; //$NON-NLS-1$
                response.setHeader("Content-Disposition", new StringBuilder("; filename=\"").append(matrixName).append("\"").toString());  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
                response.setEntity(entity);
            } else if (method.equals(QUERY_METHOD_EXPORT_CSV)) {
                executeSearchOrQuery(request, response, true);
            } else if (method.equals(QUERY_METHOD_EXPORT_QUERIES)) {
                String[] queryUris = params.get(QUERY_PARAM_QUERYURIs);
                // A missing queryURIs parameter becomes an empty list rather than null.
                exportQueries(request, response, queryUris == null ? Collections.<String>emptyList() : Arrays.asList(queryUris));
            } else if (method.equalsIgnoreCase(QUERY_METHOD_GET_RESOURCE_PROPERTIES)) {
                // One client is built for the whole batch; each URI becomes one JSON object, and
                // null results are skipped.
                String[] resourceUris = params.get(QUERY_PARAM_RESOURCE_URIS);
                JSONArray resources = new JSONArray();

                IBasicJfsClient client = JfsBasicClient.create(request);
                for (int i = 0; i < resourceUris.length; i++) {
                    JSONObject obj = getProperties(client, resourceUris[i]);
                    if (obj != null) {
                        resources.add(obj);
                    }
                }

                HttpEntity entity = JSONEntity.createJSONEntity(resources);
                response.setEntity(entity);
            }
        }
    }

    /**
     * Fetches the resource as RDF/XML through the front-side proxy URL and flattens its statements
     * into one JSON object keyed by predicate URI. The value is the literal's string or the
     * resource URI; other object nodes are skipped. The object always carries the requested URI
     * under "uri".
     */
    private JSONObject getProperties(IBasicJfsClient client, String resourceUri) {
        String uri = RELMConfig.getInstance().getRelmFrontSideUrl() + "/proxy?uri=" + UriUtil.encode(resourceUri); //$NON-NLS-1$

        JfsGetRequest get = new JfsGetRequest(uri, "application/rdf+xml"); //$NON-NLS-1$
        JfsResponse res = null;
        JSONObject retObj = new JSONObject();
        retObj.put("uri", resourceUri); //$NON-NLS-1$
        // A JfsException or IOException is printed and the object is returned with whatever it
        // held at that point, at least the "uri" entry; the finally block releases the response in
        // every case.
        try {
            res = client.execute(get);

            RDFEntity rdfEntity = RDFEntity.getRDFEntity(res.getResponse());
            res.getResponse().getEntity();
            Model model = rdfEntity.getModel();

            StmtIterator iter = model.listStatements();
            while (iter.hasNext()) {
                Statement statement = iter.next();
                String p = statement.getPredicate().getURI();
                String o1 = null;
                RDFNode onode = statement.getObject();
                if (onode.isLiteral()) {
                    o1 = onode.asLiteral().getString();
                } else if (onode.isResource()) {
                    o1 = onode.asResource().getURI();
                } else {
                    continue;
                }
                retObj.put(p, o1);
            }

            return retObj;
        } catch (JfsException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.releaseResponse(res);
        }
        return retObj;
    }

    /**
     * Encodes the text as UTF-8, puts the UTF8BOM bytes in front, and returns it as a byte entity
     * with the given content type.
     */
    private HttpEntity _getEntityForCSV(String cvsString, String contentType) throws UnsupportedEncodingException {
        byte[] csvb = ArrayUtils.addAll(UTF8BOM, cvsString.getBytes("UTF-8")); //$NON-NLS-1$
        ByteArrayEntity entity =  new ByteArrayEntity(csvb);
        entity.setContentType(contentType);
        return entity;
    }

    /**
     * A non-empty fts runs a full-text search; otherwise a non-empty sparql runs the query. When
     * both are empty no entity is set, though the CSV disposition header is still added if forced.
     */
    private void executeSearchOrQuery(HttpRequest request, HttpResponse response, boolean forceExportCSV) throws IOException {
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String sparql = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERY);
        String fts = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FULLTEXTSEARCH);

        if(fts==null || fts.length()==0) {
            if(sparql!=null && sparql.length()>0) {

                HttpEntity entity = createQueryEntity(request, sparql, forceExportCSV);
                response.setEntity(entity);
            }
        }
        else {
            String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
            String singleEntry = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SINGLE);

            // The full-text search always uses createFTSEntity, so forceExportCSV does not change
            // its format.
            HttpEntity entity = createFTSEntity(request, fts, scope, singleEntry == null);
            response.setEntity(entity);
        }

        if (forceExportCSV) {
            response.setHeader("Content-Disposition", "; filename=\"queryresult.csv\""); //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * extract the query parameter information from a map request parameters
     *
     * @param params
     */
    private ArrayList<ParameterInfo> extractQueryParameters(Map<String, String[]> params) {
        // Only the first "parameters" value is used; it must hold a JSON array.
        String parametersJson = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARAMETERS);
        return extractQueryParameters(parametersJson);
    }

    /**
     * extract the query parameter information from a JSON array request parameter
     *
     * @param httpRequestParameter
     */
    private ArrayList<ParameterInfo> extractQueryParameters(String httpRequestParameter) {
        // Null input gives null; otherwise each array object maps to one ParameterInfo, in the
        // order given.
        if (httpRequestParameter == null) return null;

        ArrayList<JSONObject> parameters = RestServiceUtil.parseJsonArray(httpRequestParameter);
        ArrayList<ParameterInfo> paramtersInfo = new ArrayList<ParameterInfo>();

        for (JSONObject json : parameters) {
            // Each field is cast to String, so a non-string JSON value in name, parameterClass,
            // type or label raises ClassCastException.
            ParameterInfo param = new ParameterInfo(
                    (String) json.get(QUERY_PARAM_NAME),
                    (String) json.get(QUERY_PARAM_PARAMETER_CLASS),
                    (String) json.get(QUERY_PARAM_TYPE),
                    (String) json.get(QUERY_PARAM_LABEL)
            );

            paramtersInfo.add(param);
        }
        return paramtersInfo;
    }

    @Override
    protected void relmPut(HttpRequest request, HttpResponse response) throws Exception {
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String method = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_METHOD);

        if (method == null || method.isEmpty()) {
            String queryId = getIdSegment(request);
            if (queryId == null) {
                return;
            }

            String queryName    = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERYNAME);
            String ownedBy      = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_OWNEDBY);
            String scope        = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
            String query        = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_QUERY);
            String description  = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_DESCRIPTION);
            String parentUUID   = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);
            String uri = request.getRequestLine().getUri();
            ArrayList<ParameterInfo> parameters = extractQueryParameters(params);

            // Values from a form-encoded body override the same-named request parameters; for
            // example scope=a in the parameter map and scope=b in the body gives b.
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
                HttpEntity entity = entityRequest.getEntity();
                if (entity != null && URLEncodedUtils.isEncoded(entity)) {
                    // form-encoded body values override the request parameters
                    try {
                        // The body is buffered first so it can be parsed here and still be read by
                        // later code.
                        BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
                        List<NameValuePair> parameterList = URLEncodedUtils.parse(bufferedEntity);
                        for (NameValuePair nv : parameterList) {
                            String name = nv.getName();
                            String value = nv.getValue();

                            if (QUERY_PARAM_QUERYNAME.equals(name)) {
                                queryName = value;
                            } else if (QUERY_PARAM_OWNEDBY.equals(name)) {
                                ownedBy = value;
                            } else if (QUERY_PARAM_SCOPE.equals(name)) {
                                scope = value;
                            } else if (QUERY_PARAM_QUERY.equals(name)) {
                                query = value;
                            } else if (QUERY_PARAM_DESCRIPTION.equals(name)) {
                                description = value;
                            } else if (QUERY_PARAM_PARENTUUID.equals(name)) {
                                parentUUID = value;
                            } else if (QUERY_PARAM_PARAMETERS.equals(name)) {
                                parameters = extractQueryParameters(value);
                            }
                        }
                    } catch (IOException e) {
                        throw e;
                    }
                }
            }

            // Modify rights are checked against the stored query's current parent and the target
            // parent, which may come from the body.
            isQueryModifyAllowed(request, response, uri, parentUUID);

            // Unlike the POST add, the owner comes from the ownedBy value, and the query URI is
            // passed as null.
            QueryInfo q = new QueryInfo(null, queryName, ownedBy, scope, query, description, parentUUID, parameters);
            JFSQueryStore.getInstance().updateQuery(request, response, q);
        }
    }

    @Override
    protected void relmDelete(HttpRequest request, HttpResponse response) throws Exception {
        String queryId = getIdSegment(request);
        if (queryId != null) {
            isQueryDeleteAllowed(request, response, null);
            JFSQueryStore.getInstance().deleteQuery(request, response, null);
        }
    }

    /**
     * create a FTS result entity based on requested media type
     *
     * @param request
     * @param text
     * @param scope
     * @param allowMuliple
     * @throws IOException
     */
    private HttpEntity createFTSEntity(HttpRequest request, String text, String scope, boolean allowMuliple) throws IOException {

        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String resultuuid = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_RESULTUUID);
        String pagesize = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PAGESIZE);
        String pageindex = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PAGEINDEX);
        boolean format = !"false".equals(HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FORMAT)); //$NON-NLS-1$

        IBasicJfsClient jfs = JfsBasicClient.create(request);

        if (HttpParseUtil.isMimeTypeAcceptable(request, "application/sparql-results+xml", null)) { //$NON-NLS-1$
            String xmlString = QueryUtil.getFullTextSearchAsXML(jfs, text, format, pagesize, pageindex, scope, allowMuliple, resultuuid);
            return new StringEntity(xmlString, "application/sparql-results+xml", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            String jsonString = QueryUtil.getFullTextSearchAsJSON(jfs, text, format, pagesize, pageindex, scope, allowMuliple, resultuuid);
            return JSONEntity.createJSONEntity(JSONObject.parse(new StringReader(jsonString)));
        }
    }

    /**
     * create a Query result entity based on requested media type
     * @param request
     * @param sparql
     * @param forceExportCSV
     * @throws IOException
     */
    private HttpEntity createQueryEntity(HttpRequest request, String sparql, boolean forceExportCSV) throws IOException {

        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String resultuuid = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_RESULTUUID);
        String pagesize = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PAGESIZE);
        String pageindex = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PAGEINDEX);
        boolean format = !"false".equals(HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FORMAT)); //$NON-NLS-1$

        HashMap<String, Object> paramValues = LqeSparqlService.extractQueryParamValuesFromRequest(request);
        IBasicJfsClient jfs = JfsBasicClient.create(request);

        if (forceExportCSV || HttpParseUtil.isMimeTypeAcceptable(request, "text/csv", null)) { //$NON-NLS-1$
            String timezone = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_TIMEZONE);
            // CSV is the only format that receives a time zone and the request locale.
            String csvString = QueryUtil.getQueryResultAsCSV(jfs, sparql, paramValues, format, pagesize, pageindex, resultuuid, timezone, RequestParams.getLocale(request.getParams()));
            return _getEntityForCSV(csvString, "text/csv"); //$NON-NLS-1$

        } else if (HttpParseUtil.isMimeTypeAcceptable(request, "application/sparql-results+xml", null)) { //$NON-NLS-1$
            String xmlString = QueryUtil.getQueryResultAsXML(jfs, sparql, paramValues, format, pagesize, pageindex, resultuuid);
            return new StringEntity(xmlString, "application/sparql-results+xml", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$

        } else {
            String jsonString = QueryUtil.getQueryResultAsJSON(jfs, sparql, paramValues, format, pagesize, pageindex, resultuuid);
            return JSONEntity.createJSONEntity(JSONObject.parse(new StringReader(jsonString)));
        }
    }

    /**
     * Passes a null query URI to the store, unlike the overload below, which passes the given URI.
     */
    private QueryInfo getQueryInfo(HttpRequest request, HttpResponse response ) throws RelmException {

        QueryInfo qinfo = JFSQueryStore.getInstance().getQuery(request, response, null);
        return qinfo;
    }

    private QueryInfo getQueryInfo(HttpRequest request, HttpResponse response, String queryUri) throws RelmException {
        return  JFSQueryStore.getInstance().getQuery(request, response, queryUri);
    }

    /**
     * A missing query yields an empty string instead of null, so callers that build entities from
     * it do not get a null.
     */
    private String getSparql(HttpRequest request, HttpResponse response) throws RelmException {

        QueryInfo q = getQueryInfo( request, response );
        return q == null ? "" : q.sparql; //$NON-NLS-1$
    }

    private FolderInfo getFolderInfo(HttpRequest request, HttpResponse response) throws RelmException {

        return JFSFolderStore.getInstance().getFolder(request, response);
    }

    /**
     * Moves or copies each folder under parentUUID. When copying, the contents of the original
     * folder are copied under the new one, recursing through subfolders. For example, copying
     * folder A with child folder B and query q into P creates A' under P, then B' and q' under A'.
     * When moving, only the top folders are passed to the store. A null array does nothing.
     */
    private void moveFolders(HttpRequest request, HttpResponse response, String[] folderUUIDs, String parentUUID, boolean bCopy) throws RelmException {

        if( folderUUIDs != null ) {
            for( int i = 0; i < folderUUIDs.length; i++ ) {
                String folderUUID = moveFolder( request, response, folderUUIDs[i], parentUUID, bCopy );
                if (bCopy) {
                    String newParentUUID = folderUUID; // the copied folder becomes the parent of the copied children
                    // Children are listed from the original folder UUID with an empty scope, not
                    // from the new copy.
                    String[] childFolderUUIDs = JFSFolderStore.getInstance().getFolderUUIDs(request, response, SERVICE_CONTEXT, "", folderUUIDs[i], null);
                    moveFolders(request, response, childFolderUUIDs, newParentUUID, bCopy);

                    String[] queryURIs = JFSQueryStore.getInstance().getQueryURIs(request, response, folderUUIDs[i], null, null);
                    moveQueries(request, response, queryURIs, newParentUUID, bCopy);
                }
            }
        }
    }

    /**
     * Moves or copies each query in order under parentUUID; a null array does nothing.
     */
    private void moveQueries(HttpRequest request, HttpResponse response, String[] queryURIs, String parentUUID, boolean bCopy) throws RelmException {

        if( queryURIs != null ) {
            for( int i = 0; i < queryURIs.length; i++ ) {
                moveQuery( request, response, queryURIs[i], parentUUID, bCopy );
            }
        }
    }

    /**
     * Deletes each query in order with no permission check of its own; the POST branch checks all
     * of them first.
     */
    private void deleteQueries(HttpRequest request, HttpResponse response, String[] queryURIs) {

        if( queryURIs != null ) {
            for( int i = 0; i < queryURIs.length; i++ ) {
                JFSQueryStore.getInstance().deleteQuery(request, response, queryURIs[i]);
            }
        }
    }

    private String moveFolder(HttpRequest request, HttpResponse response, String folderUUID, String parentUUID, boolean bCopy) throws RelmException {

        return JFSFolderStore.getInstance().moveFolder(request, response, SERVICE_CONTEXT, folderUUID, parentUUID, bCopy);
    }

    private void moveQuery(HttpRequest request, HttpResponse response, String queryURI, String parentUUID, boolean bCopy) throws RelmException {
        JFSQueryStore.getInstance().moveQuery(request, response, queryURI, parentUUID, bCopy);
    }

    /**
     * Bulk permissions are checked before any query is loaded; the queries are then packed into
     * one content package that is sent as a download.
     */
    private void exportQueries(HttpRequest request, HttpResponse response, List<String> queryUris) throws RelmException, IOException {
        JFSQueryStore.getInstance().checkBulkQueryPermissions(request, response, queryUris);

        List<QueryInfo> queries = New.arrayList();
        for (String uri : queryUris) {
            queries.add(getQueryInfo(request, response, uri));
        }

        QueryPackageSource packageSource = new QueryPackageSource(queries);

        PackageEntity contentPackage = new PackageEntity(packageSource);
        contentPackage.addDownloadHeaders(response);

        response.setEntity(contentPackage);
    }

    /**
     * These helpers all pass the query operations id and SERVICE_CONTEXT to the ServiceBase
     * checks. The query variants first look up the query's current parent folder, while the folder
     * variants pass the folder UUID itself.
     */
    private void isCreateAllowed(HttpRequest request, String parentUuid) {
        isCreateAllowed(request, SERVICE_CONTEXT, "com.ibm.relm.process.operations.query", parentUuid); //$NON-NLS-1$
    }

    private void isQueryModifyAllowed(HttpRequest request, HttpResponse response, String queryUri, String targetParentUuid) throws RelmException, IOException {
        String parentUUID = getParentUuidOfQuery(request, response, queryUri);
        isModifyAllowed(request, SERVICE_CONTEXT, "com.ibm.relm.process.operations.query", parentUUID, targetParentUuid); //$NON-NLS-1$
    }

    private void isFolderModifyAllowed(HttpRequest request, String folderUuid, String targetParentUuid) throws RelmException, IOException {
        isModifyAllowed(request, SERVICE_CONTEXT, "com.ibm.relm.process.operations.query", folderUuid, targetParentUuid); //$NON-NLS-1$
    }

    private void isQueryDeleteAllowed(HttpRequest request, HttpResponse response, String queryUri) throws RelmException, IOException {
        String parentUUID = getParentUuidOfQuery(request, response, queryUri);
        isDeleteAllowed(request, SERVICE_CONTEXT, "com.ibm.relm.process.operations.query", parentUUID); //$NON-NLS-1$
    }

    private void isFolderDeleteAllowed(HttpRequest request, String folderUuid) {
        isDeleteAllowed(request, SERVICE_CONTEXT, "com.ibm.relm.process.operations.query", folderUuid); //$NON-NLS-1$
    }

    private void isCopyAllowed(HttpRequest request, String parentUuid) throws RelmException, IOException {
        isCopyAllowed(request, SERVICE_CONTEXT, "com.ibm.relm.process.operations.query", parentUuid); //$NON-NLS-1$
    }

    private void isQueryMoveAllowed(HttpRequest request, HttpResponse response, String queryUri, String targetParentUuid) throws RelmException, IOException {
        String parentUUID = getParentUuidOfQuery(request, response, queryUri);
        isMoveAllowed(request, SERVICE_CONTEXT, "com.ibm.relm.process.operations.query", parentUUID, targetParentUuid); //$NON-NLS-1$
    }

    private void isFolderMoveAllowed(HttpRequest request, HttpResponse response, String folderUuid, String targetParentUuid) throws RelmException, IOException {
        isMoveAllowed(request, SERVICE_CONTEXT, "com.ibm.relm.process.operations.query", folderUuid, targetParentUuid); //$NON-NLS-1$
    }

    /**
     * Loads the query to read its parent folder UUID; a null QueryInfo from the store would throw
     * a NullPointerException here.
     */
    private String getParentUuidOfQuery(HttpRequest request, HttpResponse response, String queryUri) throws RelmException, IOException {
        QueryInfo qInfo = JFSQueryStore.getInstance().getQuery(request, response, queryUri);
        return qInfo.parentUUID;
    }

}
