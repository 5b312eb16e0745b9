package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractVvcResource;
import com.ibm.relm.productdefapi.internal.Auditable;
import com.ibm.relm.productdefapi.internal.DimensionScopeResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.TrsChangeBuilder;
import com.ibm.relm.productdefapi.internal.VvcTrsChangeBuilder;
import com.ibm.team.vvc.shared.core.models.Dimension;

import java.text.MessageFormat;

//FIXME - Write JavaDoc
public final class VvcDimensionResource extends AbstractVvcResource implements Auditable {
    /**
     * Namespace prefix used for shared dimensions.
     */
    static final String SCOPE_SHARED = "shared";
    
    /**
     * Set only when the title changes on a resource that already exists, so the first title of a
     * new dimension never counts as a rename; cleared whenever the unsaved-changes flag is
     * cleared.
     */
    private boolean renamed = false;
    
    /**
     * Create a new non-shared VvcDimensionResource.
     *
     * @throws com.ibm.relm.productdefapi.ProductDefinitionException
     *             if an error occurs while creating the delegate
     */
    public VvcDimensionResource() throws ProductDefinitionException {
        // A fresh Dimension has no namespace prefix, so a new instance is non-shared until
        // setShared is called.
        super(ProductDefinitionUtils.getVvcServices().getDimensionResourceService(), 
            new Dimension());
    }
    
    /**
     * Create a new non-shared VvcDimensionResource with a specified title.
     *
     * @throws com.ibm.relm.productdefapi.ProductDefinitionException
     *             if an error occurs while creating the delegate
     */
    public VvcDimensionResource(String title) throws ProductDefinitionException {
        // this() must run first so the delegate exists before setTitle reads and writes through
        // getDimension(); the null and blank checks of setTitle apply here too.
        this();
        setTitle(title);
    }
    
    /**
     * Every constructor passes a Dimension to the superclass, which is what makes this cast hold.
     */
    private Dimension getDimension() {
        return (Dimension) getVvcObject();
    }

    /**
     * Get the displayname for this dimension for suitable display to casual product definition API consumers.
     *
     * Note that the produced displayname is not suitable for users of the product 
     * definition client
     *
     * @return the displayname for this dimension
     */
    public String getDisplayname() {
        return getDisplayname(getTitle(), isShared());
    }

    /**
     * Get the displayname for the dimension with the specified title and scope
     * for suitable display to casual product definition API consumers.
     *
     * Note that the produced displayname is not suitable for users of the product 
     * definition client.
     *
     * @return the displayname for the dimension with the specified name and scope
     */
    public static String getDisplayname(String title, boolean isShared) {
        // The title is the only format argument, so the pattern can refer to it only as {0}; an
        // unset title is formatted as the text "null".
        String propertyKey = isShared 
            ? "dimension.shared.displayname" 
            : "dimension.local.displayname";
        String format = ProductDefinitionProperties.getInstance().getProperty(propertyKey);
        return MessageFormat.format(format, title);
    }

    /**
     * Get the displayname of a new dimension with the specified name and scope
     * that is suitable for display to users of the product definition application.
     *
     * @return the displayname
     */
    public static String getDisplaynameForClient(String title, boolean isShared) {
        String propertyKey = isShared 
            ? "dimension.shared.displayname.translatable" 
            : "dimension.local.displayname.translatable";
        // Unlike getDisplayname, this reads the translatable key in the client's locale rather
        // than through the shared properties instance.
        String format = ProductDefinitionProperties.getPropertyForClientLocale(propertyKey);
        return MessageFormat.format(format, title);
    }

    /**
     * Set the title for this VvcDimensionResource.
     *
     * @throws NullPointerException
     *          If 'title' is null
     * @throws IllegalArgumentException
     *          If 'title' is empty or only contains whitespace
     *
     * @param title A non-empty String
     */
    public void setTitle(String title) {
        if (title == null) {
            throw new NullPointerException("null title");
        }
        // Only blank titles are rejected; leading and trailing whitespace is kept in the stored
        // title.
        if(title.trim().isEmpty()) {
            throw new IllegalArgumentException("empty title");
        }
        // Normalize before comparing, so "e" followed by a combining acute accent equals a stored
        // precomposed "é" and is neither marked dirty nor a rename.
        title = UnicodeUtils.nfcNormalize(title);
        
        if (!title.equals(getTitle())) {
            setUnsavedChanges(true);
        }
        
        // The model is written only on a real change, so setting the same title again never sets
        // renamed.
        if(!title.equals(getTitle())) {
            getDimension().setTitle(title);

            // A title given before the first save is not a rename.
            if(resourceExists()) {
                renamed = true;
            }
        }        
    }        

    /**
     * Get the title of this dimension
     *
     * @return the title, or null if not set
     */
    public String getTitle() {
        return getDimension().getTitle();
    }
    
    /**
     * Set the description
     *
     * @param description The description for this resource
     * 
     * @throws NullPointerException if a null description is supplied
     */
    public void setDescription(String description) {
        if (description == null) {
            throw new NullPointerException("null description");
        }
        // Unlike the title, an empty or blank description is accepted, and the model is written
        // even when the value is unchanged.
        description = UnicodeUtils.nfcNormalize(description);
        
        if (!description.equals(getDescription())) {
            setUnsavedChanges(true);
        }
        getDimension().setDescription(description);
    }
    
