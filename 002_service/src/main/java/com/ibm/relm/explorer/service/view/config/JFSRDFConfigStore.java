/*
 * Stores and reads view configurations as RDF resources in a JFS storage area, using an HTTP
 * client built from each incoming request. Listing builds a SPARQL query filtered by scope, posts
 * it to the query service and streams the results back as JSON. Reading fetches one resource as
 * RDF/XML and answers with RDF/JSON. Saving serializes a Jena model to RDF/XML and posts or puts
 * it, and deleting sends a delete. Each request-handling operation copies the remote status line
 * onto the caller's response and releases its JFS response in a finally block, unless ownership
 * has moved to a content producer.
 */
package com.ibm.relm.explorer.service.view.config;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.explorer.service.jfs.JFSUtil;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.jfs.app.util.config.StorageAreaMappings;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsDeleteRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPutRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;

public class JFSRDFConfigStore implements IConfigStore
{
    private static Log logger = LogFactory.getLog(JFSRDFConfigStore.class);
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach the store.
     */
    private static IConfigStore _instance = new JFSRDFConfigStore();

    /**
     * Scope substituted when the caller passes null or an empty scope.
     */
    private static String SCOPE_SHARED = "shared";

    /**
     * Opening of the listing query: it declares prefixes and selects views that must have a title,
     * creation date, creator and modification date, so a view missing any of these is not
     * returned. The pattern is left open with a trailing semicolon so the scope clause can
     * continue it.
     */
    private static final String SPARQL_QUERY_BEGIN = "PREFIX dcterms: <http://purl.org/dc/terms/>PREFIX jfs: <http://jazz.net/xmlns/foundation/1.0/>PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>PREFIX relmview: <http://relm.ibm.com/view/0.9/>"
            + "SELECT ?uri ?title ?description ?ownedBy ?created ?creator ?modified ?parentUUID ?scope WHERE { "
            + "\t?uri a relmview:View ;"
            + "       dcterms:title ?title ;" + "        dcterms:created ?created ;"
            + "        dcterms:creator ?creator ;"
            + "        dcterms:modified ?modified ; ";

    private static final String SPARQL_QUERY_OPTIONAL_DESCRIPTION = "       OPTIONAL { ?uri dcterms:description ?description . } ";
    private static final String SPARQL_QUERY_OPTIONAL_OWNEDBY = "       OPTIONAL { ?uri relmview:ownedBy ?ownedBy . } ";
    /**
     * Binds ?parentUUID only when some resource has a dcterms:identifier equal to the view's
     * parentUuid. A parent that does not resolve leaves the variable unbound, but the view is
     * still returned.
     */
    private static final String SPARQL_QUERY_OPTIONAL_PARENTUUID =
            "\t\tOPTIONAL { ?uri relmview:parentUuid ?parentUUID ."
                    + "\t\t\t\t   ?parentFolder dcterms:identifier ?parentUUID . } ";
    private static final String SPARQL_QUERY_OPTIONAL_SCOPE = "\tOPTIONAL { ?uri relmview:scope ?scope. } ";
    /**
     * Holds the single %s placeholder that getDefaultSparqlForQuery fills with the escaped scope,
     * so only views whose scope literal equals it exactly are matched.
     */
    private static final String SPARQL_QUERY_SCOPE = "\t\trelmview:scope \"%s\" ; ";

    private static final String SPARQL_QUERY_END = "   }";

    /**
     * Order matters: the scope clause must directly follow the open pattern of the opening part,
     * and the optional blocks must come before the closing brace.
     */
    private static final String DEFAULT_SPARQL_QUERY = SPARQL_QUERY_BEGIN
            + SPARQL_QUERY_SCOPE
            + SPARQL_QUERY_OPTIONAL_DESCRIPTION
            + SPARQL_QUERY_OPTIONAL_OWNEDBY
            + SPARQL_QUERY_OPTIONAL_PARENTUUID
            + SPARQL_QUERY_OPTIONAL_SCOPE
            + SPARQL_QUERY_END;

    private JFSRDFConfigStore()
    {}

    private String getStorageAreaUrl()
    {
        return RELMConfig.getInstance().getStorageServiceUrl() + '/'
                + RELMStorageAreaManager.getStorageAreaId("config");
    }

    private String getQueryUrl()
    {
        // The query service is addressed with a bare "?query" suffix; the SPARQL text itself
        // travels in the POST body.
        return RELMConfig.getInstance().getQueryServiceUrl() + "?query";
    }

    public static IConfigStore getInstance()
    {
        return _instance;
    }

