/*
 * Stores explorer folders as RDF resources in JFS storage and reads them back with SPARQL queries
 * sent to the query service. Each public operation fills one of the static query templates, with
 * the namespace chosen by service context and caller values escaped as literals. It runs the query
 * through executeJfsQuery and maps each result row to a FolderInfo with getFolderInfo. Writes go
 * through saveFolder as an RDF/XML POST or PUT, and deletes go through JfsDeleteRequest. Root
 * folders are looked up or created by the synchronized getRootFolder, and per-thread maps remember
 * which roots a thread has already ensured.
 */
package com.ibm.relm.explorer.service.folder;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.explorer.service.JFSStorageUtil;
import com.ibm.relm.explorer.service.jfs.JFSUtil;
import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResultsFactory;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsDeleteRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPutRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.exceptions.JfsCommonException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

/**
 * A folder storage implementation which persists folders to JFS. Current user Personal and Shared root folders are created
 * for the project area when needed.
 */
public class JFSFolderStore implements IFolderStore {

  private static Log logger = LogFactory.getLog(JFSFolderStore.class);

  /**
   * Single instance handed out by getInstance; the constructor is private, so every caller shares
   * this object and the lock that getRootFolder synchronizes on.
   */
  private static IFolderStore _instance = new JFSFolderStore();
  /**
   * Last-Modified header value from the most recent save or single-folder delete, shared by all
   * threads and users; executeJfsQuery sends it with every SPARQL request. It stays null until the
   * first such write.
   */
  private static String lastModified = null;
  
  // URIS
  private static URI TYPE; 
  /**
   * Property and type URIs used to build folder RDF in saveFolder and to match predicates in
   * getFolder; each _QUERY and _VIEW pair is the same property name under the query and the view
   * namespace, picked by service context. They are assigned in the static block below.
   */
  private static URI FOLDERUUID;
  private static URI NAME;
  private static URI DESCRIPTION;
  private static URI PARENTUUID_QUERY, PARENTUUID_VIEW;
  private static URI PROCESSAREAUUID_QUERY, PROCESSAREAUUID_VIEW;
  private static URI OWNEDBY_QUERY, OWNEDBY_VIEW;
  private static URI SCOPE_QUERY, SCOPE_VIEW;

  /**
   * Per-thread record of personal roots already ensured: outer key is the service context, then
   * the user URL, then the project area UUID. The outer map is seeded only with the keys "config"
   * and "query", and checkPersonalRootFolder looks up the service context exactly as given, so it
   * must equal one of those keys. Because it is a ThreadLocal, a thread that has ensured a root
   * skips getRootFolder afterwards while other threads still check once; nothing shown clears it.
   */
  private static ThreadLocal<HashMap<String,HashMap<String, HashMap<String,Boolean>>>> MyRootChecked = new ThreadLocal<HashMap<String,HashMap<String, HashMap<String,Boolean>>>>() {
    @Override
    protected HashMap<String, HashMap<String, HashMap<String, Boolean>>> initialValue() {
      HashMap<String, HashMap<String, HashMap<String,Boolean>>> ret = new HashMap<String, HashMap<String,HashMap<String,Boolean>>>();
      ret.put("config", new HashMap<String, HashMap<String,Boolean>>());
      ret.put("query", new HashMap<String, HashMap<String,Boolean>>());
      return ret;
    }
  };
  /**
   * Per-thread record of shared roots already ensured, keyed by service context ("config" or
   * "query", matched exactly) and then project area UUID; checkSharedRootFolder reads and sets it
   * the same way MyRootChecked is used.
   */
  private static ThreadLocal<HashMap<String,HashMap<String,Boolean>>> SharedRootChecked = new ThreadLocal<HashMap<String,HashMap<String,Boolean>>>() {
    @Override
    protected HashMap<String, HashMap<String, Boolean>> initialValue() {
      HashMap<String, HashMap<String, Boolean>> ret = new HashMap<String, HashMap<String,Boolean>>();
      ret.put("config", new HashMap<String, Boolean>());
      ret.put("query", new HashMap<String, Boolean>());
      return ret;
    }
  };

  // SPARQL queries
  private static final String FILTER_TEMPLATE = "FILTER(regex (str(?name), \"%s\", \"i\") || regex (str(?description), \"%s\", \"i\"))";
  /**
   * Prefix block shared by most templates; _fillRELMNameSpace later replaces %relmns% with the
   * query or view namespace, so one template serves both service contexts.
   */
  private static final String COMMON_NAMESPACES =
    "PREFIX dcterms: <http://purl.org/dc/terms/>" +
    "PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>" +
    "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" +
    "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" +
    "PREFIX relmns: <%relmns%>";

  /**
   * All optional folder properties sit in a single OPTIONAL group, so SPARQL binds them only when
   * all seven triples match; if a folder lacks any one of them, none are bound, and getFolderInfo
   * applies its defaults to all of them at once.
   */
  private static final String OPTIONAL_FOLDER_PROPERTIES = "" +
  "       OPTIONAL { " +
  "\t\t\t?uri dcterms:description ?description ;        " +
  "\t\t relmns:ownedBy ?ownedBy ; " +
  "\t\t\t\t dcterms:creator ?creator ; " +
  "\t\t\t\t relmns:scope ?scope ;" +
  "\t\t\t\t relmns:parentUuid ?parentUuid ;" +
  "\t\t\t\t relmns:processAreaUuid ?processAreaUuid ;" +
  "\t\t\t\t dcterms:modified ?modified . " +
  "\t\t}";


  /**
   * Returns the direct children of the shared root that has no project area. ?root is the shared
   * folder with empty parentUuid and processAreaUuid, and the path
   * dcterms:identifier/^relmns:parentUuid reaches each folder whose parentUuid equals the root's
   * identifier. The root itself is not a result, and only %relmns% needs filling.
   */
  private static final String GET_SHARED_ROOT_FOLDER_WITHOUT_PROJECTAREA =
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t?root a relmns:Folder ;" +
    "\t\tdcterms:identifier/^relmns:parentUuid ?uri ; " +
    "\t\trelmns:parentUuid \"\"^^xsd:string ;" +
    "\t\trelmns:processAreaUuid \"\"^^xsd:string ;" +
    "\t\trelmns:scope \"shared\"^^xsd:string ." +
    "\t?uri a relmns:Folder ;" +
    "       dcterms:title ?name ; " +
    "\t\tdcterms:identifier ?folderUUID ;" +
    OPTIONAL_FOLDER_PROPERTIES +
    "   }"; 


  /**
   * Same as the shared variant, except that the no-project-area root must be personal and owned by
   * the IRI filled into %s, which callers pass in JPI form.
   */
  private static final String GET_PERSONAL_ROOT_FOLDER_WITHOUT_PROJECTAREA =
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t?root a relmns:Folder ;" +
    "\t\tdcterms:identifier/^relmns:parentUuid ?uri ; " +
    "\t\trelmns:parentUuid \"\"^^xsd:string ;" +
    "\t\trelmns:processAreaUuid \"\"^^xsd:string ;" +
    "\t\trelmns:scope \"personal\"^^xsd:string ;" +
    "\t\trelmns:ownedBy <%s> . " +
    "\t?uri a relmns:Folder ;" +
    "       dcterms:title ?name ; " +
    "\t\tdcterms:identifier ?folderUUID ;" +
    OPTIONAL_FOLDER_PROPERTIES +
    "   }"; 


  /**
   * Direct children of one folder: %s is the parent UUID, compared as an xsd:string literal, and
   * %filter% takes the name/description FILTER built by _fillFilter.
   */
  private static final String GET_FOLDERS_BY_PARENTUUID =
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t?uri a relmns:Folder ;" +
    "       dcterms:title ?name ; " +
    "\t\tdcterms:identifier ?folderUUID ;" +
    "\t\trelmns:parentUuid \"%s\"^^xsd:string ;" +
    OPTIONAL_FOLDER_PROPERTIES +
    "\t\t%filter%" +
    "   }";

