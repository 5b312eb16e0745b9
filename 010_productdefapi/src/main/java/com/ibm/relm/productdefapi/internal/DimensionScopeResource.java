/*
 * Wraps an RDF model that lists the dimensions in a scope as rdfs:member entries, where each
 * member is a blank node holding a dimension URI and its title. getDimensions reads that list into
 * an ordered map. addDimension and renameDimension each take a fresh map from it, check the title
 * against every existing title, and only then edit the model. getResourceName derives the storage
 * name from the scope title. The shared scope is read by URI, created if the read fails with 404,
 * and read again if the create fails with 409.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;

/**
 * Frontside wrapper for a dimension scope RDF resource. This resource is used to validate uniqueness of dimension
 * names within the scope.
 */
public class DimensionScopeResource
extends AbstractPdRdfResource
{
    /**
     * Title of the shared scope; since its 6 characters are under the 20-character limit and URL
     * encoding leaves them unchanged, its resource name is "dimensionScope_shared".
     */
    static final String SHARED_SCOPE_NAME = "shared";

    /**
     * Prefix used on both the URL-encoded and the hashed forms of the resource name.
     */
    private static final String RESOURCE_NAME_PREFIX = "dimensionScope_";

    DimensionScopeResource ()
    {
        // Uri.EMPTY is the subject for the type statement and for the member list that the other
        // methods read and append to.
        super(RdfConstants.PD_EXT_RDF_TYPE_DIMENSION_SCOPE, Uri.EMPTY, ModelFactory.createDefaultModel());
        addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_DIMENSION_SCOPE);
    }

    DimensionScopeResource (final String title)
    throws ProductDefinitionException
    {
        this();
        setTitleString(title);
        // The name used at creation is derived from the title, so two scopes with equal titles map
        // to the same resource name.
        setResourceNameForCreate(getResourceName(title));
    }

    /**
     * Returns the dimensions of this scope as an ordered map from dimension URI to title.
     */
    Map<Uri, String> getDimensions ()
    throws ProductDefinitionException
    {
        try
        {
            // LinkedHashMap keeps the order of the member list, so entries come back in the order
            // they were appended.
            final Map<Uri, String> dimensions = new LinkedHashMap<Uri, String>();
            final Model model = getModel();

            final List<RDFNode> allMemberNodes =
                ModelUtils.getObjectsFromList(model, Uri.EMPTY.asResource(), RdfConstants.RDFS_MEMBER.asProperty());

            for (final RDFNode memberNode: allMemberNodes)
            {
                // Members that are not resources are skipped without error. If two members name
                // the same dimension URI, the later title replaces the earlier one but the entry
                // keeps its first position.
                if (memberNode.isResource())
                {
                    final Resource memberSubject = memberNode.asResource();
                    final Uri dimensionUri =
                        ModelUtils.getUriForSubjectAndPredicate(model, memberSubject, RdfConstants.VVC_DIMENSION.asProperty(), true);
                    final String title = ModelUtils.getLiteralStringForSubjectAndPredicate(model, memberSubject, RdfConstants.DCTERMS_TITLE.asProperty(), true);
                    dimensions.put(dimensionUri, title);
                }
            }

            return dimensions;
        }
        catch (ModelUtils.BadStatementException e)
        {
            // Malformed statements are reported as an internal error that carries a general
            // invalid-content error followed by the specific statement error.
            throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
                new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
                e.getError(getFrontsideUriForErrorReporting())
            }));
        }
    }

    /**
     * Returns the URI of the dimension having the title string, or null if not found. Note that this method uses
     * linear search.
     */
    Uri getDimensionWithTitle (final String title)
    throws ProductDefinitionException
    {
        // The map is rebuilt from the model on every call, so the cost grows with the number of
        // members; the first match in list order wins, and a null title throws
        // NullPointerException.
        for (final Map.Entry<Uri, String> entry: getDimensions().entrySet())
            if (title.equals(entry.getValue()))
                return entry.getKey();

        return null;
    }

    /**
     * Matching is exact and case-sensitive, so with "Color" present, "Color" is rejected and
     * "color" is accepted; the second error also names this scope's title.
     */
    private void checkNameIsUnique (final String newTitle, final Map<Uri, String> dimensionsMap)
    throws ProductDefinitionException
    {
        for (final String dimensionTitle: dimensionsMap.values())
        {
            if (newTitle.equals(dimensionTitle))
            {
                throw new ProductDefinitionUserException(
                    Arrays.asList(
                        new PdError[] {
                            new PdError(ErrorDefinition.DIMENSION_NAME_IS_NOT_UNIQUE, newTitle),
                            new PdError(
                                ErrorDefinition.DIMENSION_NAME_IS_NOT_UNIQUE_FOR_SCOPE, Arrays.asList(
                                    new String[] { newTitle, getTitleString() }
                                )
                            )
                        }));
            }
        }
    }

    void checkNameIsUnique (final String newTitle)
    throws ProductDefinitionException
    {
        checkNameIsUnique(newTitle, getDimensions());
    }

    /**
     * Adds a dimension to the scope. Throws an exception if the dimension title is not unique.
     */
    void addDimension (final VvcDimensionResource dimensionToAdd)
    throws ProductDefinitionException
    {
        // Breaking a precondition throws IllegalArgumentException rather than a
        // ProductDefinitionException.
        if (!dimensionToAdd.resourceExists())
            throw new IllegalArgumentException("dimension does not exist");

        // One snapshot serves both the membership test and the uniqueness test.
        final Map<Uri, String> originalDimensions = getDimensions();

        if (originalDimensions.containsKey(dimensionToAdd.getFrontsideUri()))
            throw new IllegalArgumentException("dimension is already a member of scope");

        // Uniqueness is checked before the model is changed, so a duplicate title leaves the model
        // as it was.
        checkNameIsUnique(dimensionToAdd.getTitle(), originalDimensions);

        final Model model = getModel();

        // The blank node gets the two statements that getDimensions later reads back as URI and
        // title.
        final Resource memberBlankNode = createBlankNode();
        model.add(memberBlankNode, RdfConstants.VVC_DIMENSION.asProperty(), dimensionToAdd.getFrontsideUri().asResource());
        model.add(memberBlankNode, RdfConstants.DCTERMS_TITLE.asProperty(), ResourceFactory.createPlainLiteral(dimensionToAdd.getTitle()));

        try
        {
            // The new member goes to the end of the list, so it is listed last by getDimensions.
            ModelUtils.appendListOfObjects(model, Uri.EMPTY.asResource(), RdfConstants.RDFS_MEMBER.asProperty(),
                Collections.singleton(memberBlankNode));
        }
        catch (ModelUtils.BadStatementException e)
        {
            throw new ProductDefinitionInternalException(e.getError(getFrontsideUriForErrorReporting()));
        }
    }

    /**
     * Renames a dimension in the scope. Throws an exception if the new dimension title is not unique.
     */
    void renameDimension (final VvcDimensionResource dimensionToRename)
    throws ProductDefinitionException
    {
        if (!dimensionToRename.resourceExists())
            throw new IllegalArgumentException("dimension does not exist");

        // The map still holds this dimension's current title, so renaming to an unchanged title is
        // rejected as a duplicate.
        final Map<Uri, String> originalDimensions = getDimensions();

        if (!originalDimensions.containsKey(dimensionToRename.getFrontsideUri()))
            throw new IllegalArgumentException("dimension is not a member of scope");

        checkNameIsUnique(dimensionToRename.getTitle(), originalDimensions);

        try
        {
            final Model model = getModel();

            final List<RDFNode> allMemberNodes =
                ModelUtils.getObjectsFromList(model, Uri.EMPTY.asResource(), RdfConstants.RDFS_MEMBER.asProperty());

            for (final RDFNode memberNode: allMemberNodes)
            {
                if (memberNode.isResource())
                {
                    final Resource memberSubject = memberNode.asResource();
                    final Uri dimensionUri =
                        ModelUtils.getUriForSubjectAndPredicate(model, memberSubject, RdfConstants.VVC_DIMENSION.asProperty(), true);

                    // Only the first member with a matching URI is updated before returning.
                    if (dimensionUri.equals(dimensionToRename.getFrontsideUri()))
                    {
                        // replace title statement
                        ModelUtils.removeStatements(model, memberSubject, RdfConstants.DCTERMS_TITLE.asProperty());
                        model.add(memberSubject, RdfConstants.DCTERMS_TITLE.asProperty(), dimensionToRename.getTitle());
                        return;
                    }
                }
            }
        }
        catch (ModelUtils.BadStatementException e)
        {
            throw new ProductDefinitionInternalException(e.getError(getFrontsideUriForErrorReporting()));
        }
    }

    /**
     * For example, "My Scope" has 8 characters and becomes "dimensionScope_My+Scope", since
     * URLEncoder writes a space as '+'; any title of 20 or more characters is replaced by its
     * SHA-256 hash key.
     */
    static String getResourceName (final String scopeTitle)
    throws ProductDefinitionException
    {
        // short titles are URL-encoded, longer ones are hashed
        if (scopeTitle.length() < 20)
        {
            try
            {
                return RESOURCE_NAME_PREFIX + URLEncoder.encode(scopeTitle, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // Java requires every platform to support UTF-8, so this branch is not reached in
                // practice.
                throw new ProductDefinitionInternalException(e);
            }
        }
        else
        {
            return RESOURCE_NAME_PREFIX +
                ProductDefinitionUtils.getSha256UrlSafeHashKey(scopeTitle);
        }
    }

    public static Uri getSharedDimensionScopeUri ()
    throws ProductDefinitionException
    {
        // The URI depends only on the constant name, so every caller gets the same shared scope
        // URI.
        return ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri(
            getResourceName(SHARED_SCOPE_NAME));
    }

    /**
     * Returns the shared dimension scope resource. If there is no existing shared scope resource, one is
     * automatically created; if creation conflicts with an existing resource, that resource is read again.
     */
    static DimensionScopeResource getSharedDimensionScope ()
    throws ProductDefinitionException
    {
        final Uri uri = getSharedDimensionScopeUri();

        try
        {
            return ResourceUtils.getResource(uri, DimensionScopeResource.class);
        }
        catch (ProductDefinitionException e)
        {
            // Only a 404 on the first error leads to creation; any other failure is rethrown
            // unchanged.
            if (e.getStatusLineForFirstInternalError().getStatusCode() == HttpStatus.SC_NOT_FOUND)
            {
                final DimensionScopeResource scopeToCreate = new DimensionScopeResource(SHARED_SCOPE_NAME);

                try
                {
                    // On success the locally built object is returned rather than a fresh read
                    // from storage.
                    ProductDefinitionUtils.executeResourceRequest(
                        new CreateResourceRequest(scopeToCreate));
                    return scopeToCreate;
                }
                catch (ProductDefinitionException innerException)
                {
                    // A 409 means the resource already exists, for example because another caller
                    // created it after the 404, so it is read again.
                    if (innerException.getStatusLineForFirstInternalError().getStatusCode() == HttpStatus.SC_CONFLICT)
                        return ResourceUtils.getResource(uri, DimensionScopeResource.class);
                    else
                        throw innerException;
                }
            }
            else
                throw e;
        }
    }
}
