/*
 * Wraps one branch node inside a concept resource's RDF model, and reads and writes all of the
 * branch's statements through that concept resource. The branch node is the relative branch URI
 * taken as a resource; its absolute form is the concept's frontside URI with the relative URI
 * appended. Construction stamps creator, created date and the branch rdf:type on the node. The VVC
 * point is derived from the point descriptor stored on the branch, and upgradeTo50 rewrites older
 * per-dimension statements into a point descriptor before making sure a point exists. Equality and
 * hashing use only the relative URI.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two Branch objects with the same relative URI are equal even when they wrap different concept
 * resources, because equals and hashCode ignore conceptResource.
 */
class Branch {
  /**
   * Property that indicates whether a Branch is active.
   */
  @Deprecated
  static final Uri PD_EXT_ACTIVE = (new Qname("pd_ext", "active"));

  private final AbstractConceptResource conceptResource;
  private final Uri relativeUri;
  private final Resource branchResource;

  /**
   * Both null checks run before any statement is written, so a failed construction leaves the
   * model untouched.
   */
  Branch(AbstractConceptResource conceptResource, Uri relativeBranchUri)
      throws ProductDefinitionException {
    if (conceptResource == null) {
      throw new NullPointerException("null itemResource");
    }
    if (relativeBranchUri == null) {
      throw new NullPointerException("null relativeBranchUri");
    }
    this.conceptResource = conceptResource;
    this.relativeUri = relativeBranchUri;
    this.branchResource = relativeBranchUri.asResource();
    // Creator and created are written before the type statement, and only when missing, so
    // wrapping an existing branch keeps its original creator and date.
    setCreatorCreatedIfNotDefined();
    conceptResource.addStatement(this.branchResource, RdfConstants.RDF_TYPE.asProperty(),
        RdfConstants.PD_EXT_RDF_TYPE_BRANCH.asResource());
  }

  Uri getRelativeBranchUri() {
    return relativeUri;
  }

  /**
   * For example, a frontside URI "x/i" and a relative URI "#b" give "x/i#b", which
   * getItemUriFromAbsoluteBranchUri turns back into "x/i".
   */
  Uri getAbsoluteBranchUri() {
    return new Uri(conceptResource.getFrontsideUriForExistingOrNewResource()
        + relativeUri.asUriString());
  }

  AbstractConceptResource getConceptResource() {
    return conceptResource;
  }

  void setCreatorCreatedIfNotDefined() throws ProductDefinitionException {

    // The false argument makes a missing creator return null instead of failing, which is what
    // lets the check below add one.
    Uri creator =
        conceptResource.getObjectUri(this.branchResource, RdfConstants.DCTERMS_CREATOR.asProperty(),
            false);
    if (creator == null) {
      conceptResource.addStatement(this.branchResource,
          RdfConstants.DCTERMS_CREATOR.asProperty(),
          ProductDefinitionUtils.getCurrentUser().asResource());
    }
    RDFNode dateNode =
        conceptResource.getObjectForSubjectAndPredicate(this.branchResource,
            RdfConstants.DCTERMS_CREATED.asProperty(), false);
    if (dateNode == null) {
      conceptResource.addStatement(this.branchResource, RdfConstants.DCTERMS_CREATED.asProperty(),
          ModelUtils.createTypedLiteralForCurrentDateTime());
    }
  }

