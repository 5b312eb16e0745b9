/*
 * Runs a debug check that a non-ASCII title survives a round trip through the VVC dimension
 * service. It first creates a configuration space over the time-order dimension. It then creates a
 * dimension whose title is the NFC form of a Japanese literal, reads that dimension back as
 * RDF/XML and compares the stored title with the normalized one. Each HTTP step either stops the
 * test on an unexpected status or hands the new resource URI from the Location header to the next
 * step. The request body for the dimension is written by getHttpEntity and toHttpEntity.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.UnicodeUtils;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.IVvcServices;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;
import com.ibm.team.vvc.shared.core.models.ConfigurationSpace;
import com.ibm.team.vvc.shared.core.models.Dimension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

public class VvcDefect30885 implements DebugTest {
  /**
   * Run the test.
   * 
   * @throws ProductDefinitionException
   * @throws IOException
   */
  @Override
  public void runTest() throws ProductDefinitionException, IOException { 
    
    // The server-side service URIs are the POST targets for creating the configuration space and
    // the dimension.
    IVvcServices vvcServices = ProductDefinitionUtils.getVvcServices();
    Uri configSpaceServiceUri = vvcServices.getConfigurationSpaceResourceService().getServersideServiceUri();
    Uri dimensionServiceUri = vvcServices.getDimensionResourceService().getServersideServiceUri();
    
    
    //////////////////////////////////////////////////////////
    // Create a new configuration space.
    //////////////////////////////////////////////////////////
    
    ConfigurationSpace configSpace = new ConfigurationSpace();
    configSpace.setTitle("test");
    // The space is given the single time-order dimension, and the dimension created below is
    // declared one greater than that same time order.
    configSpace.setDimensions(Collections.singletonList(RdfConstants.VVC_TIME_ORDER.asUriString()));
    HttpPost request = new HttpPost(configSpaceServiceUri.asUriString());
    request.setEntity(configSpace.serializeToEntity());
    String configSpaceUri = null;
    HttpResponse response = null;
    try {
      response = ProductDefinitionUtils.executeJfsRequest(request);
      StatusLine statusLine = response.getStatusLine();
      // Any status other than 201 Created prints the status and the response body to stderr and
      // ends the test; the finally block still runs.
      if (statusLine.getStatusCode() != HttpStatus.SC_CREATED) {
        System.err.println("Could not create configuration space: " + HttpStatusUtils.getStatusLineDetails(statusLine));
        System.err.println(EntityUtils.toString(response.getEntity()));
        return;
      }
      // The 201 response must carry a Location header, since a missing header makes getFirstHeader
      // return null and getValue throw.
      configSpaceUri = response.getFirstHeader(HttpHeaders.LOCATION).getValue();
      System.out.println("Created " + configSpaceUri);
    }
    finally {
      // Consuming the entity releases the response whether the step succeeded or returned early,
      // before the next request is sent.
      if (response != null) {
        HttpEntity entity = response.getEntity();
        if (entity != null)
          EntityUtils.consume(entity);
      }
    }

    
    //////////////////////////////////////////////////////////
    // Create a new dimension.
    //////////////////////////////////////////////////////////

    Dimension dimension = new Dimension();
    String title = "もでる";
    // The title is NFC-normalized before it is set, so the server receives the composed form; the
    // check below normalizes the same literal again.
    dimension.setTitle(UnicodeUtils.nfcNormalize(title));
    dimension.setOneGreaterThan(RdfConstants.VVC_TIME_ORDER.asUriString());
    
    request = new HttpPost(dimensionServiceUri.asUriString());
    request.addHeader("charset", "UTF-8");
    // The body is built by this class's own RDF/XML writer settings rather than by
    // serializeToEntity, as used for the configuration space.
    request.setEntity(getHttpEntity(dimension));
    response = null;
    String dimensionUri = null;
    try {
      System.out.println("Attempting to create dimension with title \"" + dimension.getTitle() + "\"...");
      response = ProductDefinitionUtils.executeJfsRequest(request);
      StatusLine statusLine = response.getStatusLine();
      if (statusLine.getStatusCode() != HttpStatus.SC_CREATED) {
        System.err.println("Could not create dimension: " + HttpStatusUtils.getStatusLineDetails(statusLine));
        System.err.println(EntityUtils.toString(response.getEntity()));
        return;
      }
      dimensionUri = response.getFirstHeader(HttpHeaders.LOCATION).getValue();
      System.out.println("Created " + dimensionUri);
    }
    finally {
      if (response != null) {
        HttpEntity entity = response.getEntity();
        if (entity != null)
          EntityUtils.consume(entity);
      }
    }

    
     //////////////////////////////////////////////////////////
    // Get the dimension, check the title.
    //////////////////////////////////////////////////////////

    HttpGet httpGet = new HttpGet(dimensionUri);
    // Asking for RDF/XML matches the format that deserializeFromEntity parses below.
    httpGet.addHeader("Accept", "application/rdf+xml");
    response = null;
    try {
      response = ProductDefinitionUtils.executeJfsRequest(httpGet);
      StatusLine statusLine = response.getStatusLine();
      if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
        System.err.println("Could not get dimension: " + HttpStatusUtils.getStatusLineDetails(statusLine));
        System.err.println(EntityUtils.toString(response.getEntity()));
        return;
      }
      
      Dimension newDimension = new Dimension();
      newDimension.deserializeFromEntity(response.getEntity());
      String newTitle = newDimension.getTitle();
      System.out.println("Dimension title is \"" + newTitle + "\".");
      String normalizedTitle = UnicodeUtils.nfcNormalize(title);
      // The test passes only if the server returns exactly the NFC string it was sent; either
      // outcome is only printed, and runTest returns normally.
      if (normalizedTitle.equals(newTitle))
        System.out.println("Test passed: Title equals normalized title.");
      else
        System.err.println("Test FAILED: Title does not equal normalized title.");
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
   * Converts a model object into an RDF model with RdfSerializer, then into a request entity
   * through toHttpEntity.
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
    // The prefixes only change how element names are written in the RDF/XML, not the triples
    // themselves.
    model.setNsPrefix("rdf", namespaces.get("rdf"));
    model.setNsPrefix("dcterms", namespaces.get("dcterms"));
    model.setNsPrefix("vvc", namespaces.get("vvc"));
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    RDFWriter rdfWriter = model.getWriter("RDF/XML");
    //
    // Let URIs containing characters not allowed in a URI be written as they are.
    //
    rdfWriter.setProperty("allowBadURIs", Boolean.TRUE);
    // The whole model is written into memory, and those bytes become the request body unchanged.
    rdfWriter.write(model, outputStream, "");
    byte[] content = outputStream.toByteArray();
    ByteArrayEntity bae = new ByteArrayEntity(content);
    // The content type names RDF/XML without a charset parameter, so the server reads the raw
    // bytes from the writer.
    bae.setContentType("application/rdf+xml");
    return bae;
  }

}