    /**
     * Top-level folders of one project area that the user may see: the UNION keeps roots owned by
     * the user and shared roots. For replaceFirst the order matters: the first %s is the project
     * area UUID and the second is the owner IRI.
     */
    private static final String GET_ROOT_FOLDERS_FOR_PROJECTAREA = 
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t?uri a relmns:Folder ;" +
    "\t\trelmns:parentUuid \"\"^^xsd:string ;" +
    "\t\trelmns:processAreaUuid \"%s\"^^xsd:string ;" +
    "    \tdcterms:title ?name ; " +
    "\t\tdcterms:identifier ?folderUUID ." +
    "\t{" +
    "\t\t?uri relmns:ownedBy <%s> ; " +
    "\t} UNION {" +
    "\t\t?uri relmns:scope \"shared\"^^xsd:string ; " +
    "\t}" +
    OPTIONAL_FOLDER_PROPERTIES +
    "}";

  /**
   * Personal root of one user in one project area; here the owner comes first and the project area
   * second, the reverse of GET_ROOT_FOLDERS_FOR_PROJECTAREA, and getSparqlForPersonalRootFolder
   * fills them in that order.
   */
  private static final String GET_PERSONAL_ROOT_FOLDER_FOR_PROJECTAREA =
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t?uri a relmns:Folder ;" +
    "       dcterms:title ?name ; " +
    "\t\tdcterms:identifier ?folderUUID ;" +
    "\t\trelmns:ownedBy <%s> ; " +
    "\t\trelmns:parentUuid \"\"^^xsd:string ;" +
    "\t\trelmns:processAreaUuid \"%s\"^^xsd:string ; " +
     OPTIONAL_FOLDER_PROPERTIES +
    "   }"; 


  /**
   * Shared root of one project area, recognized by its shared scope and empty parentUuid;
   * getRootFolder uses only its first row.
   */
  private static final String GET_SHARED_ROOT_FOLDER_FOR_PROJECTAREA =
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t?uri a relmns:Folder ;" +
    "       dcterms:title ?name ; " +
    "\t\tdcterms:identifier ?folderUUID ;" +
    "\t\trelmns:processAreaUuid \"%s\"^^xsd:string ; " +
    "\t\trelmns:scope \"shared\"^^xsd:string ; " +
    "\t\trelmns:parentUuid \"\"^^xsd:string ;" +
    OPTIONAL_FOLDER_PROPERTIES +
    "   }"; 


