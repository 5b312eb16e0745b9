/*
 * Holds one product version in a form that can be exported to, and imported from, an RDF model. It
 * is filled in one of two ways: updateFromModel reads the blank-node layout that addToModel
 * writes, and updateFromItemVersion reads an existing item version out of a ResourceCache, using
 * part bindings to sort its children into pinned and unpinned guids. Once filled, it can be
 * written back with addToModel, or turned into a new imported, immutable ItemVersionResource with
 * constructItemVersion. updateIdentifiers rewrites every stored guid through a mapping. Equality
 * and hashing use only the guid, so the guid must be set before the object goes into a hash-based
 * collection.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePairMap;
import com.ibm.relm.productdefapi.VvcDimensionKey;
import com.ibm.relm.productdefapi.XmlLiteral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mutable holder whose scalar fields stay null until a populating constructor or an update method
 * sets them; the two child lists and the two part maps are final and are only ever modified in
 * place.
 */
public class ExportImportProduct {
    /**
     * Identifier of this product version; written as dcterms:identifier and compared by equals and
     * hashCode.
     */
    private String guid;
    /**
     * Identifier of the item this version belongs to, taken from the item resource rather than
     * from the version.
     */
    private String conceptGuid;
    /**
     * Optional; null when the source has no predecessor or the predecessor is not in the cache.
     */
    private String predecessorGuid;

    /**
     * Ordered lists that may contain duplicates; getAllUniqueChildGuids is the only accessor that
     * removes them.
     */
    private final List<String> unpinnedChildGuids = new ArrayList<String>();
    private final List<String> pinnedChildGuids = new ArrayList<String>();

    private XmlLiteral title;
    /**
     * Each value is either a single object or, when a predicate occurred more than once on import,
     * a Set of objects.
     */
    private Map<Uri,Object> userProperties = new HashMap<Uri,Object>();
    /**
     * Maps a dimension (title plus shared flag) to the title of its enumeration value.
     */
    private Map<VvcDimensionKey,String> dimensionValues = new HashMap<VvcDimensionKey,String>();
    private String snapshotName;

    /**
     * A set, so a link equal to one already stored is not added a second time.
     */
    private Set<ArtifactLink> links = new HashSet<ArtifactLink>();
    /**
     * URI of the item version this product was read from; set by updateFromItemVersion and written
     * as prov:wasDerivedFrom.
     */
    private Uri wasDerivedFrom;

    /**
     * Filled only through addPartForUnpinnedChild and addPartForPinnedChild, and handed out
     * read-only; nothing else in this class reads these maps.
     */
    private final Map<InternalPartResource, Uri> partsForUnpinnedChildren = new HashMap<InternalPartResource, Uri>();
    private final Map<InternalPartResource, Uri> partsForPinnedChildren = new HashMap<InternalPartResource, Uri>();

    /**
     * Leaves guid, conceptGuid and title null, so one of the update methods must run before
     * hashCode, equals, getTitleString or addToModel is used.
     */
    protected ExportImportProduct() {
        super();
    }

    /**
     * The three values that addToModel writes unconditionally are required here, so an object
     * built this way can always be exported.
     */
    protected ExportImportProduct(String guid, String conceptGuid, XmlLiteral title) {
        if (guid == null) {
            throw new NullPointerException("null guid");
        }
        if (conceptGuid == null) {
            throw new NullPointerException("null conceptGuid");
        }
        if (title == null) {
            throw new NullPointerException("null title");
        }

        this.guid = guid;
        this.conceptGuid = conceptGuid;
        this.title = title;
    }

