/*
 * Builds resource objects of one given subclass by reflection and fills their underlying model
 * from either an HTTP response body or an already parsed RDF model. Both createResource methods
 * take the same steps in the same order. They instantiate the class through its no-argument
 * constructor, record the frontside and serverside URIs, then let RdfSerializer load the
 * resource's model object. Reflection and I/O failures are rethrown as
 * ProductDefinitionInternalException.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.vvc.shared.common.rdf.RdfSerializer;
import com.ibm.team.vvc.shared.core.models.AbstractModel;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

class VvcResourceFactory
implements IResourceFactory<AbstractVvcResource> {

    private Class<? extends AbstractVvcResource> resourceClass;

    VvcResourceFactory(Class<? extends AbstractVvcResource> resourceClass){
        if ( resourceClass==null){
            throw new NullPointerException("null resourceClass");
        }
        this.resourceClass = resourceClass;
    }

    @Override
    public AbstractVvcResource createResource(Uri frontsideUri, Uri serversideUri, HttpResponse httpResponse) 
    throws ProductDefinitionException {
        try {
            // Needs an accessible no-argument constructor; VvcPointResource, for example, creates
            // its Point there, so getVvcObject below returns an empty model ready to be filled.
            AbstractVvcResource resource = resourceClass.newInstance();
            resource.setFrontsideUri(frontsideUri);
            resource.setServersideUri(serversideUri);

            AbstractModel vvcObject = resource.getVvcObject();

            // fill in the fields using the data in the entity
            HttpEntity entity = httpResponse.getEntity();
            // A missing entity or a content length of zero counts as an error. HttpCore
            // reports an unknown length as a negative value, so responses without a declared
            // length are read as usual.
            if ( entity==null || entity.getContentLength()==0) {
                // The service is looked up only to name it in the error message.
                IResourceService<?> resourceService = resource.getResourceService();
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Service "+resourceService.getServiceName()+" returned an empty entity"));
            }
            InputStream content = entity.getContent();
            // Loads into vvcObject, the model object the resource itself holds, so the returned
            // resource carries the parsed fields.
            RdfSerializer.load(vvcObject, content);
            return resource;
        } catch (IllegalAccessException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (InstantiationException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (IOException e) {
            throw new ProductDefinitionInternalException(e);
        }
    }

    /**
     * Takes the same steps as the response variant but reads from a Jena Model, so there is no
     * entity check and no IOException to catch.
     */
    public AbstractVvcResource createResource(Model model, Uri frontsideUri, Uri serversideUri)
    throws ProductDefinitionException {
        try {
            AbstractVvcResource resource = resourceClass.newInstance();
            resource.setFrontsideUri(frontsideUri);
            resource.setServersideUri(serversideUri);

            AbstractModel vvcObject = resource.getVvcObject();

            // fill in the fields using the data in the RDF model
            RdfSerializer.load(vvcObject, model);
            return resource;
        } catch (IllegalAccessException e) {
            throw new ProductDefinitionInternalException(e);
        } catch (InstantiationException e) {
            throw new ProductDefinitionInternalException(e);
        }
    }
}
