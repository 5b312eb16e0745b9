package com.ibm.relm.ple.service.helper.json;

/**
 * constants for use with items returned in {@link JsonItemVersions}
 *
 */
public abstract class JsonItemVersionConstants {

    // known item fields
    
    /**
     * optional creator name
     */
    public static final String CREATOR_NAME = "creatorName";
    
    /**
     * property ({@link Long}) for creation date in millis; note: JSON Objects don't handle xsd:dataTime values
     */
    public static final String CREATED_MILLIS = "createdMillis";
    
    /**
     * property ({@link Long}) for modification date in millis; note:  JSON Objects don't handle xsd:dataTime values
     */
    public static final String MODIFIED_MILLIS = "modifiedMillis";
    
    /**
     * optional ({@link Boolean}) property that is <code>true</code> if the creation date was imported by another product (e.g., Doors or Rhapsody) on creation of the link to the item regardless of the
     * actual creation date
     */
    public static final String IS_INDIRECTLY_CREATED = "isIndirectlyCreated";

    /**
     * resource URI
     */
    public static final String URI = "uri";
    /**
     * optional resource concept URI (e.g., baseline-less URI for requirements with baselines)
     */
    public static final String CONCEPT_URI = "conceptUri";
    /**
     * OSLC resource URI derived from {@link #URI}
     */
    public static final String OSLC_URI = "oslcUri";
    /**
     * OSLC concept URI derived from {@link #CONCEPT_URI}
     */
    public static final String OSLC_CONCEPT_URI = "oslcConceptUri";

    
    
    /**
     * Item type. Currently one of {@link ResourceType#getShortName()} (plm element), "product"
     */
    public static final String TYPE = "type";

    /**
     * optional version string; NOT necessarily human readable
     */
    public static final String VERSION = "version";

    /**
     * optional baseline name
     */
    public static final String BASELINE_NAME = "baselineName";
    /**
     * optional attribute (Boolean value). <code>true</code> if this is a patched baseline; <code>false</code> or absent otherwise
     */
    public static final String IS_PATCH = "isPatch";
    /**
     * project area URI
     */
    public static final String ITEM_URI = "itemUri";

    /**
     * RDF short name (often a file name)
     */
    public static final String NAME = "name";
    /**
     * optional description
     */
    public static final String DESCRIPTION = "description";
    
    /**
     * link to get this object
     */
    public static final String LINK = "link";
    
    /**
     * part can be put in the JsonTrees through resourceVersionAsJsonTree; it doesn't appear in item data
     */
    public static final String IS_IMPORTED = "isImported";
    /**
     * etag used in update operations
     */
    public static final String ETAG = "etag";
    /**
     * if present is branch URI
     */
    public static final String BRANCH_URI = "branchUri";
    /**
     * if present name of branch defined by {@link #BRANCH_URI}
     */
    public static final String BRANCH_NAME = "branchName";
    /**
     * if present is available branch dimensions available to this product. See {@link BranchDimension} for import/export format
     */
    public static final String BRANCH_DIMENSIONS = "branchDimensions";
    /**
     * <code>true</code> if resource is locked as immutable; absent otherwise
     */
    public static final String IS_IMMUTABLE = "isImmutable";
    /**
     * optional property. If it exists and is <code>true</code> the use of this Product in a requirement link will be to a specific version and not subject to updates or patches of the related product
     * version
     */
    public static final String PINNED_MODE = "pinnedMode";

    /**
     * optional property; if present will be either boolean <code>true</code> or <code>false</code>
     */
    public static final String IS_FAVORITE = "isFavorite";
    /**
     * optional property for internal use; should not be exported
     * 
     * items from search hits will include a child item that is a summary of this; see {@link JsonHitSummariesProvider}
     */
    public static final String HIT_SUMMARY = "hitSummary";
    /**
     * array with children if children are expanded. This is used for generating part structure items.
     */
    public static final String CHILDREN = "children";

    /**
     * optional; product segment when within a parent context; not super set of type; note: keeping more child information will overwhelm browsers so children are not generated
     */
    public static final String PATH_SEGMENT = "pathSegment";

    /**
     * TYPE values. JsonItemComparator puts the first three ahead of every other item and orders
     * them among themselves by configuration, name, branch and version.
     */
    public static final String TYPE_EMPTY_PART = "emptyPart";
    /**
     * Same string as JsonComparesConstants.PRODUCT, so item JSON and compare trees use one value
     * for products.
     */
    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_CONFIG_VERSION = "configVersion";
    /**
     * Same string as the LINK key, and as JsonComparesConstants.LINK, which compare trees use as
     * the link row kind.
     */
    public static final String TYPE_LINK = "link";

    /**
     * Product; only under part: corresponding configVersion for this part; key is absent if no corresponding configVersion; may pick up configVersion from parent or set of child configVersions in
     * hit search results
     */
    public static final String CONDITION_VARIABLES = "conditionVariables";

    public static final String CONTEXT_CONFIG_VERSION_URI = "contextConfigVersionUri";

    public static final String CONTEXT_PART_URI = "contextPartUri";

    public static final String IS_PART_FOR_CONFIG_VERSION = "isPartForConfigVersion";

}
