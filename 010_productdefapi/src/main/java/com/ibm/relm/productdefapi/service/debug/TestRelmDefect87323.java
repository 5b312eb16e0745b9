package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.VvcAdminUtils;
import com.ibm.relm.productdefapi.internal.VvcConfigurationSpaceResource;
import com.ibm.relm.productdefapi.internal.VvcPointResource;
import com.ibm.team.vvc.shared.core.models.Point;

import java.io.IOException;
import java.util.Set;

/**
 * Debug test which repeatedly creates a dimension ordered above the
 * highest ordered dimension reported by VVC, adds it to the configuration
 * space and creates a point on an enumeration value of that dimension.
 */
class TestRelmDefect87323 implements DebugTest {

	/*
	 * (non-Javadoc)
	 * @see com.ibm.relm.productdefapi.service.debug.DebugTest#runTest()
	 */
	@Override
	public void runTest() throws ProductDefinitionException, IOException {
		
		// ********************************
		// 1. Get the singleton VVC configuration space
		// ********************************
		ProductDefinitionUtils.getVvcServices();
		Uri configSpaceUri = VvcAdminUtils.getVvcConfigurationSpaceUri();
	
		// repeat the creation of a dimension and point several times
		for (int i = 1; i <= 10; i++) {
			System.out.println();
			createDimensionAndPoint(configSpaceUri);
		}
	}

	private void createDimensionAndPoint(Uri configSpaceUri) throws ProductDefinitionException {
		// Name uniqueness relies on the clock advancing between calls; two calls in the same
		// millisecond give the same name.
		String dimensionName = "dim_" + Long.toString(System.currentTimeMillis());

		// *******************************
		// 2. create a dimension to use in the configuration space
		// *******************************
		
		// We need to ascertain the set of dimensions
		// currently associated with the configuration space, find
		// the highest ordered one, and create a new dimension
		// which is ordered higher
		Set<Uri> highestOrderedDimensionUris = ProductDefinitionUtils.getVvcApi().getHighestOrderDimensionUris(configSpaceUri);
		// Exactly one highest-ordered dimension is required. Zero or several aborts, and the
		// returned set is put in the message.
		if (highestOrderedDimensionUris.size() != 1) {
			throw new IllegalStateException("VvcApi.getHighestOrderDimensionUris(" + configSpaceUri +
				") returned " + highestOrderedDimensionUris.toString());
		}
		Uri highestOrderedDimensionUri = highestOrderedDimensionUris.iterator().next();
		System.out.println("Highest ordered dimension is " +  highestOrderedDimensionUri);
		
		System.out.println("Creating dimension with name " + dimensionName + "...");
		VvcDimensionResource dimension = new VvcDimensionResource(dimensionName);
		dimension.setOneGreaterThan(highestOrderedDimensionUri);
		ResourceUtils.createResource(dimension);
		System.out.println("Created dimension " + dimension.getFrontsideUriForErrorReporting());
		
		// ********************************
		// 3. Create an enumeration value on which we will create the point.
		// ********************************
		String enumerationValueName = "val_" + Long.toString(System.currentTimeMillis());
		VvcEnumerationValueResource enumerationValue = new VvcEnumerationValueResource(enumerationValueName);
		// The dimension's frontside URI is used here, after createResource has run.
		enumerationValue.setDimension(dimension.getFrontsideUri());
		System.out.println("Creating enumerationValue with name " + enumerationValueName + "...");
		ResourceUtils.createResource(enumerationValue);
		System.out.println("Created enumerationValue " + enumerationValue.getFrontsideUriForErrorReporting());
	
		// ********************************
		// 4. Add the dimension to the dimensions defined for the ConfigurationSpace.
		// ********************************
		VvcConfigurationSpaceResource configSpace = ResourceUtils.getResource(
			configSpaceUri, VvcConfigurationSpaceResource.class);
		// The config space is fetched just before this update, after the dimension and its value
		// exist.
		configSpace.addDimension(dimension.getFrontsideUri());
		ResourceUtils.updateResource(configSpace);
		System.out.println("Added dimension to config space at " + configSpaceUri);
		
		// Re-read so the printed dimensions are what the server stored, not the local copy.
		configSpace = ResourceUtils.getResource(
			configSpaceUri, VvcConfigurationSpaceResource.class);
		System.out.println("The configuration space (as read after update) has the following dimensions:");
		for (Uri dimensionUri : configSpace.getDimensionUris()) {
			System.out.println("    " + dimensionUri);
		}
		
		VvcPointResource point = new VvcPointResource(configSpaceUri);
		point.addDimensionEnumerationValue(
			dimension.getFrontsideUri(),
			enumerationValue.getFrontsideUri());
		
		System.out.println("Creating point in config space " + point.getConfigurationSpace() + "...");
		// The cast assumes getVvcObject returns a Point.
		Point vvcPoint = (Point)point.getVvcObject();
		System.out.println("point.getDimensionsAndValues()=" + vvcPoint.getDimensionsAndValues().toString());
		try {
			ResourceUtils.createResource(point);
			System.out.println("Created point " + enumerationValue.getFrontsideUriForErrorReporting());
		} catch (ProductDefinitionException e) {
			System.err.println("Creation of point failed.");
			System.err.println(e.getMessage());
			// Rethrown after logging, so runTest stops at the first failed point.
			throw e;
		}
	}
}
