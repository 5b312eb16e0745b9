package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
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
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Test for VVC defect 46361.
 */
class VvcDefect46361 implements DebugTest {
    
    /**
     * Format string for building URLs for the VVC Mappings service's query operation.
     * <p>
     * Arguments are:
     * <ol>
     * <li>base URL to the query operation; this is <em>without</em> a trailing slash</li>
     * <li>URL-encoded form of the concept URI;</li>
     * <li>URL-encoded form of the VVC Configuration URI</li>
     * </ol>
     */
    private static final String MAPPINGS_QUERY_FORMAT = "{0}/query?concept={1}&configuration={2}";
    
    
    
    @Override
    public void runTest() throws ProductDefinitionException, IOException {
        
        // Both points are created in this one configuration space.
        Uri configSpaceUri = VvcAdminUtils.getVvcConfigurationSpaceUri();
        
        // Create the shared dimension
        VvcDimensionResource geoDimension = new VvcDimensionResource("geo_" + UUID.randomUUID().toString());
        VvcEnumerationValueResource geoUK = new VvcEnumerationValueResource("UK");
        VvcEnumerationValueResource geoUS = new VvcEnumerationValueResource("US");
        // The dimension and both of its values are created together in one call.
        VvcAdminUtils.updateCreateSharedDimension(geoDimension, Arrays.asList(geoUK, geoUS));
        
        // Read only after the create call. The points and log lines below use these URIs.
        Uri geoUri = geoDimension.getFrontsideUri();        
        Uri geoUKUri = geoUK.getFrontsideUri();
        Uri geoUSUri = geoUS.getFrontsideUri();
        
        System.out.println(MessageFormat.format("Created dimension \"{0}\" at {1}.", geoDimension.getTitle(), geoUri));
        System.out.println(MessageFormat.format("Created enumerationValue \"{0}\" at {1}.", geoUK.getTitle(), geoUKUri));
        System.out.println(MessageFormat.format("Created enumerationValue \"{0}\" at {1}.", geoUS.getTitle(), geoUSUri));

        // Create Points for the different region enumeration values
        VvcPointResource pointUK = new VvcPointResource(configSpaceUri);
        // Each point fixes the geo dimension to exactly one value, UK here and US below.
        pointUK.addDimensionEnumerationValue(geoUri, geoUKUri);

        ResourceUtils.createResource(pointUK);
        // Read after createResource, because the configuration and mapping below reference this
        // URI.
        Uri pointUKUri = pointUK.getFrontsideUri();

        System.out.println(MessageFormat.format("Created point for geo=UK at {0}.", pointUKUri));
        
        VvcPointResource pointUS = new VvcPointResource(configSpaceUri);
        pointUS.addDimensionEnumerationValue(geoUri, geoUSUri);
        
        ResourceUtils.createResource(pointUS);
        Uri pointUSUri = pointUS.getFrontsideUri();
        
        System.out.println(MessageFormat.format("Created point for geo=US at {0}.", pointUSUri));
        
        // Create a test VVC Configuration for one of the points
        VvcConfigurationResource vvcConfiguration1 = new VvcConfigurationResource("test_" + UUID.randomUUID().toString());
        // The configuration starts at the UK point, so the first query below expects the UK
        // version.
        vvcConfiguration1.setPoint(pointUKUri);

        ResourceUtils.createResource(vvcConfiguration1);
        Uri vvcConfiguration1Uri = vvcConfiguration1.getFrontsideUri();
        
        System.out.println(MessageFormat.format("Created configuration1 {0} for geo=UK.", vvcConfiguration1Uri));
        // The check uses a fresh read, so it tests what the server stored, not the object built
        // locally.
        vvcConfiguration1 = ResourceUtils.getResource(vvcConfiguration1Uri, VvcConfigurationResource.class);
        if (!vvcConfiguration1.getPoint().equals(pointUKUri)) {
            System.err.println("After updated, VVC configuration1 does not have the expected point.");
        }
        // The configuration is updated twice below, so a non-mutable configuration would make
        // those updates the likely failure point.
        if (!vvcConfiguration1.isMutable()) {
            System.err.println("VVC configuration1 is not mutable.");
        }
        
        // These URIs are the same on every run. Mappings stay distinct per run because they are
        // bound to the newly created points.
        Uri conceptUri = new Uri("http://example.com/concept");
        Uri versionUKUri = new Uri("http://example.com/version_UK");
        Uri versionUSUri = new Uri("http://example.com/version_US");
        
        // Create mappings to resolve a concept to our versions when the point is geo=UK or geo=US
        VvcMappingResource mappingForUK = new VvcMappingResource();
        // A mapping is the triple of point, concept and version. The UK and US mappings differ
        // only in point and version, so the point alone decides the result.
        mappingForUK.setPoint(pointUKUri);
        mappingForUK.setConcept(conceptUri);
        mappingForUK.setVersion(versionUKUri);
        ResourceUtils.createResource(mappingForUK);
        System.out.println(MessageFormat.format("Created mapping {0} for geo=UK resolving {1} to  version {2}",
                                                mappingForUK.getFrontsideUri(),
                                                        conceptUri,
                                                        versionUKUri));
        VvcMappingResource mappingForUS = new VvcMappingResource();
        mappingForUS.setPoint(pointUSUri);
        mappingForUS.setConcept(conceptUri);
        mappingForUS.setVersion(versionUSUri);
        ResourceUtils.createResource(mappingForUS);
        System.out.println(MessageFormat.format("Created mapping {0} for geo=US resolving {1} to  version {2}",
                                                mappingForUS.getFrontsideUri(),
                                                        conceptUri,
                                                        versionUSUri));
        
        // Use the mappings service to request the appropriate version of the concept for the test configuration, which is for an UK point
        Uri selectedVersionUri = getVersionForConceptAndVvcConfiguration(conceptUri, vvcConfiguration1Uri);
        System.out.println(MessageFormat.format("VVC CF chose version {0} for configuration1.", selectedVersionUri));
        // Calling equals on the expected URI keeps a null selection from throwing.
        if (versionUKUri.equals(selectedVersionUri)) {
            System.out.println("That is the expected version.");
        }
        else {
            System.err.println("That is not the expected version.");
        }
        
        // Modify the test configuration to make it for US    
        vvcConfiguration1 = ResourceUtils.getResource(vvcConfiguration1Uri, VvcConfigurationResource.class);
        vvcConfiguration1.setPoint(pointUSUri);
        ResourceUtils.updateResource(vvcConfiguration1);
        
        System.out.println(MessageFormat.format("\nUpdated configuration1 {0} to use geo=US point at {1}.",
                                                vvcConfiguration1Uri,
                                                pointUSUri));
        
        // Read again, so the check below sees what the server stored rather than the local object.
        vvcConfiguration1 = ResourceUtils.getResource(vvcConfiguration1Uri, VvcConfigurationResource.class);
        if (!vvcConfiguration1.getPoint().equals(pointUSUri)) {
            System.err.println("After update, VVC configuration1 does not have the expected point.");
        }
        
        // Use the mappings service to request the appropriate version of the concept for the test configuration, which is now for a US point
        selectedVersionUri = getVersionForConceptAndVvcConfiguration(conceptUri, vvcConfiguration1Uri);
        System.out.println(MessageFormat.format("VVC CF chose version {0} for configuration1.", selectedVersionUri));
        if (versionUSUri.equals(selectedVersionUri)) {
            System.out.println("That is the expected version.");
        }
        else {
            System.err.println("That is not the expected version.");
        }
        
        // Change the test config back to geo=UK point
        
        // Set only the bit of the configuration that should matter; the point URI:
        vvcConfiguration1 = ResourceUtils.getResource(vvcConfiguration1Uri, VvcConfigurationResource.class);
        vvcConfiguration1.setPoint(pointUKUri);
        ResourceUtils.updateResource(vvcConfiguration1);
        
        System.out.println(MessageFormat.format("\nUpdated configuration1 {0} to use geo=UK point at {1}.",
                                                vvcConfiguration1Uri,
                                                pointUKUri));
        // The object checked here is a fresh read from the server, not the local copy just
        // modified.
        vvcConfiguration1 = ResourceUtils.getResource(vvcConfiguration1Uri, VvcConfigurationResource.class);
        if (!vvcConfiguration1.getPoint().equals(pointUKUri)) {
            System.err.println("After update, VVC configuration does not have the expected point.");
        }
        
        // Use the mappings service to request the appropriate version of the concept for the test configuration, which is now for a UK point again
        selectedVersionUri = getVersionForConceptAndVvcConfiguration(conceptUri, vvcConfiguration1Uri);
        System.out.println(MessageFormat.format("VVC CF chose version {0}.", selectedVersionUri));
        if (versionUKUri.equals(selectedVersionUri)) {
            System.out.println("That is the expected version.");
        }
        else {
            System.err.println("That is not the expected version.");
        }
        
        // Create a second configuration that is for geo=US
        VvcConfigurationResource vvcConfiguration2 = new VvcConfigurationResource("test_" + UUID.randomUUID().toString());
        // This second configuration starts at the US point instead of reaching it by update, so
        // resolution is tested for a newly created configuration too.
        vvcConfiguration2.setPoint(pointUSUri);

        ResourceUtils.createResource(vvcConfiguration2);
        Uri vvcConfiguration2Uri = vvcConfiguration2.getFrontsideUri();
        
        System.out.println(MessageFormat.format("\nCreated configuration2 {0} for geo=US.", vvcConfiguration2Uri));
        vvcConfiguration2 = ResourceUtils.getResource(vvcConfiguration2Uri, VvcConfigurationResource.class);
        if (!vvcConfiguration2.getPoint().equals(pointUSUri)) {
            System.err.println("After updated, VVC configuration2 does not have the expected point.");
        }
        if (!vvcConfiguration2.isMutable()) {
            System.err.println("VVC configuration2 is not mutable.");
        }
        selectedVersionUri = getVersionForConceptAndVvcConfiguration(conceptUri, vvcConfiguration2Uri);
        System.out.println(MessageFormat.format("VVC CF chose version {0} for configuration2.", selectedVersionUri));
        if (versionUSUri.equals(selectedVersionUri)) {
            System.out.println("That is the expected version.");
        }
        else {
            System.err.println("That is not the expected version.");
        }
    }
    
    
    