    @Override
    public void getAllConfig(HttpRequest request, HttpResponse response, String scope, String pAreaUuid)
    {
        IBasicJfsClient client = JfsBasicClient.create(request);
        JfsResponse jfsResponse = null;

        try
        {
            // POST is used so the SPARQL text can go in the body as application/sparql-query,
            // while Atom XML is requested back.
            JfsPostRequest post = new JfsPostRequest(getQueryUrl(), null, null);

            String sparql = getDefaultSparqlForQuery(scope);

            StringEntity entity = new StringEntity(sparql, "text/plain", "UTF-8");
            // This replaces the text/plain type, charset included, that the constructor set; the
            // body bytes stay UTF-8 encoded.
            entity.setContentType("application/sparql-query");
            ((HttpPost) post.getRequest()).setEntity(entity);
            post.addHeader("Accept", "application/atom+xml");

            jfsResponse = client.execute(post);

            // The status is copied before the body is converted, so if the conversion below fails,
            // the copied status is overwritten with 500.
            jfsResponse.transferResponseStatusLine(response);

            // The caller's request URI is handed to the mapping service as the base for the JSON
            // results.
            String baseUri = request.getRequestLine().getUri();
            ContentProducer contentProducer =
                    JFSUtil.getSparqlJpiMappingService().getJsonQueryResultsContentProducer(baseUri,
                            jfsResponse.getResponse(), baseUri);
            response.setEntity(new EntityTemplate(contentProducer));
            // The content producer now owns the query response.
            jfsResponse = null;
        }
        catch (TeamRepositoryException e)
        {
            e.printStackTrace();
            // Each caught failure is printed and turned into a 500 status, with no body set by
            // this method.
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        catch (RelmException e)
        {
            e.printStackTrace();
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        catch (RmpsRuntimeException e)
        {
            e.printStackTrace();
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        catch (JfsException e)
        {
            e.printStackTrace();
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        finally
        {
            // Still set only when the body was not handed to the content producer.
            client.releaseResponse(jfsResponse);
        }
    }

    @Override
    public void getConfigs(HttpRequest request, HttpResponse response, String parentUUID, String scope, String filter)
    {
    }

    @Override
    public void getConfigsUnderNonpaRoot(HttpRequest request, HttpResponse response, String scope, String filter)
    {
    }

    /**
     * return default query in view of scope, SCOPE_SHARED is default scope
     */
    private String getDefaultSparqlForQuery(String scope)
    {
        // Example: a scope of a"b becomes a\"b, giving relmview:scope "a\"b" in the query; a null
        // or empty scope becomes shared.
        String defaultQuery = DEFAULT_SPARQL_QUERY;
        if (scope == null || scope.length() == 0)
            scope = SCOPE_SHARED;

        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. quoteReplacement then stops replaceFirst from reading $ or \ in the
        // scope as group references. Only the first %s is replaced, which is the one in the scope
        // clause.
        defaultQuery = defaultQuery.replaceFirst("%s", Matcher.quoteReplacement(scope.replace("\\", "\\\\").replace("\"", "\\\"")));
        return defaultQuery;
    }

    /**
     * Requests RDF/XML from the storage location derived from the request, and answers the caller
     * with the same graph as an RDF/JSON response entity. The method returns null on success and
     * on every caught failure, so the config reaches callers only through the response.
     */
    @Override
    public ViewConfig getConfig(HttpRequest request, HttpResponse response, String configURI)
    {
        URI storageUri = StorageAreaMappings.getResourceUriInStorage(request);

        IBasicJfsClient client = JfsBasicClient.create(request);
        JfsGetRequest get = new JfsGetRequest(storageUri.toString(), "application/rdf+xml");
        JfsResponse res = null;
        try
        {
            res = client.execute(get);
            res.transferResponseStatusLine(response);

            RDFEntity rdfEntity = RDFEntity.getRDFEntity(res.getResponse());
            RdfJsonEntity rdfJsonEntity = new RdfJsonEntity(rdfEntity, "application/json");
            response.setEntity(rdfJsonEntity);
        }
        catch (RmpsRuntimeException e)
        {
            // On failure only the stack trace is printed, and the response keeps whatever status
            // was copied before the error, if any.
            e.printStackTrace();
            return null;
        }
        catch (JfsException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        } finally {
            client.releaseResponse(res);
        }

        return null;
    }

    @Override
    public void addConfig(HttpRequest request, HttpResponse response, ViewConfig xml) throws IOException
    {
        throw new IOException("Not Implemented");
    }

    @Override
    public void addConfig(HttpRequest request, HttpResponse response, Model model) throws IOException
    {
        // New configs are posted to the config storage area; see saveQuery.
        saveQuery(request, response, model, true);
    }

    @Override
    public void addConfigFromTemplate(HttpRequest request, HttpResponse response, String diagramName, String parentUUID,
            String shared, String templateId, String paramArrayString) throws IOException
    {

    }

    @Override
    public void updateConfig(HttpRequest request, HttpResponse response, ViewConfig xml, String pAreaUuid)
            throws IOException
    {
        // The graph to store is obtained by RDFEntity.getModel from the request, and the target
        // URI and ETag are also read from the request.
        saveQuery(request, response, RDFEntity.getModel(request), false);
    }

    /**
     * Writes the model and sends it by POST when create is true, or by PUT otherwise, then copies
     * the remote status to the response. JFS failures are printed and rethrown wrapped in
     * IOException.
     */
    private void saveQuery(HttpRequest request, HttpResponse response, Model model, boolean create) throws IOException
    {
        IBasicJfsClient client = JfsBasicClient.create(request);
        JfsResponse res = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The writer tolerates bad URIs, and the request URI is passed as the base against
            // which the model's URIs are written.
            RDFWriter writer = model.getWriter("RDF/XML-ABBREV");
            writer.setProperty("allowBadURIs", true);
            writer.setProperty("width", "300");
            writer.write(model, baos, request.getRequestLine().getUri());
            ByteArrayEntity bentity = new ByteArrayEntity(baos.toByteArray());
            bentity.setContentType("application/rdf+xml;charset=UTF-8");
            RDFEntity entity = new RDFEntity(bentity);

            JfsRequest req;
            if (create)
            {
                // POSTing to the storage area asks the service to create a new resource in the
                // config area.
                req = new JfsPostRequest(getStorageAreaUrl(), null, null);
            }
            else
            {
                Header etag = request.getFirstHeader("ETag");
                // When the incoming request has no ETag header, the PUT is sent with "*" instead
                // of a concrete tag.
                String etagStr = etag != null ? etag.getValue() : "*";
                URI uri = StorageAreaMappings.getResourceUriInStorage(request);
                String url = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();

                req = new JfsPutRequest(url, etagStr);
            }
            // The content type is set as a request header, in addition to the content type on the
            // entity.
            req.addHeader("Content-Type", "application/rdf+xml");
            ((HttpEntityEnclosingRequestBase) req.getRequest()).setEntity(entity);
            res = client.execute(req);
            res.transferResponseStatusLine(response);
        }
        catch (RmpsRuntimeException e)
        {
            e.printStackTrace();
            throw new IOException(e);
        }
        catch (JfsException e)
        {
            e.printStackTrace();
            throw new IOException(e);
        }
        finally
        {
            client.releaseResponse(res);
        }
    }

    @Override
    public void deleteConfig(HttpRequest request, HttpResponse response, String configURI)
    {
        IBasicJfsClient client = JfsBasicClient.create(request);
        JfsResponse res = null;
        try
        {
            Header etag = request.getFirstHeader("ETag");
            // As in saveQuery, a missing ETag header falls back to "*", and the resource URI loses
            // its query and fragment.
            String etagStr = etag != null ? etag.getValue() : "*";
            URI uri = StorageAreaMappings.getResourceUriInStorage(request);
            String url = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();

            JfsDeleteRequest req = new JfsDeleteRequest(url, etagStr);
            res = client.execute(req);
            res.transferResponseStatusLine(response);
        }
        catch (RmpsRuntimeException e)
        {
            e.printStackTrace();
            // Failures here become a 500 status, whereas saveQuery rethrows them.
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        catch (JfsException e)
        {
            e.printStackTrace();
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        finally
        {
            client.releaseResponse(res);
        }
    }

    @Override
    public void deploySample(HttpRequest request, HttpResponse response, String folderName, File configFolder,
            String projectAreaUuid)
            throws IOException
    {
        // Every config that the file store lists in the given folder is converted to RDF and
        // created as a new resource, one at a time. Each creation rewrites the response status, so
        // the caller sees the status of the last sample. An IOException stops the loop, and later
        // samples are not created.
        FileConfigStore fileStore = new FileConfigStore(folderName, configFolder);
        Collection<ViewConfig> samples = fileStore.listConfig(null);
        for (ViewConfig config : samples)
        {
            Model model = config.getRDFModel();

            logger.debug(new StringBuilder("Creating sample view [").append(config.getName()).append("]")
                    .toString());
            addConfig(request, response, model);
            logger.debug("Done");
        }
    }

    @Override
    public void moveConfig(HttpRequest request, HttpResponse response, String configURI, String parentUUID, boolean bCopy)
            throws IOException
    {
    }

    @Override
    public String getParentUUID(ViewConfig xml)
    {
        return null;
    }

    @Override
    public String[] getConfigURIs(HttpRequest request, HttpResponse response, String parentUUID, String scope,
            String filter)
            throws IOException
    {
        return null;
    }

    @Override
    public void checkConfigPermission(HttpRequest request, HttpResponse response, String configURI) throws IOException,
            RelmConfigPermissionException
    {
    }
}
