/*
 * Keeps a saved query as RDF statements in a Jena model owned by the resource, with its
 * description, query text and parameters each stored under its own predicate. Each setter first
 * removes the statements for its predicate and then writes new ones, so a second call replaces the
 * first call's value rather than adding to it. Parameters are written as blank nodes linked from
 * the empty Uri subject and are read back by finding those nodes and rebuilding a QueryParameter
 * from each.
 */
package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.internal.AbstractPdRdfIdResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A {@link AbstractPdRdfIdResource} representing a saved query.
 */
public class SavedQueryResource extends AbstractPdRdfIdResource {

    private static final Uri QUERY = new Qname( "pd_ext", "query" );
    private static final Uri QUERY_PARAMETER = new Qname( "pd_ext", "queryParameter" );

    private static final String RESOURCE_NAME_PREFIX = "query_";

    /**
     * Construct a new {@code SavedQueryResource}.
     */
    public SavedQueryResource() {
        super(  RdfConstants.PD_EXT_RDF_TYPE_SAVED_QUERY,
                        RdfConstants.PD_EXT_SAVED_QUERY,
                        RdfConstants.PD_EXT_SAVED_QUERY,
                        RESOURCE_NAME_PREFIX,
                        ModelFactory.createDefaultModel() );
        // The superclass has just created a fresh, empty default model, so each new query gets its
        // own model typed as a saved query.
        addStatementForObjectUri( RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_SAVED_QUERY );
    }

    /**
     * Construct a new {@code SavedQueryResource}.
     * @param title The title of the {@code SavedQueryResource} to be created.
     */
    public SavedQueryResource( final String title ) {
        this();
        // The title is set after this() so the model and type statement already exist.
        setTitleString( title );
    }

    /**
     * @return the description
     * @throws ProductDefinitionException
     */
    public String getDescription() throws ProductDefinitionException {
        return getObjectLiteralString( RdfConstants.DCTERMS_DESCRIPTION, false );
    }

    /**
     * @param description the description to set
     */
    public void setDescription( final String description ) {
        // A null description leaves the resource with no description statement at all.
        removeStatements( RdfConstants.DCTERMS_DESCRIPTION );
        if ( description != null ) {
            addStatementForObjectLiteral( RdfConstants.DCTERMS_DESCRIPTION, description );
        }
    }

    /**
     * @param query the query to set
     */
    public void setQueryString( final String query ) {
        removeStatements( QUERY );
        addStatementForObjectLiteral( QUERY, query );
    }

    /**
     * @return the query string
     * @throws ProductDefinitionException
     */
    public String getQueryString() throws ProductDefinitionException {
        return getObjectLiteralString( QUERY, false );
    }

    /**
     * @param queryParameters the parameters to set
     */
    public void setQueryParameters( final Collection<QueryParameter> queryParameters ) {
        removeStatements( QUERY_PARAMETER );
        final Model model = getModel();
        // Each parameter gets a fresh blank node linked by QUERY_PARAMETER, and then writes its
        // own statements onto that node in the shared model; an empty collection just clears the
        // old links.
        for ( final QueryParameter queryParameter : queryParameters ) {
            Resource queryParameterResource = createBlankNode();
            addStatement( Uri.EMPTY.asResource(), QUERY_PARAMETER.asProperty(), queryParameterResource );
            queryParameter.addToModel( model, queryParameterResource );
        }
    }

    /**
     * @return the parameters
     * @throws ProductDefinitionException
     */
    public List<QueryParameter> getQueryParameters() throws ProductDefinitionException {
        List<QueryParameter> queryParameters = new ArrayList<>();
        List<Resource> queryParameterResources;
        try {
            // A null subject matches any subject holding a QUERY_PARAMETER link. A malformed
            // statement is reported as invalid RDF content, with the detail attached against the
            // empty Uri.
            queryParameterResources = ModelUtils.getResourcesForSubjectAndPredicate(getModel(), null, QUERY_PARAMETER.asProperty(), false);
        } catch (ModelUtils.BadStatementException exception) {
            throw new ProductDefinitionInternalException(Arrays.asList(
                    new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
                    exception.getError(Uri.EMPTY.asUriString())));
        }
        final Model model = getModel();
        // Each linked blank node becomes one QueryParameter read from the same model.
        for ( final Resource queryParameterResource : queryParameterResources ) {
            queryParameters.add( new QueryParameter( model, queryParameterResource ) );
        }
        return queryParameters;
    }

}
