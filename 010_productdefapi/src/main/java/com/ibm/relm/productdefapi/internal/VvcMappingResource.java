package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.vvc.shared.core.models.Mapping;

/**
 * Mapping Resource - part of the internal interface. This class allows a user of the internal interface to access the
 * attributes of a Versionable mapping while being decoupled from the underlying implementation.
 */
public class VvcMappingResource
extends AbstractVvcResource {

    /**
     * Sentinel version value; a mapping whose version equals this URI is treated as a skip mapping
     * rather than a link to a real version.
     */
    private final static Uri SKIP_VERSION = new Uri("skip://next.mapping");
    
    public VvcMappingResource() throws ProductDefinitionException {
        super(ProductDefinitionUtils.getVvcServices().getMappingResourceService(), new Mapping() );
    }

    private Mapping getMapping() {
        return (Mapping) getVvcObject();
    }
    
    public void setConcept(Uri conceptUri) {
        if ( conceptUri==null){
            throw new NullPointerException("null conceptUri");
        }
        // Only a real change marks the resource unsaved, but the value is written either way.
        // While no concept is set, getConcept returns null, so any concept counts as a change.
        if ( ! conceptUri.equals(getConcept())) {
            setUnsavedChanges(true);
        }
        getMapping().setConcept(conceptUri.asUriString());
    }

    public Uri getConcept() {
        String concept = getMapping().getConcept();
        return concept==null ? null : new Uri(concept);
    }

    public void setVersion(Uri versionUri) {
        if ( versionUri==null){
            throw new NullPointerException("null versionUri");
        }
        if ( ! versionUri.equals(getVersion())){
            setUnsavedChanges(true);
        }
        getMapping().setVersion(versionUri.asUriString());
    }    

    /**
     * Skip mappings are enabled first. If that throws, the version is left as it was.
     */
    public void setSkipPreviousMapping() throws ProductDefinitionException {
        VvcAdminUtils.enableSkipMappingsIfNotSet();
        setVersion(SKIP_VERSION);
    }
    
    public Uri getVersion() {
        String version = getMapping().getVersion();
        return version==null ? null : new Uri(version);
    }

    /**
     * Return true if this indicates that the concept is not previously mapped to the configuration space
     * @return true if this indicates that the concept is not previously mapped to the configuration space
     */
    public boolean isSkipMapping() {
        return SKIP_VERSION.equals(getVersion());
    }
    
    public void setPoint(Uri pointUri) {
        if ( pointUri==null){
            throw new NullPointerException("null pointUri");
        }
        if ( ! pointUri.equals(getPoint())){
            setUnsavedChanges(true);
        }
        getMapping().setPoint(pointUri.asUriString());
    }    

    public Uri getPoint() {
        String point = getMapping().getPoint();
        return point==null ? null : new Uri(point);
    }

    /**
     * Lets callers test a bare version URI for the skip sentinel without having a mapping
     * resource.
     */
    static boolean isSkipVersion(Uri versionUri) {
        return SKIP_VERSION.equals(versionUri);
    }

}
