package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * This interface contains useful "short cut" methods to support the maintenance and use of virtually versioned content represented by
 * the Product Definition API.
 */
public interface VvcApi {

  /**
   * Get a list of dimensions that include the highest order of enumeration values listed in the value conditions for the subject.
   */
  public Set<Uri> getHighestOrderDimensionUris(Uri conceptUri) throws ProductDefinitionException;

  /**
   * Get the list of enumeration values the specified dimension
   */
  public Set<Uri> getEnumerationValuesForDimension(Uri dimensionUri) throws ProductDefinitionException;

  /**
   * Get the version URI for the specified condition.
   */
  public Uri getVersionForConceptAndVvcConfiguration(Uri conceptUri, Uri vvcConfigurationUri, Collection<Uri> enumerationValueUris)
      throws ProductDefinitionException;

  /**
   * Gets the version URIs for the supplied concepts, keyed by concept URI.
   */
  public Map<Uri, Uri> getVersionForConceptAndVvcConfiguration(Collection<Uri> processConceptUris, Uri vvcConfigSpaceUri,
      Collection<Uri> enumerationValues) throws ProductDefinitionException;

  /**
   * Return the flag value of the concept skip variable mapping support
   * 
   * @return true if skip mappings is enabled
   */
  public boolean isSkipMappingsEnabled() throws ProductDefinitionException;
  
  /**
   * Enable the skip mappings option, by modifying the appropriate statement value
   */
  public void enableSkipMappings() throws ProductDefinitionException;
  
  /**
   * Tell callers if the product definition implementation has passed data validation checks or if it contains obsolete data.
   */
  public boolean isAvailableForUse() throws ProductDefinitionException;

}
