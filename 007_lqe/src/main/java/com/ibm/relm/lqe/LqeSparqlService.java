package com.ibm.relm.lqe;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.sparql.resultset.XMLInput;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.lqe.stringtemplate.XsdDateTime;
import com.ibm.relm.lqe.stringtemplate.XsdDateTimeRenderer;
import com.ibm.relm.lqe.stringtemplate.datatypes.STEnumValue;
import com.ibm.relm.lqe.stringtemplate.datatypes.STUser;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.MessageHelper;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IUserEntry;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsHeadRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.internal.Activator;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.stringtemplate.v4.DateRenderer;
import org.stringtemplate.v4.NumberRenderer;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.StringRenderer;

public class LqeSparqlService
{
   public enum QueryType {
      REGULAR("regular"),
      FULL_TEXT("fts");

      public final String value;
      QueryType(String value)
      {
         this.value = value;
      }
   }

   private static final AtomicInteger activeQueryCount = new AtomicInteger(0);
   private static final Logger log = Logger.getLogger(LqeSparqlService.class);

   private static final String LQE_SERVICE_TYPE = "http://www.w3.org/ns/sparql-service-description#Service";
   private static final String SPARQL_ENDPOINT_PROPERTY = "http://www.w3.org/ns/sparql-service-description#endpoint";
   private static final String FTS_ENDPOINT_PROPERTY = "http://jazz.net/ns/fts#endpoint";

   private static final String LINE_SEPARATOR = System.getProperty("line.separator");

   private static IDiscoveryHelper jtsDiscoveryHelper = null;

   private final LqeEndpoints endpoints;
   private final IBasicJfsClient jfs;

   private LqeSparqlService(IBasicJfsClient jfs, LqeEndpoints endpoints)
   {
      this.jfs = jfs;
      this.endpoints = endpoints;
   }

   // Created lazily on first use
   private static IDiscoveryHelper getJtsDiscoveryHelper() {
      if(jtsDiscoveryHelper == null) {
         jtsDiscoveryHelper = Discovery.getHelper(getRemoteDiscoveryServiceUrl());
      }
      return jtsDiscoveryHelper;
   }

   private static String getRemoteDiscoveryServiceUrl() {
      Activator plugin = Activator.getDefault();
      IServerDescriptionService descriptionService = (IServerDescriptionService) plugin
            .getOsgiService(IServerDescriptionService.class);

      if (descriptionService == null) {
         String messageStr = MessageHelper.formatForLog(
               Messages.getServerString("RELMConfig.NoJtsDiscoveryService"), //$NON-NLS-1$
               Messages.getServerString("RELMConfig.NoJtsDiscoveryService$explanation"), //$NON-NLS-1$
               Messages.getServerString("RELMConfig.NoJtsDiscoveryService$useraction")); //$NON-NLS-1$
         log.error(messageStr);
         return null;
      }
      return descriptionService.getJazzTeamServerDiscoveryService();
   }

   public static class LqeEndpoints
   {
      public final String sparql;
      public final String fullText;

      private LqeEndpoints(String sparqlEndpoint, String fullTextEndpoint)
      {
         this.sparql = sparqlEndpoint;
         this.fullText = fullTextEndpoint;
      }
   }

   public static LqeEndpoints getLqeEndpoints() throws IOException {
      IDiscoveryHelper helper = getJtsDiscoveryHelper();
      // The first service with a SPARQL endpoint is used
      for (IServiceResource service : helper.getServices(LQE_SERVICE_TYPE, null)) {
         IServiceResourceProperty sparqlEndpoint = service.getProperty(SPARQL_ENDPOINT_PROPERTY);
         if (sparqlEndpoint == null) {
            continue;
         }
         IServiceResourceProperty fullTextEndpoint = service.getProperty(FTS_ENDPOINT_PROPERTY);
         return new LqeEndpoints(sparqlEndpoint.getResourceURI(), fullTextEndpoint != null ? fullTextEndpoint.getResourceURI() : null);
      }

      log.error(Messages.getServerString("LqeSparqlService_NO_LQE"));
      throw new MessageBoxException(MessageBoxException.Type.WARNING, Messages.getClientString("LqeSparqlService_NO_LQE")) //$NON-NLS-1$
         .setExplanation(Messages.getClientString("LqeSparqlService_NO_LQE$explanation")) //$NON-NLS-1$
         .setUserAction(Messages.getClientString("LqeSparqlService_NO_LQE$useraction")); //$NON-NLS-1$
   }

