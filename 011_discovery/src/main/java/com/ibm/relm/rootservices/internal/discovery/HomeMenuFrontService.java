/*
 * Serves GET requests registered as relm-home-menu and returns an RDF/XML list of menu items, one
 * per project area, sorted by name. Unless the all parameter is true, rmpsGet first calls the
 * whoami service with the caller's Cookie header and passes the returned user URI to
 * getJfsProjectAreas; with all=true it passes null. Each item is built in an in-memory Jena model
 * with a title, a link to /web/projects/<name> on the front-side host, and the project area URI.
 * The model is then serialised and closed. The debug parameter adds debug=true to every link.
 */
package com.ibm.relm.rootservices.internal.discovery;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class HomeMenuFrontService extends RmpsFrontService  {

  /**
   * Each menu item is typed with this class URI.
   */
  private static final String TYPE_MENUITEM = "http://jazz.net/ns/ui#MenuItem"; //$NON-NLS-1$
  
  private static final Property PROP_DC_TITLE = ResourceFactory.createProperty("http://purl.org/dc/terms/", DC.title.getLocalName()); //$NON-NLS-1$
  private static final Property PROP_JU_LINK = ResourceFactory.createProperty("http://jazz.net/ns/ui#", "link"); //$NON-NLS-1$ //$NON-NLS-2$
  private static final Property PROP_JU_RESOURCE = ResourceFactory.createProperty("http://jazz.net/ns/ui#", "resource"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Applied to the model so the writer emits the rdf, ju and dc prefixes; it is filled only in the
   * static block below.
   */
  private static final Map<String, String> PREFIXES_HOME_MENU = new HashMap<String, String>(3);
  
  static {
    PREFIXES_HOME_MENU.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
    PREFIXES_HOME_MENU.put("ju", "http://jazz.net/ns/ui#"); //$NON-NLS-1$ //$NON-NLS-2$
    PREFIXES_HOME_MENU.put("dc", "http://purl.org/dc/terms/"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  
  /**
   * Registers this service for GET under the name relm-home-menu.
   */
  public HomeMenuFrontService() {
    registerRmpsService(RmpsFrontService.Method.GET, "relm-home-menu"); //$NON-NLS-1$
  }
  
  
  public void rmpsGet(HttpRequest request, HttpResponse response) throws RmpsRuntimeException, JfsException {
    
    // Missing or non-"true" values parse as false, so both flags are off by default.
    boolean debug = Boolean.parseBoolean( getFirstParameter(request, "debug")); //$NON-NLS-1$
    boolean all = Boolean.parseBoolean( getFirstParameter(request, "all")); //$NON-NLS-1$
    
    // This request-bound client is used only for the whoami call; project areas are read through
    // the system client below.
    IBasicJfsClient jfsClient = JfsBasicClient.create(request);
   
    RELMConfig rmpsConfig = RELMConfig.getInstance();
    String userUri = null;
    if( !all ) {
      JfsGetRequest getUser = new JfsGetRequest(rmpsConfig.getWhoamiServiceUrl(), null);
      
      JfsResponse getUserResponse = null;
      // Forwarding the caller's Cookie header makes the whoami call run as that user. The
      // response, possibly null if execute throws, is released in finally on both success and
      // failure.
      getUser.getRequest().addHeader(request.getFirstHeader("Cookie")); //$NON-NLS-1$
      try {
        getUserResponse = jfsClient.execute(getUser);
          
        userUri = getUserResponse.getResponsBodyAsString("UTF-8"); //$NON-NLS-1$
      } finally {
        jfsClient.releaseResponse(getUserResponse);
      }
    }
    
    IBasicJfsClient systemClient = JfsSystemBasicClient.create();
    // With all=true, userUri is still null at this point.
    Map<String, IJfsProjectArea> projectAreas = systemClient.getJfsProjectAreas(userUri);
    
    Model rdfModel = ModelFactory.createMemModelMaker().createFreshModel();
    rdfModel.setNsPrefixes( PREFIXES_HOME_MENU );
    
    List<IJfsProjectArea> pas = new ArrayList<IJfsProjectArea>(projectAreas.values());
    // Names are compared with String.compareTo, so the order is case-sensitive: uppercase names
    // sort before lowercase ones.
    Collections.sort( pas, new Comparator<IJfsProjectArea>() {

      public int compare(IJfsProjectArea p1, IJfsProjectArea p2) {
        return p1.getName().compareTo(p2.getName());
      }});
    
    
    String frontUrl = rmpsConfig.getRelmFrontSideUrl();
    URI frontURI;
    try {
      // A configured front-side URL that does not parse as a URI aborts the whole response.
      frontURI = new URI( frontUrl );
    } catch (URISyntaxException e) {
      throw new RmpsRuntimeException(e);
    }
    
    for (IJfsProjectArea pa : pas) {
      
      // createResource with a type resource makes a blank node typed as a menu item, so items have
      // no URI of their own.
      Resource menuItem = rdfModel.createResource( rdfModel.createResource( TYPE_MENUITEM ) );
      // The raw project area name goes into the path. The multi-argument URI constructor
      // percent-encodes characters such as spaces, and toASCIIString encodes non-ASCII ones; for
      // example, the name "My PA" ends the path in /web/projects/My%20PA.
      String path =  frontURI.getPath() + "/web/projects/" + pa.getName(); //$NON-NLS-1$
      
      String query = null;
      if( debug ) {
        query = "debug=true"; //$NON-NLS-1$
      }
      
      URI uri;
      try {
        // Only the scheme, host, port and path of the front URL are kept. User info and any query
        // or fragment of the configured URL are dropped, and a port of -1 means none is written.
        uri = new URI(frontURI.getScheme(), null, frontURI.getHost(), frontURI.getPort(), path, query, null);
      } catch (URISyntaxException e) {
        throw new RmpsRuntimeException(e);
      }
      menuItem.addProperty(PROP_DC_TITLE, pa.getName());
      menuItem.addProperty(PROP_JU_LINK, rdfModel.createResource(uri.toASCIIString())); 
      menuItem.addProperty(PROP_JU_RESOURCE, rdfModel.createResource(pa.getProjectUri()));
        
    }
        
    
    // A null base keeps all URIs absolute in the serialised output.
    RDFWriter rdfwriter = rdfModel.getWriter("RDF/XML-ABBREV"); //$NON-NLS-1$
    StringWriter writer = new StringWriter();
    rdfwriter.write(rdfModel, writer, null);
    
    
    HttpEntity entity;
    try {
      // The model is closed in finally once serialised, whether or not creating the entity
      // succeeds.
      entity = new StringEntity(writer.toString(), "text/plain", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (UnsupportedEncodingException e) {
      throw new RmpsRuntimeException(e);
    } finally {
      rdfModel.close();
    }
    // The response header declares RDF/XML for the serialised model.
    response.setHeader( "Content-Type", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
    response.setEntity(entity);

    
  }

}
