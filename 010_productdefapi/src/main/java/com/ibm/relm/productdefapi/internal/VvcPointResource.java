/*
 * Wraps a Point model object so callers can read and edit its configuration space and dimension
 * values as Uri-typed data, flagging unsaved changes on the base class when an edit may alter it.
 * The no-argument constructor obtains the point resource service and a fresh Point from the base
 * class, and every accessor then reaches that same Point through getPoint.
 * getDimensionEnumerationValues converts the Point's stored values into Uri, BigInteger or String
 * form. setDimensionEnumerationValues accepts that form back, clearing all existing dimensions
 * before adding the supplied ones.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.vvc.shared.core.models.Point;

import java.math.BigInteger;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Point Resource - part of the internal interface. This class allows a user of the internal interface to access the
 * attributes of a Versionable point while being decoupled from the underlying implementation.
 */
public class VvcPointResource
extends AbstractVvcResource {

    public VvcPointResource() throws ProductDefinitionException {
        super(ProductDefinitionUtils.getVvcServices().getPointResourceService(), new Point() );
    }
    
    /**
     * Runs the no-argument constructor first so the Point exists before the configuration space is
     * written into it; a null configSpaceUri makes the setter throw NullPointerException.
     */
    public VvcPointResource(Uri configSpaceUri) throws ProductDefinitionException {
        this();
        setConfigurationSpace(configSpaceUri);
    }    
    
    private Point getPoint() {
        return (Point) getVvcObject();
    }
    
    public void setConfigurationSpace(Uri configSpaceUri) {
        if ( configSpaceUri==null){
            throw new NullPointerException("null configSpaceUri");
        }
        // Compares with the current value before overwriting, so assigning the same space again
        // does not flag unsaved changes.
        if ( ! configSpaceUri.equals(getConfigurationSpace()) ){
            setUnsavedChanges(true);
        }
        getPoint().setConfigurationSpace(configSpaceUri.asUriString());
    }    

    public Uri getConfigurationSpace() {
        String configSpace = getPoint().getConfigurationSpace();
        return configSpace==null ? null : new Uri(getPoint().getConfigurationSpace());
    }

    /**
     * Unlike the setters, this flags unsaved changes unconditionally, even when the same pair was
     * already present.
     */
    public void addDimensionEnumerationValue(Uri dimensionUri, Uri enumerationValueUri) {
        getPoint().addDimensionValue(dimensionUri.asUriString(), enumerationValueUri.asUriString());
        setUnsavedChanges(true);
    }

    public Map<Uri, Object> getDimensionEnumerationValues() {
        Map<Uri, Object> dimensionEnumerationValues = new HashMap<Uri, Object>();

        Map<String, Object> dimensionValues = getPoint().getDimensionsAndValues();
        for (Map.Entry<String, Object> entry : dimensionValues.entrySet()) {
            // Normalises each stored value: a java.net.URI becomes the API's Uri, a BigInteger is
            // kept, and anything else becomes its toString form, so a stored Long 5 comes back as
            // the String "5".
            Object value = entry.getValue();
            if ( value instanceof URI ) {
                value = new Uri( ((URI)value).toString() );
            } else if ( value instanceof BigInteger ) {
                // leave it be
            } else {
                value = value.toString();
            }
            dimensionEnumerationValues.put( new Uri( entry.getKey()), value );
        }
        return dimensionEnumerationValues;
    }

    public void setDimensionEnumerationValues(Map<Uri, Object> dimensionEnumerationValues) {
        if ( dimensionEnumerationValues == null ) {
            throw new NullPointerException("null dimensionEnumerationValues");
        }

        // The comparison uses the normalised form from the getter, so passing Long 5 where the
        // Point holds 5 still counts as a difference, because the getter returns the String "5".
        if (!dimensionEnumerationValues.equals(getDimensionEnumerationValues()) ) {
            setUnsavedChanges(true);
        }

        // Copies the key set before removing, so the loop does not walk a collection that the
        // removals change; every existing dimension is cleared, and any dimension missing from the
        // argument is dropped.
        Set<String> existingDimensionRefs = new HashSet<String>(getPoint().getDimensionsAndValues().keySet());
        for ( String dimensionRef : existingDimensionRefs ) {
            getPoint().remove(dimensionRef);
        }

        for ( Map.Entry<Uri, Object> entry : dimensionEnumerationValues.entrySet() ) {
            String dimension = entry.getKey().asUriString();

            Object value = entry.getValue();
            // Dispatches on the value type to the matching addDimensionValue overload; a String
            // must parse as a long, so "7" is stored as 7L while "abc" throws
            // NumberFormatException after the old dimensions are already gone.
            if ( value instanceof Uri ) {
                getPoint().addDimensionValue(dimension, ((Uri) value).asUriString());
            } else if ( value instanceof BigInteger ) {
                getPoint().addDimensionValue( dimension, (BigInteger) value );
            } else if ( value instanceof Integer ) {
                getPoint().addDimensionValue( dimension, (Integer) value );
            } else if ( value instanceof Long ) {
                getPoint().addDimensionValue( dimension, (Long) value );
            } else if ( value instanceof String ) {
                getPoint().addDimensionValue( dimension, Long.valueOf((String) value) );
            } else {
                // Any other type, including a null value, ends here; entries reached earlier in
                // iteration order have already been added.
                throw new IllegalArgumentException( "enumeration value is not a Uri, BigInteger, Integer, or Long" );
            }
        }
    }

    public void setDimensionEnumerationValueUris(Map<Uri, Uri> dimensionEnumerationValueUris) {
        if ( dimensionEnumerationValueUris == null ) {
            throw new NullPointerException("null dimensionEnumerationValueUris");
        }

        // Copies into a Map<Uri, Object> because generics do not let the Uri-valued map be passed
        // directly; every value then takes the Uri branch.
        Map<Uri, Object> dimensionEnumerationValues = new HashMap<Uri, Object>(dimensionEnumerationValueUris);

        setDimensionEnumerationValues(dimensionEnumerationValues);


    }

    public void addDimensionValue(String dimension, String enumeration) {
        getPoint().addDimensionValue(dimension, enumeration);
    }

}