   public static LqeSparqlService create(IBasicJfsClient jfs) {
      try {
         return new LqeSparqlService(jfs, getLqeEndpoints());
      } catch (IOException e) {
         throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("LqeSparqlService_LQE_LOOKUP_FAILED") //$NON-NLS-1$
            , e)
             .setExplanation(Messages.getClientString("LqeSparqlService_LQE_LOOKUP_FAILED$explanation")) //$NON-NLS-1$
             .setUserAction(Messages.getClientString("LqeSparqlService_LQE_LOOKUP_FAILED$useraction")); //$NON-NLS-1$
      }
   }

   /**
    * Function for testing LQE authorization.
    * Sends a HEAD request to the SPARQL endpoint. If LQE answers with an internal error that
    * carries a "help" Link header, this function will throw LqeUnauthorizedException with the URL
    * for LQE authorization as argument.
    */
   public void testLqeAuth()
   {
       String lqeUrl = endpoints.sparql;
       JfsHeadRequest headRequest = new JfsHeadRequest(lqeUrl);
       try {  
          jfs.execute(headRequest);
       } catch (JfsException e) {
         // Not interested in other kind of JfsException.
       } catch(RmpsRuntimeException e) {
          if (e.getStatusCode()==500) {
             checkForLqeAuthError(e);
          }
       } 
   }

   /**
    * 
    * @param queryType selects the SPARQL or the full text endpoint
    * @param sparql the query to execute
    * @param accept the media type requested for the results
    * @return the response body
    * @throw MessageBoxException in case of failure. In particular, it can be a LqeUnauthorizedException
    */
   public String executeQuery(QueryType queryType, String sparql, String accept) throws JfsException
   {
      String lqeUrl = queryType == QueryType.FULL_TEXT ? endpoints.fullText : endpoints.sparql;
      JfsPostRequest request = new JfsPostRequest(lqeUrl, null, null);
      List<NameValuePair> parameters = new ArrayList<NameValuePair>();
      parameters.add(new BasicNameValuePair("query", sparql)); // $NON-NLS-1$
      request.addHeader("Content-Type", "application/x-www-form-urlencoded");
      request.setRequestBody(URLEncodedUtils.format(parameters, "UTF-8"), "application/x-www-form-urlencoded", "UTF-8"); // $NON-NLS-1$ $NON-NLS-2$
      request.addHeader("Accept", accept); // $NON-NLS-1$

      JfsResponse response = null;
      String user = null;
      try {
         if (log.isTraceEnabled()) {
            IUserEntry userEntry = jfs.getCurrentUserEntry();
            user = userEntry != null ? userEntry.getUserId() : null;
            String shortSparql = truncateSparql(sparql);
            log.trace("Executing SPARQL query for user "+user+":"+LINE_SEPARATOR+shortSparql);
         }
         int startCount = activeQueryCount.incrementAndGet();
         try {
            if (log.isDebugEnabled())
               log.debug("Start LQE query. Running queries: "+startCount);
            response = jfs.execute(request);
         } finally {
            int endCount = activeQueryCount.decrementAndGet();
            if (log.isDebugEnabled())
               log.debug("End LQE query. Running queries: "+endCount);
         }
         String responseStr = response.getResponsBodyAsString("UTF-8"); // $NON-NLS-1$
         if (log.isTraceEnabled()) {
            log.trace("LQE query response for user "+user+":"+LINE_SEPARATOR+responseStr);
         }
         return responseStr;
      } catch (JfsException e) {
         if (e.getStatusCode()==404) {
            throw new MessageBoxException(MessageBoxException.Type.WARNING, Messages.getClientString("LqeSparqlService_LQE_REGISTERED_BUT_NOT_FOUND"), e) //$NON-NLS-1$
                .setExplanation(Messages.getClientString("LqeSparqlService_LQE_REGISTERED_BUT_NOT_FOUND$explanation")) //$NON-NLS-1$
                .setUserAction(Messages.getClientString("LqeSparqlService_LQE_REGISTERED_BUT_NOT_FOUND$useraction")); //$NON-NLS-1$
         } else {
            throw e;
         }
      } catch(RmpsRuntimeException e) {
         if (e.getStatusCode()==500) {
            checkForLqeAuthError(e);

            if (!"application/sparql-results+json".equals(accept)) {
               // Treat the internal error as a valid, although empty, query response.
               log.debug("The Lifecycle Query Engine returned an internal error. The query is ignored, and no results are returned.", e);
               return EMPTY_SPARQL_RESULTS_XML;
            }
         }
         throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("LqeSparqlService.QueryFailed")) //$NON-NLS-1$
             .setExplanation(e.getResponseBody())
             .setUserAction(Messages.getClientString("LqeSparqlService.QueryFailed$useraction")); //$NON-NLS-1$
      } finally {
         jfs.releaseResponse(response);
      }
   }

   private static final String EMPTY_SPARQL_RESULTS_XML = "<?xml version=\"1.0\"?>" + 
                                                          " <sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">" + 
                                                          " <head>" + 
                                                          " </head>" + 
                                                          " <results>" + 
                                                          " </results>" + 
                                                          " </sparql>";

   private static String truncateSparql(String sparql)
   {
      if (sparql.length() > 2048)
         return sparql.substring(0, 2048) + "... <truncated long query>";
      else
         return sparql;
   }

   private static void checkForLqeAuthError(RmpsRuntimeException e)
   {
      String authUrl = findHelpLink(e.getResponseHeaders());
      if (authUrl != null) {
         throw new LqeUnauthorizedException(authUrl);
      }
   }

   private static final Pattern AUTH_URL_RE = Pattern.compile("<([^>]+)>");

   private static String findHelpLink(Header[] headers)
   {
      for (Header header : headers) {
         if (header.getName().equals("Link")) {
            for (HeaderElement headerElement : header.getElements()) {
               NameValuePair rel = headerElement.getParameterByName("rel");
               if (rel != null && "help".equals(rel.getValue())) {
                  String value = headerElement.getValue() == null ? headerElement.getName() : headerElement.getName() + "=" + headerElement.getValue();
                  Matcher m = AUTH_URL_RE.matcher(value);
                  if (m.find()) {
                     String authUrl = m.group(1);
                     return authUrl;
                  }
               }
            }
         }
      }
      return null;
   }

   public ResultSet executeQuery(QueryType queryType, String sparql) throws JfsException
   {
      String resultString = executeQuery(queryType, sparql, "application/sparql-results+xml"); 
      return XMLInput.fromXML(resultString);
   }

   // Template group with '$' delimiters and renderers for the supported parameter value types.
   private static final STGroup stGroup = new STGroup('$', '$');
   static {
      stGroup.registerRenderer(String.class, new StringRenderer());
      stGroup.registerRenderer(Number.class, new NumberRenderer());
      stGroup.registerRenderer(Date.class, new DateRenderer());
      stGroup.registerRenderer(XsdDateTime.class, new XsdDateTimeRenderer());
   }

   /**
    * Generate a SPARQL query by substituting values from the bindings provided.
    * @param sparql The SPARQL query string, may be a StringTemplate that will be processed.
    * @param paramValues A Map of parameter bindings. The types of the values will affect how renderers
    * are selected in case they are used in expressions in the query string. Types which
    * are not supported by StringTemplate will be handled by toString().
    * @return The processed query string after substitution.
    */
   public static String replaceQueryParameters(String sparql, Map<String, Object> paramValues)
   {
      if (paramValues == null)
         paramValues = New.hashMap();

      ST sparqlTemplate = null;
      try {
         // We need to ensure that there is at least one character in front of the ST
         // starting delimiter. Otherwise, StringTemplate will assume it's a "$if{...}"
         // expression and throw an exception.
         // Insert a newline since it has no effect in the SPARQL syntax.
         sparqlTemplate = new ST(stGroup, "\n" + sparql);
      } catch (Exception e) {
         throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("LqeSparqlService.TemplateParsingError"), e) //$NON-NLS-1$
             .setExplanation(Messages.getClientString("LqeSparqlService.TemplateParsingError$explanation")) //$NON-NLS-1$
             .setUserAction(Messages.getClientString("LqeSparqlService.TemplateParsingError$useraction")); //$NON-NLS-1$
      }
      Set<String> complexParams = New.hashSet();
      for (Map.Entry<String, Object> entry : paramValues.entrySet()) {
         String paramName = entry.getKey();
         Object paramValue = entry.getValue();
         int dotIndex = paramName.indexOf('.');
         if (dotIndex == -1) {
            // Always add params without dot.
            sparqlTemplate.add(paramName, paramValue);
         } else {
            String objName = paramName.substring(0, dotIndex);
            if (!complexParams.contains(objName)) {
               // Complex objects turn into a single ST "struct" parameter. Add the first only.
               // The other parameters with the same prefix will be in the same struct.
               sparqlTemplate.add(objName, paramValue);
               complexParams.add(objName);
            }
         }
      }
      String renderedString = sparqlTemplate.render(LocaleContext.getFromThreadLocal());
      log.debug("SPARQL string after parameter substitution:\n" + renderedString);
      return renderedString;
   }

   /**
    * Extract a HashMap of parameter values from the parsed parameterValues JSON object.
    * Complex parameter types are instantiated based on the "type" property of
    * the parameter object.
    */
   public static HashMap<String, Object> extractQueryParamValues(Map<String,Object> paramValuesJson)
   {
      HashMap<String, Object> paramValues = New.hashMap();

      for (Map.Entry<String, Object> entry : paramValuesJson.entrySet()) {
         Object value = entry.getValue();
         String key = entry.getKey();

         @SuppressWarnings("unchecked")
         HashMap<String, Object> valueMap = (HashMap<String, Object>)value;

         String type = (String)valueMap.get("type");
         assert (type != null) : "Invalid parameter format type. Missing type of paramter."; 

         Object valueObject = valueMap.get("value");
         if (type.equals("user")) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> userInfo = (HashMap<String, String>)valueObject;
            paramValues.put(key, new STUser(userInfo));
         } else if (type.equals("date") || type.equals("dateTime") || type.equals("time")) {
            String isoDateString = (String)valueObject;
            paramValues.put(key, new XsdDateTime(isoDateString, type));
         } else if (type.equals("enum")) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> enumValue = (HashMap<String, String>)valueObject;
            paramValues.put(key, new STEnumValue(enumValue));
         } else if (type.equals("boolean") || type.equals("string") || type.equals("number")) {
            // Scalars are kept as strings
            String valueString = (String) valueObject;
            paramValues.put(key, valueString);
         } else if (type.equals("system")) {
            // Nested parameter map
            @SuppressWarnings("unchecked")
            HashMap<String, Object> systemValues = (HashMap<String, Object>) valueObject;
            paramValues.put(key, extractQueryParamValues(systemValues));
         } else {
            String msg = "Invalid query parameter type for \"" + key + "\": " + type;
            throw new IllegalArgumentException(msg);
         }
      }
      return paramValues;
   }

   public String getUserUri()
   {
      return jfs.getCurrentUserEntry().getUserUri();
   }

   /**
    * Extract parameterValues query parameter from an HttpRequest.
    * It will be a map representation of a JSON formatted string, 
    * with one map entry for each parameter.
    * Each of the entries will in turn be a map with keys 'type' and 'value'
    * used to construct a concrete instance of a complex parameter type.
    */
   public static HashMap<String, Object> extractQueryParamValuesFromRequest(HttpRequest request)
   {
      Map <String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
      String paramValuesRaw = HttpRequestUtil.getParamFirstValue(params, "parameterValues");
      if (paramValuesRaw == null)
         return null;

      Map<String,Object> paramValuesJson = RestServiceUtil.parseJsonObject(paramValuesRaw);
      return extractQueryParamValues(paramValuesJson);
   }
}
