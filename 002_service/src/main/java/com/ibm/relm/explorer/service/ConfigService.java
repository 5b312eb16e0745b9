/*
 * Routes HTTP GET, POST, PUT and DELETE requests under the relmui/config path to operations on
 * view configurations and the folders that hold them. Each handler reads the query parameters and
 * picks a branch, mostly from the "method" parameter; when that is absent it falls back to other
 * parameters and to the id path segment. Most write branches first run a permission check
 * inherited from ServiceBase, then hand storage to the singleton config store or folder store,
 * which write the response themselves. GET picks the response format by matching the Accept header
 * against two fixed media-range lists, while PUT picks by the request Content-Type. Copying a
 * folder walks its child folders and configs recursively, and export gathers configs into one
 * downloadable package.
 */
package com.ibm.relm.explorer.service;

import com.ibm.relm.explorer.service.folder.FolderInfo;
import com.ibm.relm.explorer.service.folder.IFolderStore;
import com.ibm.relm.explorer.service.folder.JFSFolderStore;
import com.ibm.relm.explorer.service.impl.ServiceBase;
import com.ibm.relm.explorer.service.internal.CompactRenderer;
import com.ibm.relm.explorer.service.internal.CompactRenderingEntity;
import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.explorer.service.view.config.IConfigStore;
import com.ibm.relm.explorer.service.view.config.JFSXMLConfigStore;
import com.ibm.relm.explorer.service.view.config.RelmConfigSaveException;
import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.relm.explorer.service.view.config.ViewConfig;
import com.ibm.relm.explorer.service.view.config.ViewConfigJsonUtil;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RuntimeOAuthException;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.util.New;
import com.ibm.relm.util.contentpackage.PackageEntity;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.jfs.app.xml.util.XmlDocument;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Front-service service for processing
 * View configurations
 */
public class ConfigService extends ServiceBase
{
    private static final Log logger = LogFactory.getLog(ConfigService.class);

    /**
     * Query-parameter names that shape a single-config GET and its HTML redirect, plus the
     * permission and viewId shortcuts in relmGet. Each is tested only for presence, so any value,
     * even an empty one, switches the branch on. The one exception is debug, which must equal
     * "true" ignoring case.
     */
    private static final String CONFIG_PARAM_BACKGROUND = "backgroundShapes";
    private static final String CONFIG_PARAM_PERMISSION = "permission";
    private static final String CONFIG_PARAM_PARAMONLY = "parameterOnly";
    private static final String CONFIG_PARAM_VIEWID = "viewId";
    private static final String CONFIG_PARAM_HOVER = "hover";
    private static final String CONFIG_PARAM_AJAXMODULE = "relm.ajaxmodule";
    private static final String CONFIG_PARAM_PROPERTIES = "properties";
    private static final String CONFIG_PARAM_DEBUG = "debug";

    /**
     * Parameter names and values for creating a view through POST. createType is compared with
     * "blank" and "template" by exact, case-sensitive equals, so "Blank" matches neither branch
     * and the POST does nothing.
     */
    private static final String QUERY_PARAM_SCOPE = "scope";
    private static final String CREATE_PARAM_TYPE = "createType";
    private static final String CREATE_PARAM_BLANK = "blank";
    private static final String CREATE_PARAM_TEMPLATE = "template";
    private static final String CREATE_PARAM_DIAGRAM_NAME = "diagramName";
    private static final String CREATE_PARAM_TEMPLATE_ID = "templateId";
    private static final String CREATE_PARAM_SHARED = "shared";
    private static final String CREATE_PARAM_PARAM = "parameters";
    private static final String PARAM_DEPLOY_SAMPLE = "deploySample";

    /**
     * Names of request parameters shared by the folder and config operations. The plural names
     * (folderUUIDs, configURIs) are read with params.get, so every repeated value is used, not
     * just the first one.
     */
    private static final String QUERY_PARAM_METHOD = "method";
    private static final String QUERY_PARAM_NAME = "name";
    private static final String QUERY_PARAM_FOLDERUUID = "folderUUID";
    private static final String QUERY_PARAM_PARENTUUID = "parentUUID";
    private static final String QUERY_PARAM_PROJECTAREAUUID = "projectAreaUUID";
    private static final String QUERY_PARAM_FILTER = "filter";
    private static final String QUERY_PARAM_FOLDERUUIDs = "folderUUIDs";
    private static final String QUERY_PARAM_CONFIGURI = "configURI";
    private static final String QUERY_PARAM_CONFIGURIs = "configURIs";
    private static final String QUERY_PARAM_DESCRIPTION = "description";
    private static final String QUERY_PARAM_CREATOR = "creator";
    private static final String QUERY_PARAM_OWNEDBY = "ownedBy";
    private static final String QUERY_PARAM_TARGETURI = "targetUri";

    /**
     * Values of the "method" parameter. They are compared with equalsIgnoreCase, so
     * "CONFIGDESCRIPTORS" selects the same branch as "configDescriptors". The first three are
     * handled on GET and the move and copy values on POST.
     */
    private static final String QUERY_METHOD_GET_CONFIGS = "configDescriptors";
    private static final String QUERY_METHOD_GET_RELATED_CONFIGS = "relatedConfigDescriptors";
    private static final String QUERY_METHOD_GET_CONFIGS_UNDER_NONPA_ROOT = "configDescriptorsUnderNonProjectAreaRootFolder";
    private static final String QUERY_METHOD_MOVE_CONFIGS = "moveConfigDescriptors";
    private static final String QUERY_METHOD_COPY_CONFIGS = "copyConfigDescriptors";

    /**
     * Folder "method" values. The root-folders, folders and single-folder values are served by
     * relmGet; all the others are served by relmPost.
     */
    private static final String FOLDER_METHOD_GET_ROOT_FOLDERS = "rootFolderDescriptors";
    private static final String FOLDER_METHOD_GET_FOLDERS = "folderDescriptors";
    private static final String FOLDER_METHOD_GET_FOLDER = "folderDescriptor";
    private static final String FOLDER_METHOD_DELETE_FOLDER = "deleteFolderDescriptor";
    private static final String FOLDER_METHOD_DELETE_FOLDERS = "deleteFolderDescriptors";
    private static final String FOLDER_METHOD_RENAME_FOLDER = "renameFolderDescriptor";
    private static final String FOLDER_METHOD_DELETE_CONFIG = "deleteConfigDescriptor";
    private static final String FOLDER_METHOD_DELETE_CONFIGS = "deleteConfigDescriptors";
    private static final String FOLDER_METHOD_SAVE_FOLDER = "saveFolderDescriptor";
    private static final String FOLDER_METHOD_COPY_FOLDER = "copyFolderDescriptors";
    private static final String FOLDER_METHOD_MOVE_FOLDER = "moveFolderDescriptors";

