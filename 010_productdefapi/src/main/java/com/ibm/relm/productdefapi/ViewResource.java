package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.InternalViewResource;

/**
 * Wrapper of the relm:View resource instance type
 */
public final class ViewResource extends InternalViewResource {
    /**
     * Creates a new instance. Add relevant attribute values before calling
     * {@link ProductDefinitionService#createResource(AbstractPdRdfResource)}, e.g. setting the
     * title string.
     */
    public ViewResource() {
        super();
    }

    /**
     * Creates a new instance of the given view type, with the created date and creator set.
     * 
     * @param viewType
     *            the view type URI
     * @throws ProductDefinitionException
     */
    public ViewResource(Uri viewType) throws ProductDefinitionException {
        // The default constructor runs first. The view type and created date are then always set,
        // while the creator is set only if none is present yet.
        this();
        this.addStatementForObjectUri(RdfConstants.PD_VIEW_TYPE, viewType);
        this.setCreated();
        this.setCreatorIfNotAlreadySet();
    }
}
