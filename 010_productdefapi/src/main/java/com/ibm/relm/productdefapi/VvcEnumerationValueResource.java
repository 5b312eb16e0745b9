package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractVvcResource;
import com.ibm.relm.productdefapi.internal.Auditable;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.TrsChangeBuilder;
import com.ibm.relm.productdefapi.internal.VvcTrsChangeBuilder;
import com.ibm.team.vvc.shared.core.models.EnumerationValue;

import java.math.BigInteger;

//FIXME - Write JavaDoc
public final class VvcEnumerationValueResource extends AbstractVvcResource implements Auditable {
    
    /**
     * Set only when the title changes on a resource that already exists; cleared together with the
     * unsaved-changes flag.
     */
    private boolean renamed = false;
    /**
     * Holds a lesser value that did not exist yet when it was given, so its URI can be resolved at
     * save; the Uri overload clears it only when passed null.
     */
    private VvcEnumerationValueResource lesserEnumerationValue = null;
    
    /**
     * Create a new dimension-less VvcEnumerationValueResource.
     *
     * <p>
     * Must set a dimension before an EnumerationValue created from this constructor 
     * can be saved
     * </p>
     *
     * @throws com.ibm.relm.productdefapi.ProductDefinitionException
     *             if an error occurs while creating the delegate
     */
    public VvcEnumerationValueResource() throws ProductDefinitionException {
        // The new EnumerationValue has no dimension; setDimension must be called before it can be
        // saved.
        super(ProductDefinitionUtils.getVvcServices().getEnumerationValueResourceService(), 
            new EnumerationValue());
    }
    
    /**
     * Create a new dimension-less VvcEnumerationValueResource with a specified title.
     *
     * <p>
     * A new EnumerationValue instance must have its dimension set with {@link VvcEnumerationValueResource#setDimension(Uri)}
     * before it can be saved.
     * </p>
     *
     * @throws com.ibm.relm.productdefapi.ProductDefinitionException
     *             if an error occurs while creating the delegate
     */
    public VvcEnumerationValueResource(String title) throws ProductDefinitionException {
        this();
        setTitle(title);
    }

    /**
     * Set the title for this VvcEnumerationValueResource.
     *
     * @throws NullPointerException
     *          If 'title' is null
     * @throws IllegalArgumentException
     *          If 'title' is empty or only contains whitespace
     *
     * @param title A non-empty String
     */
    public void setTitle(String title) {
        if(title == null) {
            throw new NullPointerException("null title");
        }
        if(title.trim().isEmpty()) {
            throw new IllegalArgumentException("empty title");
        }
        title = UnicodeUtils.nfcNormalize(title);
        
        // Dirty and renamed are decided on the normalized title, but the model is written on every
        // call.
        if (!title.equals(getTitle())) {
            setUnsavedChanges(true);

            if(resourceExists()) {
                renamed = true;
            }
        }
        getEnumerationValue().setTitle(title);
    }

    /**
     * Get the title of this enum value
     *
     * @return the title, or null if not set
     */
    public String getTitle() {
        return getEnumerationValue().getTitle();
    }
    
    private EnumerationValue getEnumerationValue() {return (EnumerationValue) getVvcObject();}
    
    /**
     * Set the owning Dimension
     *
     * @param dimensionUri The Uri of the Dimension which owns this EnumerationValue
     * @throws NullPointerException if dimensionUri is null
     * @throws IllegalStateException if an existing dimension is being changed
     */
    public void setDimension(Uri dimensionUri) {
        if (dimensionUri == null){
            throw new NullPointerException("null dimensionUri");
        }
        // The dimension is write-once, and unlike the namespace prefix of a dimension, setting the
        // same Uri again also throws.
        if (getDimension() != null){
            throw new IllegalStateException("Cannot change an existing dimension");
        }
        if(!dimensionUri.equals(getDimension())){
            setUnsavedChanges(true);
        }

        getEnumerationValue().setDimension(dimensionUri.asUriString());
    }
        
    /**
     * Get the Uri of the Dimension which owns this enum value.
     *
     * @return the dimension Uri, or null if not set
     */
    public Uri getDimension () {        
        String dimension = getEnumerationValue().getDimension();
        return dimension == null
            ? null
            : new Uri(dimension);
    }
    