    /**
     * POST method value that streams the selected configs back as a content package.
     */
    private static final String CONFIG_METHOD_EXPORT_VIEWS = "exportViews";

    /**
     * Used both as the second path segment when routes are registered and as the context id passed
     * to every permission check in this class.
     */
    public static final String SERVICE_CONTEXT = "config";

    /**
     * Formats one config can be served in, each with a quality weight given to
     * computePreferredMediaRange. text/html has the highest weight at 1.0, the JSON and XML types
     * 0.9, and the two compact-rendering types 0.5. retrieveConfig branches on whichever type
     * wins.
     */
    private static final List<MediaRange> MEDIA_RANGES_FOR_CONFIG = new ArrayList<MediaRange>();
    /**
     * List queries offer JSON only. When computePreferredMediaRange finds no match and returns
     * null, each query method throws HttpNotAcceptableException carrying the client's Accept
     * header.
     */
    private static final List<MediaRange> MEDIA_RANGES_FOR_CONFIG_LIST = new ArrayList<MediaRange>();
    static
    {
        // For a single config
        MEDIA_RANGES_FOR_CONFIG.add(new MediaRange("application/xml", null, 0.9f, null));
        MEDIA_RANGES_FOR_CONFIG.add(new MediaRange("application/json", null, 0.9f, null));
        MEDIA_RANGES_FOR_CONFIG.add(new MediaRange("text/json", null, 0.9f, null));
        MEDIA_RANGES_FOR_CONFIG.add(new MediaRange("text/html", null, 1.0f, null));
        MEDIA_RANGES_FOR_CONFIG.add(new MediaRange("application/x-oslc-compact+xml", null, 0.5f, null));
        MEDIA_RANGES_FOR_CONFIG.add(new MediaRange("application/x-jazz-compact-rendering", null, 0.5f, null));

        // For a config list
        MEDIA_RANGES_FOR_CONFIG_LIST.add(new MediaRange("application/json", null, 0.9f, null));
        MEDIA_RANGES_FOR_CONFIG_LIST.add(new MediaRange("text/json", null, 0.9f, null));
    }

    /**
     * Registers this service for the bare relmui/config path on POST and GET, and for paths with a
     * trailing "**" segment on GET, PUT and DELETE. So PUT and DELETE are bound only to the longer
     * form, from which getIdSegment later reads a config id.
     */
    public ConfigService()
    {
        this.registerRmpsService(RmpsFrontService.Method.POST, new String[]
            { "relmui", SERVICE_CONTEXT });
        this.registerRmpsService(RmpsFrontService.Method.GET, new String[]
            { "relmui", SERVICE_CONTEXT });
        this.registerRmpsService(RmpsFrontService.Method.GET, new String[]
            { "relmui", SERVICE_CONTEXT, "**" });
        this.registerRmpsService(RmpsFrontService.Method.PUT, new String[]
            { "relmui", SERVICE_CONTEXT, "**" });
        this.registerRmpsService(RmpsFrontService.Method.DELETE, new String[]
            { "relmui", SERVICE_CONTEXT, "**" });
    }

