package com.ibm.relm.ple.service.search;

import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.ple.service.BadResourceUriException;
import com.ibm.relm.ple.service.nls.Messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;

class RdfUtil {

  /**
   * Returns the URI only for a named resource whose URI parses as java.net.URI. Null, literals,
   * blank nodes and unparseable URIs give null.
   */
  public static String getOptionalUri(RDFNode node) {
    if (node != null && node.isResource()) {
      String uri = node.asResource().getURI();
      if (uri != null) {
        try {
          new URI(uri);
          return uri;
        } catch (URISyntaxException e) {
          // ignore and fall through to return NULL
        }
      }
    }
    return null;
  }

  /**
   * @throws BadResourceUriException if the node has no valid uri
   */
  public static String getUri(RDFNode node) {
    String uri = getOptionalUri(node);
    if (uri != null) {
      return uri;
    }
    throw new BadResourceUriException(MessageBoxException.Type.ERROR, Messages.getClientString(
        "LqeFullTextSearchService.ResourceMissingUri", (node == null) ? null : node.toString()));
  }

  /**
   * Convenience method for converting a node to a string. Returns NULL if the node is NULL or is not a literal.
   */
  public static String getString(RDFNode node) {
    if (node != null && node.isLiteral()) {
      return node.asLiteral().getString();
    }
    return null;
  }

  public static Object getValue(RDFNode node) {
    if (node != null && node.isLiteral()) {
      return node.asLiteral().getValue();
    }
    return null;
  }

  /**
   * @return A long value of the dateTime that can be used to initialize a Date object. If the value is not known or
   *         unavailable, then return -1.
   */
  public static long getDateTime(RDFNode node) {
    if (node != null && node.isLiteral()) {
      Literal literal = node.asLiteral();
      try {
        // If a literal's lexical form is invalid for its datatype, getValue throws
        // DatatypeFormatException, which leads to the plain-date fallback below.
        XSDDateTime xsdDateTime = (XSDDateTime) literal.getValue();
        return xsdDateTime.asCalendar().getTime().getTime();
      } catch (DatatypeFormatException | ClassCastException e) {
        // Fall back to parsing the lexical form as a plain date.
        String lexicalForm = literal.getLexicalForm();
        try {
          Calendar justDate = DatatypeConverter.parseDate(lexicalForm);
          return justDate.getTimeInMillis();
        } catch (IllegalArgumentException e1) {
          // A parse failure also returns -1, so callers cannot tell it apart from a missing date.
          return -1;
        }
      }
    }
    return -1;
  }

  /**
   * Throws NullPointerException when the node is null or not a literal, so the query must always
   * bind this variable.
   */
  public static int getInt(RDFNode node) {
    if (node != null && node.isLiteral()) {
      return node.asLiteral().getInt();
    }
    throw new NullPointerException("no int value on node: " + node);
  }

  public static float getFloat(RDFNode node) {
    if (node != null && node.isLiteral()) {
      return node.asLiteral().getFloat();
    }
    throw new NullPointerException("no float value on node: " + node);
  }

}
