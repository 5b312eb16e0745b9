package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Wraps one or more PdErrors,
 * and produces messages in a variety of formats for presentation to internal support.
 *
 */
public abstract class ProductDefinitionException extends Exception {

    /**
     * The constructors never leave this list empty. Entry 0 is either a for-user error or the
     * INTERNAL_ERROR_FOR_USER entry they prepend.
     */
    private final List<PdError> errors = new ArrayList<PdError>();

    /**
     * A null error fails with NullPointerException on the isForUser call.
     */
    public ProductDefinitionException(PdError error) {
        if (!error.isForUser()) {
            errors.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_USER));
        }

        errors.add(error);
    }

    /**
     * Only entry 0 is checked. For example, [internalA, userB] becomes [INTERNAL_ERROR_FOR_USER,
     * internalA, userB]. The caller's collection is copied, so later changes to it are not seen
     * here.
     */
    public ProductDefinitionException(Collection<PdError> errors) {
        if (errors.isEmpty()) {
            throw new IllegalArgumentException("empty errors");
        }

        this.errors.addAll(errors);

        if (!this.errors.get(0).isForUser()) {
            this.errors.add(0, new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_USER));
        }
    }
    
    /**
     * Appends with no for-user check. Entry 0, and so getFirstError, is unchanged.
     */
    public void addError(PdError exception) {
    	errors.add(exception);
    }
    
    public void addErrors(ProductDefinitionException exceptions) {
    	errors.addAll(exceptions.getErrors());
    }
    
    public void addErrors(Collection<PdError> exceptions) {
    	errors.addAll(exceptions);
    }
    
    /**
     * Gets all of the errors in this exception.
     * Will contain at least one error
     * 
     * @return list of PdErrors
     */
    public List<PdError> getErrors() {
        // A read-only view of the live list, so errors added later through addError or addErrors
        // show up in it.
        return Collections.unmodifiableList(errors);
    }

    /**
     * Unlike getErrors, this is a snapshot. Errors added afterwards are not reflected.
     */
    public List<PdError> getInternalErrors() {
        List<PdError> pdErrors = new ArrayList<PdError>();
        for (PdError e : errors) {
            if (!e.isForUser()) {
                pdErrors.add(e);
            }
        }

        return Collections.unmodifiableList(pdErrors);
    }

    /**
     * Returns null when every error is for the user. handleError then falls back to 400.
     */
    public StatusLine getStatusLineForFirstInternalError() {
        PdError error = getFirstInternalError();
        return error == null ? null : error.getStatusLine();
    }

    /**
     * One line per error, each ending in a newline. It uses the logging text, so internal details
     * appear here too.
     */
    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (PdError error : errors) {
            sb.append(error.getMessageForLogging()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Gets the error definition of the first error in this
     * exception.
     * 
     * @return the first ErrorDefinition
     */
    public ErrorDefinition getFirstErrorDefinition() {
        // Returns null on an empty list where getFirstError throws. The constructors never leave
        // it empty.
        if (errors.isEmpty()) {
            return null;
        }
        return errors.get(0).getErrorDefinition();
    }
    
    public PdError getFirstInternalError() {
        for (PdError e : errors) {
            if (!e.isForUser()) {
                return e;
            }
        }
        return null;
    }
    
    public PdError getFirstError() {
        if (errors.isEmpty()) {
            throw new IllegalStateException("ProductDefinitionException has no errors");
        }

        return errors.get(0);
    }

    public ErrorDefinition getFirstInternalErrorDefinition() {
        PdError error = getFirstInternalError();
        return error == null ? null : error.getErrorDefinition();
    }

    public void log() {
        for (PdError e : errors) {
            e.log();
        }
    }

    /**
     * Handle this exception from a backend operation by populating the provided HttpResponse
     * with details to be seen by the frontend and end users.
     * 
     * @param response HttpResponse to populate
     * @throws IOException if there's an error generating a response entity.
     */
    public void handleError(HttpResponse response, String jsonpCallback) throws IOException {
        // Log here so that every exposed failure has a log entry.
        log();
        // The entity is built from every error, user and internal, before the status is chosen.
        RdfJsonEntity entity = new RdfJsonEntity(getErrorModel(), "", jsonpCallback, null);
        response.setEntity(entity);

        StatusLine statusLine = getStatusLineForFirstInternalError();
        if (statusLine != null) {
            response.setStatusLine(statusLine);
        } else {
            // No internal error status line: 400 - client request cannot be fulfilled.
            response.setStatusCode(400);
        }
    }

    /**
     * Returns RDF/JSON model representing this exception,
     * suitable for returning to frontside clients.
     * 
     * @return a Model representing this exception
     */
    Model getErrorModel() {
        // Each error gets its own blank-node subject. The subjects are then linked in list order
        // from the empty URI through PD_EXT_ERRORS.
        com.hp.hpl.jena.rdf.model.Model model = ModelFactory.createDefaultModel();
        model.setNsPrefixes(ProductDefinitionProperties.getNamespacesMap());
        List<RDFNode> subjectsForErrors = new ArrayList<RDFNode>();
        for (PdError error : errors) {
            Resource pdErrorResource = model.createResource(AnonId.create());
            error.addToErrorModel(model, pdErrorResource);
            subjectsForErrors.add(pdErrorResource);
        }
        try {
            // If linking fails, the model is still returned with the error nodes but without the
            // list that ties them to the root.
            ModelUtils.appendListOfObjects(model, Uri.EMPTY.asResource(), RdfConstants.PD_EXT_ERRORS.asProperty(), subjectsForErrors);
        } catch (ModelUtils.BadStatementException e) {
            // Log an error, but do not attempt to give this exception
            // more details to return to the user.
            new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                        "Could not add subjectsForErrors to error model: " + e.getMessage())
            .log();
        }
        return model;
    }

}