    /**
     * With no method parameter the order of tests decides the answer: permission beats viewId,
     * which beats the id segment, so a request carrying both permission and viewId gets the action
     * list. A method value that matches no branch falls through and leaves the response untouched.
     */
    @Override
    public void relmGet(HttpRequest request, HttpResponse response) throws IOException, RelmException
    {
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String method = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_METHOD);
        String projectAreaUuid = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROJECTAREAUUID);
        String parentUuid = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);
        String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
        String permission = HttpRequestUtil.getParamFirstValue(params, CONFIG_PARAM_PERMISSION);
        String viewId = HttpRequestUtil.getParamFirstValue(params, CONFIG_PARAM_VIEWID);

        if (method == null)
        {
            // Lets clients retrieve the actions allowed on views.
            if (permission != null)
            {
                JSONArray json = new JSONArray();
                // Asks the security context which actions the caller may take on the view
                // operation. A null result is treated as empty, so the reply is then the JSON text
                // [].
                Set<String> actions = SecurityContext.get().getAllowedActions("com.ibm.relm.process.operations.view");
                if (actions != null)
                {
                    for (String action : actions)
                    {
                        json.add(action);
                    }
                }
                // The entity is UTF-8 and is labelled text/json, one of the two list types this
                // service offers.
                StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                entity.setContentType("text/json");
                response.setEntity(entity);
                return;
            }
            else if (viewId != null)
            {
                // Return the URI of the view config
                JFSXMLConfigStore configStore = (JFSXMLConfigStore) this.getConfigStore();
                String configUri = configStore.getConfigUri(request, viewId);
                StringEntity entity = new StringEntity(configUri, "text/plain", "UTF-8");
                response.setEntity(entity);
                response.setStatusCode(HttpStatus.SC_OK);
                return;
            }
            // Return a specific config if on its url.
            String configId = this.getIdSegment(request);
            // An id segment in the path addresses one config; without one, the whole list for the
            // given scope and project area is returned.
            if (configId != null)
            {
                // Retrieve a specific config on its ID.
                this.retrieveConfig(request, response);

            }
            else
            {
                // Return the list of diagram entries.
                this.queryAllConfig(request, response);
            }
        }
        else if (method.equalsIgnoreCase(QUERY_METHOD_GET_CONFIGS))
        {
            // Return the list of diagram entries.
            this.queryConfig(request, response);
        }
        else if (method.equalsIgnoreCase(QUERY_METHOD_GET_RELATED_CONFIGS))
        {
            // Return the list of related views.
            this.queryAllRelatedConfig(request, response);
        }
        else if (method.equalsIgnoreCase(QUERY_METHOD_GET_CONFIGS_UNDER_NONPA_ROOT))
        {
            // Get views under the root folder that is not in a project area
            this.getConfigsUnderNonpaRoot(request, response);
        }
        else if (method.equalsIgnoreCase(FOLDER_METHOD_GET_ROOT_FOLDERS))
        {
            // Root folders are the folders of type "config" in the project area with no parent,
            // scope or filter given, so all three are passed as null.
            this.getFolderStore().getFolders(request, response, "config", projectAreaUuid, null, null, null);
        }
        else if (method.equalsIgnoreCase(FOLDER_METHOD_GET_FOLDERS))
        {
            // Unlike the root-folder case, this passes parentUUID, scope and filter through; any
            // of them is null when its parameter is absent.
            String filter = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FILTER);
            this.getFolderStore().getFolders(request, response, "config", projectAreaUuid, parentUuid, scope, filter);
        }
        else if (method.equalsIgnoreCase(FOLDER_METHOD_GET_FOLDER))
        {
            // The folder store reads the request and writes the response itself; the FolderInfo
            // this returns is not used here.
            this.getFolderInfo(request, response);
        }
    }

    /**
     * Get list of view descriptors.
     */
    private void queryAllConfig(HttpRequest request, HttpResponse response) throws IOException, RelmException
    {
        // The negotiated media range is used only to reject unsupported Accept headers; the store
        // decides the actual body.
        MediaRange preferred = MediaRange.computePreferredMediaRange(MEDIA_RANGES_FOR_CONFIG_LIST, request);
        if (preferred == null)
        {
            throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", request));
        }

        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
        String projectAreaUuid = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROJECTAREAUUID);
        // scope and projectAreaUuid are passed as-is and are null when not supplied.
        this.getConfigStore().getAllConfig(request, response, scope, projectAreaUuid);
    }

    /**
     * Get list of view descriptors based on target governance uris
     *
     */
    private void queryAllRelatedConfig(HttpRequest request, HttpResponse response) throws IOException, RelmException
    {
        // Same Accept check as the other list queries, applied before any store work is done.
        MediaRange preferred = MediaRange.computePreferredMediaRange(MEDIA_RANGES_FOR_CONFIG_LIST, request);
        if (preferred == null)
        {
            throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", request));
        }

        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String targetUri = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_TARGETURI);
        String projectAreaUuid = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROJECTAREAUUID);

        // targetUri selects which related views are listed; it is null when the parameter is
        // missing.
        this.getConfigStore().getAllRelatedConfig(request, response, targetUri, projectAreaUuid);
    }

    /**
     * Get list of view descriptors under a parent folder, by scope and filter.
     */
    private void queryConfig(HttpRequest request, HttpResponse response) throws IOException, RelmException
    {
        // Same JSON-only Accept check as the other list queries.
        MediaRange preferred = MediaRange.computePreferredMediaRange(MEDIA_RANGES_FOR_CONFIG_LIST, request);
        if (preferred == null)
        {
            throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", request));
        }

        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
        String filter = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FILTER);
        String parentUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);
        // Narrows the listing to one parent folder, optionally filtered by scope and filter text.
        this.getConfigStore().getConfigs(request, response, parentUUID, scope, filter);
    }

    /**
     * Lists configs under the root folder that has no project area, so only scope and filter are
     * forwarded; no project area or parent UUID is passed.
     */
    private void getConfigsUnderNonpaRoot(HttpRequest request, HttpResponse response) throws IOException,
            RelmException
    {
        // Same JSON-only Accept check as the other list queries.
        MediaRange preferred = MediaRange.computePreferredMediaRange(MEDIA_RANGES_FOR_CONFIG_LIST, request);
        if (preferred == null)
        {
            throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", request));
        }

        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
        String filter = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FILTER);
        this.getConfigStore().getConfigsUnderNonpaRoot(request, response, scope, filter);
    }

    /**
     * Retrieve a specific config on its ID.
     */
    private void retrieveConfig(HttpRequest request, HttpResponse response) throws IOException, RelmException
    {
        // Negotiates against the single-config list, then takes one of four branches on the
        // winning type: JSON, XML, compact rendering, or an HTML redirect.
        MediaRange preferred = MediaRange.computePreferredMediaRange(MEDIA_RANGES_FOR_CONFIG, request);
        if (preferred == null)
        {
            throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", request));
        }
        String type = preferred.getType();
        try
        {
            // The JSON branch has sub-modes checked in order: backgroundShapes, then
            // parameterOnly, then properties, and finally the full model. The first parameter
            // present wins and the others are ignored.
            if ("application/json".equals(type) || "text/json".equals(type))
            {
                Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
                String configURI = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_CONFIGURI);
                // The configURI parameter is passed unchanged and may be null.
                ViewConfig config = this.getConfigStore().getConfig(request, response, configURI);
                String bg = HttpRequestUtil.getParamFirstValue(params, CONFIG_PARAM_BACKGROUND);
                String paramOnly = HttpRequestUtil.getParamFirstValue(params, CONFIG_PARAM_PARAMONLY);
                String propertiesOnly = HttpRequestUtil.getParamFirstValue(params, CONFIG_PARAM_PROPERTIES);

                if (bg != null)
                {
                    // Only the text of the first backgroundshape node is returned. When there is
                    // none, the method returns without setting any entity.
                    NodeList nl = config.getNodeList("backgroundshape");
                    if (nl.getLength() > 0)
                    {
                        String bgshape = nl.item(0).getTextContent();
                        response.setEntity(new StringEntity(bgshape, "UTF-8"));
                    }
                    return;
                }
                if (paramOnly != null)
                {
                    // Each param node becomes one JSON object holding five attributes.
                    // Element.getAttribute returns an empty string for a missing attribute, so
                    // <param name="x" value="1"/> yields
                    // {"name":"x","value":"1","description":"","type":"","mandatory":""}. The list
                    // is wrapped as {"params":[...]}.
                    NodeList nl = config.getNodeList("param");
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < nl.getLength(); i++)
                    {
                        JSONObject param = new JSONObject();
                        String name = ((Element) nl.item(i)).getAttribute("name");
                        String value = ((Element) nl.item(i)).getAttribute("value");
                        String description = ((Element) nl.item(i)).getAttribute("description");
                        String paramType = ((Element) nl.item(i)).getAttribute("type");
                        String mandatory = ((Element) nl.item(i)).getAttribute("mandatory");
                        param.put("name", name);
                        param.put("value", value);
                        param.put("description", description);
                        param.put("type", paramType);
                        param.put("mandatory", mandatory);
                        array.add(param);
                    }
                    JSONObject list = new JSONObject();
                    list.put("params", array);
                    HttpEntity entity = JSONEntity.createJSONEntity(list);
                    response.setEntity(entity);
                    return;
                }

                // The properties mode builds its JSON from the request through CompactRenderer,
                // not from the config loaded above; otherwise the whole model is serialised.
                String jsonString = null;
                if (propertiesOnly != null)
                {
                    JSONObject json = CompactRenderer.getViewCompactRenderingJSON(request);
                    jsonString = json.toString();
                }
                else
                {
                    // return the entire view model as JSON
                    jsonString = config.getJsonString();
                }
                StringEntity entity = new StringEntity(jsonString, "UTF-8");
                entity.setContentType("text/json");
                response.setEntity(entity);
                return;
            }
            else if ("application/xml".equals(type))
            {
                // The XML branch passes null as the config URI, unlike the JSON branch, which
                // forwards the configURI parameter.
                ViewConfig config = this.getConfigStore().getConfig(request, response, null);
                String xmlString = config.getXmlString("UTF-8");
                StringEntity entity = new StringEntity(xmlString, "UTF-8");
                entity.setContentType("application/xml");
                response.setEntity(entity);
                return;
            }
            else if ("application/x-oslc-compact+xml".equals(type)
                    || "application/x-jazz-compact-rendering".equals(type))
            {
                // Get view's compact rendering
                JSONObject json = CompactRenderer.getViewCompactRenderingJSON(request);
                String viewUri = request.getRequestLine().getUri();
                CompactRenderingEntity entity = new CompactRenderingEntity(viewUri, (String) json.get("title"), null,
                        viewUri);
                // The Content-Type header is copied from the entity so the header and body agree.
                response.setHeader(entity.getContentType());
                response.setEntity(entity);
            }
            else if ("text/html".equals(type))
            {
                // Redirect to the web UI that displays the view.
                // A hover request goes to the compact rendering module with
                // the view URI stripped of its query.
                String webUri;
                // Three redirect targets: the compact-rendering module for a hover, the view page
                // module when relm.ajaxmodule is present, and otherwise the base web URL with a
                // showDiagram action.
                Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
                String hover = HttpRequestUtil.getParamFirstValue(params, CONFIG_PARAM_HOVER);
                String ajaxmodule = HttpRequestUtil.getParamFirstValue(params, CONFIG_PARAM_AJAXMODULE);
                String viewUri = request.getRequestLine().getUri();
                if (hover != null)
                {
                    // hovering should not have the getParam "hover"
                    int query = viewUri.lastIndexOf((int) '?');
                    if (query > 0)
                        viewUri = viewUri.substring(0, query);

                    // The view URI is URL-encoded so that its own slashes, colons and query
                    // characters stay inside the single viewUri parameter.
                    webUri = RELMConfig.getInstance().getRelmFrontSideUrl() + "/compactRenderingModule/?viewUri="
                            + RestServiceUtil.urlEncode(viewUri);
                }
                else
                {

                    URI viewURI = URI.create(viewUri);

                    String queryString = viewURI.getRawQuery();
                    viewUri = viewURI.getScheme() + "://" + viewURI.getAuthority() + viewURI.getPath();

                    String viewUrl = RestServiceUtil.urlEncode(viewUri);
                    // The project area is resolved from the query-free view URI and feeds both the
                    // base web URL and relm.projectId.
                    String projectAreaUUID = ((JFSXMLConfigStore) this.getConfigStore())
                            .getProjectAreaUUID(request, viewUri);

                    if (ajaxmodule != null)
                    {
                        String frontUri = RELMConfig.getInstance().getRelmFrontSideUrl();
                        // Builds the module URL with the encoded view URI, adds debug=true only
                        // when requested, and then puts the base URI and project id after the '#'
                        // fragment marker.
                        webUri = frontUri
                                + "/_ajax-modules/com.ibm.relm.explorer.web.ViewPage?viewUri=" + viewUrl;
                        String isDebug = HttpRequestUtil.getParamFirstValue(params, CONFIG_PARAM_DEBUG);
                        if ("true".equalsIgnoreCase(isDebug))
                        {
                            webUri += "&debug=true";
                        }
                        webUri += "#relm.baseUri=" + getBaseWebURL(request, projectAreaUUID) + "&relm.projectId="
                                + projectAreaUUID;
                    }
                    else
                    {
                        // Everything after the '#' is an action string that the web UI reads; the
                        // encoded view URI is one of its '&'-separated entries.
                        webUri = getBaseWebURL(request, projectAreaUUID)
                                + "#action=com.ibm.relm.explorer.web.showDiagram&viewUri=" + viewUrl;
                    }
                    // The original query is appended with '&', so in both branches it lands inside
                    // the fragment. For example "...#action=...&viewUri=enc" becomes
                    // "...#action=...&viewUri=enc&debug=true".
                    if (queryString != null)
                    {
                        webUri += "&" + queryString;
                    }
                }
                // A 302 redirect is sent. URI.create parses the built string before it is used as
                // the Location header.
                response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
                response.setHeader("Location", URI.create(webUri).toString());
                return;
            }
        }
        catch (RuntimeOAuthException e)
        {
            throw (e);
        }
    }

    /**
     * Process HTTP POST - add a new config
     */
    @Override
    public void relmPost(HttpRequest request, HttpResponse response) throws IOException, RelmException
    {

        // Without a method parameter the POST creates content: a blank view, a view from a
        // template, or sample content. With a method parameter it runs one folder or config
        // operation.
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        String method = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_METHOD);
        if (method == null)
        {
            String createType = HttpRequestUtil.getParamFirstValue(params, CREATE_PARAM_TYPE);
            String deploySample = HttpRequestUtil.getParamFirstValue(params, PARAM_DEPLOY_SAMPLE);
            if (CREATE_PARAM_BLANK.equals(createType))
            {
                this.addBlankViewConfig(request, response, params);
            }
            else if (CREATE_PARAM_TEMPLATE.equals(createType))
            {
                this.addViewConfigFromTemplate(request, response, params);
            }
            else if (deploySample != null)
            {
                String pAreaUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROJECTAREAUUID);

                // Samples come from the configured sample content-package folder, and the
                // deploySample value is passed through to the store.
                File configDirectory = RELMConfig.getInstance().getSampleContentPackageFolder();
                this.getConfigStore().deploySample(request, response, deploySample, configDirectory, pAreaUUID);
            }
        }
        else
        {
            // All common parameters are read once here; each branch uses only the ones it needs.
            String folderUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_FOLDERUUID);
            String parentUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);
            String name = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_NAME);
            String description = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_DESCRIPTION);
            String scope = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_SCOPE);
            String creator = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_CREATOR);
            String owner = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_OWNEDBY);
            String pAreaUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROJECTAREAUUID);

            // A non-empty folderUUID means an update, checked as a modify from that folder to the
            // target parent. An empty or missing folderUUID creates a new folder, with create
            // permission checked on the root folder for the scope and project area, not on
            // parentUUID.
            if (method.equalsIgnoreCase(FOLDER_METHOD_SAVE_FOLDER))
            {
                FolderInfo fInfo = new FolderInfo(folderUUID, name, description, parentUUID, creator, owner, scope,
                        pAreaUUID);
                if (folderUUID != null && !folderUUID.equals(""))
                {
                    this.isFolderModifyAllowed(request, folderUUID, parentUUID);
                    this.getFolderStore().updateFolder(request, response, "config", fInfo);
                }
                else
                {
                    // getRootFolder returns a FolderInfo whose folderUUID field is read directly
                    // for the permission check.
                    FolderInfo rootFolder = this.getFolderStore()
                            .getRootFolder(request, response, "config", scope, pAreaUUID);
                    this.isCreateAllowed(request, rootFolder.folderUUID);
                    this.getFolderStore().addFolder(request, response, "config", fInfo);
                }
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_RENAME_FOLDER))
            {
                // Renaming is accepted but does nothing here.
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_DELETE_FOLDER))
            {
                // Delete needs only the folder UUID, so every other FolderInfo field is left null.
                this.isFolderDeleteAllowed(request, folderUUID);
                FolderInfo fInfo = new FolderInfo(folderUUID, null, null, null, null, null, null, null);
                this.getFolderStore().deleteFolder(request, response, fInfo);
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_DELETE_FOLDERS))
            {
                // Every UUID is checked before the store is asked to delete any of them.
                String[] folderUUIDs = params.get(QUERY_PARAM_FOLDERUUIDs);
                for (String uuid : folderUUIDs)
                    this.isFolderDeleteAllowed(request, uuid);
                this.getFolderStore().deleteFolders(request, response, "config", folderUUIDs);
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_DELETE_CONFIGS))
            {
                // As with folders, every config URI is checked before deleteConfigs removes them
                // one by one.
                String[] configURIs = params.get(QUERY_PARAM_CONFIGURIs);
                for (String uri : configURIs)
                    this.isViewDeleteAllowed(request, response, uri);
                this.deleteConfigs(request, response, configURIs);
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_DELETE_CONFIG))
            {
                String configURI = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_CONFIGURI);
                this.isViewDeleteAllowed(request, response, configURI);
                this.getConfigStore().deleteConfig(request, response, configURI);
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_COPY_FOLDER))
            {
                // Copy checks only the target parent, not each source folder, and then copies
                // through moveFolders with bCopy set to true.
                String[] folderUUIDs = params.get(QUERY_PARAM_FOLDERUUIDs);
                this.isCopyAllowed(request, parentUUID);
                this.moveFolders(request, response, folderUUIDs, parentUUID, true);
            }
            else if (method.equalsIgnoreCase(FOLDER_METHOD_MOVE_FOLDER))
            {
                // Each folder is checked for a move from its own place to the target parent before
                // any folder is moved.
                String[] folderUUIDs = params.get(QUERY_PARAM_FOLDERUUIDs);
                for (String uuid : folderUUIDs)
                    this.isFolderMoveAllowed(request, response, uuid, parentUUID);
                this.moveFolders(request, response, folderUUIDs, parentUUID, false);
            }
            else if (method.equalsIgnoreCase(QUERY_METHOD_COPY_CONFIGS))
            {
                // Copy of configs checks only the target parent, as the folder copy does.
                String[] configURIs = params.get(QUERY_PARAM_CONFIGURIs);
                this.isCopyAllowed(request, parentUUID);
                this.moveConfigs(request, response, configURIs, parentUUID, true);
            }
            else if (method.equalsIgnoreCase(QUERY_METHOD_MOVE_CONFIGS))
            {
                // Each config is checked against its current parent and the target before any
                // config is moved.
                String[] configURIs = params.get(QUERY_PARAM_CONFIGURIs);
                for (String uri : configURIs)
                    this.isViewMoveAllowed(request, response, uri, parentUUID);
                this.moveConfigs(request, response, configURIs, parentUUID, false);
            }
            else if (method.equalsIgnoreCase(CONFIG_METHOD_EXPORT_VIEWS))
            {
                // Export runs without a permission check here; it loads each listed config and
                // returns a package.
                String[] configURIs = params.get(QUERY_PARAM_CONFIGURIs);
                this.exportViews(request, response, configURIs);
            }
            else
            {
                // Any other method value is rejected with a RuntimeException naming that value.
                throw new RuntimeException("Unknown method: " + method);
            }
        }
    }

    /**
     * Builds a new view XML from the fixed template below, fills in the name, parent, scope and
     * owner, and stores it after a create-permission check on the parent folder.
     */
    private void addBlankViewConfig(HttpRequest request, HttpResponse response, Map<String, String[]> params)
            throws IOException, RelmException
    {
        String diagramName = HttpRequestUtil.getParamFirstValue(params, CREATE_PARAM_DIAGRAM_NAME);
        String shared = HttpRequestUtil.getParamFirstValue(params, CREATE_PARAM_SHARED);
        // A missing shared parameter gives "shared"; so does any value that Boolean.parseBoolean
        // reads as true, such as "TRUE". "false", "yes" or "" all give "personal".
        String scope = ((shared != null) && (!Boolean.parseBoolean(shared))) ? "personal" : "shared";
        String parentUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);

        // The current user's URI becomes the view's ownedBy value.
        IBasicJfsClient jfsClient = JfsBasicClient.create(request);
        String userUri = jfsClient.getCurrentUserEntry().getUserUri();
        // Positional placeholders %1$s to %5$s are id, name, parentUUID, scope and ownedBy. The
        // rest is fixed: a sample SPARQL query limited to 40 results, resource-to-component
        // mappings, and an empty links section.
        final String blankViewConfigTemplate = "<view xmlns=\"http://relm.ibm.com/view/0.9/\"> \n" + "\t<id>%1$s</id> \n"
                + "\t<name>%2$s</name>\n" + "\t<parentUUID>%3$s</parentUUID> \n" + "\t<scope>%4$s</scope> \n"
                + "\t<ownedBy>%5$s</ownedBy> \n" + "\t<queryTemplate id=\"sampleQuery\">\n" + "\t<query>"
                + "<![CDATA[ \n"
                + "\tPREFIX dcterms: <http://purl.org/dc/terms/>\n"
                + "\tPREFIX oslc: <http://open-services.net/ns/core#>\n"
                + "\tPREFIX oslc_rm: <http://open-services.net/ns/rm#>\n"
                + "\tPREFIX oslc_cm: <http://open-services.net/ns/cm#>\n"
                + "\tPREFIX oslc_qm: <http://open-services.net/ns/qm#>\n"
                + "\tPREFIX oslc_am: <http://open-services.net/ns/am#>\n" + "\tSELECT *\n" + "\tWHERE {\n"
                + "\t\t?resource dcterms:identifier ?identifier ;\n" + "\t\t\t\tdcterms:title ?title ;\n"
                + "\t\t\t\toslc:shortTitle ?shortTitle .\n" + "\t\t\tOPTIONAL {\n" + "\t\t\t\t?resource\n"
                + "\t\t\t\t\toslc_cm:inprogress ?status_inprogress ;\n"
                + "\t\t\t\t\toslc_cm:fixed ?status_fixed ;\n"
                + "\t\t\t\t\toslc_cm:closed ?status_closed ;\n" + "\t\t\t\t\toslc_cm:status ?status .\n" + "\t\t\t}\n"
                + "\t\t?resource a ?type\n" + "\t}\n" + "\tLIMIT 40\n" + "\t]]>\n" + "\t</query>" + "</queryTemplate>\n"
                + "\t<resource id=\"product\" name=\"Product\">\n" + "\t\t<target>\n"
                + "\t\t\t<prop name=\"type\" value=\"http://jazz.net/ns/pd#ConfigurationVersion\"/>\n"
                + "\t\t</target>\n" + "\t\t<target>\n"
                + "\t\t\t<prop name=\"type\" value=\"http://jazz.net/ns/pd#ItemVersion\"/>\n"
                + "\t\t</target>\n" + "\t\t<component type=\"productNode\"/>\n" + "\t</resource>\n"
                + "\t<resource id=\"requirement\" name=\"Requirement\">\n" + "\t\t<target>\n"
                + "\t\t\t<prop name=\"type\" value=\"http://open-services.net/ns/rm#Requirement\"/>\n"
                + "\t\t</target>\n" + "\t\t<component type=\"requirementNode\"/>\n" + "\t</resource>\n"
                + "\t<resource id=\"changerequest\" name=\"Change Request\">\n" + "\t\t<target>\n"
                + "\t\t\t<prop name=\"type\" value=\"http://open-services.net/ns/cm#ChangeRequest\"/>\n"
                + "\t\t</target>\n" + "\t\t<component type=\"taskNode\"/>\n" + "\t</resource>\n"
                + "\t<resource id=\"testplan\" name=\"Test Plan\">\n" + "\t\t<target>\n"
                + "\t\t\t<prop name=\"type\" value=\"http://open-services.net/ns/qm#TestPlan\"/>\n"
                + "\t\t</target>\n" + "\t\t<component type=\"testPlanNode\"/>\n" + "\t</resource>\n"
                + "\t<resource id=\"testcase\" name=\"Test Case\">\n" + "\t\t<target>\n"
                + "\t\t\t<prop name=\"type\" value=\"http://open-services.net/ns/qm#TestCase\"/>\n"
                + "\t\t</target>\n" + "\t\t<component type=\"testCaseNode\"/>\n" + "\t</resource>\n"
                + "\t<resource id=\"person\" name=\"Person\">\n" + "\t\t<target>\n"
                + "\t\t\t<prop name=\"type\" value=\"Set Person Type\"/>\n" + "\t\t</target>\n"
                + "\t\t<component type=\"personNode\"/>\n" + "\t</resource>\n"
                + "\t<resource id=\"diagram\" name=\"Diagram\">\n" + "\t\t<target>\n"
                + "\t\t\t<prop name=\"type\" value=\"http://jazz.net/ns/dm/diagram#Diagram\"/>\n"
                + "\t\t</target>\n" + "\t\t<component type=\"diagramNode\"/>\n" + "\t</resource>\n"
                + "\t<resource id=\"default\" name=\"Default\">\n" + "\t\t<component type=\"simpleResourceNode\"/>\n"
                + "\t</resource>\n" + "\t<connection>\n" + "\t\t<links>\n" + "\t\t</links>\n" + "\t</connection>\n"
                + "</view>\n";

        // The diagram name fills both id and name. The name and parent UUID are escaped, while
        // scope and the user URI are inserted as they are. String.format prints a null argument as
        // the text "null".
        String config = String.format(blankViewConfigTemplate, escapeXml(diagramName), escapeXml(diagramName),
                escapeXml(parentUUID), scope, userUri);
        // Permission is checked after the text is built and before anything is stored.
        this.isCreateAllowed(request, parentUUID);
        this.getConfigStore().addConfig(request, response, this.createViewConfig(config));
    }

    /**
     * Escape a request value for use as XML text content.
     */
    private static String escapeXml(String value)
    {
        // Null passes through unchanged, so the formatted template then shows "null".
        if (value == null)
            return null;
        // The ampersand is replaced first so that the entities added afterwards are not escaped
        // again. "A<B & C" becomes "A&lt;B &amp; C", whereas replacing "&" last would turn "&lt;"
        // into "&amp;lt;". Apostrophes are left as they are.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Based on a xml string, create a View Config
     *
     * @param xmlString
     * @return the view config, or null if the string could not be parsed
     */
    private ViewConfig createViewConfig(String xmlString)
    {
        // Parse failures are printed to standard error and turned into a null return; relmPut
        // answers that null with a bad request.
        DocumentBuilder builder;
        try
        {
            builder = XmlDocument.createNewBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
            XmlDocument xml = new XmlDocument(doc);
            // Only the parsed document is given; the other three constructor arguments are null.
            ViewConfig vCfg = new ViewConfig(null, null, xml, null);
            return vCfg;
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the blank case, the raw shared string, the template id and the parameter JSON text
     * are all forwarded to the store, which builds the view.
     */
    private void addViewConfigFromTemplate(HttpRequest request, HttpResponse response, Map<String, String[]> params)
            throws IOException, RelmException
    {
        String diagramName = HttpRequestUtil.getParamFirstValue(params, CREATE_PARAM_DIAGRAM_NAME);
        String templateId = HttpRequestUtil.getParamFirstValue(params, CREATE_PARAM_TEMPLATE_ID);
        String shared = HttpRequestUtil.getParamFirstValue(params, CREATE_PARAM_SHARED);
        String parentUUID = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PARENTUUID);
        String paramArrayString = HttpRequestUtil.getParamFirstValue(params, CREATE_PARAM_PARAM);
        // Create permission is checked on the target parent before the store is called.
        this.isCreateAllowed(request, parentUUID);
        this.getConfigStore().addConfigFromTemplate(request, response, diagramName, parentUUID, shared, templateId,
                paramArrayString);
    }

    /**
     * Process HTTP PUT - update an existing diagram.
     */
    @Override
    public void relmPut(HttpRequest request, HttpResponse response) throws IOException, RelmException
    {
        // PUT requires an id segment and a JSON or XML body. Either way the new parent UUID is
        // read from the submitted document and checked as a modify from the view's current parent,
        // so a body with a different parentUUID is authorised as a modify to that folder.
        Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
        // We will be supporting JSON and/or XML.
        // Get the ID of the diagram entry.
        String viewId = this.getIdSegment(request);
        if (viewId == null)
        {
            ErrorUtils.badRequest(request, response,
                    Messages.getClientString("ConfigService.noViewIdSpecified")); //$NON-NLS-1$
            return;
        }
        String projectAreaUuid = HttpRequestUtil.getParamFirstValue(params, QUERY_PARAM_PROJECTAREAUUID);

        // In HttpCore a PUT request carries a body, so the cast to HttpEntityEnclosingRequest
        // gives access to its entity.
        HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

        if (HttpParseUtil.isMimeTypeMatchesContentType(request, "application/json", null)
                || HttpParseUtil.isMimeTypeMatchesContentType(request, "text/json", null))
        {
            try
            {
                String uri = request.getRequestLine().getUri();

                // The body is decoded as UTF-8 whatever charset the Content-Type names.
                JSONObject json = JSONObject.parse(new InputStreamReader(entity.getContent(), "UTF-8"));
                // The JSON is converted to an XML document so that both body formats reach
                // updateConfig as the same ViewConfig form.
                Document doc = ViewConfigJsonUtil.getXmlDocumentFromJsonString(json, request);
                ViewConfig xml = new ViewConfig(null, null, new XmlDocument(doc), null);
                // This parent UUID comes from the new content, while isViewModifyAllowed looks up
                // the stored view's current parent from the URI.
                String parentUUID = this.getConfigStore().getParentUUID(xml);
                this.isViewModifyAllowed(request, response, uri, parentUUID);

                this.getConfigStore().updateConfig(request, response, xml, projectAreaUuid);
            }
            catch (RelmConfigSaveException e)
            {
                // The store's own message is kept when it has one; otherwise a generic localised
                // save-failure message is used.
                String msg = e.getMessage();
                if (msg == null)
                {
                    msg = Messages.getClientString("ConfigService.failedToSaveConfig"); //$NON-NLS-1$
                }
                throw new RmpsRuntimeException(msg, e);
            }
            catch (ParserConfigurationException e)
            {
                // A parser-configuration failure while converting the JSON also surfaces as a save
                // failure.
                throw new RmpsRuntimeException(Messages.getClientString("ConfigService.failedToSaveConfig"), e); //$NON-NLS-1$
            }
        }
        else if (HttpParseUtil.isMimeTypeMatchesContentType(request, "application/xml", null))
        {
            // EntityUtils.toString uses the entity's declared charset and otherwise falls back to
            // ISO-8859-1.
            String xmlString = EntityUtils.toString(entity);
            String uri = request.getRequestLine().getUri();
            ViewConfig xml = this.createViewConfig(xmlString);
            if (xml == null)
            {
                ErrorUtils.badRequest(request, response,
                        Messages.getClientString("ConfigService.failedToSaveConfig")); //$NON-NLS-1$
                return;
            }
            String parentUUID = this.getConfigStore().getParentUUID(xml);
            this.isViewModifyAllowed(request, response, uri, parentUUID);
            this.getConfigStore().updateConfig(request, response, xml, projectAreaUuid);
        }
        else
        {
            // Any other Content-Type gets a bad-request reply listing the accepted formats.
            ErrorUtils.badRequest(request, response, Messages.getClientString("ConfigService.acceptJSONorXML")); //$NON-NLS-1$
            return;
        }
    }

    /**
     * Deletes the diagram entry and diagram description.
     */
    @Override
    protected void relmDelete(HttpRequest request, HttpResponse response) throws Exception
    {
        // Get the ID of the diagram description.
        String configId = this.getIdSegment(request);
        // The id is only tested for presence; the permission lookup and the delete both receive
        // null as the config URI.
        if (configId == null)
        {
            ErrorUtils.badRequest(request, response,
                    Messages.getClientString("ConfigService.noViewIdSpecified")); //$NON-NLS-1$
            return;
        }
        this.isViewDeleteAllowed(request, response, null);
        this.getConfigStore().deleteConfig(request, response, null);
    }

    /**
     * get config store
     *
     * @return config store
     */
    private IConfigStore getConfigStore()
    {
        // Both stores are fetched from their singletons on every call, so this service keeps no
        // store state of its own.
        return JFSXMLConfigStore.getInstance();
    }

    private IFolderStore getFolderStore()
    {
        return JFSFolderStore.getInstance();
    }

    /**
     * Get the folderInfo associated with the requested view folder;
     *
     * @param request
     * @param response
     * @return the folder info
     * @throws RelmException
     */
    private FolderInfo getFolderInfo(HttpRequest request, HttpResponse response) throws RelmException
    {
        return this.getFolderStore().getFolder(request, response);
    }

    /**
     * move a list of view folders to a new parent folder
     *
     * @param request
     * @param response
     * @throws IOException
     * @throws RelmException
     */
    private void moveFolders(HttpRequest request, HttpResponse response, String[] folderUUIDs, String parentUUID,
            boolean bCopy) throws IOException, RelmException
    {
        // The null guard also ends the recursion when a child-folder lookup returns null.
        if (folderUUIDs == null)
            return;

        for (int i = 0; i < folderUUIDs.length; i++)
        {
            // moveFolder returns a folder UUID that, in copy mode, becomes the parent for copying
            // this folder's children. In move mode only the folder itself is handed to the store.
            String folderUUID = this.moveFolder(request, response, folderUUIDs[i], parentUUID, bCopy);
            if (bCopy)
            {
                String newParentUUID = folderUUID;
                // move folders under the folder
                String[] childFolderUUIDs = this.getFolderStore().getFolderUUIDs(request, response, "config", "",
                        folderUUIDs[i], null);
                this.moveFolders(request, response, childFolderUUIDs, newParentUUID, bCopy);
                // move the configs under the folder
                String[] configURIs = this.getConfigStore().getConfigURIs(request, response, folderUUIDs[i], null, null);
                this.moveConfigs(request, response, configURIs, newParentUUID, bCopy);
            }
        }
    }

    /**
     * move a view folder to a new parent folder
     *
     * @param request
     * @param response
     * @param folderUUID
     * @param parentUUID
     * @throws RelmException
     */

    private String moveFolder(HttpRequest request, HttpResponse response, String folderUUID, String parentUUID,
            boolean bCopy) throws RelmException
    {
        // The folder type is always "config", so this only moves folders in the view-folder tree.
        return this.getFolderStore().moveFolder(request, response, "config", folderUUID, parentUUID, bCopy);
    }

    /**
     * move a list of view configs to a new parent folder
     *
     * @param request
     * @param response
     * @param configURIs
     * @param parentUUID
     * @throws IOException
     * @throws RelmException
     */

    private void moveConfigs(HttpRequest request, HttpResponse response, String[] configURIs, String parentUUID,
            boolean bCopy) throws IOException, RelmException
    {

        // A null list, for example from a missing configURIs parameter or an empty lookup, is a
        // no-op.
        if (configURIs == null)
            return;

        // Configs are handled one at a time; a failure part-way leaves the earlier ones already
        // moved or copied.
        for (int i = 0; i < configURIs.length; i++)
        {
            this.moveConfig(request, response, configURIs[i], parentUUID, bCopy);
        }
    }

    /**
     * move a view config to a new parent folder
     *
     * @param request
     * @param response
     * @param configURI
     * @param parentUUID
     * @throws IOException
     * @throws RelmException
     */

    private void moveConfig(HttpRequest request, HttpResponse response, String configURI, String parentUUID,
            boolean bCopy) throws IOException, RelmException
    {
        this.getConfigStore().moveConfig(request, response, configURI, parentUUID, bCopy);
    }

    /**
     * delete a list of view configs
     *
     * @param request
     * @param response
     * @param configURIs
     * @throws IOException
     */

    private void deleteConfigs(HttpRequest request, HttpResponse response, String[] configURIs) throws IOException
    {
        // Deletes run in sequence; an exception part-way leaves the earlier deletions in place.
        if (configURIs == null)
            return;

        for (int i = 0; i < configURIs.length; i++)
        {
            this.getConfigStore().deleteConfig(request, response, configURIs[i]);
        }
    }

    /**
     * Export view configurations as a content package.
     *
     * @param request
     * @param response
     * @param configURIs
     * @throws IOException
     * @throws RelmException
     */
    private void exportViews(HttpRequest request, HttpResponse response, String[] configURIs) throws IOException,
            RelmException
    {
        // With no URIs given, no entity is set and the response stays empty.
        if (configURIs == null)
            return;

        IConfigStore store = this.getConfigStore();

        List<ViewConfig> views = New.arrayList(configURIs.length);
        for (String uri : configURIs)
        {
            // Each config is loaded on its own, then stripped of owner, ownedBy, scope and
            // parentUUID, so the package holds no placement or ownership data.
            ViewConfig config = store.getConfig(request, response, uri);
            // remove properties from the view that should not be retained when
            // exported
            config.removeViewNodes("owner");
            config.removeViewNodes("ownedBy");
            config.removeViewNodes("scope");
            config.removeViewNodes("parentUUID");

            views.add(config);

        }
        // The views are wrapped as a package entity; its download headers are added before it is
        // set as the response body.
        PackageEntity contentPackage = new PackageEntity(new ViewPackageSource(views));

        contentPackage.addDownloadHeaders(response);
        response.setEntity(contentPackage);
    }

    /**
     * Each permission helper passes the "config" context and the view operation id to the matching
     * ServiceBase check.
     */
    private void isCreateAllowed(HttpRequest request, String parentUuid)
    {
        String contextId = ConfigService.SERVICE_CONTEXT;
        this.isCreateAllowed(request, contextId, "com.ibm.relm.process.operations.view", parentUuid);
    }

    private void isViewModifyAllowed(HttpRequest request, HttpResponse response, String configUri,
            String targetParentUuid) throws RelmException, IOException
    {
        String contextId = ConfigService.SERVICE_CONTEXT;
        // The view's current parent is found by loading the stored config, so each view check
        // costs one store read.
        String parentUUID = this.getParentUuidOfView(request, response, configUri);
        this.isModifyAllowed(request, contextId, "com.ibm.relm.process.operations.view", parentUUID, targetParentUuid);
    }

    private void isFolderModifyAllowed(HttpRequest request, String folderUuid, String targetParentUuid)
            throws RelmException, IOException
    {
        String contextId = ConfigService.SERVICE_CONTEXT;
        this.isModifyAllowed(request, contextId, "com.ibm.relm.process.operations.view", folderUuid, targetParentUuid);
    }

    private void isViewDeleteAllowed(HttpRequest request, HttpResponse response, String configUri)
            throws RelmException, IOException
    {
        String contextId = ConfigService.SERVICE_CONTEXT;
        // Delete is checked against the folder that currently holds the view.
        String parentUUID = this.getParentUuidOfView(request, response, configUri);
        this.isDeleteAllowed(request, contextId, "com.ibm.relm.process.operations.view", parentUUID);
    }

    private void isFolderDeleteAllowed(HttpRequest request, String folderUuid)
    {
        String contextId = ConfigService.SERVICE_CONTEXT;
        // For folders the UUID itself is passed as the location, with no extra store read.
        this.isDeleteAllowed(request, contextId, "com.ibm.relm.process.operations.view", folderUuid);
    }

    private void isCopyAllowed(HttpRequest request, String parentUuid) throws RelmException, IOException
    {
        String contextId = ConfigService.SERVICE_CONTEXT;
        // Copy permission depends only on the target parent.
        this.isCopyAllowed(request, contextId, "com.ibm.relm.process.operations.view", parentUuid);
    }

    private void isViewMoveAllowed(HttpRequest request, HttpResponse response, String configUri,
            String targetParentUuid) throws RelmException, IOException
    {
        String contextId = ConfigService.SERVICE_CONTEXT;
        // Move is checked from the view's current parent to the target; bulk moves repeat this for
        // every URI.
        String parentUUID = this.getParentUuidOfView(request, response, configUri);
        this.isMoveAllowed(request, contextId, "com.ibm.relm.process.operations.view", parentUUID, targetParentUuid);
    }

    private void isFolderMoveAllowed(HttpRequest request, HttpResponse response, String folderUuid,
            String targetParentUuid) throws RelmException, IOException
    {
        String contextId = ConfigService.SERVICE_CONTEXT;
        // A folder move passes the folder's own UUID as the source location.
        this.isMoveAllowed(request, contextId, "com.ibm.relm.process.operations.view", folderUuid, targetParentUuid);
    }

    /**
     * Get the parentUuid of a view
     *
     * @param request
     * @param response
     * @return the parent folder UUID
     * @throws IOException
     * @throws RelmException
     */
    private String getParentUuidOfView(HttpRequest request, HttpResponse response, String configUri)
            throws RelmException,
            IOException
    {
        // Loads the whole config only to read its parentUUID; bulk operations therefore do one
        // load per URI.
        ViewConfig config = this.getConfigStore().getConfig(request, response, configUri);
        return this.getConfigStore().getParentUUID(config);
    }
}
