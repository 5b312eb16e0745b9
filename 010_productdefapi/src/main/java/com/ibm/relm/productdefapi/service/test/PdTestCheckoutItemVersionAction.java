package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.InternalItemResource;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper to handle 'create tentative item version'.
 */
class PdTestCheckoutItemVersionAction extends PdTestAction {
    
    PdTestCheckoutItemVersionAction() {
    }

    /**
     * Validate that the arguments to this command are internally consistent.
     * Members of pdTest can be referenced, but may not contain any value.
     * 
     * @param arguments one or more {@link Statement}s defining the parameters of the command action.
     * @throws PdTestException if anything is inconsistent.
     * @throws ModelUtils.BadStatementException if an RDF Statement is malformed.
     */
    @Override
    void validate(PdTestActionArguments arguments) throws PdTestException, ModelUtils.BadStatementException {
        // The item version argument is required here; the dimension pairs are only checked after
        // it passes.
        arguments.validateArgument(PdTestRdfConstants.ARG_ITEM_VERSION, true);
        // make sure that branch dimensions, if given, are valid serializations
        arguments.getDimensionNameValues();
    }
    
    // -----------------------------------------------------------------------
    
    /**
     * Execute the action. This action does nothing when executed.
     *
     * @param arguments settings to parameterize the execution of the action.
     * @param console stream for reporting results.
     * @throws PdTestException if a general error occurs, i.e. not an API error
     * @throws ModelUtils.BadStatementException if an argument is malformed
     */
    @Override
    void execute(PdTestActionArguments arguments, PrintStream console) throws PdTestException, ModelUtils.BadStatementException {
    }

    /**
     * Return a mapping of the dimensions to be affected by the checkout action
     * according to the given name/value map.
     * <p>
     * Dimensions and enumeration values that do not exist on the item yet are
     * represented by new, unsaved resources.
     * 
     * @param dimensionNameValues map holding (dimension name, value) data
     * @param pdApi controlling API
     * @param itemVersionResource version being checked out
     * @return dimensions and values to apply, or null if there are none
     * @throws ProductDefinitionException if any API call is unsuccessful
     */
    static Map<VvcDimensionResource, VvcEnumerationValueResource> getBranchDimensions(Map<String, String> dimensionNameValues, ProductDefinitionApi pdApi, ItemVersionResource itemVersionResource) throws ProductDefinitionException {
        // A new cache is created for each call, so resources looked up for one checkout are not
        // shared with another call.
        ResourceCache cache = new ResourceCache();
        
        Uri itemUri = itemVersionResource.getItemUri();
        InternalItemResource itemResource = cache.getItemResource(itemUri);
        // Keyed by dimension resource, so each dimension holds one enumeration value.
        Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions = new HashMap<VvcDimensionResource, VvcEnumerationValueResource>();
        for(Map.Entry<String, String> nameValuePair : dimensionNameValues.entrySet()) {
            VvcDimensionResource dimension;

            // find out if dimension exists in the Item
            String name = nameValuePair.getKey();
            // Start from a new, unsaved dimension titled with the name. It is replaced only if a
            // local dimension of the item has exactly that title, and the first such dimension
            // wins.
            dimension = new VvcDimensionResource(name);
            for(Uri dimensionUri : itemResource.getLocalDimensionUris()) {
                VvcDimensionResource existingDimension = (VvcDimensionResource) cache.getResource(dimensionUri);
                if(name.equals(existingDimension.getTitle())) {
                    dimension = existingDimension;
                    break;
                }
            }
            
            // does the enumeration value exist for that dimension?
            String value = nameValuePair.getValue();
            // Likewise, a new, unsaved value is kept unless the existing dimension already has a
            // value with the same title.
            VvcEnumerationValueResource enumerationValue = new VvcEnumerationValueResource(value);
            // A new dimension has no stored enumeration values, so the lookup is skipped and the
            // value stays new.
            if(dimension.resourceExists()) {
                Uri dimensionUri = dimension.getFrontsideUri();
                // The cached map is keyed by the dimension's frontside URI.
                Set<Uri> candidates = itemResource.getCachedEnumerationValueUrisForDimensionUris().get(dimensionUri);
                for(Uri candidateUri : candidates) {
                    VvcEnumerationValueResource candidate = (VvcEnumerationValueResource) cache.getResource(candidateUri);
                    if(value.equals(candidate.getTitle())) {
                        enumerationValue = candidate;
                        break;
                    }
                }
            }
            // record the dimension and its value
            branchDimensions.put(dimension, enumerationValue);
        }
        // An empty input map gives null rather than an empty map, so callers must test for null.
        return branchDimensions.isEmpty() ? null : branchDimensions;
    }

}
