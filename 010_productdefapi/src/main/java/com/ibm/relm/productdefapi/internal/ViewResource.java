/*
 * Keeps a view as an RDF resource in its own new in-memory Jena model, typed as a view, recording
 * which item version it is a view of and a set of part URIs. Parts are changed through the
 * package-private mutators. Removing parts works by reading the current set, subtracting the given
 * URIs, clearing all has-part statements and adding the remainder back.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@Deprecated
public class ViewResource extends AbstractPdRdfIdResource {
  static final String VIEW_VERSION_FRAGMENT = "#version_1";

  protected ViewResource() {
    // The type statement is added at once, so even a view with no item version or parts carries
    // its RDF type; the resource is then marked mutable.
    super(RdfConstants.PD_RDF_TYPE_VIEW, RdfConstants.PD_VIEW, RdfConstants.PD_VIEW, "view_", ModelFactory.createDefaultModel());
    addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_RDF_TYPE_VIEW);
    setImmutable(false);
  }

  public Uri getItemVersionUri() throws ProductDefinitionException {
    try {
      return getObjectUri(RdfConstants.PD_IS_VIEW_OF, true);
    } catch (ProductDefinitionException pe) {
      pe.log();
      throw pe;
    }
  }

  void setItemVersionUri(Uri itemVersion) {
    removeStatements(RdfConstants.PD_IS_VIEW_OF);
    addStatementForObjectUri(RdfConstants.PD_IS_VIEW_OF, itemVersion);
  }

  public Set<Uri> getPartUris() throws ProductDefinitionException {
    try{
      return new HashSet<Uri>(getObjectUris(RdfConstants.DCTERMS_HAS_PART, false));
    } catch (ProductDefinitionException pe) {
      pe.log();
      throw pe;
    }
  }

  void removePartUris(Set<Uri> partsToRemove) throws ProductDefinitionException {
    Set<Uri> existingMembers = new HashSet<Uri>(getPartUris());
    // Example: with parts {a, b, c}, removing {b, x} leaves {a, c}; x is simply ignored because it
    // was never present.
    existingMembers.removeAll(partsToRemove);
    //reset the statements with new list
    removeStatements(RdfConstants.DCTERMS_HAS_PART);
    addPartUris(existingMembers);
  }

  void addPartUris(Collection<? extends Uri> partUris) {
    for (Uri part : partUris) {
      addPartUri(part);
    }
  }

  void addPartUri(Uri partUri) {
    addStatementForObjectUri(RdfConstants.DCTERMS_HAS_PART, partUri);
  }
}
