/*
 * Runs a debug check that a configuration with a non-ASCII title can be created through the VVC
 * services. It creates three resources in a fixed order, each depending on the last. A
 * configuration space comes first, then a point in that space with no dimension values, then a
 * configuration on that point whose title is the NFC form of a CJK literal. Each step reads the
 * new URI from the Location header and stops the test on any status other than 201. Every request
 * body goes through getHttpEntity and toHttpEntity. toHttpEntity sends the RDF/XML as UTF-8 text.
 */
package com.ibm.relm.productdefapi.service.debug;

import java.nio.charset.UnsupportedCharsetException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.UnicodeUtils;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.IVvcServices;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;
import com.ibm.team.vvc.shared.core.models.ConfigurationResource;
import com.ibm.team.vvc.shared.core.models.ConfigurationSpace;
import com.ibm.team.vvc.shared.core.models.Point;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/*package*/ class VvcDefect30887 implements DebugTest {
  /**
   * Run the test.
   * 
   * @throws ProductDefinitionException
   * @throws IOException
   */
  @Override
  public void runTest() throws ProductDefinitionException, IOException { 
    
    IVvcServices vvcServices = ProductDefinitionUtils.getVvcServices();
    Uri configSpaceServiceUri = vvcServices.getConfigurationSpaceResourceService().getServersideServiceUri();
    Uri pointServiceUri = vvcServices.getPointResourceService().getServersideServiceUri();
    // The three service URIs are the POST targets for the space, the point and the configuration.
    Uri configurationServiceUri = vvcServices.getConfigurationResourceService().getServersideServiceUri();
    
    ////////////////////////////////////////////////////////////
    // Create a new configuration space.
    //////////////////////////////////////////////////////////
    
    ConfigurationSpace configSpace = new ConfigurationSpace();
    configSpace.setTitle("test");
    configSpace.setDimensions(Collections.singletonList(RdfConstants.VVC_TIME_ORDER.asUriString()));
    HttpPost request = new HttpPost(configSpaceServiceUri.asUriString());
    // The configuration space is also serialized through getHttpEntity, so all three bodies share
    // the same writer settings.
    request.setEntity(getHttpEntity(configSpace));
    String configSpaceUri = null;
    HttpResponse response = null;
    try {
      response = ProductDefinitionUtils.executeJfsRequest(request);
      StatusLine statusLine = response.getStatusLine();
      if (statusLine.getStatusCode() != HttpStatus.SC_CREATED) {
        System.err.println("Could not create configuration space: " + HttpStatusUtils.getStatusLineDetails(statusLine));
        System.err.println(EntityUtils.toString(response.getEntity()));
        return;
      }
      // The point created next refers to this URI, so this step must succeed first; a 201 without
      // a Location header would make getValue throw.
      configSpaceUri = response.getFirstHeader(HttpHeaders.LOCATION).getValue();
      System.out.println("Created " + configSpaceUri);
    }
    finally {
      if (response != null) {
        HttpEntity entity = response.getEntity();
        if (entity != null)
          EntityUtils.consume(entity);
      }
    }

    //////////////////////////////////////////////////////////
    // Create a new point.
    //////////////////////////////////////////////////////////

    Point point = new Point();
    point.setConfigurationSpace(configSpaceUri);
    // An empty map gives a point with no dimension values that only belongs to the new
    // configuration space.
    point.setDimensionsAndValues(new HashMap<String,String>());
    
    request = new HttpPost(pointServiceUri.asUriString());
    request.setEntity(getHttpEntity(point));
    String pointUri = null;
    response = null;
    try {
      response = ProductDefinitionUtils.executeJfsRequest(request);
      StatusLine statusLine = response.getStatusLine();
      if (statusLine.getStatusCode() != HttpStatus.SC_CREATED) {
        System.err.println("Could not create point: " + HttpStatusUtils.getStatusLineDetails(statusLine));
        System.err.println(EntityUtils.toString(response.getEntity()));
        return;
      }
      // The configuration created below refers to this point URI.
      pointUri = response.getFirstHeader(HttpHeaders.LOCATION).getValue();
      System.out.println("Created " + pointUri);
    }
    finally {
      if (response != null) {
        HttpEntity entity = response.getEntity();
        if (entity != null)
          EntityUtils.consume(entity);
      }
    }

    //////////////////////////////////////////////////////////
    // Create a new configuration.
    //////////////////////////////////////////////////////////

    ConfigurationResource configuration = new ConfigurationResource();
    String title = "兆兇先光";
    // The title is NFC-normalized before it is set, so the server is sent the composed form of the
    // literal.
    configuration.setTitle(UnicodeUtils.nfcNormalize(title));
    configuration.setPoint(pointUri);
    
    request = new HttpPost(configurationServiceUri.asUriString());
    request.setEntity(getHttpEntity(configuration));
    response = null;
    try {
      System.out.println("Attempting to create configuration with title \"" + configuration.getTitle() + "\"...");
      response = ProductDefinitionUtils.executeJfsRequest(request);
      StatusLine statusLine = response.getStatusLine();
      // A non-201 status prints the status line and body to stderr and ends the test, and the
      // finally block still consumes the entity.
      if (statusLine.getStatusCode() != HttpStatus.SC_CREATED) {
        System.err.println("Could not create configuration: " + HttpStatusUtils.getStatusLineDetails(statusLine));
        System.err.println(EntityUtils.toString(response.getEntity()));
        return;
      }
      // The URI is only printed: success is judged by the 201 status alone, and the configuration
      // is never read back.
      String configurationUri = response.getFirstHeader(HttpHeaders.LOCATION).getValue();
      System.out.println("Created " + configurationUri);
    }
    finally {
      if (response != null) {
        HttpEntity entity = response.getEntity();
        if (entity != null)
          EntityUtils.consume(entity);
      }
    }

  }

  
  /**
   * Turns a model object into RDF with RdfSerializer and then into a request entity through
   * toHttpEntity.
   */
  private HttpEntity getHttpEntity(Object resource) throws ProductDefinitionException {
    Model model = RdfSerializer.serialize(resource);
    return toHttpEntity(model);
  }

  private HttpEntity toHttpEntity(Model model) throws ProductDefinitionException {
    //
    // Add prefixes for namespaces.
    //
    Map<String, String> namespaces = ProductDefinitionProperties.getNamespacesMap();
    model.setNsPrefix("rdf", namespaces.get("rdf"));
    model.setNsPrefix("dcterms", namespaces.get("dcterms"));
    model.setNsPrefix("vvc", namespaces.get("vvc"));
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    RDFWriter rdfWriter = model.getWriter("RDF/XML");
    //
    // Let URIs containing characters not allowed in a URI be written as they are.
    //
    rdfWriter.setProperty("allowBadURIs", Boolean.TRUE);
    // The whole model is written as RDF/XML into an in-memory buffer.
    rdfWriter.write(model, outputStream, "");
    String content;
    try {
      // UTF-8 is a charset every Java platform must support, so this catch only satisfies the
      // checked exception and wraps it as an internal error.
      content = new String(outputStream.toByteArray(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new ProductDefinitionInternalException(e);
    }
    StringEntity requestEntity;
    try {
      // StringEntity encodes the decoded text back into UTF-8 bytes for the body.
      requestEntity = new StringEntity(content, "UTF-8");
    } catch (UnsupportedCharsetException e) {
      throw new ProductDefinitionInternalException(e);
    }
    // This replaces the text content type set by the constructor, so the header names RDF/XML.
    requestEntity.setContentType("application/rdf+xml");
    return requestEntity;
  }
}