    /**
     * Invoke the VVC mappings service query operation for a given concept URI and VVC Configuration URI, returning the
     * version URI selected by VVC CF.  The response entity, if any, is consumed before returning.
     * 
     * @param conceptUri the concept URI; must be a Concept or one of its subclasses.
     * @param vvcConfigurationUri the VVC configuration URI; must be a VVC Configuration or one of its subclasses.
     * 
     * @return the VVC version selected by VVC CF, taken from the {@code Location} header of the response; or
     * {@code null} if the response has no such header.
     * 
     * @throws ProductDefinitionException if the request to VVC CF fails for some reason.
     */
    private Uri getVersionForConceptAndVvcConfiguration(Uri conceptUri, Uri vvcConfigurationUri) throws ProductDefinitionException {
        HttpResponse response = null;
        try {
            // Get the base URI for the query operation.
            Uri mappingsServiceUri = ProductDefinitionUtils.getVvcServices().getMappingResourceService().getServersideServiceUri();
            
            // The query parameters must be URL-encoded to be included in the query string of the request URL.
            String encodedConcept = URLEncoder.encode(conceptUri.asUriString(), "UTF-8");
            // Despite its name, encodedPoint carries the configuration URI and fills the
            // configuration parameter, not a point.
            String encodedPoint = URLEncoder.encode(vvcConfigurationUri.asUriString(), "UTF-8");
            
            // Build the URL to the query operation.
            String queryUrl = MessageFormat.format(MAPPINGS_QUERY_FORMAT, mappingsServiceUri.asUriString(), encodedConcept, encodedPoint);
            
            // Call the API
            HttpGet get = new HttpGet(queryUrl);
            response = ProductDefinitionUtils.executeJfsRequest(get);
            
            // Pull the Location header out of the response
            Header locationHeader = response.getFirstHeader("Location");
            // A missing Location header yields null rather than an exception. The callers compare
            // with expected.equals(selected), so null is reported as "not the expected version".
            Uri versionUri = (locationHeader == null)
                                        ? null
                                        : new Uri(locationHeader.getValue());

            return versionUri;
        }
        catch (Throwable cause) {
            // Every failure, including the checked IOException subclasses thrown by URLEncoder and
            // the HTTP call and any runtime error, is wrapped here. This is why the method can
            // declare only ProductDefinitionException.
            throw new ProductDefinitionInternalException(cause);
        }
        finally {
            // This runs on success and on failure alike. response is still null here if the
            // failure came before the request returned.
            ProductDefinitionUtils.consumeEntity(response);
        }
    }
}