    /**
     * Reads a product node laid out as addToModel writes it. Values read with the final argument
     * set to false may come back null or empty and are checked for that below. Any
     * BadStatementException is rethrown as a user error for invalid import data. The child lists
     * are appended to and never cleared, so calling this twice accumulates children.
     */
    protected void updateFromModel(final Model model, final Resource product, final boolean standalone) throws ProductDefinitionException {
        try {
            this.guid                           = ModelUtils.getLiteralStringForSubjectAndPredicate(model, product, RdfConstants.DCTERMS_IDENTIFIER.asProperty(), true);
            this.conceptGuid                    = ModelUtils.getLiteralStringForSubjectAndPredicate(model, product, ExportImportPredicates.CONCEPT_IDENTIFIER.asProperty(), true);
            this.title                          = new XmlLiteral(ModelUtils.getLiteralForSubjectAndPredicate(model, product, RdfConstants.DCTERMS_TITLE.asProperty(), true));
            this.wasDerivedFrom                 = ModelUtils.getUriForSubjectAndPredicate(model, product, RdfConstants.PROV_WAS_DERIVED_FROM.asProperty(), false);
            this.predecessorGuid                = ModelUtils.getLiteralStringForSubjectAndPredicate(model, product, ExportImportPredicates.PREDECESSOR_IDENTIFIER.asProperty(), false);
            // Bare child identifier literals are also accepted and are always treated as unpinned,
            // in addition to the child nodes handled below.
            this.unpinnedChildGuids.addAll(ModelUtils.getLiteralStringsForSubjectAndPredicate(model, product, ExportImportPredicates.CHILD_IDENTIFIER.asProperty(), false));

            List<Resource> childResources = ModelUtils.getResourcesForSubjectAndPredicate(model, product, ExportImportPredicates.CHILD.asProperty(), false);
            for (Resource childResource : childResources) {
                final String childGuid = ModelUtils.getLiteralStringForSubjectAndPredicate(model, childResource, RdfConstants.DCTERMS_IDENTIFIER.asProperty(), true);
                final Literal pinnedLiteral = ModelUtils.getLiteralForSubjectAndPredicate(model, childResource, RdfConstants.PD_EXT_PINNED.asProperty(), false);
                // A child node without a pinned flag is counted as unpinned.
                final boolean pinned = pinnedLiteral == null ? false : pinnedLiteral.getBoolean();

                if (pinned) {
                    this.pinnedChildGuids.add(childGuid);
                }
                else {
                    this.unpinnedChildGuids.add(childGuid);
                }
            }

            final List<Resource> propertyResources = ModelUtils.getResourcesForSubjectAndPredicate(model, product, ExportImportPredicates.PROPERTY.asProperty(), false);
            // Clears and refills the existing map instead of replacing it, because
            // getUserProperties returns an unmodifiable map.
            this.userProperties.clear();
            this.userProperties.putAll(getUserProperties(model, propertyResources, standalone));

            final List<Resource> dimensionValuePairResources = ModelUtils.getResourcesForSubjectAndPredicate(model, product, ExportImportPredicates.DIMENSION_VALUE_PAIR.asProperty(), false);
            this.dimensionValues = getDimensionsAndValues(model, dimensionValuePairResources);
            this.snapshotName   = ModelUtils.getLiteralStringForSubjectAndPredicate(model, product, ExportImportPredicates.SNAPSHOT_NAME.asProperty(), false);

            // Bare link URIs on the product become links that carry only the URI; the blank-node
            // form below also carries title, description, concept and private baseline. addToModel
            // writes only the blank-node form.
            final List<Uri> linksWithoutProperties = ModelUtils.getUrisForSubjectAndPredicate(model, product, ArtifactLink.PREDICATE.asProperty(), false);
            this.links = new HashSet<ArtifactLink>();
            for (Uri link : linksWithoutProperties) {
                this.links.add(new ArtifactLink(link));
            }
            final List<Resource> linksWithProperties = ModelUtils.getResourcesForSubjectAndPredicate(model, product, ExportImportPredicates.LINK.asProperty(), false);
            for (Resource linkWithProperties : linksWithProperties) {
                final Uri link = ModelUtils.getUriForSubjectAndPredicate(model, linkWithProperties, ArtifactLink.PREDICATE.asProperty(), true);
                final Literal titleLiteral = ModelUtils.getLiteralForSubjectAndPredicate(model, linkWithProperties, RdfConstants.DCTERMS_TITLE.asProperty(), false);
                final XmlLiteral title = titleLiteral == null ? null : new XmlLiteral(titleLiteral);
                final Literal descriptionLiteral = ModelUtils.getLiteralForSubjectAndPredicate(model, linkWithProperties, RdfConstants.DCTERMS_DESCRIPTION.asProperty(), false);
                final XmlLiteral description = descriptionLiteral == null ? null : new XmlLiteral(descriptionLiteral);
                final Uri conceptUri = ModelUtils.getUriForSubjectAndPredicate(model, linkWithProperties, RdfConstants.DCTERMS_IS_VERSION_OF.asProperty(), false);

                final ArtifactLink artifactLink = new ArtifactLink(link, title, description, conceptUri);

                final Uri privateBaselineUri = ModelUtils.getUriForSubjectAndPredicate(model, linkWithProperties, RdfConstants.PD_EXT_PRIVATE_BASELINE.asProperty(), false);
                artifactLink.setPrivateBaseline(privateBaselineUri);

                this.links.add(artifactLink);
            }
        } catch (ModelUtils.BadStatementException exception) {
            // The second error is located by the product node's string form, so the user can tell
            // which product was rejected.
            throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID), exception.getError(product.toString())));
        }
    }

    /**
     * Every part of the item version must have an entry in bindings, otherwise an
     * IllegalStateException is thrown. Only PartBindingToItemVersion bindings with a non-null
     * version URI add a child guid; all other bindings are skipped. ensureResourceHasGuid runs
     * before each identifier is read: for the version, for its item and for each child version.
     */
    protected void updateFromItemVersion(final Uri itemVersionUri,
                                         final ResourceCache resourceCache,
                                         final Map<Uri, PartBinding> bindings) throws ProductDefinitionException {
        // Ensure the item version resource has its dcterms:identifier
        ResourceUtils.ensureResourceHasGuid(itemVersionUri, resourceCache);
        final InternalItemVersionResource exportItemVersion = resourceCache.getItemVersionResource(itemVersionUri);

        this.guid = exportItemVersion.getIdentifier();
        // A null identifier here means ensureResourceHasGuid did not leave one on the version, so
        // the product cannot be exported.
        if (this.guid == null) {
            throw new IllegalStateException("itemVersion is missing a dcterms:identifier");
        }

        // Ensure the item has its concept id
        final Uri itemUri = exportItemVersion.getItemUri();
        ResourceUtils.ensureResourceHasGuid(itemUri, resourceCache);
        final InternalItemResource itemResource = resourceCache.getItemResource(itemUri);
        this.conceptGuid = itemResource.getIdentifier();

        this.title = exportItemVersion.getTitle();
        final Set<Uri> predecessorUris = exportItemVersion.getPredecessorUris();
        // Only the first predecessor the set yields is used, so with several predecessors the
        // choice follows the set's iteration order. A predecessor that is not in the cache leaves
        // predecessorGuid unchanged.
        if (!predecessorUris.isEmpty()) {
            final Uri predecessorUri = predecessorUris.iterator().next();
            if (resourceCache.containsResource(predecessorUri)) {
                this.predecessorGuid = resourceCache.getItemVersionResource(predecessorUri).getIdentifier();
            }
        }

        this.wasDerivedFrom = itemVersionUri;
        // Takes the maps and sets returned by the item version as they are, without copying them.
        this.userProperties = exportItemVersion.getUserProperties();
        this.links = exportItemVersion.getArtifactLinks();

        // Pinned and unpinned children
        final Set<Uri> partUris = exportItemVersion.getPartUris();
        for (Uri partUri : partUris) {
            final PartBinding binding = bindings.get(partUri);
            if (binding == null) {
                throw new IllegalStateException("There is no binding for part " + partUri);
            }

            // Ensure the item version resources of the children have their dcterms:identifier
            if (binding instanceof PartBindingToItemVersion) {
                final Uri versionUri = binding.getVersionUri();
                if (versionUri != null) {
                    ResourceUtils.ensureResourceHasGuid(versionUri, resourceCache);
                    final InternalItemVersionResource childVersionResource = (InternalItemVersionResource) resourceCache.getResource(versionUri);
                    final String childGuid = childVersionResource.getIdentifier();

                    // Any pin mode other than UNPINNED, including one added later, is treated as
                    // pinned.
                    if (binding.getPinMode().equals(PinMode.UNPINNED)) {
                        unpinnedChildGuids.add(childGuid);
                    }
                    else {
                        pinnedChildGuids.add(childGuid);
                    }
                }
            }
        }

        // Dimension values come from a cached display-only property that must already be present;
        // without it the call fails instead of exporting a product that has no dimensions.
        final Map<String,Object> displayOnlyProperties = exportItemVersion.getCachedDisplayOnlyProperties();
        VvcDimensionEnumerationValuePairMap property = (VvcDimensionEnumerationValuePairMap)
                displayOnlyProperties.get("branchDimensionEnumerationValuePairMap");
        if (property == null) {
            throw new IllegalStateException("item version " + itemVersionUri.asUriString() + " is missing the display only property " +
                    "branchDimensionEnumerationValuePairMap");
        }

        // Stores the enumeration value titles, which is the same string form updateFromModel reads
        // back from rdf:value.
        this.dimensionValues = new HashMap<VvcDimensionKey, String>();
        for (VvcDimensionEnumerationValuePair dimensionEnumerationValuePair : property.getDimensionEnumerationValuePairs()) {
            this.dimensionValues.put(dimensionEnumerationValuePair.getDimensionKey(), dimensionEnumerationValuePair.getEnumerationValueTitle());
        }
    }

    /**
     * Each dimension node must have a title and a value. The shared flag is optional, and if two
     * nodes have the same key, the later one wins. Any statement error is reported against the
     * offending node.
     */
    private Map<VvcDimensionKey, String> getDimensionsAndValues(final Model model, final List<Resource> resources) throws ProductDefinitionException {
        final Map<VvcDimensionKey,String> dimensionsAndValues = new HashMap<VvcDimensionKey,String>();
        for (Resource resource : resources) {
            try {
                final String dimensionTitle = ModelUtils.getLiteralStringForSubjectAndPredicate(model, resource, ExportImportPredicates.DIMENSION_TITLE.asProperty(), true);
                final Literal sharedLiteral = ModelUtils.getLiteralForSubjectAndPredicate(model, resource, ExportImportPredicates.SHARED.asProperty(), false);
                // Boolean.valueOf accepts "true" in any letter case and maps every other string to
                // false. This matches the typed boolean literal that addToModel writes.
                final boolean isShared = sharedLiteral == null ? false : Boolean.valueOf(sharedLiteral.getString());
                final String dimensionValue = ModelUtils.getLiteralStringForSubjectAndPredicate(model, resource, RdfConstants.RDF_VALUE.asProperty(), true);
                dimensionsAndValues.put(new VvcDimensionKey(dimensionTitle, isShared), dimensionValue);
            }
            catch (ModelUtils.BadStatementException exception) {
                throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID), exception.getError(resource.toString())));
            }
        }
        return dimensionsAndValues;
    }

    /**
     * A property node names its predicate either by URI or by a local name in dcterms:title; a
     * node with neither is rejected. Repeated predicates are merged: the values A, B, C in that
     * order become A, then the Set {A, B}, then {A, B, C}.
     */
    private Map<Uri, Object> getUserProperties(final Model model, final Collection<Resource> subjects, final boolean standalone) throws ProductDefinitionException {
        final PropertyUtils propertyUtils = new PropertyUtils(standalone);
        final Map<Uri,Object> properties = new HashMap<Uri,Object>();
        for (Resource subject : subjects) {
            try {
                Uri predicate = ModelUtils.getUriForSubjectAndPredicate(model, subject, ExportImportPredicates.PROPERTY_PREDICATE.asProperty(), false);
                final String name = ModelUtils.getLiteralStringForSubjectAndPredicate(model, subject, RdfConstants.DCTERMS_TITLE.asProperty(), false);
                if (predicate == null) {
                    if (name == null) {
                        throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID), new PdError(
                                ErrorDefinition.RESOURCE_MISSING_REQUIRED_DATA,
                                Arrays.asList(Uri.EMPTY.asUriString(), subject.toString(), RdfConstants.DCTERMS_TITLE.asUriString()))));
                    }
                    // Name-only nodes are mapped to a predicate by PropertyUtils, which is created
                    // with the caller's standalone flag.
                    predicate = propertyUtils.getPredicateForLocalPropertyName(name);
                }
                else {
                    // A predicate given by URI is still passed through PropertyUtils before it is
                    // used as the key.
                    predicate = propertyUtils.convertNonLocalAutoGeneratedToLocal(predicate);
                }

                final RDFNode node = ModelUtils.getObjectForSubjectAndPredicate(model, subject, RdfConstants.RDF_VALUE.asProperty(), true);
                final Object propertyValue = ModelUtils.getObjectFromRDFNode(node);
                final Object existingValues = properties.get(predicate);
                if (existingValues == null) {
                    properties.put(predicate, propertyValue);
                } else if (existingValues instanceof Set) {
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    final Set<Object> set = (Set) existingValues;
                    set.add(propertyValue);
                } else {
                    final Set<Object> propertyValues = new HashSet<Object>();
                    propertyValues.add(existingValues);
                    propertyValues.add(propertyValue);
                    properties.put(predicate, propertyValues);
                }
            } catch (ModelUtils.BadStatementException exception) {
                // The error here is located against the empty URI instead of the property node.
                throw new ProductDefinitionUserException(Arrays.asList(new PdError(ErrorDefinition.IMPORT_DATA_IS_NOT_VALID), exception.getError(Uri.EMPTY.asUriString())));
            }
        }
        // Unmodifiable, so callers have to copy the result, as updateFromModel does with putAll.
        return Collections.unmodifiableMap(properties);
    }

    public String getGuid() {
        return this.guid;
    }

    void setGuid(final String guid) {
        if (guid == null) {
            throw new NullPointerException("null guid");
        }
        this.guid = guid;
    }

    public String getConceptGuid() {
        return this.conceptGuid;
    }

    public XmlLiteral getTitle() {
        return this.title;
    }

    public String getTitleString() {
        // Throws a NullPointerException if no title has been set yet.
        return this.title.getEscapedString();
    }

    public String getPredecessorGuid() {
        return this.predecessorGuid;
    }

    public void setPredecessorGuid(final String predecessorGuid) {
        this.predecessorGuid = predecessorGuid;
    }

    /**
     * Get a view of the list of unpinned child guids
     * Not included in this list are pinned child guids, so don't do any error checking only for the children returned by this
     * method!
     * @return A list of unpinned child guids
     */
    public List<String> getUnpinnedChildGuids() {
        // A live read-only view: later changes to the list show up in it, and callers cannot
        // modify it.
        return Collections.unmodifiableList(this.unpinnedChildGuids);
    }

    /**
     * Set the complete list of unpinned child guids.
     */
    public void setUnpinnedChildGuids(final Collection<String> childGuids) {
        if (childGuids == null) {
            throw new NullPointerException("null childGuids");
        }

        this.unpinnedChildGuids.clear();
        this.unpinnedChildGuids.addAll(childGuids);
    }

    /**
     * Get a complete list of child guids, both pinned and unpinned.
     * @return A list of guids representing all children of this product.
     */
    public List<String> getAllChildGuids() {
        // Unpinned guids come first, then pinned ones; a guid present in both lists appears twice
        // in the result.
        final List<String> childGuids = new ArrayList<String>(this.unpinnedChildGuids.size() + this.pinnedChildGuids.size());
        childGuids.addAll(this.unpinnedChildGuids);
        childGuids.addAll(this.pinnedChildGuids);
        return childGuids;
    }

    boolean hasChildren() {
        // True as soon as either list holds at least one guid.
        if (this.unpinnedChildGuids.isEmpty() && this.pinnedChildGuids.isEmpty()) {
            return false;
        }
        else {
            return true;
        }
    }

    public void addUnpinnedChildGuid(final String childGuid) {
        if (childGuid == null) {
            throw new NullPointerException("null childGuid");
        }

        this.unpinnedChildGuids.add(childGuid);
    }

    public void removeUnpinnedChildGuid(final String childGuid) {
        if (childGuid == null) {
            throw new NullPointerException("null childGuid");
        }

        // List.remove(Object) removes only the first occurrence of a guid that is listed more than
        // once.
        this.unpinnedChildGuids.remove(childGuid);
    }

    /**
     * Get the list of pinned child guids.  Not included in this list are unpinned child guids, so don't do
     * any error checking only for the children returned by this method!
     * @return A list of pinned child guids
     */
    public List<String> getPinnedChildGuids() {
        return Collections.unmodifiableList(this.pinnedChildGuids);
    }

    /**
     * Set the complete list of pinned child guids.
     */
    public void setPinnedChildGuids(final Collection<String> childGuids) {
        if (childGuids == null) {
            throw new NullPointerException("null childGuids");
        }

        this.pinnedChildGuids.clear();
        this.pinnedChildGuids.addAll(childGuids);
    }

    public void addPinnedChildGuid(final String childGuid) {
        if (childGuid == null) {
            throw new NullPointerException("null childGuid");
        }

        this.pinnedChildGuids.add(childGuid);
    }

    public void removePinnedChildGuid(final String childGuid) {
        if (childGuid == null) {
            throw new NullPointerException("null childGuid");
        }

        this.pinnedChildGuids.remove(childGuid);
    }

    public Set<String> getAllUniqueChildGuids() {
        // A set, so a guid listed as both pinned and unpinned is counted once; the order of the
        // lists is not kept.
        final Set<String> childGuids = new HashSet<String>(this.unpinnedChildGuids);
        childGuids.addAll(this.pinnedChildGuids);
        return childGuids;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(final String name) {
        snapshotName = name;
    }

    /**
     * Read-only live view; a value may be a Set when the predicate occurred more than once.
     */
    public Map<Uri,?> getUserProperties() {
        return Collections.unmodifiableMap(this.userProperties);
    }

    public Object getUserProperty(final Uri predicate) {
        if (predicate == null) {
            throw new NullPointerException("null predicate");
        }

        return this.userProperties.get(predicate);
    }

    public void setUserProperties(final Map<Uri,?> properties) {
        if (properties == null) {
            throw new NullPointerException("null customProperties");
        }

        // Replaces the contents in place, so the map object that was held before keeps being used.
        this.userProperties.clear();
        userProperties.putAll(properties);
    }

    public void setUserProperty(final Uri predicate, final Object value) {
        if (predicate == null) {
            throw new NullPointerException("null predicate");
        }
        if (value == null) {
            throw new NullPointerException("null value");
        }

        // Overwrites any existing value, including a Set of values, for the same predicate.
        this.userProperties.put(predicate, value);
    }

    /**
     * Turns a local property name into its predicate through PropertyUtils in standalone mode and
     * returns it, so the caller can read the value back with getUserProperty(Uri). A null value
     * still fails, but only inside the Uri overload after the predicate has been computed.
     */
    public Uri setUserProperty(final String propertyName, final Object value) throws ProductDefinitionException {
        if (propertyName == null) {
            throw new NullPointerException("null propertyName");
        }

        final PropertyUtils propertyUtils = new PropertyUtils(true);
        final Uri predicate = propertyUtils.getPredicateForLocalPropertyName(propertyName);
        setUserProperty(predicate, value);
        return predicate;
    }

    public void removeUserProperty(final Uri predicate) {
        // No null check; removing a key that is absent leaves the map unchanged.
        this.userProperties.remove(predicate);
    }

    public Map<VvcDimensionKey, String> getDimensionValues() {
        return Collections.unmodifiableMap(this.dimensionValues);
    }

    public void setDimensionValues(final Map<VvcDimensionKey, String> dimensionValues) {
        if (dimensionValues == null) {
            throw new NullPointerException("null dimensionValues");
        }

        // Copies the map, so later changes by the caller do not reach this product.
        this.dimensionValues = new HashMap<VvcDimensionKey, String>(dimensionValues);
    }

    public Set<ArtifactLink> getLinks() {
        return Collections.unmodifiableSet(this.links);
    }

    public void setLinks(final Collection<ArtifactLink> links) {
        // Copies into a new set; a null collection makes the HashSet constructor throw.
        this.links = new HashSet<ArtifactLink>(links);
    }

    public void addLink(final ArtifactLink link) {
        if (link == null) {
            throw new NullPointerException("null link");
        }

        this.links.add(link);
    }

    public void addLink(final String link) {
        if (link == null) {
            throw new NullPointerException("null link");
        }

        // Wraps the string as a link that carries only a URI, the same form updateFromModel builds
        // for bare links.
        this.links.add(new ArtifactLink(new Uri(link)));
    }

    public void removeLink(final ArtifactLink link) {
        if (link == null) {
            throw new NullPointerException("null link");
        }

        this.links.remove(link);
    }

    public void removeLink(final String link) {
        if (link == null) {
            throw new NullPointerException("null link");
        }

        // Removes a stored link only if ArtifactLink equality treats it as equal to a link that
        // carries only this URI.
        this.links.remove(new ArtifactLink(new Uri(link)));
    }

    /**
     * Returns the guids of pinned and unpinned children and predecessor if exists.
     */
    protected Set<String> getReferencedProductGuids() {
        // Collects every product guid this product refers to, which is the set of other products
        // that must be resolvable alongside it.
        final Set<String> referencedGuids = new HashSet<String>();
        referencedGuids.addAll(this.unpinnedChildGuids);
        referencedGuids.addAll(this.pinnedChildGuids);
        if (this.predecessorGuid != null) {
            referencedGuids.add(this.predecessorGuid);
        }
        return Collections.unmodifiableSet(referencedGuids);
    }

    public Uri wasDerivedFrom() {
        return this.wasDerivedFrom;
    }

    public void setDerivedFrom(final Uri derivedFrom) {
        this.wasDerivedFrom = derivedFrom;
    }
    
    ItemVersionResource constructItemVersion() throws ProductDefinitionException {
        // The new ItemVersionResource is handled through its internal type so the import-only
        // setters can be called, then cast back on return.
        final InternalItemVersionResource itemVersion = new ItemVersionResource();
        itemVersion.setCreatedByImport();
        itemVersion.setImported(true);
        itemVersion.setTitle(this.title);
        itemVersion.setIdentifier(this.guid);
        itemVersion.setImportConceptGuid(this.conceptGuid);
        itemVersion.setCreated();
        itemVersion.setCreatorIfNotAlreadySet();
        itemVersion.setExplicitlyUpdated();
        // Every constructed version is marked imported and immutable. Dimension values,
        // predecessor and snapshot name are not applied here.
        itemVersion.setImmutable(true);
        itemVersion.setUserProperties(this.userProperties);
        itemVersion.setArtifactLinks(this.links);
        itemVersion.setDerivedFrom(this.wasDerivedFrom);

        // Children are not attached here; the version is only flagged IMPORT_PENDING whenever at
        // least one pinned or unpinned child guid exists.
        if (!this.pinnedChildGuids.isEmpty() || !this.unpinnedChildGuids.isEmpty()) {
            itemVersion.addStatementForObjectTypedLiteral(ExportImportPredicates.IMPORT_PENDING, true);
        }

        return (ItemVersionResource) itemVersion;
    }

    /**
     * Adds a new blank product node under the empty document URI and attaches every field as the
     * statements updateFromModel reads back. Optional scalars are written only when they are not
     * null. User properties, links, dimensions and children each get their own blank nodes.
     */
    protected void addToModel(final Model model, final boolean standalone) throws ProductDefinitionException {
        final Resource product = model.createResource(AnonId.create());
        model.add(Uri.EMPTY.asResource(),                                   ExportImportPredicates.PRODUCT.asProperty(),                   product);
        model.add(product,                                                  RdfConstants.DCTERMS_IDENTIFIER.asProperty(),                  ResourceFactory.createPlainLiteral(this.guid));
        model.add(product,                                                  ExportImportPredicates.CONCEPT_IDENTIFIER.asProperty(),        ResourceFactory.createPlainLiteral(this.conceptGuid));
        model.add(product,                                                  RdfConstants.DCTERMS_TITLE.asProperty(),                       this.title.getLiteral());
        if (this.wasDerivedFrom != null) {
            model.add(product,                                              RdfConstants.PROV_WAS_DERIVED_FROM.asProperty(),               this.wasDerivedFrom.asResource());
        }

        if (this.snapshotName != null) {
            model.add(product,                                              ExportImportPredicates.SNAPSHOT_NAME.asProperty(),             ResourceFactory.createPlainLiteral(this.snapshotName));
        }
        if (this.predecessorGuid != null) {
            model.add(product,                                              ExportImportPredicates.PREDECESSOR_IDENTIFIER.asProperty(),    ResourceFactory.createPlainLiteral(this.predecessorGuid));
        }

        for (Map.Entry<Uri,?> entry : this.userProperties.entrySet()) {
            final Uri propertyPredicate = entry.getKey();

            final PropertyUtils propertyUtils = new PropertyUtils(standalone);
            String propertyName = null;
            if (PropertyUtils.isAutoGeneratedPredicate(propertyPredicate)) {
                propertyName = propertyUtils.getPropertyNameFromPredicate(propertyPredicate);
            }

            final Object value = entry.getValue();
            // Collection values are spread into one node per distinct element, so a list ["a",
            // "b", "a"] produces two property nodes.
            final Set<Object> propertyValues = new HashSet<Object>();
            if (value instanceof Collection) {
                @SuppressWarnings("unchecked")
                final Collection<Object> collection = (Collection<Object>) value;
                propertyValues.addAll(collection);
            } else {
                propertyValues.add(value);
            }

            for (Object propertyValue : propertyValues) {
                final Resource propertyBlankNode = model.createResource(AnonId.create());
                model.add(product,                    ExportImportPredicates.PROPERTY.asProperty(),                              propertyBlankNode);
                // Exactly one of predicate URI or name is written, which matches the two branches
                // in getUserProperties.
                if (propertyName == null) {
                    model.add(propertyBlankNode,      ExportImportPredicates.PROPERTY_PREDICATE.asProperty(),                    propertyPredicate.asResource());
                } else {
                    model.add(propertyBlankNode,      RdfConstants.DCTERMS_TITLE.asProperty(),                                   ResourceFactory.createPlainLiteral(propertyName));
                }
                model.add(propertyBlankNode,          RdfConstants.RDF_VALUE.asProperty(),                                       ModelUtils.getRDFNodeForObject(propertyValue));
            }
        }

        // Every link is written in the blank-node form, with only its non-null attributes.
        for (ArtifactLink link : this.links) {
            final Resource linkBlankNode = model.createResource(AnonId.create());
            model.add(product,              ExportImportPredicates.LINK.asProperty(),                   linkBlankNode);
            model.add(linkBlankNode,        ArtifactLink.PREDICATE.asProperty(),                        link.getArtifactUri().asResource());

            if (link.getTitle() != null) {
                model.add(linkBlankNode,    RdfConstants.DCTERMS_TITLE.asProperty(),                    link.getTitle().getLiteral());
            }

            if (link.getDescription() != null) {
                model.add(linkBlankNode,    RdfConstants.DCTERMS_DESCRIPTION.asProperty(),              link.getDescription().getLiteral());
            }

            if (link.getArtifactConceptUri() != null) {
                model.add(linkBlankNode,    RdfConstants.DCTERMS_IS_VERSION_OF.asProperty(),            link.getArtifactConceptUri().asResource());
            }

            if (link.getPrivateBaseline() != null) {
                model.add(linkBlankNode,    RdfConstants.PD_EXT_PRIVATE_BASELINE.asProperty(),
                        link.getPrivateBaseline().asResource());
            }
        }

        for (Map.Entry<VvcDimensionKey,String> entry : this.dimensionValues.entrySet()) {
            final Resource dimensionValuePair = model.createResource(AnonId.create());
            model.add(product,                      ExportImportPredicates.DIMENSION_VALUE_PAIR.asProperty(),       dimensionValuePair);
            final VvcDimensionKey dimensionKey = entry.getKey();
            model.add(dimensionValuePair,           ExportImportPredicates.DIMENSION_TITLE.asProperty(),            ResourceFactory.createPlainLiteral(dimensionKey.getDimensionTitle()));
            // The shared flag is written as a typed boolean literal, whose lexical form "true" or
            // "false" is what getDimensionsAndValues parses.
            model.add(dimensionValuePair,           ExportImportPredicates.SHARED.asProperty(),                     ResourceFactory.createTypedLiteral(dimensionKey.isSharedDimension()));
            model.add(dimensionValuePair,           RdfConstants.RDF_VALUE.asProperty(),                            ResourceFactory.createPlainLiteral(entry.getValue()));
        }

        // Both lists are written as child nodes with an explicit pinned flag, so reading them back
        // restores each child to its own list.
        for (String childGuid : this.unpinnedChildGuids) {
            addChildToModel(product, childGuid, false, model);
        }

        for (String childGuid : this.pinnedChildGuids) {
            addChildToModel(product, childGuid, true, model);
        }
    }

    private void addChildToModel(final Resource productResource, final String childGuid, final boolean pinned, final Model model) {
        // Each child gets a fresh blank node, so a guid listed twice is written twice.
        final Resource child = model.createResource(AnonId.create());
        model.add(productResource,    ExportImportPredicates.CHILD.asProperty(),                      child);
        model.add(child,              RdfConstants.DCTERMS_IDENTIFIER.asProperty(),                   ResourceFactory.createPlainLiteral(childGuid));
        model.add(child,              RdfConstants.PD_EXT_PINNED.asProperty(),                        ResourceFactory.createTypedLiteral(pinned));
    }

    /**
     * Each identifier is replaced only when the map has it as a key. Because equals and hashCode
     * depend on guid, remapping the guid changes how this object hashes, so it should be done
     * before the object is stored in hash-based collections.
     */
    protected void updateIdentifiers(final Map<String, String> identifierMap) {
        if (identifierMap.containsKey(guid)) {
            guid = identifierMap.get(guid);
        }

        if (identifierMap.containsKey(conceptGuid)) {
            conceptGuid = identifierMap.get(conceptGuid);
        }

        if (predecessorGuid != null &&
            identifierMap.containsKey(predecessorGuid)) {
            predecessorGuid = identifierMap.get(predecessorGuid);
        }

        // The empty checks only skip work; the private overload handles an empty list as well.
        if (!unpinnedChildGuids.isEmpty()) {
            updateIdentifiers(unpinnedChildGuids, identifierMap);
        }

        if (!pinnedChildGuids.isEmpty()) {
            updateIdentifiers(pinnedChildGuids, identifierMap);
        }
    }

    /**
     * With {"A" -> "X"}, the list [A, B, A] becomes [X, B, X]. The list is refilled in place, so
     * the final field keeps the same list object and live views from the getters show the new
     * guids.
     */
    private void updateIdentifiers(final List<String> identifiers, final Map<String, String> identifierMap) {
        final List<String> newIdentifiers = new ArrayList<String>(identifiers.size());
        for (String identifier : identifiers) {
            if (identifierMap.containsKey(identifier)) {
                newIdentifiers.add(identifierMap.get(identifier));
            }
            else {
                newIdentifiers.add(identifier);
            }
        }

        identifiers.clear();
        identifiers.addAll(newIdentifiers);
    }

    void addPartForUnpinnedChild(final InternalPartResource part, final Uri versionUri) {
        // A part that is already present has its version URI overwritten.
        partsForUnpinnedChildren.put(part, versionUri);
    }

    void addPartForPinnedChild(final InternalPartResource part, final Uri versionUri) {
        partsForPinnedChildren.put(part, versionUri);
    }

    Map<InternalPartResource, Uri> getPartsForUnpinnedChildren() {
        // Read-only live view of the map filled by addPartForUnpinnedChild.
        return Collections.unmodifiableMap(partsForUnpinnedChildren);
    }

    Map<InternalPartResource, Uri> getPartsForPinnedChildren() {
        return Collections.unmodifiableMap(partsForPinnedChildren);
    }

    @Override
    public int hashCode() {
        // Throws a NullPointerException while guid is still unset, for example after the
        // no-argument constructor.
        return this.guid.hashCode();
    }

    @Override
    public boolean equals(final Object otherObject) {
        // Only the guid is compared; title, children and properties are ignored, and instances of
        // subclasses match on the guid as well.
        if (otherObject instanceof ExportImportProduct) {
            return this.guid.equals(((ExportImportProduct) otherObject).guid);
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        // The title appears through XmlLiteral's own string form.
        return new StringBuilder().append("ExportImportProduct(")
                                  .append(this.guid)
                                  .append(", ")
                                  .append(this.title)
                                  .append(")").toString();
    }
}