    /**
     * Set the Uri for the immediately lesser enum value of this enum value.
     *
     * @param oneGreaterThan The lesser enum value of this enum value.
     *                          Null is acceptable in order to unset the value.
     * @throws UnsupportedOperationException if this resource already exists
     */
    public void setOneGreaterThan(final Uri oneGreaterThan) {
        // Ordering is fixed once the resource exists; both overloads reject changes then.
        if(resourceExists()) {
            throw new UnsupportedOperationException("VVC does not currently "+
               "support changing the ordering of an existing enumeration "+
               "value resource");
        }
        
        if(oneGreaterThan == null){
            if(getOneGreaterThan() != null)
                setUnsavedChanges(true);
                
            // Clearing the Uri also drops any deferred lesser resource, so it is not applied at
            // save.
            lesserEnumerationValue = null;
        }
        else if (!oneGreaterThan.equals(getOneGreaterThan())){
            setUnsavedChanges(true);
        }
        getEnumerationValue().setOneGreaterThan(
                oneGreaterThan == null 
                        ? null
                        : oneGreaterThan.asUriString() );
    }
    
    /**
     * Set the VvcEnumerationValueResource for the immediately lesser enum value of this enum value.
     *
     * @param lesserEnumerationValue The lesser enum value of this enum value.
     */
    public void setOneGreaterThan(final VvcEnumerationValueResource lesserEnumerationValue) {

        if(resourceExists()) {
            throw new UnsupportedOperationException("VVC does not currently "+
                "support changing the ordering of an existing enumeration "+
                "value resource");
        }
        
        // A lesser value that already exists is resolved to its URI at once through the Uri
        // overload; a new one is kept for save. Passing null only clears the deferred resource and
        // leaves any stored URI in place.
        if(lesserEnumerationValue != null && lesserEnumerationValue.resourceExists()) {
            setOneGreaterThan(lesserEnumerationValue.getFrontsideUri());
        }
        else {
            //defer to save
            this.lesserEnumerationValue = lesserEnumerationValue;
        }
    }
    
    /**
     * Get the Uri for the immediately lesser enum value of this enum value.
     *
     * @return the oneGreaterThan Uri, or null if not set
     */
    public Uri getOneGreaterThan() {
        String oneGreaterThan = getEnumerationValue().getOneGreaterThan();
        return oneGreaterThan == null
            ? null
            : new Uri(oneGreaterThan);
    }

    /**
     * Get the lesser EnumerationValueResource for the immediately lesser enum value of this enum value, if it was set by calling setOneGreaterThan(Resource)
     *
     * @return the oneGreaterThan EnumerationValueResource, or null if not set by calling setOneGreaterThan(Resource)
     */
    public VvcEnumerationValueResource getLesserEnumerationValue() {
        // Non-null only when the resource overload was given a value that did not yet exist.
        return lesserEnumerationValue;
    }

    /**
     * Set the integer value of this EnumerationValue in a dimension that specializes this EnumerationValue's Dimension.
     *
     * @param timeOrder      The integer value of this EnumerationValue in the other Dimension.
     */
    public void setMaxIntValueOfNextLesserDimension(BigInteger timeOrder) {
        getEnumerationValue().setMaxIntValueOfNextLesserDimension(timeOrder);
    }
    
    /**
     * Get the integer value of this EnumerationValue in the a dimension that specializes this EnumerationValue's Dimension.
     *
     * @return timeOrder  The integer value of this EnumerationValue in the other Dimension, or null if not set
     */
    public BigInteger getMaxIntValueOfNextLesserDimension() {
        return getEnumerationValue().getMaxIntValueOfNextLesserDimension();
    }
    
    /**
     * 
     * @return true if this enum value's title has been changed since the enum value was loaded or created
     */
    public boolean isRenamed() {
        return renamed;
    }
    


    /**
     * Set the unsaved changes flag; clearing it also clears the renamed flag.
     */
    @Override public void setUnsavedChanges(boolean unsavedChanges) {
        // Super runs first; clearing the flag also resets rename tracking.
        super.setUnsavedChanges(unsavedChanges);
        if(!unsavedChanges) {
            renamed = false;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("(\"");
        builder.append(getFrontsideUriForErrorReporting()).append("\",");
        builder.append("title=\"").append(getTitle()).append("\")");
        return builder.toString();
    }

    @Override public TrsChangeBuilder getTrsChangeBuilder() {
        return new VvcTrsChangeBuilder();
    }

    @Override public boolean isTrsEnabled() {
        return true;
    }
    
    @Override public boolean isAuditEnabled() {
        return false;
    }

    @Override public Uri getResourceFrontsideUriForAuditing() throws ProductDefinitionException {
        // Only a resource that exists has a frontside URI; otherwise an IllegalStateException is
        // thrown.
        if(resourceExists()) {
            return getFrontsideUri();
        } else {
            throw new IllegalStateException(
                "EnumerationValue has not yet been created");
        }
    }

    /**
     * Returns the Uri of the owning Dimension as the RDF type.
     */
    @Override
    public Uri getRdfType() throws ProductDefinitionException {
        // The RDF type is the owning dimension's URI, so it is null until setDimension is called.
        return getDimension();
    }
}