    /**
     * Get the description
     *
     * @return The description, or null if unset
     */
    public String getDescription() {
        return getDimension().getDescription();
    }
    
    /**
     * Set the Uri for the immediately lesser dimension of this dimension.
     *
     * @param oneGreaterThan       The lesser dimension of this dimension.
     *                          Null is acceptable in order to unset the value.                        
     */
    public void setOneGreaterThan(Uri oneGreaterThan) {
        // Null is handled apart because equals cannot be called on it; clearing a value that is
        // already unset does not mark the resource dirty.
        if(oneGreaterThan == null){
            if(getOneGreaterThan() != null){
                setUnsavedChanges(true);
            }
        }
        else if (!oneGreaterThan.equals(getOneGreaterThan())){
            setUnsavedChanges(true);
        }
        
        getDimension().setOneGreaterThan(
            oneGreaterThan == null 
                ? null
                : oneGreaterThan.asUriString() );
    }
    
    /**
     * Get the Uri for the immediately lesser dimension of this dimension.
     *
     * @return the oneGreaterThan value, or null if not set
     */
    public Uri getOneGreaterThan() {
        String oneGreaterThan = getDimension().getOneGreaterThan();
        // A new Uri is built on every call, so compare results with equals, not ==.
        return oneGreaterThan == null
            ? null
            : new Uri(oneGreaterThan);
    }
    
    /**
     * Get the namespace prefix specified for this dimension.
     *
     * @return the namespace prefix, or null if not set
     */
    public String getNamespacePrefix() {
        return getDimension().getNamespacePrefix();
    }
    
    /**
     * Set the namespace prefix specified for this dimension.
     *
     * @param namespacePrefix the namespace prefix
     * 
     * @throws IllegalStateException if the prefix has been previously set
     */
    public void setNamespacePrefix(String namespacePrefix) {
        // The prefix is write-once: a second call with an equal value returns quietly, any other
        // value throws and leaves the stored prefix as it is.
        String existingNamespacePrefix = getDimension().getNamespacePrefix();
        if (existingNamespacePrefix != null) {
            // setting the same prefix again is allowed
            if (existingNamespacePrefix.equals(namespacePrefix)) {
                return;
            }
            
            throw new IllegalStateException(
                "namespace prefix is already set and cannot be changed");
        }
        
        getDimension().setNamespacePrefix(namespacePrefix);
    }
    
    /**
     * Get the namespace URI specified for this dimension.
     *
     * @return the namespace URI, or null if not set
     */
    public Uri getNamespaceUri() {
        String uri = getDimension().getNamespaceUri();
        return uri == null
            ? null
            : new Uri(uri);
    }
    
    /**
     * Set the namespace URI specified for this dimension.
     *
     * @param uri the namespace URI, or null to unset
     */
    public void setNamespaceUri(Uri uri) {
        getDimension().setNamespaceUri(
            uri == null
                ? null
                : uri.asUriString());
    }
    
    /**
     * Check if this dimension is a shared dimension.
     *
     * @return true if it is, false if it isn't
     */
    public boolean isShared() {
        String prefix = getNamespacePrefix();
        // Only an exact, case-sensitive match of SCOPE_SHARED makes the dimension shared.
        if ((prefix != null) && (prefix.equals(SCOPE_SHARED))) {
            return true;
        }
        
        return false;
    }

    /**
     * The prefix is set before the URI, so on a dimension that already has another prefix the
     * exception is thrown before the namespace URI is touched; calling this twice is allowed
     * because the same prefix is accepted again.
     */
    public void setShared() throws ProductDefinitionException {
        setNamespacePrefix("shared");
        setNamespaceUri(DimensionScopeResource.getSharedDimensionScopeUri());
    }
    
    /**
     * Determine if this dimension was renamed with setTitle since
     * it was loaded or created.
     */
    public boolean isRenamed() {
        return renamed;
    }

    /**
     * Get the VvcDimensionKey.
     */
    public VvcDimensionKey getDimensionKey() {
        // The key is built from the current title and prefix on each call, so a rename or a new
        // prefix yields a different key.
        return new VvcDimensionKey(getTitle(),getNamespacePrefix());
    }

    /**
     * Set the unsaved changes flag; clearing it also clears the renamed flag.
     */
    @Override public void setUnsavedChanges(boolean unsavedChanges) {
        // Super runs first; clearing the flag also resets rename tracking, while setting it leaves
        // renamed as it is.
        super.setUnsavedChanges(unsavedChanges);
if(!unsavedChanges) {
    renamed = false;
}
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces, for example, VvcDimensionResource("<frontside uri>",title="Release").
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
    
    /**
     * Dimensions emit TRS changes but are not audited.
     */
    @Override public boolean isAuditEnabled() {
        return false;
    }


    @Override
    public Uri getResourceFrontsideUriForAuditing() throws ProductDefinitionException {
        // Only a resource that exists has a frontside URI to report; otherwise an
        // IllegalStateException is thrown.
        if(resourceExists()) {
            return getFrontsideUri();
        } else {
            throw new IllegalStateException(
                "EnumerationValue has not yet been created");
        }
    }

    @Override
    public Uri getRdfType() throws ProductDefinitionException {
        // Every dimension reports the same fixed RDF type, whereas an enumeration value uses its
        // owning dimension's URI.
        return RdfConstants.VVC_RDF_TYPE_DIMENSION;
    }    
}