  /**
   * The shared root of a project area and every folder below it. The * path allows zero steps, so
   * the root itself is included, and each further step moves from a folder to the children whose
   * parentUuid equals its identifier. %filter% then narrows the rows by name or description.
   */
  private static final String GET_ALL_SHARED_FOLDERS_FOR_PROJECTAREA =
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?modified ?scope ?parentUuid ?processAreaUuid WHERE { " +
    "\t?root a relmns:Folder ;" +
    "\t\t(dcterms:identifier/^relmns:parentUuid)* ?uri ;" +
    "\t\trelmns:processAreaUuid \"%s\"^^xsd:string ;" +
    "          relmns:scope \"shared\"^^xsd:string ;" +
    "          relmns:parentUuid \"\"^^xsd:string . " +
    "\t?uri a relmns:Folder ;" +
    "       dcterms:title ?name ; " +
    "\t\tdcterms:identifier ?folderUUID ;" +
    OPTIONAL_FOLDER_PROPERTIES +
    "\t\t%filter%" +
    "   }";

  /**
   * Personal counterpart of the shared-tree template, where the root must also be owned by the
   * given user; placeholder order is owner IRI first, then project area UUID.
   */
  private static final String GET_ALL_PERSONAL_FOLDERS_FOR_PROJECTAREA =
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?modified ?scope ?parentUuid ?processAreaUuid WHERE { " +
    "\t?root a relmns:Folder ;" +
    "\t\t(dcterms:identifier/^relmns:parentUuid)* ?uri ;" +
    "         relmns:scope \"personal\"^^xsd:string ; " +
    "\t\trelmns:ownedBy <%s> ; " +
    "\t\trelmns:processAreaUuid \"%s\"^^xsd:string ;" +
    "          relmns:parentUuid \"\"^^xsd:string . " +
    "\t?uri a relmns:Folder ;" +
    "       dcterms:title ?name ; " +
    "\t\tdcterms:identifier ?folderUUID ;" +
    OPTIONAL_FOLDER_PROPERTIES +
    "\t\t%filter%" +
    "   }";

  /**
   * One folder by identifier: the first %s is matched against dcterms:identifier as a typed
   * string, and the same property is bound again as ?folderUUID for getFolderInfo.
   */
  private static final String GET_FOLDER_BY_UUID =
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t?uri a relmns:Folder ;" +
    "       dcterms:title ?name ; " +
    "\t\tdcterms:identifier \"%s\"^^xsd:string ;" +
    "\t\tdcterms:identifier ?folderUUID ; " +
    OPTIONAL_FOLDER_PROPERTIES +
    "   }";

  /**
   * Walks up from the folder with the given identifier. Each step of the * path follows parentUuid
   * to the folder whose identifier equals it, and the walk ends at a folder whose parentUuid is
   * empty. Because zero steps are allowed, a root passed in returns itself.
   */
  private static final String GET_ROOT_FOLDER_BY_CHILD_FOLDER_UUID =
    COMMON_NAMESPACES +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t?childFolder dcterms:identifier \"%s\"^^xsd:string ;" +
    "           (relmns:parentUuid/^dcterms:identifier)* ?uri ." +
    "\t?uri relmns:parentUuid \"\"^^xsd:string ;" +
    "\t\t\tdcterms:identifier ?folderUUID ;" +
    "       \tdcterms:title ?name ;" +
    OPTIONAL_FOLDER_PROPERTIES +
    "}";
  
  /**
   * Root folder above a stored query item, with the query namespace fixed in the prefixes, so no
   * %relmns% fill is needed. %s is the item's IRI, and the + path needs at least one step, so the
   * item itself is never returned.
   */
  private static final String SPARQL_QUERY_FOR_ROOT_FOLDER_OF_QUERY = 
    "PREFIX dcterms: <http://purl.org/dc/terms/>" +
    "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" +
    "PREFIX relmns: <http://relm.ibm.com/query/0.9/>" +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t<%s> (relmns:parentUuid/^dcterms:identifier)+ ?uri ." +
    "\t?uri relmns:parentUuid \"\"^^xsd:string ;" +
    "\t\t\tdcterms:identifier ?folderUUID ;" +
    "       \tdcterms:title ?name ;" +
    OPTIONAL_FOLDER_PROPERTIES +
    "}";

  /**
   * Root folder above a stored configuration item, in the view namespace. The item's link is read
   * from relmns:parentUUID, spelled with upper-case UUID, and cast with strdt to xsd:string so it
   * matches folder identifiers in the typed form the other templates use. The * path then climbs
   * from that parent, which is returned itself when it is already a root.
   */
  private static final String SPARQL_QUERY_FOR_ROOT_FOLDER_OF_CONFIG = 
    "PREFIX dcterms: <http://purl.org/dc/terms/>" +
    "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>" +
    "PREFIX relmns: <http://relm.ibm.com/view/0.9/>" +
    "SELECT ?uri ?folderUUID ?name ?description ?ownedBy ?creator ?scope ?modified ?parentUuid ?processAreaUuid WHERE { " +
    "\t<%s> relmns:parentUUID ?pid." +
    "BIND (strdt(?pid, xsd:string) as ?id) " +
    "?parent dcterms:identifier ?id ." +
    "?parent  (relmns:parentUuid/^dcterms:identifier)* ?uri ."+
    "?uri relmns:parentUuid \"\"^^xsd:string ;" +
    "\t\t\tdcterms:identifier ?folderUUID ;" +
    "       \tdcterms:title ?name ;" +
    OPTIONAL_FOLDER_PROPERTIES +
    "}";


  static {
    // Every string here is a constant URI, so the catch only prints the trace; a field whose
    // construction failed would remain null.
    try {
      TYPE = new URI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
      FOLDERUUID = new URI("http://purl.org/dc/terms/identifier");
      NAME = new URI("http://purl.org/dc/terms/title");
      DESCRIPTION = new URI("http://purl.org/dc/terms/description");
      PARENTUUID_QUERY = new URI("http://relm.ibm.com/query/0.9/parentUuid");
      OWNEDBY_QUERY = new URI("http://relm.ibm.com/query/0.9/ownedBy");
      SCOPE_QUERY = new URI("http://relm.ibm.com/query/0.9/scope");
      PROCESSAREAUUID_QUERY = new URI("http://relm.ibm.com/query/0.9/processAreaUuid");
      PARENTUUID_VIEW = new URI("http://relm.ibm.com/view/0.9/parentUuid");
      OWNEDBY_VIEW = new URI("http://relm.ibm.com/view/0.9/ownedBy");
      SCOPE_VIEW = new URI("http://relm.ibm.com/view/0.9/scope");
      PROCESSAREAUUID_VIEW = new URI("http://relm.ibm.com/view/0.9/processAreaUuid");
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }

  }

  /**
   * Private, so the object created for _instance is the only one.
   */
  private JFSFolderStore () {

  }

  /**
   * Returns the object created when the class was loaded.
   */
  public static IFolderStore getInstance () {
    return _instance;
  }

  /**
   * Storage service URL, a '/', then the storage area id for the service context; new folders are
   * POSTed here, and getResourceURI appends a folder UUID to it.
   */
  private String getStorageAreaUrl (String serviceContext) {
    return new StringBuilder(String.valueOf(RELMConfig.getInstance().getStorageServiceUrl())).append('/')
        .append(RELMStorageAreaManager.getStorageAreaId(serviceContext))
        .toString();
  }

  /**
   * Retrieves the folders in the specified scope, parent folder and project area.
   * <p>
   * For "shared" scope, Shared root folder for that project area is guaranteed to be created.
   * <p>
   * If "scope" is not specified, then the Personal and Shared root folders for that project area are guaranteed to be created
   * and returned.
   * <p>
   * If the "scope" is "personal", then the Personal root folder for that project area is guaranteed to be created.
   *
   * @param request Original service request for retrieving the folders
   * @param response Original service response for retrieving the folders; receives the folder structure information.
   * @param serviceContext The service context which identifies whether "query" (configuration) or "view" (saved query).
   * @param projectAreaUUID The UUID of the project area; an empty string means no project area.
   * @param parentUUID The UUID of the parent folder under which the folders are returned. If null, top level folder is
   *            returned.
   * @param scope The storage scope of the folders. Null value means both "shared" and "personal" are returned.
   * @param filter Optional text matched against the folder names and descriptions.
   */
  @Override
  public void getFolders (HttpRequest request, HttpResponse response, String serviceContext, String projectAreaUUID, String parentUUID, String scope, String filter) throws RelmException {
    logger.debug("getFolders: serviceContext=" + serviceContext + ", scope=" + scope + ", parentUUID="
        + parentUUID + ", projectAreaUUID=" + projectAreaUUID + ", filter=" + filter);
    // A JFS client bound to the incoming request; the same request and response also go to the
    // root checks, which may create folders through them.
    IBasicJfsClient client = JfsBasicClient.create(request);
    JfsResponse jfsResponse = null;
    try {
      // Without a parent, the call lists top-level content chosen by project area and scope; with
      // a parent, it lists that folder's direct children.
      if (parentUUID == null) { // Root folder
        String sparql = "";
        String userUri = client.getCurrentUserEntry().getUserUri();
        // An empty project area UUID selects the folders that have no project area, and no root
        // check runs in this branch; projectAreaUUID must not be null, since equalsIgnoreCase is
        // called on it.
        if (projectAreaUUID.equalsIgnoreCase("")) { // no project area
          // get all root folders for no project area
          if (scope == null) {
            // return both Shared and Personal root folders
            sparql = getSparqlForRootFolders(serviceContext, JFSUtil.urlToJpi(userUri), projectAreaUUID);
          } else if (scope.equalsIgnoreCase("shared")) {
            // Without a filter, only the direct children of the no-project-area shared root are
            // listed; with a filter, the whole shared tree whose root has an empty project area is
            // searched.
            if (filter == null) {
              sparql = getSparqlForSharedFoldersUnderNopaRoot(serviceContext);
            } else {
              sparql = getSparqlForAllSharedFolders(serviceContext, projectAreaUUID, filter);
            }
          } else if (scope.equalsIgnoreCase("personal")) {
            // Same split for personal folders, restricted to the current user in JPI form.
            if (filter == null) {
              sparql = getSparqlForPersonalFoldersUnderNopaRoot(serviceContext, JFSUtil.urlToJpi(userUri));
            } else {
              sparql = getSparqlForAllPersonalFolders(serviceContext,JFSUtil.urlToJpi(userUri), projectAreaUUID, filter);
            }
          }
        } else {
          // With a project area, the roots that the requested scope needs are ensured first, so
          // the query that follows finds them either to return or to start the tree from.
          if (scope == null) {
            // The shared root is checked before the personal one; each check calls getRootFolder
            // only the first time this thread meets that key.
            checkSharedRootFolder(request, response, serviceContext, projectAreaUUID);
            checkPersonalRootFolder(request, response, serviceContext, userUri, projectAreaUUID);
            // return both Shared and Personal root folders
            sparql = getSparqlForRootFolders(serviceContext, JFSUtil.urlToJpi(userUri), projectAreaUUID);
          } else if (scope.equalsIgnoreCase("shared")) {
            checkSharedRootFolder(request, response, serviceContext, projectAreaUUID);
            sparql = getSparqlForAllSharedFolders(serviceContext, projectAreaUUID, filter);
          } else if (scope.equalsIgnoreCase("personal")) {
            checkPersonalRootFolder(request, response, serviceContext, userUri, projectAreaUUID);
            sparql = getSparqlForAllPersonalFolders(serviceContext, JFSUtil.urlToJpi(userUri), projectAreaUUID, filter);
          }
        }
        jfsResponse = executeJfsQuery(client, sparql);
      } else { // Non root folder
        String sparql = getSparqlForFolder(serviceContext, parentUUID, filter);
        jfsResponse = executeJfsQuery(client, sparql);
      }
      // The JFS status line is copied before the body is set. The body is a JSON rendering of the
      // SPARQL results produced by the mapping service, using the request URI as base. Any entity
      // written to the response by a root creation during the checks is replaced by the setEntity
      // call here.
      jfsResponse.transferResponseStatusLine(response);
      String baseUri = request.getRequestLine().getUri();
      ContentProducer cp = JFSUtil.getSparqlJpiMappingService().getJsonQueryResultsContentProducer(baseUri, jfsResponse.getResponse(), baseUri);
      response.setEntity(new EntityTemplate(cp));
    } catch (TeamRepositoryException e) {
      e.printStackTrace();
      throw new RelmException(e.getMessage());
    } catch (ParseException e) {
      e.printStackTrace();
    } finally {
      logger.debug("getFolders completed");
    }
  }


  /**
   * Ensures, once per thread, that the user's personal root exists in the project area, creating
   * the user's inner map on first use. The key is the user URL as given, while getRootFolder
   * queries with its JPI form. If getRootFolder throws, the flag is never stored, so the next call
   * tries again.
   */
  private void checkPersonalRootFolder(HttpRequest request, HttpResponse response, String serviceContext, String userUri, String pAreaUuid) throws RelmException {
    if (MyRootChecked.get().get(serviceContext).get(userUri) == null) {
      MyRootChecked.get().get(serviceContext).put(userUri, new HashMap<String,Boolean>());
    }
    if (MyRootChecked.get().get(serviceContext).get(userUri).get(pAreaUuid) == null) {
      getRootFolder(request, response, serviceContext, "personal", pAreaUuid);
      MyRootChecked.get().get(serviceContext).get(userUri).put(pAreaUuid, true);
    }
  }

  /**
   * Shared-root counterpart of checkPersonalRootFolder: the flag is set only after getRootFolder
   * returns, so a failure leaves it unset and a later call retries.
   */
  private void checkSharedRootFolder(HttpRequest request, HttpResponse response, String serviceContext, String pAreaUuid) throws RelmException {
    if (SharedRootChecked.get().get(serviceContext).get(pAreaUuid) == null) {
      getRootFolder(request, response, serviceContext, "shared", pAreaUuid);
      SharedRootChecked.get().get(serviceContext).put(pAreaUuid, true);
    }
  }

  /**
   * Returns the folder UUIDs which are under the specified parent folder.
   * If parent folder is null, the Personal and/or Shared root folders of the project area are created when missing.
   *
   * @param request         The original service request for requesting these folder UUIDs.
   * @param response        The original service response for requesting these folder UUIDs.
   * @param serviceContext  The ResourceStore service context in which the folders will be used.
   * @param parentUUID      Optional parent folder UUID. If null, the top level folders of the current user, in the
   *                        provided project, are returned.
   *
   * @return the folder UUIDs which are under the specified parent folder.
   */
  @Override
  public String[] getFolderUUIDs (HttpRequest request, HttpResponse response, String serviceContext, String projectAreaUUID,
      String parentUUID, String scope) throws RelmException {

    // Same root selection as getFolders with a project area, but with no filter and no separate
    // branch for an empty project area UUID; in that case a missing root makes getRootFolder throw
    // RelmException from its project area check.
    IBasicJfsClient client = JfsBasicClient.create(request);
    JfsResponse jfsResponse = null;
    try {
      if (parentUUID == null) { // Top level folders for this user
        String sparql = "";
        String userUri = client.getCurrentUserEntry().getUserUri();
        if (scope == null) {
          checkSharedRootFolder(request, response, serviceContext, projectAreaUUID);
          checkPersonalRootFolder(request, response, serviceContext, userUri, projectAreaUUID);
          // return both Shared and Personal root folders
          sparql = getSparqlForRootFolders(serviceContext, JFSUtil.urlToJpi(userUri), projectAreaUUID);
        } else if (scope.equalsIgnoreCase("shared")) {
          checkSharedRootFolder(request, response, serviceContext, projectAreaUUID);
          sparql = getSparqlForAllSharedFolders(serviceContext, projectAreaUUID, null);
        } else if (scope.equalsIgnoreCase("personal")) {
          checkPersonalRootFolder(request, response, serviceContext, userUri, projectAreaUUID);
          sparql = getSparqlForAllPersonalFolders(serviceContext, JFSUtil.urlToJpi(userUri), projectAreaUUID, null);
        }
        jfsResponse = executeJfsQuery(client, sparql);
      } else { // Non root folder.
        String sparql = getSparqlForFolder(serviceContext, parentUUID, null);
        jfsResponse = executeJfsQuery(client, sparql);
      }
      // The result body is parsed with QueryResultsFactory, and each row's folderUUID is collected
      // in result order; the caller receives only identifiers, and no body is written to the
      // response.
      IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
      ArrayList<String> folderUUIDs = new ArrayList<String>();
      for (QueryResult queryResult : results) {
        Map<String, QueryResult.Binding> bindings = queryResult.getBindings();
        FolderInfo folderInfo = this.getFolderInfo(bindings);
        if (folderInfo != null) {
          folderUUIDs.add(folderInfo.folderUUID);
        }
      }
      return folderUUIDs.toArray(new String[0]);
    } catch (RmpsRuntimeException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Runs on every path, including after the return value above has been computed, so the query
      // response is always released.
      client.releaseResponse(jfsResponse);
    }
    // Reached only after one of the caught exceptions, so the caller gets null rather than an
    // empty array; a query with no rows yields an empty array instead.
    return null;
  }

  /**
   * Fills the parent UUID first, then the filter, then the namespace; the parent goes through
   * _literalReplacement so that a quote in it cannot end the SPARQL literal.
   */
  private String getSparqlForFolder (String serviceContext, String parentUuid, String filter) {
    return _fillRELMNameSpace(_fillFilter(GET_FOLDERS_BY_PARENTUUID.replaceFirst("%s", 
        _literalReplacement(parentUuid)), filter), serviceContext);
  }

  /**
   * A null project area becomes "", which matches roots stored with an empty processAreaUuid. The
   * project area replaces the first %s and the user IRI the second, matching the template, and the
   * IRI is inserted as given.
   */
  private String getSparqlForRootFolders (String serviceContext, String userUri, String pAreaUuid) {
    if (pAreaUuid == null)
      pAreaUuid = "";
    return _fillRELMNameSpace(GET_ROOT_FOLDERS_FOR_PROJECTAREA.replaceFirst("%s", _literalReplacement(pAreaUuid))
        .replaceFirst("%s", userUri), serviceContext);
  }

  /**
   * Null project area is treated as "" here as well; the owner IRI replaces the first %s, as this
   * template expects.
   */
  private String getSparqlForPersonalRootFolder (String serviceContext, String userUri, String pAreaUuid) {
    if (pAreaUuid == null)
      pAreaUuid = "";
    return _fillRELMNameSpace(GET_PERSONAL_ROOT_FOLDER_FOR_PROJECTAREA.replaceFirst("%s", userUri)
        .replaceFirst("%s", _literalReplacement(pAreaUuid)), serviceContext);
  }


  /**
   * Null project area becomes "", as in getSparqlForRootFolders, before it is escaped into the
   * shared-root template.
   */
  private String getSparqlForSharedRootFolder (String serviceContext, String pAreaUuid) {
    if (pAreaUuid == null)
      pAreaUuid = "";
    return _fillRELMNameSpace(GET_SHARED_ROOT_FOLDER_FOR_PROJECTAREA.replaceFirst("%s", _literalReplacement(pAreaUuid)), serviceContext);
  }

  /**
   * pAreaUuid must not be null here, since _literalReplacement calls methods on it; the filter is
   * filled before the namespace.
   */
  private String getSparqlForAllSharedFolders (String serviceContext, String pAreaUuid, String filter) {
    return _fillRELMNameSpace(_fillFilter(GET_ALL_SHARED_FOLDERS_FOR_PROJECTAREA.replaceFirst("%s", _literalReplacement(pAreaUuid)), filter), serviceContext);
  }

  /**
   * Takes no values apart from the namespace.
   */
  private String getSparqlForSharedFoldersUnderNopaRoot (String serviceContext) {
    return _fillRELMNameSpace(GET_SHARED_ROOT_FOLDER_WITHOUT_PROJECTAREA, serviceContext);
  }

  /**
   * The owner is inserted between angle brackets as given; both callers pass the JPI form of the
   * user URL.
   */
  private String getSparqlForPersonalFoldersUnderNopaRoot (String serviceContext, String owner) {
    return _fillRELMNameSpace(GET_PERSONAL_ROOT_FOLDER_WITHOUT_PROJECTAREA.replaceFirst("%s", owner), serviceContext);
  }

  /**
   * The owner IRI replaces the first %s and the escaped project area the second, matching the
   * template, followed by the filter and then the namespace.
   */
  private String getSparqlForAllPersonalFolders (String serviceContext, String owner, String pAreaUuid, String filter) {
    return _fillRELMNameSpace(_fillFilter(GET_ALL_PERSONAL_FOLDERS_FOR_PROJECTAREA.replaceFirst("%s", owner).replaceFirst("%s", _literalReplacement(pAreaUuid)),
      filter), serviceContext);
  }

  /**
   * The folder UUID is escaped as a SPARQL string literal before it is placed into the walk-up
   * template.
   */
  private String getSparqlForRootFolderByChildFolderUUID (String serviceContext, String folderUUID) {
    return _fillRELMNameSpace(GET_ROOT_FOLDER_BY_CHILD_FOLDER_UUID.replaceFirst("%s", _literalReplacement(folderUUID)), serviceContext);
  }
 
  /**
   * The folder UUID is escaped the same way before it is matched against dcterms:identifier.
   */
  private String getSparqlForFolderByUUID (String serviceContext, String folderUUID) {
    return _fillRELMNameSpace(GET_FOLDER_BY_UUID.replaceFirst("%s", _literalReplacement(folderUUID)), serviceContext);
  }

  /**
   * Prepares a value to sit inside a double-quoted SPARQL literal inserted with replaceFirst.
   * Backslashes are doubled first, so the backslashes added for quotes and line breaks are not
   * doubled again. Matcher.quoteReplacement then stops replaceFirst from reading backslashes and
   * dollar signs as replacement syntax. Example: a"b becomes a\"b for SPARQL, then a\\"b as
   * replacement text, which replaceFirst writes back as a\"b.
   */
  private static String _literalReplacement (String value) {
    String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r");
    return Matcher.quoteReplacement(escaped);
  }

  /**
   * Any context other than "query", compared ignoring case, gets the view namespace; replaceFirst
   * suffices because COMMON_NAMESPACES holds the only %relmns%.
   */
  private String _fillRELMNameSpace (String queryTemplate, String serviceContext) {
    String ns = serviceContext.equalsIgnoreCase("query") ? 
        "http://relm.ibm.com/query/0.9/"
        : "http://relm.ibm.com/view/0.9/";
    return queryTemplate.replaceFirst("%relmns%", ns);
  }

  /**
   * Builds a FILTER that matches the text, ignoring case, against the folder name or description,
   * and places it wherever %filter% occurs. A null filter becomes an empty pattern, which every
   * name matches. Only backslash and double quote are escaped, so the text keeps its
   * regular-expression meaning: a filter of a.c also matches abc. For input ab"c, the clause reads
   * regex (str(?name), "ab\"c", "i").
   */
  private String _fillFilter (String queryTemplate, String filterString) {
    if (filterString == null)
      filterString = "";
    // escape the user text so it stays inside the SPARQL string literal
    String escaped = filterString.replace("\\", "\\\\").replace("\"", "\\\"");
    // replaceAll fills both %s in FILTER_TEMPLATE, and quoteReplacement keeps the backslashes just
    // added from being consumed as replacement escapes.
    String filter = FILTER_TEMPLATE.replaceAll("%s", Matcher.quoteReplacement(escaped));
    return queryTemplate.replaceAll("%filter%", Matcher.quoteReplacement(filter));
  }

  /**
   * Query service URL with "?query" appended; every SPARQL request in executeJfsQuery goes to this
   * address.
   */
  private String getQueryUrl () {
    return new StringBuilder(String.valueOf(RELMConfig.getInstance().getQueryServiceUrl())).append("?query").toString();
  }

  /**
   * Storage address of one folder, made of the storage area URL, '/', and the UUID; deleteFolders
   * deletes each folder here.
   */
  private String getResourceURI (String serviceContext, String UUID) {
    return new StringBuilder(getStorageAreaUrl(serviceContext)).append('/').append(UUID).toString();
  }

  /**
   * The JFS storage URI for this request with any query string cut off at the first '?', so a URI
   * ending in /f1?x=1 ends in /f1.
   */
  private URI getResourceUriInStorage (HttpRequest request) {
    URI uri = JFSStorageUtil.getResourceUriInJfsStorage(request);
    String uriStr = uri.toString();
    int questionPos = uriStr.indexOf('?');
    if (questionPos >= 0) {
      // This is a URI with parameters - get rid of them before
      // creating the URI object.
      uriStr = uriStr.substring(0, questionPos);
    }
    return URI.create(uriStr);
  }

  /**
   * Request-line URI without its query string; a null URI is returned unchanged. saveFolder passes
   * it to RDFEntity as the base URI.
   */
  private String getBaseUri (HttpRequest request) {
    String uri = request.getRequestLine().getUri();
    if (uri != null) {
      int questionPos = uri.indexOf('?');
      if (questionPos >= 0) {
        // This is a URI with parameters - get rid of them.
        uri = uri.substring(0, questionPos);
      }
    }
    return uri;
  }


  /**
   * Retrieves the folder description of the folder addressed by the request
   * 
   * @param request Original service request to retrieve the folder info
   * @param response Original service response to retrieve the folder info
   * 
   * @return A <CODE>FolderInfo</CODE> object that contains the folder description of the requested folder
   * @throws RelmException
   */
  @Override
  public FolderInfo getFolder (HttpRequest request, HttpResponse response) throws RelmException {
    // Reads the folder addressed by the request as RDF/XML and answers twice: with a FolderInfo,
    // and with a JSON body keyed name, ownedBy, scope, folderUUID, description and parentUUID.
    URI storageUri = getResourceUriInStorage(request);
    IBasicJfsClient client = JfsBasicClient.create(request);
    JfsGetRequest get = new JfsGetRequest(storageUri.toString(), "application/rdf+xml");
    JfsResponse res = null;
    try {
      // URL conversion is off for this response; resource objects are turned into URLs explicitly
      // with jpiToUrl in the loop below.
      get.setConvertURLsInResponse(false);
      res = client.execute(get);
      res.transferResponseStatusLine(response);
      // The stored ETag is passed on so that a later update or delete can send it back in its ETag
      // request header.
      String etag = res.getETag();
      response.addHeader("ETag", etag);
      RDFEntity rdfEntity = RDFEntity.getRDFEntity(res.getResponse());
      Model model = rdfEntity.getModel();
      FolderInfo finfo = new FolderInfo(null, null, null, null, null, null, null, null);
      JSONObject folderObj = new JSONObject();
      // Each statement is matched by predicate against both namespace variants, so one loop serves
      // query and view folders. Literal objects give their string and resources their URL form,
      // while other nodes, such as blank nodes, are skipped. When a predicate occurs more than
      // once, the value met last in iteration wins.
      StmtIterator iter = model.listStatements();
      while (iter.hasNext()) {
        Statement statement = iter.nextStatement();
        String predicate = statement.getPredicate().getURI();
        RDFNode objectNode = statement.getObject();
        String value;
        if (objectNode.isLiteral())
          value = objectNode.asLiteral().getString();
        else if (objectNode.isResource())
          value = JFSUtil.jpiToUrl(objectNode.asResource().getURI());
        else
          continue;

        if (NAME.toString().equals(predicate)) {
          finfo.name = value;
          folderObj.put("name", value);
        } else if (OWNEDBY_QUERY.toString().equals(predicate)) {
          finfo.owner = value;
          folderObj.put("ownedBy", value);
        } else if (OWNEDBY_VIEW.toString().equals(predicate)) {
          finfo.owner = value;
          folderObj.put("ownedBy", value);
        } else if (SCOPE_QUERY.toString().equals(predicate)) {
          finfo.scope = value;
          folderObj.put("scope", value);
        } else if (SCOPE_VIEW.toString().equals(predicate)) {
          finfo.scope = value;
          folderObj.put("scope", value);
        } else if (FOLDERUUID.toString().equals(predicate)) {
          finfo.folderUUID = value;
          folderObj.put("folderUUID", value);
        } else if (DESCRIPTION.toString().equals(predicate)) {
          finfo.description = value;
          folderObj.put("description", value);
        } else if (PARENTUUID_QUERY.toString().equals(predicate)) {
          folderObj.put("parentUUID", value);
          finfo.parentUUID = value;
        } else if (PARENTUUID_VIEW.toString().equals(predicate)) {
          folderObj.put("parentUUID", value);
          finfo.parentUUID = value;
        }
      }
      
      HttpEntity entity = JSONEntity.createJSONEntity(folderObj);
      response.setEntity(entity);
      return finfo;

    } catch (JfsException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      client.releaseResponse(res);
    }

    // Reached only when a JfsException or IOException was caught and printed; the caller then gets
    // null.
    return null;

  }

  /**
   * Creates a new folder in the specified scope.
   * 
   * @param request The original service request for creating a folder
   * @param response The original service resposne to a folder
   * @param serviceContext The name of the service context. Either "view" or "query".
   * @param folder The folder to be created; without a parent it is placed under the root folder of its scope.
   * 
   * @throws RelmException
   */
  @Override
  public void addFolder (HttpRequest request, HttpResponse response, String serviceContext, FolderInfo folder) throws RelmException {
    IBasicJfsClient jfsClient = JfsBasicClient.create(request);
    String userUri = jfsClient.getCurrentUserEntry().getUserUri();
    // The owner is always overwritten with the current user, whatever the caller set.
    folder.owner = userUri;
    // A folder without a parent goes under the root of its scope in its project area.
    // getRootFolder creates that root when missing, which needs a valid project area. saveFolder
    // has already stored the new root's UUID in the returned object.
    if (folder.parentUUID == null || folder.parentUUID.isEmpty()) {
      FolderInfo rootFolder = this.getRootFolder(request, response, serviceContext, folder.scope, folder.processAreaUUID);
      folder.parentUUID = rootFolder.folderUUID;
    }
    
    // create=true makes saveFolder assign a random UUID and POST the folder to the storage area.
    this.saveFolder(request, response, folder, serviceContext, true);
  }

  /**
   * Updates a folder description for the specified folder UUID
   * 
   * @param request The original service request for creating a folder
   * @param response The original service resposne to a folder
   * @param serviceContext The name of the service context. Either "view" or "query".
   * @param folder The folder to be updated.
   * @throws RelmException
   */
  @Override
  public void updateFolder (HttpRequest request, HttpResponse response, String serviceContext, FolderInfo folder) throws RelmException {
	// create=false: saveFolder PUTs to the storage URI of this request with the request's ETag or
	// "*", and the folder keeps its UUID.
	this.saveFolder(request, response, folder, serviceContext, false);
  }
  
  
  /**
   * Deletes a folder information from storage
   * 
   * @param request The request for deleting a folder
   * @param response the response for deleting a folder
   */
  @Override
  public void deleteFolder (HttpRequest request, HttpResponse response, FolderInfo folder) {
    IBasicJfsClient client = JfsBasicClient.create(request);
    JfsResponse res = null;
    try {
      // Without an ETag request header, the delete is sent with "*".
      Header etag = request.getFirstHeader("ETag");
      String etagStr = etag != null ? etag.getValue() : "*";
      URI u = getResourceUriInStorage(request);
      // Splitting on '/' yields an empty first element, so a path like /a/b/c gives four elements
      // and gets the folder UUID appended, while /a/b/c/d gives five and is taken as already
      // naming the folder.
      String[] pathElements = u.getPath().split("/");
      JfsDeleteRequest req;
      if (pathElements.length > 4) {
        req = new JfsDeleteRequest(new StringBuilder(String.valueOf(u.getScheme())).append("://").append(u.getAuthority()).append(u.getPath()).toString(), etagStr);
      } else {
        req = new JfsDeleteRequest(new StringBuilder(String.valueOf(u.getScheme())).append("://").append(u.getAuthority()).append(u.getPath()).append('/').append(folder.folderUUID).toString(), etagStr);
      }
      res = client.execute(req);
      // Stores this response's Last-Modified, so later folder queries send the newer value.
      updateLastModified(res);
      
      res.transferResponseStatusLine(response);
      response.addHeader("ETag", res.getETag());

    } catch (JfsException e) {
      e.printStackTrace();
      // Printed and rethrown as an unchecked RmpsRuntimeException, so the method declares no
      // checked exceptions.
      throw new RmpsRuntimeException((JfsCommonException) e);
    } finally {
      client.releaseResponse(res);
    }
  }

  @Override
  public void deleteFolders (HttpRequest request, HttpResponse response, String serviceContext, String[] folderUUIDs) {
    // TODO Check permissions
    IBasicJfsClient client = JfsBasicClient.create(request);
    JfsResponse res = null;
    // Deletes each UUID at its storage address for the service context, all with the request's one
    // ETag or "*". An exception on one UUID ends the loop: folders before it stay deleted and
    // those after it are not tried. The finally releases each response in turn.
    for (int i = 0; i < folderUUIDs.length; i++) {
      String folderUUID = folderUUIDs[i];
      try {
        Header etag = request.getFirstHeader("ETag");
        String etagStr = etag != null ? etag.getValue() : "*";
        JfsDeleteRequest req = new JfsDeleteRequest(getResourceURI(serviceContext, folderUUID), etagStr);
        res = client.execute(req);
      } catch (RmpsRuntimeException e) {
        e.printStackTrace();
        throw e;
      } catch (JfsException e) {
        e.printStackTrace();
        throw new RmpsRuntimeException((JfsCommonException) e);
      } finally {
        client.releaseResponse(res);
      }
    }
  }

  @Override
  public String moveFolder (HttpRequest request, HttpResponse response, String serviceContext, String folderUUID, String newParentUUID, boolean bCopy) throws RelmException {
    // Both folders are looked up before either result is checked; a missing folder gives null, and
    // a missing target parent gives RelmException.
    FolderInfo folder = getFolderByUUID(request, response, serviceContext, folderUUID);
    FolderInfo newParentFolder = getFolderByUUID(request, response, serviceContext, newParentUUID);
    
    if (folder == null)
      return null;
    if (newParentFolder == null)
      throw new RelmException("Parent folder not found: " + newParentUUID);
    // The folder takes the parent's scope and project area, but its owner changes only when the
    // target is personal, so a folder moved into a shared tree keeps its previous owner.
    folder.parentUUID = newParentUUID;
    if(newParentFolder.scope.equalsIgnoreCase("personal")) {
      folder.owner = newParentFolder.owner;
    }
    folder.scope = newParentFolder.scope;
    folder.processAreaUUID = newParentFolder.processAreaUUID;
    // With bCopy true, saveFolder gives the folder a new UUID and POSTs it, leaving the source in
    // place. Otherwise it PUTs to the storage URI of this request, which therefore has to address
    // the folder being moved. The UUID that was written is returned.
    return this.saveFolder(request, response, folder, serviceContext, bCopy);
  }

  /**
   * Builds an RDF model for one folder, sends it to JFS, and writes the status, the ETag and a
   * JSON body holding the folderUUID to the response. On create it sets f.folderUUID to a new
   * random UUID, which addFolder and getRootFolder read afterwards. JFS and IO failures come back
   * as RmpsRuntimeException.
   */
  private String saveFolder (HttpRequest request, HttpResponse response, FolderInfo f, String serviceContext, boolean create) throws RelmException {
    logger.debug("saveFolder: serviceContext=" + serviceContext + ", name=" + f.name+", owner=" + f.owner+", scope=" + f.scope);

    // The prefixes only shape the serialized RDF; the property URIs added below carry the
    // namespace chosen by service context.
    Model model = ModelFactory.createDefaultModel();
    model.setNsPrefix("dcterms", "http://purl.org/dc/terms/");
    if (serviceContext.equalsIgnoreCase("query")) {
      model.setNsPrefix("relmquery", "http://relm.ibm.com/query/0.9/");
    } else {
      model.setNsPrefix("relmview", "http://relm.ibm.com/view/0.9/");
    }

    IBasicJfsClient client = JfsBasicClient.create(request);

    // Only a null owner becomes the current user; an empty string, as the shared roots from
    // getRootFolder carry, is kept.
    String ownedBy = f.owner;
    if (ownedBy == null) {
      ownedBy = client.getCurrentUserEntry().getUserUri();
      logger.debug("Owner is not specified. Set ownedBy : " + ownedBy);
    }

    logger.debug("ownedBy is + "+ ownedBy);
    // The folder is described under the empty URI, and the request's base URI is handed to
    // RDFEntity when the model is turned into an entity.
    Resource resource = model.createResource("");
    if (serviceContext.equalsIgnoreCase("query")) {
      resource.addProperty(model.createProperty(TYPE.toString()), model.createResource("http://relm.ibm.com/query/0.9/Folder"));
      resource.addProperty(model.createProperty(OWNEDBY_QUERY.toString()), model.createResource(ownedBy));
      // Null or empty values get defaults: an empty string for no parent and no project area,
      // which is what the root templates match on, and "shared" for no scope.
      resource.addLiteral(model.createProperty(PARENTUUID_QUERY.toString()), f.parentUUID != null && f.parentUUID.length() > 0 ? f.parentUUID:"");
      resource.addLiteral(model.createProperty(SCOPE_QUERY.toString()), f.scope != null && f.scope.length() > 0 ? f.scope:"shared");
      resource.addLiteral(model.createProperty(PROCESSAREAUUID_QUERY.toString()),  f.processAreaUUID != null && f.processAreaUUID.length() > 0 ? f.processAreaUUID:"");
    } else {    
      resource.addProperty(model.createProperty(TYPE.toString()), model.createResource("http://relm.ibm.com/view/0.9/Folder"));
      resource.addProperty(model.createProperty(OWNEDBY_VIEW.toString()), model.createResource(ownedBy));
      resource.addLiteral(model.createProperty(PARENTUUID_VIEW.toString()), f.parentUUID != null && f.parentUUID.length() > 0 ? f.parentUUID:"");
      resource.addLiteral(model.createProperty(SCOPE_VIEW.toString()), f.scope != null && f.scope.length() > 0 ? f.scope:"shared");
      resource.addLiteral(model.createProperty(PROCESSAREAUUID_VIEW.toString()),  f.processAreaUUID != null && f.processAreaUUID.length() > 0 ? f.processAreaUUID:"");
    }
    // The name is added as given, and the description defaults to an empty string.
    resource.addLiteral(model.createProperty(NAME.toString()), f.name);
    resource.addLiteral(model.createProperty(DESCRIPTION.toString()), f.description != null && f.description.length() > 0 ? f.description : "");

    // A new UUID is drawn only on create; updates keep f.folderUUID, and a missing one is written
    // as an empty identifier.
    if (create)
      f.folderUUID = UUID.randomUUID().toString();
    resource.addLiteral(model.createProperty(FOLDERUUID.toString()), f.folderUUID != null && f.folderUUID.length() > 0 ? f.folderUUID : "");
    JfsResponse res = null;
    try {
      String baseUri = getBaseUri(request);
      RDFEntity entity = RDFEntity.createRDFEntity(model, baseUri);

      JfsRequest req;
      if (create) {
        req = new JfsPostRequest(getStorageAreaUrl(serviceContext), f.folderUUID,
            null);
      } else {
        // Updates use the request's ETag or "*" and the same path rule as deleteFolder: more than
        // four '/'-separated elements means the path already names the folder, and otherwise the
        // folder UUID is appended.
        Header etag = request.getFirstHeader("ETag");
        String etagStr = etag != null ? etag.getValue() : "*";
        URI u = getResourceUriInStorage(request);
        String[] pathElements = u.getPath().split("/");
        if (pathElements.length > 4) {
          req = new JfsPutRequest(new StringBuilder(String.valueOf(u.getScheme())).append("://").append(u.getAuthority()).append(u.getPath()).toString(), etagStr);
        } else {
          req = new JfsPutRequest(new StringBuilder(String.valueOf(u.getScheme())).append("://").append(u.getAuthority()).append(u.getPath()).append('/').append(f.folderUUID).toString(), etagStr);
        }
      }

      // The content type and RDF body are set before execution; the body goes on the underlying
      // HTTP request, cast to an entity-enclosing request, which both POST and PUT are.
      req.addHeader("Content-Type", "application/rdf+xml");
    
      ((HttpEntityEnclosingRequestBase) req.getRequest()).setEntity(entity);

      res = client.execute(req);
      // The Last-Modified value of this write is what later queries send.
      updateLastModified(res);

      res.transferResponseStatusLine(response);

      String etag = res.getETag();
      response.addHeader("ETag", etag);
      

      // The JSON body carries only the folder UUID, whether new or existing.
      JSONObject retObj = new JSONObject();
      retObj.put("folderUUID", f.folderUUID);
      HttpEntity retEntity = JSONEntity.createJSONEntity(retObj);
      response.setEntity(retEntity);
      
      return f.folderUUID;

    } catch (IOException e) {
      // Both failure kinds are rethrown unchecked, so a failed write reaches callers as
      // RmpsRuntimeException rather than RelmException.
      throw new RmpsRuntimeException(e);
    } catch (JfsException e) {
      throw new RmpsRuntimeException((JfsCommonException) e);
    } finally {
      client.releaseResponse(res);
      logger.debug("saveFolder completed");
    }

  }

  /**
   * Returns the root folder information which satisfies the specified parameters.
   * <p>
   * If the root folder is not found, a new root folder is created; for the Personal storage scope it is created
   * under the current user.
   * <p>
   * It is critical that this does NOT have concurrent calls.
   *
   * @param serviceContext The name of the service context. Either "view" or "query".
   * @param scope The storage scope: shared or personal
   */
  @Override
  public synchronized FolderInfo getRootFolder (HttpRequest request, HttpResponse response, String serviceContext, String scope, String pAreaUuid) throws RelmException {
    // Synchronized on the single instance, so within this process one thread at a time looks up
    // and possibly creates a root; two threads cannot both miss the same root and each create one.
    logger.debug("getRootFolder: serviceContext=" + serviceContext + ", scope=" + scope);
    IBasicJfsClient client = JfsBasicClient.create(request);
    JfsResponse jfsResponse = null;
    FolderInfo fInfo = null;
    try {
      // Only "personal", in any case, takes this branch; every other scope value is handled as
      // shared, and scope must not be null.
      if (scope.equalsIgnoreCase("personal")) {
        String userUri = client.getCurrentUserEntry().getUserUri();

        // The user is matched in JPI form, while a newly created root stores the plain user URL as
        // its owner.
        String sparql = getSparqlForPersonalRootFolder(serviceContext, JFSUtil.urlToJpi(userUri), pAreaUuid);
        jfsResponse = executeJfsQuery(client, sparql);

        IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
        // Only the first row is used: the loop returns on its first pass, and the total is only
        // logged.
        for (QueryResult result : results) {
          Map<String, QueryResult.Binding> bindings = result.getBindings();
          if (logger.isDebugEnabled())
            logger.debug("Found personal root folders. Number of folders is: " + results.getTotalResults());
          
          return getFolderInfo(bindings);
        }

        // Reached only when no root matched. Creation needs a non-empty project area UUID that the
        // client resolves; otherwise RelmException is thrown, so roots without a project area are
        // never created here.
        checkProjectAreaId(client, pAreaUuid);
        
        // if no personal root folder exists, create one.
        logger.debug("No personal root folder. Create it");
        // Personal root names come from client message strings, while the shared names below are
        // fixed text; the empty parent marks the folder as a root, and the owner is the current
        // user's URL.
        if (serviceContext.equalsIgnoreCase("query"))
          fInfo = new FolderInfo(null, Messages.getClientString("JFSFolderStore.myQueries"),
              Messages.getClientString("JFSFolderStore.myQueriesDescription"), "", "", userUri, "personal", pAreaUuid);
        else
          fInfo = new FolderInfo(null, Messages.getClientString("JFSFolderStore.myViews"),
              Messages.getClientString("JFSFolderStore.myViewsDescription"), "", "", userUri, "personal", pAreaUuid);
        
        // saveFolder sets fInfo.folderUUID, so the returned object carries the new root's UUID.
        this.saveFolder(request, response, fInfo, serviceContext, true);
        return fInfo;
      } else { // "shared" scope
        String sparql = getSparqlForSharedRootFolder(serviceContext, pAreaUuid);
        jfsResponse = executeJfsQuery(client, sparql);
        IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
        for (QueryResult result : results) {
          Map<String, QueryResult.Binding> bindings = result.getBindings();
          if (logger.isDebugEnabled()) {
            logger.debug("Found shared root folders. Number of folders is: " + results.getTotalResults());
          }
          return getFolderInfo(bindings);
        }
        
        // Same project area check as for personal roots, before a shared root is created.
        checkProjectAreaId(client, pAreaUuid);
        
        logger.debug("No shared root folder. Create it");
        // Shared roots get an empty owner string, which saveFolder keeps instead of substituting
        // the current user.
        if (serviceContext.equalsIgnoreCase("query"))
          fInfo = new FolderInfo(null, "Shared Queries", "Shared Queries Root Folder", "", "", "", "shared", pAreaUuid);
        else
          fInfo = new FolderInfo(null, "Shared Views", "Shared Views Root Folder", "", "", "", "shared", pAreaUuid);
        
        this.saveFolder(request, response, fInfo, serviceContext, true);
        return fInfo;
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      throw new RelmException(e.getMessage());
    } catch (IOException e) {
      e.printStackTrace();
      throw new RelmException(e.getMessage());
    } catch (ParseException e) {
      e.printStackTrace();
      throw new RelmException(e.getMessage());
    } finally {
      client.releaseResponse(jfsResponse);
      logger.debug("getRootFolder completed");
    }
  }
 
  /**
   * Turns a failed project area lookup into RelmException for getRootFolder.
   */
  private void checkProjectAreaId (IBasicJfsClient jfsClient, String projectAreaUUID) throws RelmException {
    if (! isExistingProjectAreaId(jfsClient, projectAreaUUID)) {
      throw new RelmException("Invalid project area id.");
    }
  }
  
  /**
   * A null or empty UUID is rejected without a call; otherwise the area counts as existing when
   * the client returns a non-null project area.
   */
  private boolean isExistingProjectAreaId (IBasicJfsClient jfsClient, String projectAreaUUID) {
    if (projectAreaUUID != null && ! projectAreaUUID.isEmpty()) {
      IJfsProjectArea projectArea = jfsClient.getJfsProjectArea(projectAreaUUID);
      if (projectArea != null) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Maps one SPARQL row to FolderInfo and converts creator and owner from JPI form back into URLs.
   * Unbound values fall back as follows: folderUUID, parentUuid and processAreaUuid to null; name,
   * description, creator and ownedBy to ""; scope to "personal". Because the optional properties
   * share one OPTIONAL group, a folder missing any of them gets all of these defaults together.
   */
  private FolderInfo getFolderInfo (Map<String, QueryResult.Binding> bindings) throws RelmException {
    QueryResult.Binding folderUuid = bindings.get("folderUUID");
    QueryResult.Binding name = bindings.get("name");
    QueryResult.Binding description = bindings.get("description");
    QueryResult.Binding parentUuid = bindings.get("parentUuid");
    QueryResult.Binding creator = bindings.get("creator");
    QueryResult.Binding ownedBy = bindings.get("ownedBy");
    QueryResult.Binding scope = bindings.get("scope");
    QueryResult.Binding processAreaUuid = bindings.get("processAreaUuid");

    FolderInfo f = new FolderInfo(
        folderUuid != null ? folderUuid.getValue() : null,
            name != null ? name.getValue() : "",
            description != null ? description.getValue() : "",
            parentUuid != null ? parentUuid.getValue() : null,
            creator != null ? JFSUtil.jpiToUrl(creator.getValue()) : "",
            ownedBy != null ? JFSUtil.jpiToUrl(ownedBy.getValue()) : "",
                scope != null ? scope.getValue() : "personal",
                processAreaUuid != null ? processAreaUuid.getValue() : null
    );
    return f;
  }

  /**
   * Returns the root folder under which the specified folder exists.
   *
   * @param serviceContext The name of the service context. Either "view" or "query".
   * @param folderUUID The UUID of the folder specified.
   */
  @Override
  public FolderInfo getRootFolderByChildFolderUUID(HttpRequest request, HttpResponse response, String serviceContext,
      String folderUUID) throws RelmException {
    // Returns the first root found by walking up from the folder; returns null when no row matches
    // or after a caught exception is printed.
    IBasicJfsClient client = JfsBasicClient.create(request);
    JfsResponse jfsResponse = null;
    try {
      String sparql = getSparqlForRootFolderByChildFolderUUID(serviceContext, folderUUID);
      jfsResponse = executeJfsQuery(client, sparql);
      IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
      for (QueryResult result : results) {
        Map<String, QueryResult.Binding> bindings = result.getBindings();
        return this.getFolderInfo(bindings);
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (RmpsRuntimeException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    } finally {
      client.releaseResponse(jfsResponse);
    }

    // Also reached when the query returned no rows.
    return null;
  }
  
  /**
   * Returns the folder which satisfies the specified UUID.
   *
   * @param serviceContext The name of the service context. Either "view" or "query".
   * @param folderUUID The UUID of the folder specified.
   */
  @Override
  public FolderInfo getFolderByUUID(HttpRequest request, HttpResponse response, String serviceContext,
      String folderUUID) throws RelmException {
    // Returns the first row for that identifier as a FolderInfo, or null when there is none or a
    // caught exception was printed.
    IBasicJfsClient client = JfsBasicClient.create(request);
    JfsResponse jfsResponse = null;
    try {
      String sparql = getSparqlForFolderByUUID(serviceContext, folderUUID);
      jfsResponse = executeJfsQuery(client, sparql);
      IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
      for (QueryResult result : results) {
        Map<String, QueryResult.Binding> bindings = result.getBindings();
        return this.getFolderInfo(bindings);
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (RmpsRuntimeException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    } finally {
      client.releaseResponse(jfsResponse);
    }

    return null;
  }

  /**
   * All folder queries pass through here: the SPARQL goes to the query service URL together with
   * the Last-Modified value of the latest write, through JFSUtil. Most callers release the
   * returned response in a finally block.
   */
  private JfsResponse executeJfsQuery (IBasicJfsClient client, String sparql) {
    logger.trace("executeJfsQuery: " + "\n\t" + sparql);
    return JFSUtil.executeConditionalSparqlRequest(client, getQueryUrl(), sparql, lastModified);
  }
  
  /**
   * Static write without synchronization, shared by all requests, so the value from whichever save
   * or delete finishes last is kept.
   */
  private static void updateLastModified (JfsResponse response) {
    lastModified = response.getResponseHeaderValue("Last-Modified");
  }

  /**
   * Returns the root folder to which the specified item belongs.
   *
   * @param serviceContext The name of the service context. Either "view" or "query".
   * @param itemUri The URI of the item specified.
   */
  @Override
  public FolderInfo getRootFolderOfItem(HttpRequest request, HttpResponse response, String serviceContext, String itemUri) throws RelmException {
    // The item URL is turned into JPI form before it goes into the template, and the first root
    // row is returned; null means no row matched or a caught exception was printed.
    IBasicJfsClient client = JfsBasicClient.create(request);
    JfsResponse jfsResponse = null;
    try {
      String sparql = getSparqlForRootFolderOfItem(serviceContext, JFSUtil.urlToJpi(itemUri));
      jfsResponse = executeJfsQuery(client, sparql);
      IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, jfsResponse.getResponseBodyAsStream());
      for (QueryResult result : results) {
        Map<String, QueryResult.Binding> bindings = result.getBindings();
        return this.getFolderInfo(bindings);  
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    } finally {
      client.releaseResponse(jfsResponse);
    }
    
    return null;
  }


  /**
   * Chooses by service context: "query", in any case, climbs from a stored query, and any other
   * context climbs from a stored configuration; the URI is inserted into <%s> as given.
   */
  private String getSparqlForRootFolderOfItem(String serviceContext, String uri) {
    return serviceContext.equalsIgnoreCase("query")?
        SPARQL_QUERY_FOR_ROOT_FOLDER_OF_QUERY.replaceFirst("%s", uri) :
          SPARQL_QUERY_FOR_ROOT_FOLDER_OF_CONFIG.replaceFirst("%s", uri) ;
  }
  
}
