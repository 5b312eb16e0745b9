package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.VvcAdminUtils;
import com.ibm.relm.productdefapi.internal.VvcConfigurationResource;
import com.ibm.relm.productdefapi.internal.VvcMappingResource;
import com.ibm.relm.productdefapi.internal.VvcPointResource;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Builds a point with no dimension values and maps version1 to it. It then creates a configuration
 * whose purpose value is capped at that point's timeOrder, maps version2 to the same point, and
 * checks that the configuration still resolves to version1. Resources are never deleted, and the
 * fixed concept URI means repeated runs add more mappings to the same concept.
 */
class VvcDefect46118 implements DebugTest {

  private static final String MAPPINGS_QUERY_FORMAT = "{0}/query?concept={1}&configuration={2}";

  @Override
  public void runTest() throws ProductDefinitionException, IOException {
    // Create a Product Concept and two Versions.
    Uri conceptUri = new Uri("http://example.com/concept");
    Uri version1Uri = new Uri("http://example.com/version1");
    Uri version2Uri = new Uri("http://example.com/version2");

    // Set up Uris used to create VVC resources.
    Uri configSpaceUri = VvcAdminUtils.getVvcConfigurationSpaceUri();
    Uri pdPurposeDimensionUri = VvcAdminUtils.getPdPurposeDimensionUri();

    System.out.println(new StringBuilder("Using the PD purpose dimension at ").append(pdPurposeDimensionUri)
        .toString());
    // The dimension is fetched only to log its vvc:oneGreaterThan.
    VvcDimensionResource pdPurposeDimension = ResourceUtils.getResource(pdPurposeDimensionUri,
        VvcDimensionResource.class);
    System.out.println(new StringBuilder("The PD purpose dimension uses a vvc:oneGreaterThan of ")
        .append(pdPurposeDimension.getOneGreaterThan()).toString());

    // Create VVC point1, with no point value.
    VvcPointResource point1 = new VvcPointResource();
    point1.setConfigurationSpace(configSpaceUri);
    ResourceUtils.createResource(point1);
    System.out.println(new StringBuilder("Created dimensionless point1 at ").append(point1.getFrontsideUri())
        .toString());

    // Create VVC mapping1 to map version1 to point1.
    VvcMappingResource mapping1 = new VvcMappingResource();
    mapping1.setPoint(point1.getFrontsideUri());
    mapping1.setConcept(conceptUri);
    mapping1.setVersion(version1Uri);
    ResourceUtils.createResource(mapping1);

    // The mapping is re-read so that getPoint reflects what was stored, not the local object.
    mapping1 = ResourceUtils.getResource(mapping1.getFrontsideUri(), VvcMappingResource.class);
    System.out.println(new StringBuilder("The mapping for version1 at ").append(mapping1.getFrontsideUri())
        .append(" references the point at ").append(mapping1.getPoint()).toString());
    VvcPointResource pointUsedByMapping = ResourceUtils.getResource(mapping1.getPoint(),
        VvcPointResource.class);
    // The cast requires the stored value to be a BigInteger. A missing entry yields null, which is
    // then used as the purpose value's cap.
    BigInteger timeOrder = (BigInteger) pointUsedByMapping.getDimensionEnumerationValues().get(
        RdfConstants.VVC_TIME_ORDER);
    System.out.println(new StringBuilder("That point uses a vvc:timeOrder of ").append(timeOrder).toString());

    // Create a VVC PD Purpose enumeration value whose
    // maxIntValueOfNextLesserDimension is the timeOrder of the point
    // used by mapping1, with no vvc:oneGreaterThan.
    VvcEnumerationValueResource purposeValue = new VvcEnumerationValueResource(UUID.randomUUID().toString());
    purposeValue.setMaxIntValueOfNextLesserDimension(timeOrder);
    purposeValue.setDimension(pdPurposeDimensionUri);
    ResourceUtils.createResource(purposeValue);
    System.out.println(new StringBuilder("Created purpose value at ").append(purposeValue.getFrontsideUri())
        .append(" with maxValueOfNextLesserDimension of ").append(timeOrder).toString());

    // Create a VVC configuration point.
    VvcPointResource configPoint = new VvcPointResource();
    configPoint.setConfigurationSpace(configSpaceUri);
    // The configuration point holds only the purpose dimension value. Its version choice therefore
    // depends on the cap set above.
    configPoint.addDimensionEnumerationValue(pdPurposeDimensionUri, purposeValue.getFrontsideUri());
    ResourceUtils.createResource(configPoint);
    System.out.println(new StringBuilder("Create configuration point at ").append(configPoint).toString());

    // Create a VVC configuration.
    VvcConfigurationResource configuration = new VvcConfigurationResource(new StringBuilder("test_")
        .append(UUID.randomUUID().toString()).toString());
    configuration.setPoint(configPoint.getFrontsideUri());
    ResourceUtils.createResource(configuration);
    System.out.println(new StringBuilder("Created configuration at ").append(configuration.getFrontsideUri())
        .toString());

    // Create VVC mapping2 to map version2 to point1 as well.
    VvcMappingResource mapping2 = new VvcMappingResource();
    mapping2.setPoint(point1.getFrontsideUri());
    mapping2.setConcept(conceptUri);
    mapping2.setVersion(version2Uri);
    ResourceUtils.createResource(mapping2);

    mapping2 = ResourceUtils.getResource(mapping2.getFrontsideUri(), VvcMappingResource.class);
    System.out.println(new StringBuilder("The mapping for version2 at ").append(mapping2.getFrontsideUri())
        .append(" references the point at ").append(mapping2.getPoint()).toString());
    // timeOrder is re-read here only for logging.
    pointUsedByMapping = ResourceUtils.getResource(mapping2.getPoint(), VvcPointResource.class);
    timeOrder = (BigInteger) pointUsedByMapping.getDimensionEnumerationValues().get(RdfConstants.VVC_TIME_ORDER);
    System.out.println(new StringBuilder("That point uses a vvc:timeOrder of ").append(timeOrder).toString());

    // Finally, ask for the correct version for the test concept and point.
    Uri versionUri = getVersionForConceptAndVvcConfiguration(conceptUri, configuration.getFrontsideUri());
    System.out.println(new StringBuilder("VVC's configuration function chose the version at ").append(versionUri)
        .toString());

    // The query can return no Location, so null is checked first. A wrong answer is printed to
    // stderr, but the test does not throw.
    if (versionUri != null && versionUri.equals(version1Uri)) {
      System.out.println("That is the correct result");
    } else {
      System.err.println(new StringBuilder("That is incorrect. The correct result is ").append(version1Uri).toString());
    }

  }

