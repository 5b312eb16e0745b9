/*
 * Creates five configuration spaces one after another through ResourceUtils, printing the URI of
 * each success or logging each failure.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.VvcConfigurationSpaceResource;

import java.io.IOException;

/**
 * <p>
 * This class creates several <code>vvc:ConfigurationSpace</code> resources
 * in a row, reporting each created URI or failure.
 * </p>
 */
public class VvcMultipleConfigSpaceTest implements DebugTest {
  
  @Override
  public void runTest() throws ProductDefinitionException, IOException {
    for (int i = 1; i <= 5; i++) {
      // Each pass builds a fresh resource with the same title, so five separate spaces are
      // requested.
      VvcConfigurationSpaceResource configSpace = new VvcConfigurationSpaceResource("VvcMultipleConfigSpaceTest");
      
      //////////////////////////////////////////////////////////
      // Create a new configuration space.
      //////////////////////////////////////////////////////////
      try {
        System.out.println("Attempting to create a vvc:ConfigurationSpace...");
        ResourceUtils.createResource(configSpace);
        System.out.println("vvc:ConfigurationSpace created with URI " + configSpace.getFrontsideUri());
      }
      catch (ProductDefinitionException pde) {
        System.err.println("Create failed");
        pde.log();
      }
    }
  }
    
}
