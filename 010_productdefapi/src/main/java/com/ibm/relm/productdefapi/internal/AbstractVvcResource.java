package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;
import com.ibm.team.vvc.shared.core.models.AbstractModel;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Superclass for all types of VVC resources. This class provides useful common definitions.
 * 
 * <strong>This class is not API and is subject to change in any way or disappear without notice.</strong>
 */
@SuppressWarnings("nls")
public class AbstractVvcResource extends AbstractResource
{
    private final AbstractModel vvcObject;
    /**
     * Set to false after a successful create or update; subclasses set it to true when they change
     * the VVC object.
     */
    private       boolean       unsavedChanges  = false;
    
    
    
    
    protected AbstractVvcResource(IResourceService<AbstractVvcResource> resourceService, AbstractModel vvcObject)
    {
        super(resourceService);
        // This object is final. setFrontsideUri() and cloneResource() change its contents, never
        // the reference.
        this.vvcObject = vvcObject;
    }
    
    
    
    /**
     * Indicates whether there are unsaved changes made to the VVC object in memory or not.
     * 
     * @return    true, if there are unsaved changes
     */
    public boolean hasUnsavedChanges()
    {
        return unsavedChanges;
    }
    
    
    
    /**
     * Specifies the value for the {@link #hasUnsavedChanges()} value.
     * 
     * @param unsavedChanges    the new value for {@link #hasUnsavedChanges()}
     */
    protected void setUnsavedChanges(boolean unsavedChanges)
    {
        this.unsavedChanges = unsavedChanges;
    }
    
       
    
    /**
     * Returns the VVC object holding the state of this resource.
     * 
     * @return   the VVC object of this resource
     */
    public AbstractModel getVvcObject()
    {
        return vvcObject;
    }
    
    
    
    /**
     * Generates a Jena model representing the resource state of this tracked resource.
     * 
     * @return   a model providing the tracked resource's state
     */
    public Model getModel()
    {
        // Each call serializes the VVC object again, so the model reflects its state at the time
        // of the call.
        Model model = RdfSerializer.serialize(vvcObject);
        Map<String, String> namespacesMap = ProductDefinitionProperties.getNamespacesMap();
        // The prefixes only shorten the names in the serialized output; they come from the shared
        // namespaces map.
        model.setNsPrefix("rdf", namespacesMap.get("rdf"));
        model.setNsPrefix("dcterms", namespacesMap.get("dcterms"));
        model.setNsPrefix("vvc", namespacesMap.get("vvc"));
        model.setNsPrefix("ootb", namespacesMap.get("ootb"));
    	return model;
    }



    @Override
    HttpEntity getHttpEntity() throws ProductDefinitionException
    {
        return toHttpEntity(getModel());
    }
    
    
    
    private HttpEntity toHttpEntity(Model model) throws ProductDefinitionException
    {
        // Set up the RDF output stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // Get the RDF/XML writer and set the allowBadURIs property on it, so that
        // URIs it would otherwise reject are still written.
        RDFWriter writer = model.getWriter("RDF/XML");
        writer.setProperty("allowBadURIs", Boolean.TRUE);
        writer.write(model, baos, "");
        
        // Set up the RDF output as a byte array HTTP service entity.
        ByteArrayEntity entity = new ByteArrayEntity(baos.toByteArray());
        // The content type matches the "RDF/XML" writer chosen above.
        entity.setContentType("application/rdf+xml");
        return entity;
    }
    
    
    
    @Override
    protected void snapshotState(Object snapshotKey)
    {
        // All three snapshot operations always throw, so VVC resources cannot take part in any
        // flow that snapshots and restores state.
        String message = "State snapshots are not support for VVC resources";
        throw new UnsupportedOperationException(message);
    }
    
    
    
    @Override
    protected void restoreStateFromSnapshot(Object snapshotKey)
    {
        String message = "State snapshots are not support for VVC resources";
        throw new UnsupportedOperationException(message);
        
    }
    
    
    