  /**
   * The created literal is requested as required; a literal that is not a date is reported as
   * invalid RDF content, with an error naming the branch node and the created property.
   */
  Date getCreated() throws ProductDefinitionException {

    Literal literal =
        conceptResource.getObjectLiteral(this.branchResource,
            RdfConstants.DCTERMS_CREATED.asProperty(), true);

    try {
      return ModelUtils.getDateFromLiteral(literal);
    } catch (ModelUtils.IncorrectDataTypeException exception) {
      throw new ProductDefinitionInternalException(
          Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), exception
              .getError(conceptResource.getFrontsideUriForErrorReporting(), this.branchResource,
                  RdfConstants.DCTERMS_CREATED.asProperty())));
    }
  }

  void addContributor() throws ProductDefinitionException {
    List<Uri> contributors =
        conceptResource.getObjectUris(this.branchResource, RdfConstants.DCTERMS_CONTRIBUTOR
            .asProperty(), false);
    Uri currentUser = ProductDefinitionUtils.getCurrentUser();
    // The membership check keeps the current user from being listed as a contributor more than
    // once.
    if (!contributors.contains(currentUser)) {
      conceptResource.addStatement(this.branchResource,
          RdfConstants.DCTERMS_CONTRIBUTOR.asProperty(), currentUser.asResource());
    }
  }

  Uri getTipItemVersionUri() throws ProductDefinitionException {
    Uri tipVersionUri =
        conceptResource.getObjectUri(this.branchResource,
            RdfConstants.PD_EXT_TIP_ITEM_VERSION.asProperty(), true);
    return tipVersionUri;
  }

  /**
   * Old tip statements are removed first, so the branch keeps a single tip item version.
   */
  void setTipItemVersion(Uri itemVersion) {
    conceptResource.removeStatements(this.branchResource,
        RdfConstants.PD_EXT_TIP_ITEM_VERSION.asProperty());
    conceptResource.addStatement(this.branchResource,
        RdfConstants.PD_EXT_TIP_ITEM_VERSION.asProperty(), itemVersion.asResource());
  }

  private Uri getVvcPoint(boolean required) throws ProductDefinitionException {
    return conceptResource.getObjectUri(this.branchResource, RdfConstants.VVC_POINT.asProperty(),
        required);
  }

  Uri getVvcPoint() throws ProductDefinitionException {
    return getVvcPoint(true);
  }

  /**
   * Like setTipItemVersion, this removes old point statements so only one point remains, and it
   * registers the VVC namespace before the statement is added.
   */
  private void setVvcPoint(Uri pointUri) {
    conceptResource.removeStatements(this.branchResource, RdfConstants.VVC_POINT.asProperty());
    conceptResource.addNameSpacesAutomatically(Collections.singleton(RdfConstants.VVC_POINT));
    conceptResource.addStatement(this.branchResource, RdfConstants.VVC_POINT.asProperty(),
        pointUri.asResource());
  }

  /**
   * An empty descriptor reuses the shared base purpose point and creates nothing. Otherwise each
   * call builds a new point resource from the descriptor's dimension values plus the purpose
   * dimension set to base, then stores the new point's frontside URI on the branch.
   */
  Uri createVvcPoint() throws ProductDefinitionException {
    PointDescriptor pointDescriptor = getPointDescriptor();
    Uri pointUri = null;
    if (pointDescriptor.isEmpty()) {
      // empty point descriptor signifies base branch and base point
      pointUri = VvcAdminUtils.getBasePurposePointUri();
    } else {
      VvcPointResource pointResource =
          new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
      pointResource.setDimensionEnumerationValueUris(pointDescriptor.getDimensionAndValueUris());
      // All Dimension and Enumeration Values defined on Branch also exist at the Base purpose Point
      pointResource.addDimensionEnumerationValue(VvcAdminUtils.getPdPurposeDimensionUri(),
          VvcAdminUtils.getPdPurposeBaseValueUri());
      ResourceUtils.createResource(pointResource);
      pointUri = pointResource.getFrontsideUri();
    }
    setVvcPoint(pointUri);
    return pointUri;
  }

  /**
   * The old descriptor is removed first, so values from the previous and new descriptors are never
   * mixed.
   */
  void setPointDescriptor(PointDescriptor pointDescriptor) throws ProductDefinitionException {
    PointDescriptor.removeFromResource(conceptResource, branchResource);
    pointDescriptor.storeInResource(conceptResource, branchResource);
  }

  PointDescriptor getPointDescriptor() throws ProductDefinitionException {
    return new PointDescriptor(conceptResource, branchResource);
  }

  String getBranchName() throws ProductDefinitionException {
    return getPointDescriptor().getVvcDimensionEnumerationValuePairMap().getBranchName();
  }

  /**
   * The descriptor statements are removed through PointDescriptor before all statements whose
   * subject is the branch node.
   */
  void delete() throws ProductDefinitionException {
    PointDescriptor.removeFromResource(conceptResource, branchResource);
    conceptResource.removeStatements(branchResource);
  }

  /**
   * Drops the active flag and owner enumeration value. If the branch has no dimensions statement
   * yet, each old dimension/enumeration-value node is read into a map and deleted, and the map is
   * stored as the point descriptor. A point is created only when none exists, which is why
   * getVvcPoint is called with required set to false.
   */
  void upgradeTo50() throws ProductDefinitionException {
    conceptResource.removeStatements(relativeUri, PD_EXT_ACTIVE);
    conceptResource.removeStatements(relativeUri, RdfConstants.PD_EXT_OWNER_VVC_ENUMERATION_VALUE);
    
    RDFNode nodeFor50 = conceptResource.getObjectForSubjectAndPredicate(this.relativeUri.asResource(),
        RdfConstants.PD_EXT_DIMENSIONS.asProperty(), false);
    if (nodeFor50 == null) {
      List<Resource> subjects = conceptResource.getObjectResources(this.relativeUri,
          RdfConstants.PD_EXT_DIMENSION_ENUMERATION_VALUE, false);
      Map<Uri, Uri> dimensionValueUris = new HashMap<Uri, Uri>();
      for (Resource subject : subjects) {
        // Both values are required. If two nodes name the same dimension, the map keeps the value
        // from the later node.
        Uri dimensionUri = conceptResource.getObjectUri(subject, RdfConstants.VVC_DIMENSION.asProperty(), true);
        Uri enumerationValueUri = conceptResource.getObjectUri(subject, RdfConstants.VVC_ENUMERATION_VALUE.asProperty(), true);
        dimensionValueUris.put(dimensionUri, enumerationValueUri);
        // The cast picks the overload that takes a property; the null property removes every
        // statement of the subject node.
        conceptResource.removeStatements(subject, (Property)null);
      }
      conceptResource.removeStatements(this.relativeUri, RdfConstants.PD_EXT_DIMENSION_ENUMERATION_VALUE);
      setPointDescriptor(new PointDescriptor(dimensionValueUris));
    }
    if (getVvcPoint(false)==null) {
      createVvcPoint();
    }
  }

  @Override
  public boolean equals(Object otherObject) {
    if (otherObject instanceof Branch) {
      return relativeUri.equals(((Branch) otherObject).relativeUri);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return relativeUri.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Branch(\"");
    builder.append(getRelativeBranchUri());
    builder.append("\")");
    return builder.toString();
  }

  /**
   * Strips "#" and the fragment from the end. For example, "x/i#b" has fragment "b" and gives
   * "x/i". A URI without a fragment is an internal error.
   */
  static Uri getItemUriFromAbsoluteBranchUri(Uri absoluteBranchUri)
      throws ProductDefinitionException {
    try {
      String uri = absoluteBranchUri.asUriString();
      String fragment = new URI(uri).getFragment();
      if (fragment == null) {
        throw new ProductDefinitionInternalException(new PdError(
            ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "absoluteBranchUri "
                + absoluteBranchUri.asUriString() + " does not have a URI fragment"));
      }
      // A non-null fragment means the string contains '#', and indexOf cuts at the first one. For
      // "x/i#b" this gives "x/i".
      return new Uri(uri.substring(0, uri.indexOf('#')));
    } catch (URISyntaxException exception) {
      throw new ProductDefinitionInternalException(exception);
    }
  }
}
