/*
 * Stores virtual-versioning admin settings as statements in a fresh in-memory Jena model typed as
 * a VVC admin resource. The settings are the configuration space, the highest-ordered dimension,
 * the purpose dimension, the purpose base value and base point, plus a deprecated never-match
 * dimension. Each setter removes the statements for its predicate before adding a new one, so it
 * replaces the old value rather than adding to it. Each getter reads one object URI for its
 * predicate. removeObsoleteData deletes the deprecated predicates in a single call.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Arrays;

class VvcAdminResource extends AbstractPdRdfResource {
  @Deprecated
  private static final Uri PD_EXT_NEVER_MATCH_VVC_DIMENSION = new Qname("pd_ext", "neverMatchVvcDimension");
  /**
   * The two enumeration-value predicates are used only by removeObsoleteData, to delete statements
   * left over from older data.
   */
  @Deprecated
  private static final Uri PD_EXT_NEVER_MATCH_VVC_ENUMERATION_VALUE_TRUE = new Qname("pd_ext", "neverMatchVVcEnumerationTrue");
  @Deprecated
  private static final Uri PD_EXT_NEVER_MATCH_VVC_ENUMERATION_VALUE_FALSE = new Qname("pd_ext", "neverMatchVVcEnumerationFalse");

  @Deprecated
  private static final Uri PD_EXT_OWNER_DIMENSION = new Qname("pd_ext", "ownerDimension");

  private static final Uri PD_EXT_PD_PURPOSE_DIMENSION = new Qname("pd_ext", "purposeDimension");
  private static final Uri PD_EXT_PD_PURPOSE_BASE_VALUE = new Qname("pd_ext", "purposeBaseValue");
  private static final Uri PD_EXT_BASE_PURPOSE_POINT = new Qname("pd_ext", "basePurposePoint");

  VvcAdminResource() {
    super(RdfConstants.PD_EXT_RDF_TYPE_VVC_ADMIN, Uri.EMPTY, ModelFactory.createDefaultModel());
    addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_VVC_ADMIN);
  }

  public Uri getVvcConfigurationSpaceUri() throws ProductDefinitionException {
    // Every getter in this class passes false as the flag, whereas ViewResource's item-version
    // lookup passes true.
    return getObjectUri(RdfConstants.VVC_CONFIGURATION_SPACE, false);
  }

  void setVvcConfigurationSpaceUri(Uri configurationSpaceUri) {
    // Null is rejected here, unlike the optional setters below, where null just clears the
    // setting.
    if (configurationSpaceUri == null) throw new NullPointerException("null configurationSpaceUri");
    removeStatements(RdfConstants.VVC_CONFIGURATION_SPACE);
    addStatementForObjectUri(RdfConstants.VVC_CONFIGURATION_SPACE, configurationSpaceUri);
  }

  Uri getHighestOrderedDimensionUri() throws ProductDefinitionException {
    return getObjectUri(RdfConstants.PD_EXT_HIGHEST_ORDERED_DIMENSION, false);
  }

  void setHighestOrderedDimensionUri(Uri dimensionUri) {
    // Removal runs even when the argument is null, so passing null clears the setting and adds no
    // new statement.
    removeStatements(RdfConstants.PD_EXT_HIGHEST_ORDERED_DIMENSION);
    if (dimensionUri != null) addStatementForObjectUri(RdfConstants.PD_EXT_HIGHEST_ORDERED_DIMENSION, dimensionUri);
  }

  @Deprecated
  Uri getNeverMatchVvcDimensionUri() throws ProductDefinitionException {
    return getObjectUri(PD_EXT_NEVER_MATCH_VVC_DIMENSION, false);
  }

  @Deprecated
  void setNeverMatchVvcDimensionUri(Uri neverMatchDimensionUri) {
    if (neverMatchDimensionUri == null) throw new NullPointerException("null neverMatchDimensionUri");
    removeStatements(PD_EXT_NEVER_MATCH_VVC_DIMENSION);
    addStatementForObjectUri(PD_EXT_NEVER_MATCH_VVC_DIMENSION, neverMatchDimensionUri);
  }

  Uri getPdPurposeDimensionUri() throws ProductDefinitionException {
    return getObjectUri(PD_EXT_PD_PURPOSE_DIMENSION, false);
  }

  void setPdPurposeDimensionUri(Uri dimensionUri) {
    removeStatements(PD_EXT_PD_PURPOSE_DIMENSION);
    if (dimensionUri != null) addStatementForObjectUri(PD_EXT_PD_PURPOSE_DIMENSION, dimensionUri);
  }

  Uri getPdPurposeBaseValueUri() throws ProductDefinitionException {
    return getObjectUri(PD_EXT_PD_PURPOSE_BASE_VALUE, false);
  }

  void setPdPurposeBaseValueUri(Uri baseValueUri) {
    removeStatements(PD_EXT_PD_PURPOSE_BASE_VALUE);
    if (baseValueUri != null) addStatementForObjectUri(PD_EXT_PD_PURPOSE_BASE_VALUE, baseValueUri);
  }

  Uri getBasePurposePointUri() throws ProductDefinitionException {
    return getObjectUri(PD_EXT_BASE_PURPOSE_POINT, false);
  }

  void setBasePurposePointUri(Uri pointUri) {
    removeStatements(PD_EXT_BASE_PURPOSE_POINT);
    if (pointUri != null) addStatementForObjectUri(PD_EXT_BASE_PURPOSE_POINT, pointUri);
  }

  void removeObsoleteData() {
    // Removes the statements under all four deprecated predicates, including the never-match
    // dimension that setNeverMatchVvcDimensionUri still writes, so a value set there is lost after
    // this call.
    removeStatements(Arrays.asList(PD_EXT_NEVER_MATCH_VVC_DIMENSION, PD_EXT_NEVER_MATCH_VVC_ENUMERATION_VALUE_FALSE, PD_EXT_NEVER_MATCH_VVC_ENUMERATION_VALUE_TRUE, PD_EXT_OWNER_DIMENSION));
  }
}
