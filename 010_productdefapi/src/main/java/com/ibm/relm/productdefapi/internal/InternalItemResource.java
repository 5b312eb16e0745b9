package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The internal representation of an item.
 */
public class InternalItemResource extends AbstractConceptResource implements Auditable
{
    // the base filename of an item resource
    private static final String RESOURCE_NAME_PREFIX = "item_";

    // a cache of the with-respect-to dimensions of this item and the enumeration value URIs
    // for each dimension.
    private Map<Uri, Set<Uri>> cachedEnumerationValueUrisForDimensionUri = Collections.emptyMap();

    /**
     * Constructs an internal representation of an item.
     * 
     * @param createDefaultDimensionlessBranch true iff a default dimensionless branch should be created
     * 
     * @throws ProductDefinitionException for errors in the RDF model
     */
    protected InternalItemResource(boolean createDefaultDimensionlessBranch) throws ProductDefinitionException
    {
        super(RdfConstants.PD_RDF_TYPE_ITEM, // the resource has this URI as the
                                                              // rdf:type
                RdfConstants.PD_ITEM, // the default namespace for the Turtle prefix
                RdfConstants.PD_ITEM, // the starter namespace for the Turtle prefix mapping
                RESOURCE_NAME_PREFIX, // the base of the JFS resource name
                ModelFactory.createDefaultModel()); // start with an empty model

        addStatementForObjectUri(RdfConstants.RDF_TYPE,
                RdfConstants.PD_RDF_TYPE_ITEM);

        if (createDefaultDimensionlessBranch)
        {
            addBranch(new PointDescriptor());
        }
    }

    /**
     * Gets the cached enumeration value URIs for this item.
     * <p>
     * Each key-value pair of the returned map represents a dimension of this item and the enumeration
     * value URIs for that dimension.
     * 
     * @return the map. The caller cannot modify the map. The map and the values can be empty,
     * but not null.
     */
    public Map<Uri, Set<Uri>> getCachedEnumerationValueUrisForDimensionUris()
    {
        // Only the outer map is read-only. The inner sets stay as given, and the map is held as
        // passed to the setter, so later changes the caller makes to it show through here.
        return Collections.unmodifiableMap(cachedEnumerationValueUrisForDimensionUri);
    }

    /**
     * Sets the cached enumeration value URIs for this item.
     * 
     * @param cachedEnumerationValueUrisForDimensionUri
     *   The map must be complete and correct. The map and the values can be empty, but not null.
     */
    void setCachedEnumerationValueUrisForDimensionUris(Map<Uri, Set<Uri>> cachedEnumerationValueUrisForDimensionUri)
    {
        // Stored as given without checks; a null map would make the getter throw.
        this.cachedEnumerationValueUrisForDimensionUri = cachedEnumerationValueUrisForDimensionUri;
    }

    @Override
    public TrsChangeBuilder getTrsChangeBuilder()
    {
        return new BasicTrsChangeBuilder("Item");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isModelComparisonEnabled()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToAuditForCreate(TrsChangeResource trsChange)
    {
        // NO-OP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToAuditForModify(TrsChangeResource trsChange)
    {
        // NO-OP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToAuditForDelete(TrsChangeResource trsChange)
    {
        // NO-OP
    }

    /**
     * Determines whether given URI matches that of a branch resource
     * 
     * @param uri
     *   The given URI
     * @return
     *   true, if the URI matches that of a branch resource
     * @throws ProductDefinitionException if the fragment of the URI cannot be obtained
     */
    static boolean matchesBranchUri(Uri uri) throws ProductDefinitionException
    {
        // A branch URI is an item URI whose fragment starts with "branch_". For example, fragment
        // "branch_2" or just "branch_" matches, and fragment "item" or no fragment does not.
        if (!matchesUri(uri))
        {
            return false;
        }
        final String fragment = uri.getFragment();
        if (fragment == null)
        {
            return false;
        }
        // Pattern.quote keeps the underscore and any other characters literal; matches requires
        // the whole fragment to fit.
        return Pattern.matches(Pattern.quote("branch_") + ".*", fragment);
    }

    /**
     * Determines whether a given URI matches the URI of an item resource.
     * 
     * @param uri
     *   the given URI
     * @return
     *   true, if the URI matches that of an item resource
     */
    static boolean matchesUri(Uri uri)
    {
        // The prefix is the storage area frontside URI followed by "/item_". Any URI starting with
        // it matches, including ones with a fragment such as a branch.
        final Uri prefixUri =
                ProductDefinitionUtils.getPdStorageService().getStorageArea().getFrontsideUri()
                        .append("/" + RESOURCE_NAME_PREFIX);
        final Pattern pattern =
                Pattern.compile("^" + Pattern.quote(prefixUri.asUriString()) + ".*");
        return pattern.matcher(uri.asUriString()).matches();
    }
}
