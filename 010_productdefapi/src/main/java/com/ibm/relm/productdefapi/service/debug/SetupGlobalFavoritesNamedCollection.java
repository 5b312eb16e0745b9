/*
 * Rebuilds the current user's favorites collection. It first deletes every named collection
 * created by that user with the title "favorites". It then collects every item version and creates
 * a global named collection with that title holding all of them. Both lookups are SPARQL SELECT
 * queries built as text, and the deletion runs first so that earlier collections with that title
 * are gone before the new one is made.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.hp.hpl.jena.rdf.model.Literal;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.productdefapi.internal.DeleteResourceRequest;
import com.ibm.relm.productdefapi.internal.NamedCollectionUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates or replaces the global "favorites" collection.
 */
public class SetupGlobalFavoritesNamedCollection
    implements DebugTest
{
    private static final String favoritesTitle = "favorites";
    /**
     * Rendered with getSparqlTerm when building the lookup query, while the plain title string is
     * what the new collection is created with.
     */
    private static final Literal favoritesTitleLiteral =
        new XmlLiteral(favoritesTitle, false).getLiteral();

    @Override
    public void runTest()
        throws ProductDefinitionException, IOException
    {
        // Construct a query for existing favorites
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ?namedCollection WHERE {\n");
        builder.append("    ?namedCollection a ").append(RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION.asSparqlTerm()).append(" .\n");
        // The same user restricts the deletion query to collections they created and is passed to
        // createGlobalNamedCollection.
        Uri user = ProductDefinitionUtils.getCurrentUser();
        builder.append("    ?namedCollection ").append(RdfConstants.DCTERMS_CREATOR.asSparqlTerm()).append(' ');
        builder.append(user.asSparqlTerm()).append(" .\n");
        builder.append("    ?namedCollection ").append(RdfConstants.DCTERMS_TITLE.asSparqlTerm()).append(' ');
        builder.append(ProductDefinitionUtils.getSparqlTerm(favoritesTitleLiteral));
        builder.append('\n');
        builder.append('}');

        // Execute the query and delete any existing favorites
        List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery("find my favorites", builder.toString());
        // Each match is deleted with its own request; the message has no line break, so the next
        // output continues on the same line.
        for (QueryResult queryResult : queryResults)
        {
            Uri namedCollection = new Uri(((QueryResult.Binding) queryResult.getBindings().
                get("namedCollection")).getValue());
            System.out.print("Deleting " + namedCollection.asUriString() + "...");
            ProductDefinitionUtils.executeResourceRequest(
                new DeleteResourceRequest(namedCollection, null));
        }

        // Get all item versions
        builder = new StringBuilder();
        builder.append("SELECT ?itemVersion WHERE {\n");
        builder.append("    ?itemVersion a ").append(RdfConstants.PD_RDF_TYPE_ITEM_VERSION.asSparqlTerm()).append('\n');
        builder.append('}');

        // Execute the query and add matching resources to a list
        queryResults = ProductDefinitionUtils.executeSparqlSelectQuery("find all item versions", builder.toString());
        // Each item version is loaded as a resource first, so the collection receives resource
        // objects rather than URIs; the printed count equals the list size because every result is
        // added.
        List<ItemVersionResource> itemVersions = new ArrayList<ItemVersionResource>();
        for (QueryResult queryResult : queryResults)
        {
            Uri itemVersionUri = new Uri(((QueryResult.Binding) queryResult.getBindings().
                get("itemVersion")).getValue());
            ItemVersionResource itemVersionResource =
                ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
            itemVersions.add(itemVersionResource);
        }
        System.out.println(MessageFormat.format(
            "{0} item versions will be added to a global favorites collection.", queryResults.size()));

        // Now create the collection
        try
        {
            NamedCollectionResource namedCollectionResource =
                NamedCollectionUtils.createGlobalNamedCollection(user, favoritesTitle, itemVersions);
            System.out.println("Global recents collection " +
                namedCollectionResource.getFrontsideUriForErrorReporting() + " created.");
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }
}