  /**
   * Get the product version that maps to the specified product concept and VVC configuration.
   * 
   * @param conceptUri
   *          The Uri of the product concept to look up.
   * @param vvcConfigurationUri
   *          The Uri of the VVC configuration.
   * @return the version Uri from the Location header of the query response, or null if there is none
   * @throws ProductDefinitionException
   *           if the query fails
   */
  private Uri getVersionForConceptAndVvcConfiguration(Uri conceptUri, Uri vvcConfigurationUri)
      throws ProductDefinitionException {
    // Locate the /query service for the VVC mappings resource.
    HttpResponse response = null;
    try {
      Uri mappingsServiceUri = ProductDefinitionUtils.getVvcServices().getMappingResourceService()
          .getServersideServiceUri();
      // URLEncoder uses form encoding, so a space would become '+'.
      String encodedConcept = URLEncoder.encode(conceptUri.asUriString(), "UTF-8");
      // encodedPoint holds the configuration URI and fills the configuration parameter.
      String encodedPoint = URLEncoder.encode(vvcConfigurationUri.asUriString(), "UTF-8");
      String queryUrl = MessageFormat.format(MAPPINGS_QUERY_FORMAT, mappingsServiceUri.asUriString(), encodedConcept,
          encodedPoint);
      HttpGet get = new HttpGet(queryUrl);
      response = ProductDefinitionUtils.executeJfsRequest(get);
      Header locationHeader = response.getFirstHeader("Location");
      Uri versionUri = locationHeader == null ? null : new Uri(locationHeader.getValue());
      return versionUri;
    } catch (Throwable throwable) {
      throw new ProductDefinitionInternalException(throwable);
    } finally {
      ProductDefinitionUtils.consumeEntity(response);
    }
  }
}
