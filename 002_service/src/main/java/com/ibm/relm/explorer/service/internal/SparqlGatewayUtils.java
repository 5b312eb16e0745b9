/*
 * Registers SPARQL queries sent by a client with a SPARQL gateway over HTTP and returns one
 * data-service URL per submitted query. The gateway's endpoint and query collections are fetched
 * as RDF/XML into Jena models, and values are read out of them by exact subject and predicate URI
 * strings. For each query, the code reuses a stored query with the same title and text, updates
 * one with the same title but different text, or creates a new one. Before writing, the gateway's
 * validator reports the query's variables, and an RDF/XML body is filled in from the string
 * templates at the end. All URLs derive from the gateway root in RELMConfig, and the two
 * synchronized methods share the class lock while they change process-wide HTTP settings.
 */
package com.ibm.relm.explorer.service.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.team.jfs.app.xml.util.XmlDocument;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPutRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.exceptions.RmpxRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SparqlGatewayUtils {

  private static Log logger = LogFactory.getLog(SparqlGatewayUtils.class);

  /**
   * getObjectValue compares predicates as full URI strings, so these constants must match the
   * gateway's RDF exactly, namespace included.
   */
  private static final String SPARQL_GATEWAY_NAMESPACE = "http://jazz.net/ns/reporting/sparqlgateway#"; //$NON-NLS-1$
  // endpoints
  private static final String SPARQL_GATEWAY_SPARQL_ENDPOINT_LOCATION = SPARQL_GATEWAY_NAMESPACE + "sparqlEndpointLocation"; //$NON-NLS-1$
  private static final String SPARQL_GATEWAY_MEMBER_ENDPOINT = SPARQL_GATEWAY_NAMESPACE + "memberEndpoint"; //$NON-NLS-1$
  // queries
  private static final String SPARQL_GATEWAY_MEMBER_QUERY = SPARQL_GATEWAY_NAMESPACE + "memberQuery"; //$NON-NLS-1$
  /**
   * The title is where a registered query stores its generated view/container id, and it is the
   * key used to find that query again.
   */
  private static final String SPARQL_GATEWAY_SPARQL_QUERY_TITLE = "http://purl.org/dc/terms/title"; //$NON-NLS-1$
  private static final String SPARQL_GATEWAY_SPARQL_QUERY_IDENTIFIER = "http://purl.org/dc/terms/identifier"; //$NON-NLS-1$
  private static final String SPARQL_GATEWAY_SPARQL_QUERY_SPARQL = SPARQL_GATEWAY_NAMESPACE + "sparqlQuery"; //$NON-NLS-1$
  /**
   * Only getSPARQL reads this predicate, as a fallback when a query has no plain sparqlQuery
   * value.
   */
  private static final String SPARQL_GATEWAY_SPARQL_QUERY_SPARQL_TEMPLATE = SPARQL_GATEWAY_NAMESPACE + "sparqlTemplate"; //$NON-NLS-1$

  /**
   * Builds the title used to match stored queries: viewId "v1" and containerId "c2" give "v1#c2",
   * and a null for either part is written as the text "null".
   */
  private static String generateQueryId(String viewId, String containerId) {
    return new StringBuilder(String.valueOf(viewId)).append("#").append(containerId).toString();//$NON-NLS-1$
  }
  
  /**
   * Registers the queries passed in the request with the SPARQL gateway and
   * returns the data service endpoints of the registered queries.
   * 
   * @param req
   * @return
   * @throws IOException
   */
  public static JSONArray registerQueriesToSparqlGateway(HttpRequest req) throws RmpsRuntimeException, IOException, JfsException, URISyntaxException, HttpException {
    // Every gateway call made while handling this request, reads and writes alike, goes through
    // this one client.
    IBasicJfsClient client = JfsBasicClient.create(req); 
    // Registration needs the gateway endpoint resource whose location is the LQE SPARQL URL, so a
    // missing match stops the request before any query is read.
    String lqeEndpoint = getLQEEndpointURI(client);
    if (lqeEndpoint == null) {
      logger.error("LQE Endpoint is not found in SPARQL Gateway.");
      throw new RmpsRuntimeException(Messages.getClientString("SparqlGatewayUtils.endpointNotDefined")); //$NON-NLS-1$
    }

    // viewId is not checked, so without it every generated id starts with "null#".
    Map<String, String[]> parameterMap = HttpRequestUtil.getRequestParameterMap(req);
    String viewId = HttpRequestUtil.getParamFirstValue(parameterMap, "viewId"); //$NON-NLS-1$
    String queriesParam = HttpRequestUtil.getParamFirstValue(parameterMap, "queries"); //$NON-NLS-1$
    if (queriesParam == null) {
      throw new RmpsRuntimeException(Messages.getClientString("SparqlGatewayUtils.parameterNotSpecified")); //$NON-NLS-1$
    }
    
    // Elements are expected to be JSON objects or null, and the result array keeps one entry per
    // element in the same order.
    JSONArray queries = JSONArray.parse(new StringReader(queriesParam));
    if (queries.size() == 0) {
      throw new RmpsRuntimeException(Messages.getClientString("SparqlGatewayUtils.noQueriesSpecified")); //$NON-NLS-1$
    }
    
    
    //get existing query list.
    Map<String, Model> registerdQueries = getQueryList(client);
    //title -> (query Uri, query Model);
    Hashtable<String, QueryModel> registerdQueriesByTitle = new Hashtable<String, QueryModel>(registerdQueries.size());
    for (Map.Entry<String, Model> entry: registerdQueries.entrySet()) {
      String queryUri = entry.getKey();
      Model queryModel = entry.getValue();
      List<String> titles = getObjectValue(queryModel, queryUri, SPARQL_GATEWAY_SPARQL_QUERY_TITLE);
      if (titles.size() > 0) {
        registerdQueriesByTitle.put(titles.get(0), new QueryModel(queryUri, queryModel));
      }
    }

    JSONArray queryEndpoints = new JSONArray();
    Hashtable<String, String> queryIdToEndPoint = new Hashtable<String, String>(queries.size());
    // An empty string stands in for null entries and empty queries so that result positions stay
    // aligned with input positions.
    for (Object queryItem : queries) {
      if (queryItem == null) {
        queryEndpoints.add(""); //$NON-NLS-1$
      } else {
        JSONObject queryObject = (JSONObject) queryItem;
        String containerId = (String) queryObject.get("containerId"); //$NON-NLS-1$
        String queryId = generateQueryId(viewId, containerId); 
                
        // Within one request, a repeated container id reuses the first endpoint even if its SPARQL
        // text differs, because this cache is checked before the text is read.
        String queryEndpoint = queryIdToEndPoint.get(queryId);
        if (queryEndpoint != null) {
          queryEndpoints.add(queryEndpoint);
          continue;
        }
        
        String sparql = (String) queryObject.get("sparql"); //$NON-NLS-1$
        if (sparql == null || sparql.length() == 0) {
          logger.trace("Don't register empty query.");//$NON-NLS-1$
          queryEndpoints.add(""); //$NON-NLS-1$
          continue; //Don't register empty query.
        }
        
        // Parameters are substituted first, so the comparison with the stored query below uses the
        // final SPARQL text.
        JSONObject parameterValues = (JSONObject)queryObject.get("parameterValues"); //$NON-NLS-1$
        if (parameterValues != null && parameterValues.size() > 0) {
          HashMap<String, Object> paramValues = LqeSparqlService.extractQueryParamValues(parameterValues);
          sparql = LqeSparqlService.replaceQueryParameters(sparql, paramValues);
        }
        String queryIdentifier = null;
        //try to find the same query in SPARQL gateway
        QueryModel model = registerdQueriesByTitle.get(queryId);
        // A stored query with no sparqlQuery value still leaves queryEndpoint null, so it is
        // overwritten through PUT without an identifier.
        if (model != null) {
          List<String> exsitingSparqls = getObjectValue(model.model, model.uri, SPARQL_GATEWAY_SPARQL_QUERY_SPARQL);
          if (exsitingSparqls.size() > 0) { 
            if (exsitingSparqls.get(0).equals(sparql)) {
              queryEndpoint = model.uri;
            } else {
              List<String> identifiers = getObjectValue(model.model, model.uri, SPARQL_GATEWAY_SPARQL_QUERY_IDENTIFIER);
              if (identifiers.size() > 0) {
                queryIdentifier = identifiers.get(0);
              }
            }
          }
        }
        
        if (queryEndpoint == null) {
          String queryRDF = buildSparqlRDF(client, queryId, sparql, lqeEndpoint, queryIdentifier);   
          queryEndpoint = registerQueryToSparqlGateway(client, queryRDF, model != null ? model.uri : null);
        }
        //Return a query endpoint that represents dsquery that is used for executing the query
        queryEndpoint = queryEndpoint + "/dataservice";
        
        queryEndpoints.add(queryEndpoint);
        queryIdToEndPoint.put(queryId, queryEndpoint);
        logger.trace("Query was saved: " + queryEndpoint);//$NON-NLS-1$
      }
    }
    return queryEndpoints;
  }

  private static String buildSparqlRDF(IBasicJfsClient client, String queryId,
      String sparql, String lqeEndpoint, String queryIdentifier) throws JfsException, IOException {
    // Variables are numbered from 0 in the order the validator lists them, so a list of ["a","b"]
    // gives positions 0 and 1.
    StringBuilder hasVariables = new StringBuilder();
    StringBuilder variableDescription = new StringBuilder();
    List<String> variables = getVariables(client, sparql, lqeEndpoint); 
    int position = 0;
    for (String variable : variables) {
      hasVariables.append(hasVariableTemplate.replaceAll("%variableName", variable));//$NON-NLS-1$
      variableDescription.append(queryVariableTemplate.replaceAll("%variableName", variable).replaceAll("%variablePosition", Integer.toString(position)));//$NON-NLS-1$ //$NON-NLS-2$
      position++;
    }

    // When an existing query is updated, its stored integer identifier is written back; for a new
    // query the placeholder becomes empty.
    String identifier = queryIdentifier != null ? "<dcterms:identifier rdf:datatype=\"http://www.w3.org/2001/XMLSchema#integer\">" + queryIdentifier + "</dcterms:identifier>" : "";
    // The title is replaced last, so placeholder text inside the inserted SPARQL or other values
    // is never substituted again. quoteReplacement keeps '$' and '\' in the title from being read
    // as group references, while the SPARQL uses literal replace plus CDATA splitting.
    String queryRDF = queryDecriptionTemplate
        .replaceFirst("%identifier", identifier)   //$NON-NLS-1$
        .replaceAll("%hasVariables", hasVariables.toString())  //$NON-NLS-1$
        .replaceAll("%variables", variableDescription.toString()) //$NON-NLS-1$
        .replaceAll("%endpoint", lqeEndpoint) //$NON-NLS-1$
        .replace("%sparqlQuery", escapeCData(sparql))  //$NON-NLS-1$
        .replaceFirst("%title", Matcher.quoteReplacement(escapeXml(queryId))); //$NON-NLS-1$

    return queryRDF;
  }

  /**
   * Replaces the five predefined XML entities, so "a<b & c" becomes "a&lt;b &amp; c", and leaves
   * every other character as it is.
   */
  private static String escapeXml(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break; //$NON-NLS-1$
        case '<': sb.append("&lt;"); break; //$NON-NLS-1$
        case '>': sb.append("&gt;"); break; //$NON-NLS-1$
        case '"': sb.append("&quot;"); break; //$NON-NLS-1$
        case '\'': sb.append("&apos;"); break; //$NON-NLS-1$
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Splits a CDATA section wherever "]]>" occurs: "x]]>y" becomes "x]]]]><![CDATA[>y", which a
   * parser reads back as the original text.
   */
  private static String escapeCData(String text) {
    return text.replace("]]>", "]]]]><![CDATA[>"); //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  /**
   * Checks every location value of every gateway endpoint against the LQE SPARQL URL and returns
   * the last matching endpoint URI in map order, or null if none matches.
   */
  private static String getLQEEndpointURI(IBasicJfsClient client) throws IOException, JfsException {
    String lqeUri = LqeSparqlService.getLqeEndpoints().sparql;
    String endpoint = null;
    Hashtable<String, Model> endpoints = getEndpointList(client);
    for (Map.Entry<String, Model> entry : endpoints.entrySet()) {
      String endpointUrl = entry.getKey();
      Model model = entry.getValue();
      List<String> ret = getObjectValue(model, endpointUrl, SPARQL_GATEWAY_SPARQL_ENDPOINT_LOCATION);
      for (String url : ret) {
        if (lqeUri.equals(url)) {
          endpoint = endpointUrl;
        }
      }
    }
    return endpoint;
  }
  
  /**
   * Synchronized because it switches redirects off on the shared Jazz HttpClient parameters and
   * restores the old setting afterwards, and other threads must not see or overwrite the temporary
   * value.
   */
  private static synchronized String registerQueryToSparqlGateway(IBasicJfsClient client, String queryRDF, String existingQueryUri) throws IOException, RmpsRuntimeException, JfsException, URISyntaxException, HttpException {
    JfsResponse response = null;
    String queryEndpoint = null;
    try {
      JfsRequest req;
      if (existingQueryUri != null) {
        //update existing query that has the same title as the new one
        logger.trace("Updating existing query: " + existingQueryUri); //$NON-NLS-1$
        JfsPutRequest putReq = new JfsPutRequest(existingQueryUri);
        putReq.setRequestBody(queryRDF, "application/rdf+xml", "UTF-8"); //$NON-NLS-1$
        req = putReq;
      } else {
        logger.trace("Registering new query"); //$NON-NLS-1$
        JfsPostRequest postReq = new JfsPostRequest(getSparqlListUrl(), null, null);
        postReq.setRequestBody(queryRDF, "application/rdf+xml", "UTF-8"); //$NON-NLS-1$
        req = postReq;
      }
      req.setConvertURLsInRequest(false);
      req.setHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$
      HttpParams params = BasicRmpsConfig.getInstance().getJazzHttpClient().getParams();
      boolean oldRedirect = HttpClientParams.isRedirecting(params);
      // With redirects off, a redirect status reaches the status check below and is reported as a
      // failure.
      HttpClientParams.setRedirecting(params, false);
      
      try {
        response = client.execute(req);
      } finally {
        HttpClientParams.setRedirecting(params, oldRedirect);
      }
      
      int statusCode = response.getStatusCode();
      
      // An update succeeds only on 200 and keeps the existing URI, and a creation succeeds only on
      // 201 and takes the new URI from the Location header. Any other status or pairing, such as
      // 200 for a POST, is logged with the body and thrown.
      if (existingQueryUri != null && statusCode == 200) {
        logger.trace("Query was successfully updated."); //$NON-NLS-1$
        queryEndpoint = existingQueryUri;
      } else if (existingQueryUri == null && statusCode == 201) {
        logger.trace("Query was successfully registered."); //$NON-NLS-1$
        queryEndpoint = response.getResponseHeaderValue("Location"); //$NON-NLS-1$
      } else {
        HttpException ex = new HttpException(Messages.getClientString("SparqlGatewayUtils.failedToRegister",statusCode)); //$NON-NLS-1$
        logger.error("Failed to register SPARQL. URL=" + getSparqlListUrl() + ", query=" + queryRDF, ex); //$NON-NLS-1$ //$NON-NLS-2$
        throw ex;
      }
    } finally {
      client.releaseResponse(response);
    }
    
    return queryEndpoint;
  }

  /**
   * One GET for the endpoint collection, then one GET per memberEndpoint URI, gives a map from
   * each endpoint URI to its parsed description.
   */
  private static Hashtable<String, Model> getEndpointList(IBasicJfsClient client)
      throws IOException, RmpsRuntimeException, JfsException {
    Hashtable<String, Model> ret = new Hashtable<String, Model>();
    try {
      List<String> list = getListOfObject(client, getEndpointUrl(), SPARQL_GATEWAY_MEMBER_ENDPOINT);
      for (String endpointUrl : list) {
        ret.put(endpointUrl, getRDFModel(client, endpointUrl));
      }
      return ret;
    } catch (JfsException e) {
      // A 404 becomes a readable error that names the endpoint collection URL, and other status
      // codes are rethrown unchanged.
      if (e.getStatusCode() == 404)
        throw new RmpsRuntimeException(Messages.getClientString(
            "SparqlGatewayUtils.notFound", getEndpointUrl())); //$NON-NLS-1$
      throw e;
    }
  }

  /**
   * Costs one GET for the query collection plus one per member query, and each member URI maps to
   * its own parsed RDF model.
   */
  public static Map<String, Model> getQueryList(IBasicJfsClient client) throws IOException, RmpsRuntimeException, JfsException {
    Hashtable<String, Model> ret = new Hashtable<String, Model>();
    List<String> list = getListOfObject(client, getSparqlListUrl(),
        SPARQL_GATEWAY_MEMBER_QUERY);
    for (String queryUrl : list) {
      ret.put(queryUrl, getRDFModel(client, queryUrl));
    }
    return ret;
  }

  private static List<String> getListOfObject(IBasicJfsClient client, String url, String predicate)
      throws JfsException, ClientProtocolException, IOException {
    Model model = getRDFModel(client, url);
    List<String> ret = getObjectValue(model, url, predicate);
    return ret;
  }
  
  /**
   * Scans every statement in the model and returns, in listing order, the lexical form of literal
   * objects or the string form of resource objects. Subject and predicate must match as exact
   * strings, and no match gives an empty list.
   */
  private static List<String> getObjectValue(Model model, String subject, String predicate) {
    List<String> ret = new Vector<String>();
    StmtIterator statements = model.listStatements();
    for (Statement statement : statements.toList()) {
      if (statement.getSubject().toString().equals(subject)
          && statement.getPredicate().toString().equals(predicate)) {
        RDFNode object = statement.getObject();
        if (object.isLiteral()) {
          ret.add(object.asLiteral().getLexicalForm());
        } else {
          ret.add(object.toString());
        }
      }
    }
    return ret;
  }

  /**
   * Returns the first sparqlQuery value, falls back to the first sparqlTemplate value, and returns
   * null when the resource has neither.
   */
  public static String getSPARQL(IBasicJfsClient client, String uri) throws JfsException {
    Model model = getRDFModel(client, uri);
    List<String> exsitingSparqls = getObjectValue(model, uri, SPARQL_GATEWAY_SPARQL_QUERY_SPARQL);
    if (exsitingSparqls.size() == 0) {
      exsitingSparqls = getObjectValue(model, uri, SPARQL_GATEWAY_SPARQL_QUERY_SPARQL_TEMPLATE);
    }
    if (exsitingSparqls.size() > 0) {
      return exsitingSparqls.get(0);
    }
    return null;
  }

  /**
   * Any status other than 200 is raised as an error naming the URL and status. The body is read
   * with the model's default reader, which for Jena is RDF/XML, using an empty base URI.
   */
  private static Model getRDFModel(IBasicJfsClient client, String url) throws JfsException {
    JfsResponse response = null;
    try {
      JfsGetRequest getReq = new JfsGetRequest(url, "application/rdf+xml;charset=UTF-8"); //$NON-NLS-1$
      getReq.setConvertURLsInResponse(false);
      response = client.execute(getReq);
      if (response.getStatusCode() != 200) {
        throw new RmpsRuntimeException(Messages.getClientString(
            "SparqlGatewayUtils.cannotGetRDFModel", url, response.getStatusCode())); //$NON-NLS-1$
      }

      Model model = ModelFactory.createDefaultModel();
      RDFReader reader = model.getReader();
      reader.read(model, response.getResponseBodyAsStream(), ""); //$NON-NLS-1$

      return model;
    } finally {
      client.releaseResponse(response);
    }
  }

  /**
   * All gateway URLs are built by appending a path or query string to the configured root, here
   * the query collection used for listing and for POSTing new queries.
   */
  private static String getSparqlListUrl() {
    String sgwUri = RELMConfig.getInstance().getSparqlGatewayRootUrl();
    String queryListUri = sgwUri + "/query"; //$NON-NLS-1$
    return queryListUri;
  }
  
  /**
   * Probes the gateway's build page and returns its URL only when the GET answers 200, otherwise
   * null, while request failures propagate as JfsException.
   */
  public static String getSparqlBuildUrl(HttpRequest req) throws JfsException {
    String sgwUri = RELMConfig.getInstance().getSparqlGatewayRootUrl();
    String queryBuildUri = sgwUri + "/query?action=build"; //$NON-NLS-1$
    IBasicJfsClient client = JfsBasicClient.create(req);
    JfsResponse response = null;
    try {
      response = client.execute(new JfsGetRequest(queryBuildUri, "*")); //$NON-NLS-1$
      if (response.getStatusCode() != 200) {
        return null;
      }
      return queryBuildUri;
    } finally {
      client.releaseResponse(response);
    }
  }

  
  private static String getEndpointUrl() throws IOException {
    String sgwUri = RELMConfig.getInstance().getSparqlGatewayRootUrl();
    String endpointUri = sgwUri + "/endpoint"; //$NON-NLS-1$
    return endpointUri;
  }
 
  
  /**
   * Sends the query to the validator of the SPARQL gateway and returns the
   * names of the variables declared in it.
   * 
   * @param sparql
   * @return
   * @throws IOException 
   * @throws JfsException 
   */
  private static List<String> getVariables(IBasicJfsClient client, String sparql, String lqeEndpoint) throws RmpsRuntimeException, JfsException, IOException {
    // Posts the query as a form marked as templated, with the validate method and the LQE
    // endpoint. The HTML fragment returned is then parsed into the variable names, and a
    // JfsException is logged before it is rethrown.
    JfsResponse response = null;
    
    try {
      String url = getVariableCheckerUrl();
      
      JfsPostRequest req = new JfsPostRequest(url, null, "text/html"); //$NON-NLS-1$
      List<NameValuePair> parameters = new ArrayList<NameValuePair>();
      
      parameters.add(new BasicNameValuePair("query", sparql)); //$NON-NLS-1$
      parameters.add(new BasicNameValuePair("isTemplated", "true")); //$NON-NLS-1$ //$NON-NLS-2$
      parameters.add(new BasicNameValuePair("method", "validate")); //$NON-NLS-1$ //$NON-NLS-2$
      parameters.add(new BasicNameValuePair("endpointURL", lqeEndpoint)); //$NON-NLS-1$
      req.addHeader("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
      
      req.setRequestBody(URLEncodedUtils.format(parameters, "UTF-8"), "application/x-www-form-urlencoded", "UTF-8"); //$NON-NLS-1$
      req.setConvertURLsInResponse(false);
      response = _executeWithoutServletDispatching(client, req);

      JSONArray variables = _getVariablesInHTML(response.getResponsBodyAsString("UTF-8")); //$NON-NLS-1$
      return variables;
    } catch(JfsException ex) {
      logger.error(ex);
      throw ex;
    } finally {
      client.releaseResponse(response);
    }
  }
  
  /**
   * Sets the dispatching system property to "false" for the duration of one request, then restores
   * its previous value or clears it if none was set. It holds the same class lock as
   * registerQueryToSparqlGateway because system properties are shared by the whole process.
   */
  private static synchronized JfsResponse _executeWithoutServletDispatching(IBasicJfsClient client,
      JfsRequest req) throws RmpxRuntimeException, JfsException {
    boolean securityError = false;

    String _servletDispatchEnabled = null;

    try {
      _servletDispatchEnabled = System.setProperty(
          "com.ibm.team.jfs.app.http.client.dispatchingEnabled", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (SecurityException e) {
      logger.warn("Failed to disable servlet dispatching."); //$NON-NLS-1$
      // The request is still sent when the property could not be set, and the flag makes the
      // finally block skip restoring it.
      securityError = true;
    }

    try {
      return client.execute(req);
    } finally {
      // If there was a security error in the setProperty, don't attempt the
      // clearPropery.
      if (!securityError) {
        if (_servletDispatchEnabled != null) {
          System.setProperty(
              "com.ibm.team.jfs.app.http.client.dispatchingEnabled", _servletDispatchEnabled); //$NON-NLS-1$
        } else {
          System.clearProperty("com.ibm.team.jfs.app.http.client.dispatchingEnabled"); //$NON-NLS-1$
        }
      }
    }
  }
  
  /**
   * Wraps the returned fragment in a single <vars> root so that several top-level rows parse as
   * one XML document, then takes the text of the first cell of each row. A reply of
   * "<tr><td>x</td><td>string</td></tr>" yields ["x"].
   */
  private static JSONArray _getVariablesInHTML(String html) {
    JSONArray array = new JSONArray();
    try {
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory
          .newInstance();
      builderFactory.setValidating(false);
      builderFactory.setNamespaceAware(false);
      builderFactory.setFeature("http://xml.org/sax/features/namespaces", false); //$NON-NLS-1$
      builderFactory.setFeature("http://xml.org/sax/features/validation", false); //$NON-NLS-1$

      DocumentBuilder builder = builderFactory
          .newDocumentBuilder();
      String welformed = "<vars>" + html + "</vars>"; //$NON-NLS-1$ //$NON-NLS-2$

      Document doc = builder.parse(new InputSource(new ByteArrayInputStream(
          welformed.getBytes("utf-8")))); //$NON-NLS-1$
      XmlDocument xml = new XmlDocument(doc);
      NodeList variables = xml.query("/vars/tr/td[1]"); //$NON-NLS-1$
      for (int i = 0; i < variables.getLength(); i++) {
        Node node = variables.item(i);
        array.add(node.getTextContent());
      }
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return array;
  }
  
  
  /**
   * The validator is the query collection URL with action=validate, and it is POSTed to by
   * getVariables.
   */
  private static String getVariableCheckerUrl() {
    String sgwUri = RELMConfig.getInstance().getSparqlGatewayRootUrl();
    String queryListUri = sgwUri + "/query?action=validate"; //$NON-NLS-1$
    return queryListUri;

  }
  
  /**
   * Body for creating or updating a query, with placeholders %identifier, %title, %sparqlQuery,
   * %endpoint, %hasVariables and %variables filled in by buildSparqlRDF. The empty rdf:about
   * refers to the base URI the receiver parses the document against.
   */
  private static final String queryDecriptionTemplate = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' " + //$NON-NLS-1$
  "xmlns:rdfs='http://www.w3.org/2000/01/rdf-schema#' " + //$NON-NLS-1$
  "xmlns:dcterms='http://purl.org/dc/terms/' " + //$NON-NLS-1$
  "xmlns:gw='http://jazz.net/ns/reporting/sparqlgateway#' " + //$NON-NLS-1$
  "xmlns:oslc='http://open-services.net/ns/core#' >" + //$NON-NLS-1$
    "<rdf:Description rdf:about=''>" + //$NON-NLS-1$
    "\t<rdf:type rdf:resource='http://jazz.net/ns/reporting/sparqlgateway#Query'/>" + //$NON-NLS-1$
    "   %identifier " + //$NON-NLS-1$
    "\t<dcterms:title>%title</dcterms:title>" + //$NON-NLS-1$
    "\t<gw:sparqlQuery><![CDATA[  %sparqlQuery  ]]></gw:sparqlQuery>" + //$NON-NLS-1$
    "\t<dcterms:description>Automatically generated query</dcterms:description>" + //$NON-NLS-1$
    "\t<gw:queriesEndpoint rdf:resource='%endpoint'/>" + //$NON-NLS-1$
    "\t%hasVariables" + //$NON-NLS-1$
    "</rdf:Description>" + //$NON-NLS-1$
    "%variables" + //$NON-NLS-1$
 "</rdf:RDF>";//$NON-NLS-1$ //$NON-NLS-2$
 
   /**
    * One of these is added per variable and concatenated into %hasVariables, linking the query to
    * each variable's description.
    */
   private static final String hasVariableTemplate = "<gw:hasVariable rdf:resource='%variableName'/>"; //$NON-NLS-1$

   /**
    * A separate description per variable, with its name as identifier, an empty string label, a
    * string datatype and its zero-based position, concatenated into %variables.
    */
   private static final String queryVariableTemplate = //$NON-NLS-1$
   "<rdf:Description rdf:about='%variableName'>" + //$NON-NLS-1$
   "\t<dcterms:identifier>%variableName</dcterms:identifier>" + //$NON-NLS-1$
   "   <rdfs:label rdf:datatype='http://www.w3.org/2001/XMLSchema#string'></rdfs:label>" + //$NON-NLS-1$
   "\t<gw:hasDatatype rdf:resource='xsd:string'/>" + //$NON-NLS-1$
   "\t<gw:position rdf:datatype='http://www.w3.org/2001/XMLSchema#integer'>%variablePosition</gw:position>" + //$NON-NLS-1$
   "</rdf:Description>"; //$NON-NLS-1$
   
}