    @Override
    protected void removeSnapshotState(Object snapshotKey)
    {
        String message = "State snapshots are not support for VVC resources";
        throw new UnsupportedOperationException(message);
    }
    
    
    
    /**
     * {@inheritDoc}
     * <p>
     * This method sets the unsaved changes flag to false.
     */
    @Override
    protected void processSuccessfulCreate()
    {
        // A create the server accepted means memory and server agree again.
        setUnsavedChanges(false);
    }



    /**
     * {@inheritDoc}
     * <p>
     * This method sets the unsaved changes flag to false.
     */
    @Override
    protected void processSuccessfulUpdate()
    {
        setUnsavedChanges(false);
    }    
    
    
    
    @Override
    void setFrontsideUri(Uri frontsideUri)
    {
        // The superclass value is stored first, then the VVC object's URI is kept equal to it. A
        // null frontsideUri fails on the second line.
        super.setFrontsideUri(frontsideUri);
        vvcObject.setUri(frontsideUri.asUriString());
    }
    
    
    
    /**
     * Returns a brief description of this object. The description includes this object's frontside URI,
     * if it exists.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("(\"");
        builder.append(getFrontsideUriForErrorReporting()).append("\")");
        return builder.toString();
    }
    
    
    
    protected static String getGuid(Uri frontsideUri) throws ProductDefinitionException
    {
        // The GUID is the repository GUID, followed by a ':' and the last two
        // path segments of the frontside resource URI (without fragment).
        
        String uri = frontsideUri.withoutFragment().asUriString();
        // split() drops trailing empty strings, so a URI ending in '/' still yields its last two
        // real segments.
        String[] result = uri.split("\\/");
                
        StringBuilder builder = new StringBuilder();
        // There must be at least two segments. For example ".../items/abc#x" becomes "items/abc",
        // and then "<repositoryGuid>:items/abc".
        builder.append(result[result.length - 2]).append('/');
        builder.append(result[result.length - 1]);
        uri = builder.toString();
        
        // Prefix with the repository GUID
        builder.setLength(0);
        builder.append(CounterResource.getRepositoryGuid()).append(':').append(uri);
        uri = builder.toString();
        
        return uri;
    }
 
    
    
    /**
     * Subclasses that return true here are expected to add audit entries through the addToAudit
     * methods.
     */
    public boolean isAuditEnabled()
    {
        // Auditing is disabled unless a subclass enables it.
        return false;
    }
    
    
    
    public boolean isModelComparisonEnabled()
    {
        // Model comparison is disabled unless a subclass enables it.
        return false;
    }
    
    
    
    /**
     * Adds a 'changed' statement for the resource into the parent TRS change resource to indicate its
     * creation, if required. By default this does nothing.
     * 
     * @param trsChangeResource   the TRS change resource in which to add the 'changed' statement
     */
    public void addToAuditForCreate(TrsChangeResource trsChangeResource)
    {
    }
    
    
    
    /**
     * Adds a 'changed' statement for the resource into the parent TRS change resource to indicate its
     * modification, if required. By default this does nothing.
     * 
     * @param trsChangeResource   the TRS change resource in which to add the 'changed' statement
     */
    public void addToAuditForModify(TrsChangeResource trsChangeResource)
    {
    }
    
    
    
    /**
     * Adds a 'changed' statement for the resource into the parent TRS change resource to indicate its
     * deletion, if required. By default this does nothing.
     * 
     * @param trsChangeResource   the TRS change resource in which to add the 'changed' statement
     */
    public void addToAuditForDelete(TrsChangeResource trsChangeResource)
    {
    }
    
    
    
    /**
     * @return    a deep-clone of this resource instance, including the local state
     * 
     * @throws ProductDefinitionException for an unexpected resource exception
     */
    @Override
    public AbstractVvcResource cloneResource() throws ProductDefinitionException
    {
        // The clone's VVC object is reloaded from this resource's serialized model, so its state
        // comes across through RDF and not as shared fields.
        AbstractVvcResource resource = (AbstractVvcResource) super.cloneResource();
        RdfSerializer.load(resource.vvcObject, getModel());
        return resource;
    }

}
