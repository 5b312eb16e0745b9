package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.PropertyPredicate;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourcePath;
import com.ibm.relm.productdefapi.ResourcePathEntry;
import com.ibm.relm.productdefapi.ResourceScope;
import com.ibm.relm.productdefapi.SnapshotResource;
import com.ibm.relm.productdefapi.SparqlTerm;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo;
import com.ibm.relm.productdefapi.VersionedObjectWithParentInfo;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePairMap;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * API Utilities for item versions: creation, check-out, update, check-in and deletion of item
 * versions, adding, removing and moving the children of configuration versions, and the queries
 * and audits of item versions.
 */
@SuppressWarnings("nls")
public final class ItemVersionUtils {
  /**
   * Names of the display-only properties cached on item versions.
   */
  private static final String IS_TIP_VERSION = "isTipVersion"; //$NON-NLS-1$
  private static final String TIP_ITEM_VERSION = "tipItemVersion"; //$NON-NLS-1$
  private static final String NAMED_COLLECTIONS_MEMBER = "namedCollectionsMember"; //$NON-NLS-1$
  private static final String NAMED_COLLECTIONS_TIP_MEMBER = "namedCollectionsTipMember"; //$NON-NLS-1$
  private static final String BRANCH_DIMENSION_ENUMERATION_VALUE_PAIR_MAP = "branchDimensionEnumerationValuePairMap"; //$NON-NLS-1$

  /**
   * Name of the variable bound by the generic versioned resource queries.
   */
  private static final String RESOURCE_VARIABLE = "resource"; //$NON-NLS-1$

  /**
   * The class holds only static methods, and the constructor throws so it is never instantiated.
   */
  private ItemVersionUtils() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Do not instantiate"); //$NON-NLS-1$
  }

  ///////////////////////////
  // creation              //
  ///////////////////////////

  /**
   * Creates a new item together with its first item version, in one transaction, optionally as a
   * new child of a configuration version. Without a configuration version the item version is
   * created on its own, as an import does. With one, the new item version is added through a new
   * part owned by the parent item version (checked out first when it is immutable) or by the
   * configuration version, and the configuration version's bindings are rebuilt inside the
   * transaction. After commit the other mutable configuration versions affected are refreshed when
   * updateOtherConfigurationVersions is set.
   */
  static VersionedObjectWithParentInfo<ItemVersionResource> createItemVersion(final Uri configurationVersionUri, final Uri parentItemVersionUri, final ItemVersionResource contents, final Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions, final boolean updateOtherConfigurationVersions)
      throws ProductDefinitionException {
    if (contents == null) {
      throw new NullPointerException("null contents"); //$NON-NLS-1$
    }

    if (parentItemVersionUri != null && configurationVersionUri == null) {
      throw new IllegalArgumentException("a parent item version requires a configuration version"); //$NON-NLS-1$
    }

    // Required statements are checked before any lock or transaction is taken.
    contents.validateRequiredStatements();
    final List<Uri> resourceUrisRequiringLocks = new ArrayList<Uri>();

    if (configurationVersionUri != null) {
      final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);
      ConfigurationVersionUtils.checkConfigurationVersionIsMutable(configurationVersion);
      resourceUrisRequiringLocks.add(configurationVersionUri);
    }

    if (parentItemVersionUri != null) {
      final InternalItemVersionResource parentItemVersion = ResourceUtils.getResource(parentItemVersionUri, ItemVersionResource.class);
      resourceUrisRequiringLocks.add(parentItemVersion.getItemUri());
    }

    final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

    final TransactionRunnable<VersionedObjectWithParentInfo<ItemVersionResource>> transactionRunnable = new TransactionRunnable<VersionedObjectWithParentInfo<ItemVersionResource>>() {
      @Override
      VersionedObjectWithParentInfo<ItemVersionResource> runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);

        ItemVersionCheckOutHelper parentItemVersionHelper = null;
        InternalConfigurationVersionResource parentConfigurationVersion = null;

        if (configurationVersionUri != null) {
          parentConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);
          ConfigurationVersionUtils.checkConfigurationVersionIsMutable(parentConfigurationVersion);
          parentItemVersionHelper = new ItemVersionCheckOutHelper(parentConfigurationVersion, parentItemVersionUri, resourceRequestCache);
          bindingRefreshInfo.addParentItemVersion(parentItemVersionHelper);
        }

        final InternalItemVersionResource itemVersion = createItemVersionUsingRequestCache(parentConfigurationVersion, contents, branchDimensions, resourceRequestCache);
        Uri partUri = null;

        if (parentConfigurationVersion != null) {
          final InternalPartResource part = ConfigurationVersionUtils.createPartUsingRequestCache(parentConfigurationVersion, parentItemVersionHelper.getItemVersion(), itemVersion, resourceRequestCache);
          partUri = part.getFrontsideUri();

          // A mutable item version follows its branch until it is checked in; an item version
          // created immutable (by an import) is pinned to itself.
          final PinMode pinMode = itemVersion.isMutable() ? PinMode.BRANCH_PINNED_WHILE_MUTABLE : PinMode.VERSION_PINNED;
          ConfigurationVersionUtils.addPartAndBindingUsingRequestCache(parentConfigurationVersion, part, pinMode, itemVersion, bindingRefreshInfo, resourceRequestCache);
          ConfigurationVersionUtils.updateBindingsUsingRequestCache(parentConfigurationVersion, bindingRefreshInfo, resourceRequestCache);
        }

        resourceRequestCache.executeRequests();
        OntologyResource.addSystemGeneratedProperties(itemVersion);
        return new VersionedObjectWithParentInfoImpl<ItemVersionResource>((ItemVersionResource) itemVersion, parentItemVersionHelper, partUri);
      }
    };

    final String transactionName = new StringBuilder("Create item version ").append(contents.getTitleString()).toString(); //$NON-NLS-1$
    final VersionedObjectWithParentInfo<ItemVersionResource> itemVersionWithParentInfo = transactionRunnable.execute(transactionName, resourceUrisRequiringLocks);

    if (updateOtherConfigurationVersions && !bindingRefreshInfo.isEmpty()) {
      // The changed bindings belong to the parent, which is already rebuilt.
      bindingRefreshInfo.clearChangedBindings();
      updateOtherConfigurationVersions(bindingRefreshInfo, configurationVersionUri);
    }

    return itemVersionWithParentInfo;
  }

  /**
   * Builds a new history-root item version from the contents, together with its new item and the
   * branch the item version starts. The contents object itself becomes the item version unless it
   * already exists in storage, in which case a copy is used. Without branch dimensions the item gets
   * its default dimensionless branch. The item and the item version are only queued on the request
   * cache; the VVC mapping of the item version is written at once.
   */
  static InternalItemVersionResource createItemVersionUsingRequestCache(final InternalConfigurationVersionResource configurationVersion, final InternalItemVersionResource contents, final Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions, final ResourceRequestCache resourceRequestCache)
      throws ProductDefinitionException {
    final InternalItemVersionResource itemVersion = contents.resourceExists() ? contents.copyResource(ItemVersionResource.class) : contents;
    final boolean hasBranchDimensions = branchDimensions != null && !branchDimensions.isEmpty();

    // 1. Create the item
    final InternalItemResource item = new ItemResource(itemVersion.getTitle(), !hasBranchDimensions);
    final String importConceptGuid = itemVersion.getImportConceptGuid();

    // An imported item keeps the identifier of the concept it was exported from.
    if (importConceptGuid != null) {
      item.setIdentifier(importConceptGuid);
      item.setImported(true);
    }
    else {
      item.setIdentifier();
    }

    // 2. Management properties of the item version
    itemVersion.setIdentifier();

    if (itemVersion.getCreated() == null) {
      itemVersion.setCreated();
    }

    itemVersion.setCreatorIfNotAlreadySet();
    itemVersion.setModified();
    itemVersion.setExplicitlyUpdated();

    // 2a. Allocate identifiers for item version and item
    CounterResource.allocateIdsForResources(Arrays.asList(itemVersion, item));
    itemVersion.setItemUri(item.getFrontsideUri());

    // 3. Set version ID and history root
    itemVersion.setHistoryRoot(true);
    itemVersion.setVersionId(item.allocateNextVersionId());

    // 4. Branch
    final Branch branch;

    if (hasBranchDimensions) {
      branch = ItemUtils.createNewBranch(item, branchDimensions);
      itemVersion.setBranchName(new VvcDimensionEnumerationValuePairMap(branchDimensions).getBranchName());
    }
    else {
      branch = item.getBranches().iterator().next();
      branch.createVvcPoint();
      itemVersion.setBranchName(new VvcDimensionEnumerationValuePairMap().getBranchName());
    }

    placeItemVersionOnBranch(itemVersion, branch);

    // 5. VVC mapping
    createMappingForItemVersion(itemVersion, branch, configurationVersion);

    resourceRequestCache.addCreateRequest(item);
    resourceRequestCache.addCreateRequest(itemVersion);
    return itemVersion;
  }

  /**
   * Puts the item version on the branch and makes it the tip of that branch.
   */
  private static void placeItemVersionOnBranch(final InternalItemVersionResource itemVersion, final Branch branch) throws ProductDefinitionException {
    itemVersion.setBranchUri(branch.getAbsoluteBranchUri());
    itemVersion.setPointDescriptor(branch.getPointDescriptor());
    branch.setTipItemVersion(itemVersion.getFrontsideUri());
    branch.addContributor();
  }

  /**
   * Maps the item version in VVC and records the mapped point as its foreign configuration. An
   * immutable item version is mapped at the VVC point of its branch, so every configuration on a
   * compatible branch can select it. A mutable item version is visible only to the configuration
   * version it was made for: it is mapped at a point with that configuration version's PD-purpose
   * value, and the point is kept so that check-in can retire the mapping. A mutable item version
   * made outside of any configuration version is not mapped at all.
   */
  private static void createMappingForItemVersion(final InternalItemVersionResource itemVersion, final Branch branch, final InternalConfigurationVersionResource configurationVersion)
      throws ProductDefinitionException {
    itemVersion.removeStatements(RdfConstants.PD_EXT_POINT_FOR_MUTABLE_VERSION);

    if (itemVersion.isImmutable()) {
      itemVersion.setVvcForeignConfigurationUri(createMapping(branch.getVvcPoint(), itemVersion));
    }
    else if (configurationVersion != null) {
      final Map<Uri,Uri> dimensionsAndValueUris = new HashMap<Uri,Uri>(branch.getPointDescriptor().getDimensionAndValueUris());
      dimensionsAndValueUris.put(VvcAdminUtils.getPdPurposeDimensionUri(), configurationVersion.getVvcEnumerationValueUriForPdPurposeDimension());
      final VvcPointResource point = new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
      point.setDimensionEnumerationValueUris(dimensionsAndValueUris);
      ResourceUtils.createResource(point);
      itemVersion.addStatementForObjectUri(RdfConstants.PD_EXT_POINT_FOR_MUTABLE_VERSION, point.getFrontsideUri());
      itemVersion.setVvcForeignConfigurationUri(createMapping(point.getFrontsideUri(), itemVersion));
    }
    else {
      itemVersion.setVvcForeignConfigurationUri(branch.getVvcPoint());
    }
  }

  /**
   * Creates a mapping of the item version at the given point and returns the point the stored
   * mapping ended up with, which carries the VVC time order.
   */
  private static Uri createMapping(final Uri pointUri, final InternalItemVersionResource itemVersion) throws ProductDefinitionException {
    final VvcMappingResource mapping = new VvcMappingResource();
    mapping.setPoint(pointUri);
    mapping.setConcept(itemVersion.getConceptUri());
    mapping.setVersion(itemVersion.getFrontsideUri());
    ResourceUtils.createResource(mapping);

    final VvcMappingResource storedMapping = ResourceUtils.getResource(mapping.getFrontsideUri(), VvcMappingResource.class);
    return storedMapping.getPoint();
  }

  /**
   * A mutable item version that was mapped for one configuration version has the point of that
   * mapping recorded. A skip mapping at that point hides the mapping again, so the configuration
   * version falls back to the versions mapped at the branch.
   */
  private static void retireMappingForMutableItemVersion(final InternalItemVersionResource itemVersion) throws ProductDefinitionException {
    final Uri pointUri = itemVersion.getObjectUri(RdfConstants.PD_EXT_POINT_FOR_MUTABLE_VERSION, false);

    if (pointUri != null) {
      final VvcMappingResource skipMapping = new VvcMappingResource();
      skipMapping.setPoint(pointUri);
      skipMapping.setConcept(itemVersion.getConceptUri());
      skipMapping.setSkipPreviousMapping();
      ResourceUtils.createResource(skipMapping);
      itemVersion.removeStatements(RdfConstants.PD_EXT_POINT_FOR_MUTABLE_VERSION);
    }
  }

  ///////////////////////////
  // check-out             //
  ///////////////////////////

  /**
   * Checks out an item version into a new mutable item version, in one transaction locked on the
   * item and, with a part context, on its configuration version. Without branch dimensions the new
   * item version continues the branch and becomes its tip; with branch dimensions (even an empty
   * map) a new branch is created for it. With a part context, the part's binding is moved to the
   * new item version and the configuration version's bindings are rebuilt. Given contents (an
   * import) become the new item version in place of a copy of the checked-out one.
   */
  static ItemVersionResource checkOutItemVersion(final PartContext partContext, final Uri itemVersionUri, final ItemVersionResource contents, final Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions, final boolean updateOtherConfigurationVersions)
      throws ProductDefinitionException {
    if (itemVersionUri == null) {
      throw new NullPointerException("null itemVersionUri"); //$NON-NLS-1$
    }

    final InternalItemVersionResource fromItemVersion = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
    checkItemVersionCanBeCheckedOut(fromItemVersion, branchDimensions, null);

    final List<Uri> resourceUrisRequiringLocks = new ArrayList<Uri>();
    resourceUrisRequiringLocks.add(fromItemVersion.getItemUri());
    final Uri configurationVersionUri = partContext == null ? null : partContext.getConfigurationVersionUri();

    if (configurationVersionUri != null) {
      ConfigurationVersionUtils.checkPartContext(partContext);
      resourceUrisRequiringLocks.add(configurationVersionUri);
    }

    final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

    final TransactionRunnable<ItemVersionResource> transactionRunnable = new TransactionRunnable<ItemVersionResource>() {
      @Override
      ItemVersionResource runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        InternalConfigurationVersionResource configurationVersion = null;

        if (configurationVersionUri != null) {
          configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);
          ConfigurationVersionUtils.checkConfigurationVersionIsMutable(configurationVersion);
        }

        final InternalItemVersionResource fromItemVersion = resourceRequestCache.getResourceAndCache(itemVersionUri, ItemVersionResource.class);
        final InternalItemVersionResource itemVersion = checkOutItemVersionUsingRequestCache(configurationVersion, partContext == null ? null : partContext.getPartUri(), fromItemVersion, branchDimensions, true, contents, resourceRequestCache);
        bindingRefreshInfo.addCheckedOutItemVersion(itemVersion, branchDimensions != null).addMutableItemVersionWithChangedParts(itemVersion);

        if (configurationVersion != null) {
          ConfigurationVersionUtils.updateBindingsUsingRequestCache(configurationVersion, bindingRefreshInfo, resourceRequestCache);
        }

        resourceRequestCache.executeRequests();
        OntologyResource.addSystemGeneratedProperties(itemVersion);
        return (ItemVersionResource) itemVersion;
      }
    };

    final String transactionName = "Check out " + itemVersionUri; //$NON-NLS-1$
    final ItemVersionResource checkedOutItemVersion = transactionRunnable.execute(transactionName, resourceUrisRequiringLocks);

    if (updateOtherConfigurationVersions) {
      updateOtherConfigurationVersions(bindingRefreshInfo, configurationVersionUri);
    }

    return checkedOutItemVersion;
  }

  /**
   * Copies the immutable item version fromItemVersion into a new mutable item version and queues
   * its creation and the update of the item; nothing is executed here. Without contents the copy
   * takes the title, user properties, artifact links and (copied) parts of fromItemVersion; given
   * contents become the new item version as they are. The new item version succeeds fromItemVersion
   * and becomes the tip of its branch, or of a new branch when branch dimensions are given.
   * <p>
   * With a configuration version, the bindings there that bind fromItemVersion (only the one of
   * partUri when given) are moved to the new item version, pinned to it while it is mutable. The
   * new item version is then also mapped for that configuration version.
   *
   * @param isExplicit false when the check-out happens automatically, e.g. because a child is
   *          added to an immutable item version
   */
  static InternalItemVersionResource checkOutItemVersionUsingRequestCache(final InternalConfigurationVersionResource configurationVersion, final Uri partUri, final InternalItemVersionResource fromItemVersion, final Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions, final boolean isExplicit, final InternalItemVersionResource contents, final ResourceRequestCache resourceRequestCache)
      throws ProductDefinitionException {
    final Uri itemUri = fromItemVersion.getItemUri();
    // The item is locked before it is read, because allocating the next version id and moving the
    // tip change it.
    resourceRequestCache.grantLock(itemUri);
    final InternalItemResource item = resourceRequestCache.getResourceAndCache(itemUri, ItemResource.class);
    checkItemVersionCanBeCheckedOut(fromItemVersion, branchDimensions, item);

    // 1. Contents
    final InternalItemVersionResource itemVersion;

    if (contents == null) {
      itemVersion = new ItemVersionResource();
      itemVersion.setTitle(fromItemVersion.getTitle());
      itemVersion.setUserProperties(fromItemVersion.getUserProperties());
      itemVersion.setArtifactLinks(fromItemVersion.getArtifactLinks());
      itemVersion.setCreated();
    }
    else {
      itemVersion = contents.resourceExists() ? contents.copyResource(ItemVersionResource.class) : contents;

      if (itemVersion.getCreated() == null) {
        itemVersion.setCreated();
      }
    }

    itemVersion.setIdentifier();
    itemVersion.setCreatorIfNotAlreadySet();
    itemVersion.setModified();

    if (isExplicit) {
      itemVersion.setExplicitlyUpdated();
    }

    CounterResource.allocateIdForResource(itemVersion);

    // 2. Concept, version ID and predecessor
    itemVersion.setItemUri(itemUri);
    itemVersion.setVersionId(item.allocateNextVersionId());
    itemVersion.setPredecessorUris(Collections.singleton(fromItemVersion.getFrontsideUri()));
    itemVersion.setHistoryRoot(false);

    // 3. Branch
    final Branch branch;

    if (branchDimensions != null) {
      branch = ItemUtils.createNewBranch(item, branchDimensions);
      itemVersion.setBranchName(new VvcDimensionEnumerationValuePairMap(branchDimensions).getBranchName());
    }
    else {
      branch = getBranch(item, fromItemVersion.getBranchUri());
      final String branchName = fromItemVersion.getBranchName();

      if (branchName != null) {
        itemVersion.setBranchName(branchName);
      }
    }

    placeItemVersionOnBranch(itemVersion, branch);

    // 4. Parts
    if (contents == null) {
      final Map<Uri,Uri> newPartUriForPredecessorPartUri = fromItemVersion.copyPartsUsingRequestCache(resourceRequestCache, itemVersion.getFrontsideUri());
      itemVersion.addPartUris(new HashSet<Uri>(newPartUriForPredecessorPartUri.values()));
    }

    // 5. VVC mapping
    createMappingForItemVersion(itemVersion, branch, configurationVersion);

    resourceRequestCache.addUpdateRequest(item);
    resourceRequestCache.addCreateRequest(itemVersion);

    // 6. Move the bindings of the configuration version to the new item version
    if (configurationVersion != null) {
      final Set<Uri> partUris;

      if (partUri != null) {
        final PartBinding binding = ConfigurationVersionUtils.getBinding(configurationVersion, partUri);

        if (!fromItemVersion.getFrontsideUri().equals(binding.getVersionUri())) {
          throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.VERSIONED_RESOURCE_IS_NOT_BOUND_IN_CONFIGURATION_VERSION, Arrays.asList(fromItemVersion.getFrontsideUri(), configurationVersion.getFrontsideUri())));
        }

        partUris = Collections.singleton(partUri);
      }
      else {
        partUris = configurationVersion.getPartsBindingVersionedResource(fromItemVersion.getFrontsideUri());
      }

      for (Uri boundPartUri : partUris) {
        final PartBinding binding = ConfigurationVersionUtils.getBinding(configurationVersion, boundPartUri);
        binding.setVersionUri(itemVersion.getFrontsideUri());
        binding.setPinMode(itemVersion.isMutable() ? PinMode.BRANCH_PINNED_WHILE_MUTABLE : PinMode.VERSION_PINNED);
        binding.setBranchUri(itemVersion.getBranchUri());
        binding.setVvcForeignConfigurationUri(itemVersion.getVvcForeignConfigurationUri());
        configurationVersion.updateBinding(binding);
      }

      configurationVersion.setModified();
      configurationVersion.addContributor();
      resourceRequestCache.addUpdateRequest(configurationVersion);
    }

    return itemVersion;
  }

  /**
   * Only an immutable item version can be checked out. Without branch dimensions it must also be
   * the tip of its branch, since the check-out continues that branch. The item is loaded when not
   * given.
   */
  private static void checkItemVersionCanBeCheckedOut(final InternalItemVersionResource itemVersion, final Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions, final InternalItemResource itemOrNull)
      throws ProductDefinitionException {
    if (itemVersion.isMutable()) {
      throw new ProductDefinitionUserException(new PdError(ErrorDefinition.CANNOT_DERIVE_FROM_MUTABLE, itemVersion.getFrontsideUriForErrorReporting()));
    }

    if (branchDimensions == null) {
      final InternalItemResource item = itemOrNull == null ? ResourceUtils.getResource(itemVersion.getItemUri(), ItemResource.class) : itemOrNull;
      final Uri tipItemVersionUri = getBranch(item, itemVersion.getBranchUri()).getTipItemVersionUri();

      if (!itemVersion.getFrontsideUri().equals(tipItemVersionUri)) {
        throw new ProductDefinitionUserException(Arrays.asList(
            new PdError(ErrorDefinition.PRODUCT_IS_NOT_LATEST_VERSION_ON_BRANCH, itemVersion.getTitleString()),
            new PdError(ErrorDefinition.CANNOT_DERIVE_FROM_NON_TIP_VERSION, Arrays.asList(itemVersion.getFrontsideUri(), tipItemVersionUri))));
      }
    }
  }

  /**
   * Returns the branch of the item. A branch the item does not have is an error; null is never
   * returned.
   */
  private static Branch getBranch(final InternalItemResource item, final Uri branchUri) throws ProductDefinitionException {
    final Branch branch = item.getBranch(branchUri);

    if (branch == null) {
      throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.BRANCH_DOES_NOT_EXIST, Arrays.asList(branchUri, item.getFrontsideUri())));
    }

    return branch;
  }

  ///////////////////////////
  // update                //
  ///////////////////////////

  /**
   * Saves changes made to an item version object read earlier. The stored item version must be
   * mutable and have the same etag as the object passed in. A new title is also given to the
   * mutable parts that showed the old title of the item. Returns the item version as stored.
   */
  static ItemVersionResource updateItemVersion(final PartContext partContext, final ItemVersionResource itemVersion) throws ProductDefinitionException {
    if (itemVersion == null) {
      throw new NullPointerException("null itemVersion"); //$NON-NLS-1$
    }

    final Uri itemVersionUri = itemVersion.getFrontsideUri();
    final InternalItemVersionResource itemVersionFromStorage = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
    checkItemVersionIsMutable(itemVersionFromStorage);

    // Check etag
    if (!itemVersionFromStorage.getEtag().equals(itemVersion.getEtag())) {
      throw new ProductDefinitionUserException(Arrays.asList(
          new PdError(ErrorDefinition.PRODUCT_HAS_BEEN_MODIFIED_SINCE_VIEWED, itemVersion.getTitleString()),
          new PdError(ErrorDefinition.MISMATCHING_ETAG, itemVersion.getFrontsideUriForErrorReporting())));
    }

    itemVersion.validateRequiredStatements();
    final XmlLiteral previousTitle = ((InternalItemVersionResource) itemVersion).wasRenamed() ? getComparisonTitle(itemVersion) : null;

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalItemVersionResource internalItemVersion = itemVersion;
        internalItemVersion.setModified();
        internalItemVersion.addContributor();
        internalItemVersion.setExplicitlyUpdated();
        resourceRequestCache.addUpdateRequest(internalItemVersion);

        if (previousTitle != null) {
          for (Uri partUri : QueryUtils.queryPartsForItemWithTitle(internalItemVersion.getItemUri(), previousTitle)) {
            final InternalPartResource part = resourceRequestCache.getResourceAndCache(partUri, PartResource.class);

            if (part.isMutable()) {
              part.setTitle(internalItemVersion.getTitle());
              resourceRequestCache.addUpdateRequest(part);
            }
          }
        }

        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute("Update " + itemVersionUri, Collections.singleton(itemVersionUri)); //$NON-NLS-1$
    OntologyResource.addSystemGeneratedProperties(itemVersion);
    return ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
  }

  /**
   * Returns the title the item version had when it was read.
   */
  private static XmlLiteral getComparisonTitle(final InternalItemVersionResource itemVersion) throws ProductDefinitionException {
    try {
      return new XmlLiteral(ModelUtils.getLiteralForPredicate(itemVersion.getComparisonModel(), RdfConstants.DCTERMS_TITLE, true));
    }
    catch (ModelUtils.BadStatementException exception) {
      throw new ProductDefinitionInternalException(exception.getError(itemVersion.getFrontsideUriForErrorReporting()));
    }
  }

  private static void checkItemVersionIsMutable(final InternalItemVersionResource itemVersion) throws ProductDefinitionException {
    if (itemVersion.isImmutable()) {
      throw new ProductDefinitionUserException(Arrays.asList(
          new PdError(ErrorDefinition.CANNOT_MODIFY_IMMUTABLE_PRODUCT, itemVersion.getTitleString()),
          new PdError(ErrorDefinition.CANNOT_MODIFY_AN_IMMUTABLE_OBJECT, itemVersion.getFrontsideUriForErrorReporting())));
    }
  }

  ///////////////////////////
  // check-in              //
  ///////////////////////////

  static Uri checkInItemVersion(final Uri itemVersionUri) throws ProductDefinitionException {
    return checkInItemVersion(null, itemVersionUri);
  }

  /**
   * Checks in a mutable item version, in one transaction locked on its item: the item version and
   * its parts become immutable, and the item version is mapped at the VVC point of its branch in
   * place of the mapping it had for one configuration version. After commit every mutable
   * configuration version that uses the item is updated for the checked-in item version. With a
   * part context, that part must be bound to the item version.
   */
  static Uri checkInItemVersion(final PartContext partContext, final Uri itemVersionUri) throws ProductDefinitionException {
    if (itemVersionUri == null) {
      throw new NullPointerException("null itemVersionUri"); //$NON-NLS-1$
    }

    final InternalItemVersionResource itemVersionFromStorage = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
    checkItemVersionIsMutable(itemVersionFromStorage);

    if (partContext != null) {
      final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(partContext.getConfigurationVersionUri(), ConfigurationVersionResource.class);

      if (!itemVersionUri.equals(ConfigurationVersionUtils.getBinding(configurationVersion, partContext.getPartUri()).getVersionUri())) {
        throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.VERSIONED_RESOURCE_IS_NOT_BOUND_IN_CONFIGURATION_VERSION, Arrays.asList(itemVersionUri, configurationVersion.getFrontsideUri())));
      }
    }

    final TransactionRunnable<InternalItemVersionResource> transactionRunnable = new TransactionRunnable<InternalItemVersionResource>() {
      @Override
      InternalItemVersionResource runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalItemVersionResource itemVersion = resourceRequestCache.getResourceAndCache(itemVersionUri, ItemVersionResource.class);
        checkItemVersionIsMutable(itemVersion);
        final InternalItemResource item = resourceRequestCache.getResourceAndCache(itemVersion.getItemUri(), ItemResource.class);
        final Branch branch = getBranch(item, itemVersion.getBranchUri());

        retireMappingForMutableItemVersion(itemVersion);
        itemVersion.setImmutable(true);
        itemVersion.setModified();
        itemVersion.addContributor();
        createMappingForItemVersion(itemVersion, branch, null);

        for (Uri partUri : itemVersion.getPartUris()) {
          final InternalPartResource part = resourceRequestCache.getResourceAndCache(partUri, PartResource.class);

          if (part.isMutable()) {
            part.setImmutable(true);
            resourceRequestCache.addUpdateRequest(part);
          }
        }

        resourceRequestCache.addUpdateRequest(itemVersion);
        resourceRequestCache.executeRequests();
        return itemVersion;
      }
    };

    final InternalItemVersionResource checkedInItemVersion = transactionRunnable.execute("Check in " + itemVersionUri, Collections.singleton(itemVersionFromStorage.getItemUri())); //$NON-NLS-1$
    ConfigurationVersionUtils.updateMutableConfigurationVersionsForCheckedInItemVersion(checkedInItemVersion);
    return checkedInItemVersion.getFrontsideUri();
  }

  ///////////////////////////
  // deletion              //
  ///////////////////////////

  /**
   * Deletes a mutable item version; checked-in item versions cannot be deleted. When it is the only
   * version of its item, the item is deleted too; otherwise the history and the branch are joined
   * around it. If the query finds no versions for the item, nothing is deleted.
   */
  static void deleteItemVersion(final Uri itemVersionUri) throws ProductDefinitionException {
    if (itemVersionUri == null) {
      throw new NullPointerException("null itemVersionUri"); //$NON-NLS-1$
    }

    final InternalItemVersionResource itemVersion = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);

    if (itemVersion.isImmutable()) {
      throw new ProductDefinitionUserException(Arrays.asList(
          new PdError(ErrorDefinition.CANNOT_DELETE_CHECKED_IN_PRODUCT, itemVersion.getTitleString()),
          new PdError(ErrorDefinition.CANNOT_DELETE_AN_IMMUTABLE_OBJECT, itemVersion.getFrontsideUriForErrorReporting())));
    }

    final Set<Uri> versionUris = QueryUtils.queryVersionsForConcept(itemVersion.getItemUri());

    if (versionUris.isEmpty()) {
      return;
    }
    else if (versionUris.size() == 1) {
      deleteSoleItemVersion(itemVersion);
    }
    else {
      deleteItemVersionLeavingOtherVersions(itemVersion);
    }
  }

  /**
   * Fails if any immutable part references the item, and only the first such part is named in the
   * error. Parts that reference the item in mutable owners are removed, and the item, the item
   * version and its parts are deleted. The transaction locks the item and the mutable configuration
   * versions that bind it, as found before the transaction.
   */
  private static void deleteSoleItemVersion(final InternalItemVersionResource itemVersion) throws ProductDefinitionException {
    final Uri itemUri = itemVersion.getItemUri();
    final Uri itemVersionUri = itemVersion.getFrontsideUri();
    final Set<Uri> immutablePartUris = QueryUtils.queryImmutablePartsReferencingItem(itemUri);

    if (!immutablePartUris.isEmpty()) {
      final PartResource part = ResourceUtils.getResource(immutablePartUris.iterator().next(), PartResource.class);
      final AbstractVersionedResource owner = ResourceUtils.getResource(part.getOwnerUri(), AbstractVersionedResource.class);
      throw new ProductDefinitionUserException(Arrays.asList(
          new PdError(ErrorDefinition.CANNOT_DELETE_PRODUCT_BECAUSE_SOLE_VERSION_USED_BY_IMMUTABLE_PARENT_PRODUCT, Arrays.asList(itemVersion.getTitleString(), owner.getTitleString())),
          new PdError(ErrorDefinition.CANNOT_DELETE_RESOURCE_BECAUSE_SOLE_VERSION_USED_BY_IMMUTABLE_PARENT_ITEM_VERSION, Arrays.asList(itemVersionUri, part.getFrontsideUri()))));
    }

    final Set<Uri> resourceUrisRequiringLock = new HashSet<Uri>();
    resourceUrisRequiringLock.add(itemUri);
    resourceUrisRequiringLock.addAll(QueryUtils.queryMutableConfigurationVersionsWithBindingForItem(itemUri));

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();
        final InternalItemResource item = resourceRequestCache.getResourceAndCache(itemUri, ItemResource.class);
        final InternalItemVersionResource itemVersionToDelete = resourceRequestCache.getResourceAndCache(itemVersionUri, ItemVersionResource.class);
        checkItemVersionIsMutable(itemVersionToDelete);

        // Remove the parts that reference the item from their mutable owners.
        final Map<Uri,Set<Uri>> partUrisForMutableOwner = QueryUtils.queryMutableOwnersOfPartsWithBindingForItem(itemUri);

        for (Entry<Uri,Set<Uri>> entry : partUrisForMutableOwner.entrySet()) {
          final AbstractVersionedResource owner = resourceRequestCache.getResourceAndCache(entry.getKey(), AbstractVersionedResource.class);

          for (Uri partUri : entry.getValue()) {
            owner.removePartUri(partUri);
            resourceRequestCache.addUpdateRequest(owner);

            // Owners that are item versions are recorded so the later rebuild can remove the part.
            // Owners that are configuration versions lose the binding directly.
            if (owner instanceof InternalItemVersionResource) {
              bindingRefreshInfo.addMutableItemVersionWithChangedParts((InternalItemVersionResource) owner);
            }
            else {
              ((InternalConfigurationVersionResource) owner).removeBinding(partUri);
            }

            final InternalPartResource part = resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
            resourceRequestCache.addDeleteRequest(part);
          }
        }

        // The configuration versions are queried again inside the transaction and each is locked
        // with grantLock, because the lock set was computed before the transaction started.
        for (Uri configurationVersionUri : QueryUtils.queryMutableConfigurationVersionsWithBindingForItem(itemUri)) {
          resourceRequestCache.grantLock(configurationVersionUri);
          final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);
          ConfigurationVersionUtils.updateBindingsUsingRequestCache(configurationVersion, bindingRefreshInfo, resourceRequestCache);
        }

        retireMappingForMutableItemVersion(itemVersionToDelete);

        for (Uri partUri : itemVersionToDelete.getPartUris()) {
          final InternalPartResource part = resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
          resourceRequestCache.addDeleteRequest(part);
        }

        final Set<Uri> membersToRemove = new HashSet<Uri>(item.getBranchAbsoluteUris());
        membersToRemove.add(itemUri);
        membersToRemove.add(itemVersionUri);
        NamedCollectionUtils.removeReferencesToMembersFromAllNamedCollections(membersToRemove, getTransaction());

        resourceRequestCache.addDeleteRequest(itemVersionToDelete);
        resourceRequestCache.addDeleteRequest(item);
        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute(new StringBuilder("delete ").append(itemVersionUri).toString(), resourceUrisRequiringLock); //$NON-NLS-1$
  }

  /**
   * Deletes one version while other versions of its item remain. The successors take over its
   * predecessors, and when it is the tip of its branch the branch goes back to the predecessor on
   * that branch, or is removed when there is none. Bindings to it in mutable configuration versions
   * are unpinned, so the rebuild resolves another version of the same item.
   */
  private static void deleteItemVersionLeavingOtherVersions(final InternalItemVersionResource itemVersion) throws ProductDefinitionException {
    final Uri itemUri = itemVersion.getItemUri();
    final Uri itemVersionUri = itemVersion.getFrontsideUri();
    final Set<Uri> resourceUrisRequiringLock = new HashSet<Uri>();
    resourceUrisRequiringLock.add(itemUri);
    resourceUrisRequiringLock.addAll(QueryUtils.queryMutableConfigurationVersionsUsingVersion(itemVersionUri));

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalItemResource item = resourceRequestCache.getResourceAndCache(itemUri, ItemResource.class);
        final InternalItemVersionResource itemVersionToDelete = resourceRequestCache.getResourceAndCache(itemVersionUri, ItemVersionResource.class);
        checkItemVersionIsMutable(itemVersionToDelete);

        // The predecessor on the same branch must be found before the history is changed.
        final Uri branchUri = itemVersionToDelete.getBranchUri();
        Uri sameBranchPredecessorUri = null;

        for (Uri predecessorUri : itemVersionToDelete.getPredecessorUris()) {
          final InternalItemVersionResource predecessor = resourceRequestCache.getResourceAndCache(predecessorUri, ItemVersionResource.class);

          if (branchUri.equals(predecessor.getBranchUri())) {
            sameBranchPredecessorUri = predecessorUri;
            break;
          }
        }

        final Branch branch = item.getBranch(branchUri);
        final boolean isTip = branch != null && itemVersionUri.equals(branch.getTipItemVersionUri());

        if (isTip) {
          if (sameBranchPredecessorUri != null) {
            branch.setTipItemVersion(sameBranchPredecessorUri);
          }
          else {
            item.removeBranch(branchUri);
          }

          resourceRequestCache.addUpdateRequest(item);
        }

        final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();
        bindingRefreshInfo.addDeletedItemVersion(itemVersionToDelete, isTip && sameBranchPredecessorUri != null);

        retireMappingForMutableItemVersion(itemVersionToDelete);
        collapseHistory(itemVersionToDelete, resourceRequestCache);

        for (Uri partUri : itemVersionToDelete.getPartUris()) {
          final InternalPartResource part = resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
          resourceRequestCache.addDeleteRequest(part);
        }

        resourceRequestCache.addDeleteRequest(itemVersionToDelete);

        for (Uri configurationVersionUri : QueryUtils.queryMutableConfigurationVersionsUsingVersion(itemVersionUri)) {
          resourceRequestCache.grantLock(configurationVersionUri);
          final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);

          for (PartBinding binding : configurationVersion.getBindings().values()) {
            if (itemVersionUri.equals(binding.getVersionUri())) {
              binding.setPinMode(PinMode.UNPINNED);
              configurationVersion.updateBinding(binding);
              // bindingRefreshInfo is shared across the loop, so each later rebuild also sees the
              // bindings changed in earlier configuration versions.
              bindingRefreshInfo.addChangedBinding(binding);
            }
          }

          ConfigurationVersionUtils.updateBindingsUsingRequestCache(configurationVersion, bindingRefreshInfo, resourceRequestCache);
          resourceRequestCache.addUpdateRequest(configurationVersion);
        }

        NamedCollectionUtils.removeReferencesToMembersFromAllNamedCollections(Collections.singleton(itemVersionUri), getTransaction());
        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute(new StringBuilder("delete ").append(itemVersionUri).toString(), resourceUrisRequiringLock); //$NON-NLS-1$
  }

  /**
   * Takes a version out of its history: each direct successor gets the version's predecessors in
   * place of the version, and a successor left without predecessors becomes a history root when the
   * version was one. The successors are locked and their updates are queued.
   */
  static void collapseHistory(final AbstractVersionedResource version, final ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
    final Uri versionUri = version.getFrontsideUri();
    final Set<Uri> predecessorUris = version.getPredecessorUris();

    for (Uri successorUri : QueryUtils.querySuccessors(versionUri)) {
      resourceRequestCache.grantLock(successorUri);
      final AbstractVersionedResource successor = resourceRequestCache.getResourceAndCache(successorUri, AbstractVersionedResource.class);
      final Set<Uri> successorPredecessorUris = successor.getPredecessorUris();
      successorPredecessorUris.remove(versionUri);
      successorPredecessorUris.addAll(predecessorUris);
      successor.setPredecessorUris(successorPredecessorUris);

      if (successorPredecessorUris.isEmpty() && version.isHistoryRoot()) {
        successor.setHistoryRoot(true);
      }

      resourceRequestCache.addUpdateRequest(successor);
    }
  }

  ///////////////////////////
  // children              //
  ///////////////////////////

  /**
   * Fails if any of the parts has no binding in the configuration version.
   */
  static void checkPartsAreInConfigurationVersionBindings(final InternalConfigurationVersionResource configurationVersion, final Collection<Uri> partUris) throws ProductDefinitionException {
    final Set<Uri> boundPartUris = configurationVersion.getPartUrisForBindings();

    for (Uri partUri : partUris) {
      if (!boundPartUris.contains(partUri)) {
        throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.NO_BINDING_FOR_PART_IN_CONFIGURATION_VERSION, Arrays.asList(partUri, configurationVersion.getFrontsideUri())));
      }
    }
  }

  /**
   * Adds the versions as children of the configuration version toConfigurationVersionUri, under
   * the item version toItemVersionUri or directly under the configuration version. Each version
   * gets a new part; with a source configuration version fromConfigurationVersionUri the bindings
   * below the version there are taken over, and the result reports how the version's subtree in the
   * destination differs from the source. An immutable parent item version is checked out first.
   */
  static List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addChildren(final Uri fromConfigurationVersionUri, final List<Uri> versionUris, final Uri toConfigurationVersionUri, final Uri toItemVersionUri)
      throws ProductDefinitionException {
    if (versionUris == null) {
      throw new NullPointerException("null versionUris"); //$NON-NLS-1$
    }

    if (toConfigurationVersionUri == null) {
      throw new NullPointerException("null toConfigurationVersionUri"); //$NON-NLS-1$
    }

    final List<Uri> resourceUrisRequiringLocks = getLocksForChildrenChange(toConfigurationVersionUri, toItemVersionUri);
    final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

    final TransactionRunnable<List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>>> transactionRunnable = new TransactionRunnable<List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>>>() {
      @Override
      List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource toConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(toConfigurationVersionUri, ConfigurationVersionResource.class);
        ConfigurationVersionUtils.checkConfigurationVersionIsMutable(toConfigurationVersion);
        InternalConfigurationVersionResource fromConfigurationVersion = null;

        if (fromConfigurationVersionUri != null) {
          fromConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(fromConfigurationVersionUri, ConfigurationVersionResource.class);
        }

        final Map<Uri,PartBindingNode> sourceBindingNodeForPartUri = new HashMap<Uri,PartBindingNode>();
        final List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addedChildren = addChildrenUsingRequestCache(fromConfigurationVersion, versionUris, toConfigurationVersion, toItemVersionUri, bindingRefreshInfo, resourceRequestCache, sourceBindingNodeForPartUri);
        ConfigurationVersionUtils.updateBindingsUsingRequestCache(toConfigurationVersion, bindingRefreshInfo, resourceRequestCache);
        resourceRequestCache.executeRequests();
        compareBindingNodes(addedChildren, sourceBindingNodeForPartUri, toConfigurationVersion);
        return addedChildren;
      }
    };

    final List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addedChildren = transactionRunnable.execute("add children", resourceUrisRequiringLocks); //$NON-NLS-1$
    bindingRefreshInfo.clearChangedBindings();
    updateOtherConfigurationVersions(bindingRefreshInfo, toConfigurationVersionUri);
    return addedChildren;
  }

  static List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addChildrenUsingRequestCache(final InternalConfigurationVersionResource fromConfigurationVersion, final List<Uri> versionUris, final InternalConfigurationVersionResource toConfigurationVersion, final Uri toItemVersionUri, final BindingRefreshInfo bindingRefreshInfo, final ResourceRequestCache resourceRequestCache)
      throws ProductDefinitionException {
    return addChildrenUsingRequestCache(fromConfigurationVersion, versionUris, toConfigurationVersion, toItemVersionUri, bindingRefreshInfo, resourceRequestCache, null);
  }

  /**
   * Adds each version through a new part owned by the parent item version, checked out first when
   * it is immutable, or by the configuration version. Mutable item versions are pinned to their
   * branch while they are mutable, configuration versions and item versions that the configuration
   * version's VVC configuration does not select are pinned to the version, and the others are left
   * unpinned. A version may not be added below any version of its own concept. The bindings are not
   * rebuilt here; the caller has to run updateBindingsUsingRequestCache. When a source
   * configuration version is given, the binding tree of each version there is recorded in
   * sourceBindingNodeForPartUri (if not null) under the new part.
   */
  private static List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addChildrenUsingRequestCache(final InternalConfigurationVersionResource fromConfigurationVersion, final List<Uri> versionUris, final InternalConfigurationVersionResource toConfigurationVersion, final Uri toItemVersionUri, final BindingRefreshInfo bindingRefreshInfo, final ResourceRequestCache resourceRequestCache, final Map<Uri,PartBindingNode> sourceBindingNodeForPartUri)
      throws ProductDefinitionException {
    final List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addedChildren = new ArrayList<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>>();

    if (versionUris.isEmpty()) {
      return addedChildren;
    }

    if (toItemVersionUri != null && toConfigurationVersion.getPartsBindingVersionedResource(toItemVersionUri).isEmpty()) {
      throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.VERSIONED_RESOURCE_IS_NOT_BOUND_IN_CONFIGURATION_VERSION, Arrays.asList(toItemVersionUri, toConfigurationVersion.getFrontsideUri())));
    }

    final Set<Uri> ancestorConceptUris = getAncestorConceptUris(toConfigurationVersion, toItemVersionUri, resourceRequestCache);
    final ItemVersionCheckOutHelper parentItemVersionHelper = new ItemVersionCheckOutHelper(toConfigurationVersion, toItemVersionUri, resourceRequestCache);
    bindingRefreshInfo.addParentItemVersion(parentItemVersionHelper);
    final Map<Uri,Uri> vvcSelectedVersionUriForConceptUri = new HashMap<Uri,Uri>();

    for (Uri versionUri : versionUris) {
      final AbstractVersionedResource member = resourceRequestCache.getResourceAndCache(versionUri, AbstractVersionedResource.class);
      checkMemberIsNotAncestor(member, ancestorConceptUris);
      Uri sourcePartUri = null;

      if (fromConfigurationVersion != null) {
        final Set<Uri> sourcePartUris = fromConfigurationVersion.getPartsBindingVersionedResource(versionUri);

        if (sourcePartUris.isEmpty()) {
          throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.VERSIONED_RESOURCE_IS_NOT_BOUND_IN_CONFIGURATION_VERSION, Arrays.asList(versionUri, fromConfigurationVersion.getFrontsideUri())));
        }

        sourcePartUri = sourcePartUris.iterator().next();
      }

      final InternalPartResource part = ConfigurationVersionUtils.createPartUsingRequestCache(toConfigurationVersion, parentItemVersionHelper.getItemVersion(), member, resourceRequestCache);
      final Uri partUri = part.getFrontsideUri();
      ConfigurationVersionUtils.addPartAndBindingUsingRequestCache(toConfigurationVersion, part, getPinModeForNewMember(member, toConfigurationVersion, vvcSelectedVersionUriForConceptUri), member, bindingRefreshInfo, resourceRequestCache);

      if (sourcePartUri != null) {
        final PartBindingNode sourceBindingNode = fromConfigurationVersion.getBindingTree(sourcePartUri);
        copyBindingsBelow(sourceBindingNode, fromConfigurationVersion, toConfigurationVersion);

        if (sourceBindingNodeForPartUri != null) {
          sourceBindingNodeForPartUri.put(partUri, sourceBindingNode);
        }
      }

      addedChildren.add(new VersionedObjectWithParentAndBindingInfoImpl<AbstractVersionedResource>(member, parentItemVersionHelper, partUri));
    }

    return addedChildren;
  }

  /**
   * Mutable item versions follow their branch while they are mutable. Configuration versions are
   * pinned. Immutable item versions stay unpinned only when the VVC configuration of the
   * configuration version selects them anyway; the VVC answers are remembered per concept.
   */
  private static PinMode getPinModeForNewMember(final AbstractVersionedResource member, final InternalConfigurationVersionResource configurationVersion, final Map<Uri,Uri> vvcSelectedVersionUriForConceptUri)
      throws ProductDefinitionException {
    if (!(member instanceof InternalItemVersionResource)) {
      return PinMode.VERSION_PINNED;
    }

    if (member.isMutable()) {
      return PinMode.BRANCH_PINNED_WHILE_MUTABLE;
    }

    final Uri conceptUri = member.getConceptUri();

    if (!vvcSelectedVersionUriForConceptUri.containsKey(conceptUri)) {
      final VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
      vvcSelectedVersionUriForConceptUri.put(conceptUri, vvcApi.getVersionForConceptAndVvcConfiguration(conceptUri, configurationVersion.getVvcConfigurationUri(), null));
    }

    return member.getFrontsideUri().equals(vvcSelectedVersionUriForConceptUri.get(conceptUri)) ? PinMode.UNPINNED : PinMode.VERSION_PINNED;
  }

  /**
   * Collects the concepts of the configuration version and of every version on a path from the
   * configuration version down to the parent item version, the parent included.
   */
  private static Set<Uri> getAncestorConceptUris(final InternalConfigurationVersionResource configurationVersion, final Uri parentItemVersionUri, final ResourceRequestCache resourceRequestCache)
      throws ProductDefinitionException {
    final Set<Uri> ancestorConceptUris = new HashSet<Uri>();
    ancestorConceptUris.add(configurationVersion.getConceptUri());

    if (parentItemVersionUri != null) {
      final InternalItemVersionResource parentItemVersion = resourceRequestCache.getResourceAndCache(parentItemVersionUri, ItemVersionResource.class);
      ancestorConceptUris.add(parentItemVersion.getItemUri());

      for (ResourcePathImpl path : configurationVersion.getResourcePathsForVersionUri(parentItemVersionUri)) {
        for (ResourcePathEntry entry : path.getUpwardsResourcePathEntries()) {
          if (entry.getPartUri() != null) {
            ancestorConceptUris.add(configurationVersion.getBinding(entry.getPartUri()).getConceptUri());
          }
        }
      }
    }

    return ancestorConceptUris;
  }

  private static void checkMemberIsNotAncestor(final AbstractVersionedResource member, final Set<Uri> ancestorConceptUris) throws ProductDefinitionException {
    if (ancestorConceptUris.contains(member.getConceptUri())) {
      if (member instanceof InternalItemVersionResource) {
        throw new ProductDefinitionUserException(Arrays.asList(
            new PdError(ErrorDefinition.PRODUCT_CANNOT_BE_ADDED_AS_CHILD_OF_SAME_PRODUCT, member.getTitleString()),
            new PdError(ErrorDefinition.ITEM_VERSION_CANNOT_BE_ADDED_AS_CHILD_OF_ANY_VERSION_OF_SAME_ITEM, member.getFrontsideUriForErrorReporting())));
      }

      throw new ProductDefinitionUserException(Arrays.asList(
          new PdError(ErrorDefinition.PRODUCT_CONFIGURATION_CANNOT_BE_ADDED_AS_MEMBER_OF_SAME_CONFIGURATION, member.getTitleString()),
          new PdError(ErrorDefinition.CONFIGURATION_VERSION_CANNOT_BE_ADDED_AS_MEMBER_OF_ANY_VERSION_OF_SAME_CONFIGURATION, member.getFrontsideUriForErrorReporting())));
    }
  }

  /**
   * Copies the bindings below the node from one configuration version to another, breadth first.
   * Bindings owned directly by the source configuration version are not followed. The parts below
   * a version are owned by that version, so the copied bindings keep their parts and owners.
   */
  private static void copyBindingsBelow(final PartBindingNode startNode, final InternalConfigurationVersionResource fromConfigurationVersion, final InternalConfigurationVersionResource toConfigurationVersion) {
    final Set<PartBindingNode> processedNodes = new HashSet<PartBindingNode>();
    final List<PartBindingNode> nodesToProcess = new ArrayList<PartBindingNode>(startNode.getChildren());
    processedNodes.add(startNode);

    while (!nodesToProcess.isEmpty()) {
      final PartBindingNode node = nodesToProcess.remove(0);

      if (processedNodes.contains(node) || node.getBinding().getOwnerUri().equals(fromConfigurationVersion.getFrontsideUri())) {
        continue;
      }

      processedNodes.add(node);
      toConfigurationVersion.addBinding(node.getBinding().copy(null, null));
      nodesToProcess.addAll(node.getChildren());
    }
  }

  /**
   * Fills the differences between each added version's source subtree and its subtree in the
   * destination configuration version, for the added versions that had a source.
   */
  private static void compareBindingNodes(final List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addedChildren, final Map<Uri,PartBindingNode> sourceBindingNodeForPartUri, final InternalConfigurationVersionResource toConfigurationVersion)
      throws ProductDefinitionException {
    for (VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource> addedChild : addedChildren) {
      final PartBindingNode sourceBindingNode = sourceBindingNodeForPartUri.get(addedChild.getPartUri());
      final PartBindingNode destinationBindingNode = toConfigurationVersion.getBindingTree(addedChild.getPartUri());

      if (sourceBindingNode != null && destinationBindingNode != null) {
        ((VersionedObjectWithParentAndBindingInfoImpl<AbstractVersionedResource>) addedChild).compareBindingNodes(sourceBindingNode, destinationBindingNode);
      }
    }
  }

  /**
   * Returns the part of the item version that has the same equivalence id as the given part, or
   * null when it has none.
   */
  static Uri getEquivalentPartUri(final Uri partUri, final InternalItemVersionResource itemVersion, final ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
    final InternalPartResource part = resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
    final String equivalenceId = part.getEquivalenceId();

    for (Uri candidatePartUri : itemVersion.getPartUris()) {
      final InternalPartResource candidatePart = resourceRequestCache.getResourceAndCache(candidatePartUri, PartResource.class);

      if (equivalenceId.equals(candidatePart.getEquivalenceId())) {
        return candidatePartUri;
      }
    }

    return null;
  }

  /**
   * Removes children of a mutable configuration version, in one transaction locked on the
   * configuration version and on the items of immutable owners of the parts.
   */
  static void removeChildren(final Uri configurationVersionUri, final Set<Uri> partUris) throws ProductDefinitionException {
    if (configurationVersionUri == null) {
      throw new NullPointerException("null configurationVersionUri"); //$NON-NLS-1$
    }

    if (partUris == null) {
      throw new NullPointerException("null partUris"); //$NON-NLS-1$
    }

    final InternalConfigurationVersionResource configurationVersionFromStorage = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);
    ConfigurationVersionUtils.checkConfigurationVersionIsMutable(configurationVersionFromStorage);
    checkPartsAreInConfigurationVersionBindings(configurationVersionFromStorage, partUris);
    final List<Uri> resourceUrisRequiringLocks = getLocksForPartOwners(configurationVersionFromStorage, partUris);
    resourceUrisRequiringLocks.add(configurationVersionUri);
    final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);
        ConfigurationVersionUtils.checkConfigurationVersionIsMutable(configurationVersion);
        checkPartsAreInConfigurationVersionBindings(configurationVersion, partUris);
        removeChildrenUsingRequestCache(configurationVersion, partUris, resourceRequestCache, bindingRefreshInfo);
        ConfigurationVersionUtils.updateBindingsUsingRequestCache(configurationVersion, bindingRefreshInfo, resourceRequestCache);
        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute("remove children", resourceUrisRequiringLocks); //$NON-NLS-1$
    bindingRefreshInfo.clearChangedBindings();
    updateOtherConfigurationVersions(bindingRefreshInfo, configurationVersionUri);
  }

  /**
   * Removes each part from its owner and deletes it, together with its binding and the bindings
   * that depended on it in the configuration version. A part owned by an immutable item version is
   * removed from a check-out of that item version instead: the one already made in this request
   * cache, or a new one. The bindings are not rebuilt here; the caller has to run
   * updateBindingsUsingRequestCache.
   */
  static void removeChildrenUsingRequestCache(final InternalConfigurationVersionResource configurationVersion, final Set<Uri> partUris, final ResourceRequestCache resourceRequestCache, final BindingRefreshInfo bindingRefreshInfo)
      throws ProductDefinitionException {
    for (Uri partUri : partUris) {
      final InternalPartResource part = resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
      final Uri ownerUri = part.getOwnerUri();
      Uri partToRemoveUri = partUri;

      if (ownerUri.equals(configurationVersion.getFrontsideUri())) {
        configurationVersion.removePartUri(partUri);
        configurationVersion.setModified();
        configurationVersion.addContributor();
        resourceRequestCache.addUpdateRequest(configurationVersion);
      }
      else {
        InternalItemVersionResource owner = resourceRequestCache.getResourceAndCache(ownerUri, ItemVersionResource.class);

        if (owner.isImmutable()) {
          InternalItemVersionResource checkedOutOwner = findCheckOutInRequestCache(ownerUri, resourceRequestCache);

          if (checkedOutOwner == null) {
            final ItemVersionCheckOutHelper ownerHelper = new ItemVersionCheckOutHelper(configurationVersion, ownerUri, resourceRequestCache);
            bindingRefreshInfo.addParentItemVersion(ownerHelper);
            checkedOutOwner = ownerHelper.getItemVersion();
          }

          owner = checkedOutOwner;
          partToRemoveUri = getEquivalentPartUri(partUri, owner, resourceRequestCache);
        }

        if (partToRemoveUri != null) {
          owner.removePartUri(partToRemoveUri);
          owner.setModified();
          owner.addContributor();
          resourceRequestCache.addUpdateRequest(owner);
        }

        bindingRefreshInfo.addMutableItemVersionWithChangedParts(owner);
      }

      configurationVersion.removeBindingAndDependentBindings(partUri);
      resourceRequestCache.addUpdateRequest(configurationVersion);

      if (partToRemoveUri != null) {
        final InternalPartResource partToRemove = resourceRequestCache.getResourceAndCache(partToRemoveUri, PartResource.class);

        if (partToRemove.isMutable()) {
          resourceRequestCache.addDeleteRequest(partToRemove);
        }
      }
    }
  }

  /**
   * Returns the mutable item version created in this request cache as the check-out of the given
   * item version, or null.
   */
  private static InternalItemVersionResource findCheckOutInRequestCache(final Uri itemVersionUri, final ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
    for (Uri cachedUri : new ArrayList<Uri>(resourceRequestCache.getCachedResourceUris())) {
      final AbstractResource resource = resourceRequestCache.getResource(cachedUri, AbstractResource.class);

      if (resource instanceof InternalItemVersionResource && !resource.resourceExists()) {
        final InternalItemVersionResource itemVersion = (InternalItemVersionResource) resource;

        if (itemVersion.isMutable() && itemVersion.getPredecessorUris().contains(itemVersionUri)) {
          return itemVersion;
        }
      }
    }

    return null;
  }

  /**
   * Moves parts from one configuration version to a parent in another one, or in the same one: the
   * bound versions are added at the new place, taking their subtrees along, and the parts are then
   * removed from the old place.
   */
  static List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> moveChildren(final Uri fromConfigurationVersionUri, final Set<Uri> partUris, final Uri toConfigurationVersionUri, final Uri toParentItemVersionUri)
      throws ProductDefinitionException {
    if (fromConfigurationVersionUri == null) {
      throw new NullPointerException("null fromConfigurationVersionUri"); //$NON-NLS-1$
    }

    if (partUris == null) {
      throw new NullPointerException("null partUris"); //$NON-NLS-1$
    }

    if (toConfigurationVersionUri == null) {
      throw new NullPointerException("null toConfigurationVersionUri"); //$NON-NLS-1$
    }

    final InternalConfigurationVersionResource fromConfigurationVersionFromStorage = (InternalConfigurationVersionResource) ResourceUtils.getResource(fromConfigurationVersionUri, ConfigurationVersionResource.class);
    ConfigurationVersionUtils.checkConfigurationVersionIsMutable(fromConfigurationVersionFromStorage);
    checkPartsAreInConfigurationVersionBindings(fromConfigurationVersionFromStorage, partUris);

    final List<Uri> resourceUrisRequiringLocks = getLocksForChildrenChange(toConfigurationVersionUri, toParentItemVersionUri);
    resourceUrisRequiringLocks.addAll(getLocksForPartOwners(fromConfigurationVersionFromStorage, partUris));

    if (!resourceUrisRequiringLocks.contains(fromConfigurationVersionUri)) {
      resourceUrisRequiringLocks.add(fromConfigurationVersionUri);
    }

    final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

    final TransactionRunnable<List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>>> transactionRunnable = new TransactionRunnable<List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>>>() {
      @Override
      List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource fromConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(fromConfigurationVersionUri, ConfigurationVersionResource.class);
        final InternalConfigurationVersionResource toConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(toConfigurationVersionUri, ConfigurationVersionResource.class);
        ConfigurationVersionUtils.checkConfigurationVersionIsMutable(fromConfigurationVersion);
        ConfigurationVersionUtils.checkConfigurationVersionIsMutable(toConfigurationVersion);
        checkPartsAreInConfigurationVersionBindings(fromConfigurationVersion, partUris);

        final Uri newOwnerUri = toParentItemVersionUri == null ? toConfigurationVersionUri : toParentItemVersionUri;
        final List<Uri> versionUris = new ArrayList<Uri>();

        for (Uri partUri : partUris) {
          final PartBinding binding = ConfigurationVersionUtils.getBinding(fromConfigurationVersion, partUri);

          if (fromConfigurationVersionUri.equals(toConfigurationVersionUri) && binding.getOwnerUri().equals(newOwnerUri)) {
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.CANNOT_MOVE_PART_TO_ITS_EXISTING_OWNER, Arrays.asList(partUri, newOwnerUri)));
          }

          if (binding.getVersionUri() == null) {
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.BINDING_FOR_PART_CONTEXT_IS_EMPTY, Arrays.asList(partUri, fromConfigurationVersionUri)));
          }

          versionUris.add(binding.getVersionUri());
        }

        final Map<Uri,PartBindingNode> sourceBindingNodeForPartUri = new HashMap<Uri,PartBindingNode>();
        final List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addedChildren = addChildrenUsingRequestCache(fromConfigurationVersion, versionUris, toConfigurationVersion, toParentItemVersionUri, bindingRefreshInfo, resourceRequestCache, sourceBindingNodeForPartUri);
        removeChildrenUsingRequestCache(fromConfigurationVersion, partUris, resourceRequestCache, bindingRefreshInfo);
        ConfigurationVersionUtils.updateBindingsUsingRequestCache(toConfigurationVersion, bindingRefreshInfo, resourceRequestCache);

        if (fromConfigurationVersion != toConfigurationVersion) {
          ConfigurationVersionUtils.updateBindingsUsingRequestCache(fromConfigurationVersion, bindingRefreshInfo, resourceRequestCache);
        }

        resourceRequestCache.executeRequests();
        compareBindingNodes(addedChildren, sourceBindingNodeForPartUri, toConfigurationVersion);
        return addedChildren;
      }
    };

    final List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addedChildren = transactionRunnable.execute("move children", resourceUrisRequiringLocks); //$NON-NLS-1$
    bindingRefreshInfo.clearChangedBindings();
    updateOtherConfigurationVersions(bindingRefreshInfo, fromConfigurationVersionUri, toConfigurationVersionUri);
    return addedChildren;
  }

  /**
   * Replaces the configuration version bound at the part context by its root members: the
   * versions bound directly below that configuration version are added at the place of the part,
   * taking their subtrees along, and the part is then removed.
   */
  static List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> replaceConfigurationVersionWithRoots(final PartContext partContext) throws ProductDefinitionException {
    if (partContext == null) {
      throw new NullPointerException("null partContext"); //$NON-NLS-1$
    }

    final Uri configurationVersionUri = partContext.getConfigurationVersionUri();
    final Uri partUri = partContext.getPartUri();
    final InternalConfigurationVersionResource configurationVersionFromStorage = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);
    ConfigurationVersionUtils.checkConfigurationVersionIsMutable(configurationVersionFromStorage);
    checkPartsAreInConfigurationVersionBindings(configurationVersionFromStorage, Collections.singleton(partUri));
    checkBindingIsForConfigurationVersion(ConfigurationVersionUtils.getBinding(configurationVersionFromStorage, partUri), partContext);

    final Uri ownerUri = configurationVersionFromStorage.getBinding(partUri).getOwnerUri();
    // A part owned directly by the configuration version has no parent item version.
    final Uri toItemVersionUri = ownerUri.equals(configurationVersionUri) ? null : ownerUri;
    final List<Uri> resourceUrisRequiringLocks = getLocksForChildrenChange(configurationVersionUri, toItemVersionUri);
    final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

    final TransactionRunnable<List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>>> transactionRunnable = new TransactionRunnable<List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>>>() {
      @Override
      List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);
        ConfigurationVersionUtils.checkConfigurationVersionIsMutable(configurationVersion);
        final PartBinding binding = ConfigurationVersionUtils.getBinding(configurationVersion, partUri);
        checkBindingIsForConfigurationVersion(binding, partContext);

        final InternalConfigurationVersionResource childConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(binding.getVersionUri(), ConfigurationVersionResource.class);
        final List<Uri> rootVersionUris = new ArrayList<Uri>();

        for (PartBinding childBinding : childConfigurationVersion.getBindings().values()) {
          if (childBinding.getOwnerUri().equals(childConfigurationVersion.getFrontsideUri()) && childBinding.getVersionUri() != null && !rootVersionUris.contains(childBinding.getVersionUri())) {
            rootVersionUris.add(childBinding.getVersionUri());
          }
        }

        final Map<Uri,PartBindingNode> sourceBindingNodeForPartUri = new HashMap<Uri,PartBindingNode>();
        final List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addedChildren = addChildrenUsingRequestCache(childConfigurationVersion, rootVersionUris, configurationVersion, toItemVersionUri, bindingRefreshInfo, resourceRequestCache, sourceBindingNodeForPartUri);
        Uri partToRemoveUri = partUri;

        // If adding the roots checked out the parent item version, the part to remove is the
        // equivalent part in that new item version.
        if (!addedChildren.isEmpty() && addedChildren.get(0).wasParentCheckedOut()) {
          partToRemoveUri = getEquivalentPartUri(partUri, (InternalItemVersionResource) addedChildren.get(0).getParentVersionedObject(), resourceRequestCache);
        }

        removeChildrenUsingRequestCache(configurationVersion, Collections.singleton(partToRemoveUri), resourceRequestCache, bindingRefreshInfo);
        ConfigurationVersionUtils.updateBindingsUsingRequestCache(configurationVersion, bindingRefreshInfo, resourceRequestCache);
        resourceRequestCache.executeRequests();
        compareBindingNodes(addedChildren, sourceBindingNodeForPartUri, configurationVersion);
        return addedChildren;
      }
    };

    final List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addedChildren = transactionRunnable.execute("replace configuration version with roots", resourceUrisRequiringLocks); //$NON-NLS-1$
    bindingRefreshInfo.clearChangedBindings();
    updateOtherConfigurationVersions(bindingRefreshInfo, configurationVersionUri);
    return addedChildren;
  }

  private static void checkBindingIsForConfigurationVersion(final PartBinding binding, final PartContext partContext) throws ProductDefinitionException {
    if (!(binding instanceof PartBindingToConfigurationVersion)) {
      throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.BINDING_FOR_PART_CONTEXT_IS_FOR_AN_ITEM_VERSION, partContext.toString()));
    }

    if (binding.getVersionUri() == null) {
      throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.BINDING_FOR_PART_CONTEXT_IS_EMPTY, partContext.toString()));
    }
  }

  /**
   * The configuration version is locked, and the item of an immutable parent item version, which
   * gets checked out.
   */
  private static List<Uri> getLocksForChildrenChange(final Uri configurationVersionUri, final Uri parentItemVersionUri) throws ProductDefinitionException {
    final List<Uri> resourceUrisRequiringLocks = new ArrayList<Uri>();
    resourceUrisRequiringLocks.add(configurationVersionUri);

    if (parentItemVersionUri != null) {
      final InternalItemVersionResource parentItemVersion = ResourceUtils.getResource(parentItemVersionUri, ItemVersionResource.class);

      if (parentItemVersion.isImmutable()) {
        resourceUrisRequiringLocks.add(parentItemVersion.getItemUri());
      }
    }

    return resourceUrisRequiringLocks;
  }

  /**
   * The items of the immutable item versions that own the parts, which get checked out.
   */
  private static List<Uri> getLocksForPartOwners(final InternalConfigurationVersionResource configurationVersion, final Set<Uri> partUris) throws ProductDefinitionException {
    final List<Uri> resourceUrisRequiringLocks = new ArrayList<Uri>();
    final Set<Uri> ownerUris = new HashSet<Uri>();

    for (Uri partUri : partUris) {
      ownerUris.add(ConfigurationVersionUtils.getBinding(configurationVersion, partUri).getOwnerUri());
    }

    ownerUris.remove(configurationVersion.getFrontsideUri());

    for (Uri ownerUri : ownerUris) {
      final InternalItemVersionResource owner = ResourceUtils.getResource(ownerUri, ItemVersionResource.class);

      if (owner.isImmutable() && !resourceUrisRequiringLocks.contains(owner.getItemUri())) {
        resourceUrisRequiringLocks.add(owner.getItemUri());
      }
    }

    return resourceUrisRequiringLocks;
  }

  /**
   * Refreshes the other mutable configuration versions affected by the recorded changes, skipping
   * the given ones, which were already rebuilt.
   */
  private static void updateOtherConfigurationVersions(final BindingRefreshInfo bindingRefreshInfo, final Uri... configurationVersionUrisToSkip) throws ProductDefinitionException {
    final Set<Uri> urisToSkip = new HashSet<Uri>();

    for (Uri configurationVersionUri : configurationVersionUrisToSkip) {
      if (configurationVersionUri != null) {
        urisToSkip.add(configurationVersionUri);
      }
    }

    ConfigurationVersionUtils.updateMutableConfigurationVersionsForNewVersionsOrParts(bindingRefreshInfo, urisToSkip);
  }

  ///////////////////////////
  // retrieval             //
  ///////////////////////////

  static ItemVersionResource getItemVersionWithCachedDisplayOnlyProperties(final Uri itemVersionUri, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (itemVersionUri == null) {
      throw new NullPointerException("null itemVersionUri"); //$NON-NLS-1$
    }

    if (resourceCache == null) {
      throw new NullPointerException("null resourceCache"); //$NON-NLS-1$
    }

    getItemVersionsIntoCache(Collections.singleton(itemVersionUri), false, resourceCache);
    return resourceCache.getItemVersionResource(itemVersionUri);
  }

  /**
   * Item versions that cannot be retrieved are skipped.
   */
  static void getItemVersionsWithCachedDisplayOnlyProperties(final Collection<Uri> itemVersionUris, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (itemVersionUris == null) {
      throw new NullPointerException("null itemVersionUris"); //$NON-NLS-1$
    }

    if (resourceCache == null) {
      throw new NullPointerException("null resourceCache"); //$NON-NLS-1$
    }

    getItemVersionsIntoCache(itemVersionUris, true, resourceCache);
  }

  /**
   * Loads the item versions and their display-only properties into a private cache, collects the
   * additional content the caller asked for, and merges the private cache into resourceCache.
   */
  private static void getItemVersionsIntoCache(final Collection<Uri> itemVersionUris, final boolean skipMissing, final ResourceCache resourceCache) throws ProductDefinitionException {
    final ResourceCache internalCache = new ResourceCache();
    internalCache.setAdditionalContent(resourceCache.getAdditionalContent());
    final AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(internalCache);

    try {
      ResourceUtils.getResources(itemVersionUris, ItemVersionResource.class, internalCache);
    }
    catch (ProductDefinitionException exception) {
      if (!skipMissing) {
        throw exception;
      }
    }

    fillCachedDisplayOnlyProperties(internalCache.getUris(ItemVersionResource.class), ProductDefinitionUtils.getCurrentUser(), internalCache);
    collector.fillAdditionalContent();
    resourceCache.addResources(internalCache);
  }

  /**
   * Returns the tip of the branch of the item version.
   */
  static Uri getTipItemVersionUri(final Uri itemVersionUri) throws ProductDefinitionException {
    if (itemVersionUri == null) {
      throw new NullPointerException("null itemVersionUri"); //$NON-NLS-1$
    }

    final InternalItemVersionResource itemVersion = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
    final InternalItemResource item = ResourceUtils.getResource(itemVersion.getItemUri(), ItemResource.class);
    return getBranch(item, itemVersion.getBranchUri()).getTipItemVersionUri();
  }

  /**
   * Returns the tip item version of each branch and loads the items and the tips into the cache.
   */
  static Map<Uri,Uri> getTipItemVersionsForBranches(final Collection<Uri> branchUris, final ResourceCache resourceCache) throws ProductDefinitionException {
    final Set<Uri> itemUris = new HashSet<Uri>();

    for (Uri branchUri : branchUris) {
      final Uri itemUri = Branch.getItemUriFromAbsoluteBranchUri(branchUri);

      if (!resourceCache.containsResource(itemUri)) {
        itemUris.add(itemUri);
      }
    }

    ResourceUtils.getResources(itemUris, ItemResource.class, resourceCache);
    final Map<Uri,Uri> tipItemVersionUriForBranchUri = new HashMap<Uri,Uri>();
    final Set<Uri> tipItemVersionUris = new HashSet<Uri>();

    for (Uri branchUri : branchUris) {
      final InternalItemResource item = resourceCache.getItemResource(Branch.getItemUriFromAbsoluteBranchUri(branchUri));
      final Uri tipItemVersionUri = getBranch(item, branchUri).getTipItemVersionUri();
      tipItemVersionUriForBranchUri.put(branchUri, tipItemVersionUri);

      if (!resourceCache.containsResource(tipItemVersionUri)) {
        tipItemVersionUris.add(tipItemVersionUri);
      }
    }

    ResourceUtils.getResources(tipItemVersionUris, ItemVersionResource.class, resourceCache);
    return tipItemVersionUriForBranchUri;
  }

  /**
   * Puts the tip of each branch into the second map.
   */
  static void determineLatestItemVersionsForBranches(final Map<Uri,List<Uri>> itemVersionUrisForBranchUri, final Map<Uri,Uri> tipItemVersionUriForBranchUri) throws ProductDefinitionException {
    tipItemVersionUriForBranchUri.putAll(getTipItemVersionsForBranches(itemVersionUrisForBranchUri.keySet(), new ResourceCache()));
  }

  /**
   * Adds every item version of each branch to the branch's list.
   */
  static void determineAllVersionsForBranches(final Map<Uri,List<Uri>> itemVersionUrisForBranchUri) throws ProductDefinitionException {
    for (Entry<Uri,List<Uri>> entry : itemVersionUrisForBranchUri.entrySet()) {
      for (Uri itemVersionUri : QueryUtils.queryItemVersionsForBranch(entry.getKey())) {
        if (!entry.getValue().contains(itemVersionUri)) {
          entry.getValue().add(itemVersionUri);
        }
      }
    }
  }

  /**
   * Reduces the list of item versions of one branch, which must all be in the cache, to the latest
   * of them in the history of the branch.
   */
  static void determineLatestVersion(final List<Uri> itemVersionUris, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (itemVersionUris.size() < 2) {
      return;
    }

    final List<Uri> orderedItemVersionUris = new HistoryChain<Uri>(itemVersionUris, resourceCache, Uri.class).getItemVersionUris();
    final Uri latestItemVersionUri = orderedItemVersionUris.get(orderedItemVersionUris.size() - 1);
    itemVersionUris.clear();
    itemVersionUris.add(latestItemVersionUri);
  }

  /**
   * Returns the item versions of the branch and loads them, with their display-only properties,
   * into the cache.
   */
  static Set<Uri> queryItemVersionsForBranch(final Uri branchUri, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (branchUri == null) {
      throw new NullPointerException("null branchUri"); //$NON-NLS-1$
    }

    final Set<Uri> itemVersionUris = QueryUtils.queryItemVersionsForBranch(branchUri);

    if (resourceCache != null) {
      getItemVersionsIntoCache(itemVersionUris, false, resourceCache);
    }

    return itemVersionUris;
  }

  ///////////////////////////
  // display-only          //
  ///////////////////////////

  /**
   * Sets the display-only properties of the listed item versions, which must already be in the
   * cache: whether each is the tip of its branch and which item version is, its branch dimensions
   * and values, and the titles of the current user's named collections that hold it directly or
   * through its branch.
   */
  static void fillCachedDisplayOnlyProperties(final Collection<Uri> itemVersionUris, final Uri currentUser, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (itemVersionUris.isEmpty()) {
      return;
    }

    cacheTipItemVersions(itemVersionUris, resourceCache);
    cacheBranchDimensionEnumerationValuePairs(itemVersionUris, resourceCache);
    cachedNamedCollectionsMember(itemVersionUris, currentUser, resourceCache);
  }

  /**
   * The items are read from the cache when they are there and are otherwise loaded into a private
   * cache, so the caller's cache only gains the display-only properties.
   */
  private static void cacheTipItemVersions(final Collection<Uri> itemVersionUris, final ResourceCache resourceCache) throws ProductDefinitionException {
    final ResourceCache itemCache = new ResourceCache();
    final Set<Uri> itemUris = new HashSet<Uri>();

    for (Uri itemVersionUri : itemVersionUris) {
      final InternalItemVersionResource itemVersion = resourceCache.getItemVersionResource(itemVersionUri);

      if (itemVersion != null && !resourceCache.containsResource(itemVersion.getItemUri())) {
        itemUris.add(itemVersion.getItemUri());
      }
    }

    ResourceUtils.getResources(itemUris, ItemResource.class, itemCache);

    for (Uri itemVersionUri : itemVersionUris) {
      final InternalItemVersionResource itemVersion = resourceCache.getItemVersionResource(itemVersionUri);

      if (itemVersion == null) {
        continue;
      }

      final Uri itemUri = itemVersion.getItemUri();
      final InternalItemResource item = resourceCache.containsResource(itemUri) ? resourceCache.getItemResource(itemUri) : itemCache.getItemResource(itemUri);
      final Branch branch = item.getBranch(itemVersion.getBranchUri());
      final Uri tipItemVersionUri = branch == null ? null : branch.getTipItemVersionUri();
      itemVersion.setDisplayOnlyProperty(IS_TIP_VERSION, Boolean.valueOf(itemVersionUri.equals(tipItemVersionUri)));
      itemVersion.setDisplayOnlyProperty(TIP_ITEM_VERSION, tipItemVersionUri);
    }
  }

  /**
   * Sets the display-only property "branchDimensionEnumerationValuePairMap" on each listed item
   * version or configuration version found in the cache, from the point descriptor of its branch.
   */
  static void cacheBranchDimensionEnumerationValuePairs(final Collection<Uri> versionUris, final ResourceCache resourceCache) throws ProductDefinitionException {
    for (Uri versionUri : versionUris) {
      final AbstractVersionedResource version = resourceCache.getResource(versionUri, AbstractVersionedResource.class);

      if (version != null) {
        version.setDisplayOnlyProperty(BRANCH_DIMENSION_ENUMERATION_VALUE_PAIR_MAP, version.getPointDescriptor().getVvcDimensionEnumerationValuePairMap());
      }
    }
  }

  /**
   * Sets the display-only properties "namedCollectionsMember", the titles of the user's named
   * collections that hold the item version itself, and "namedCollectionsTipMember", the titles of
   * those that hold its branch while it is the tip. Without an API-context project area, nothing is
   * set.
   */
  private static void cachedNamedCollectionsMember(final Collection<Uri> itemVersionUris, final Uri forUser, final ResourceCache resourceCache) throws ProductDefinitionException {
    final Uri projectArea = ProductDefinitionUtils.getApiContextProjectArea(false);

    if (projectArea == null) {
      // Project area required so can't show if member of any named collections.
      return;
    }

    final UserContextResource userContext = UserContextResource.getUserContextResource(forUser);
    final Set<Uri> namedCollectionUris = userContext.getNamedCollections(projectArea);
    final ResourceCache namedCollectionCache = new ResourceCache();
    ResourceUtils.getResources(namedCollectionUris, NamedCollectionResource.class, namedCollectionCache);

    for (Uri itemVersionUri : itemVersionUris) {
      final InternalItemVersionResource itemVersion = resourceCache.getItemVersionResource(itemVersionUri);

      if (itemVersion == null) {
        continue;
      }

      final boolean isTip = Boolean.TRUE.equals(itemVersion.getCachedDisplayOnlyProperties().get(IS_TIP_VERSION));
      final Uri branchUri = itemVersion.getBranchUri();
      final Set<String> memberCollectionNames = new HashSet<String>();
      final Set<String> tipMemberCollectionNames = new HashSet<String>();

      for (Uri namedCollectionUri : namedCollectionUris) {
        final NamedCollectionResource namedCollection = (NamedCollectionResource) namedCollectionCache.getResource(namedCollectionUri);

        if (namedCollection.getItemVersionMembers().contains(itemVersionUri)) {
          memberCollectionNames.add(namedCollection.getTitleString());
        }

        if (isTip && namedCollection.getBranchMembers().contains(branchUri)) {
          tipMemberCollectionNames.add(namedCollection.getTitleString());
        }
      }

      itemVersion.setDisplayOnlyProperty(NAMED_COLLECTIONS_MEMBER, memberCollectionNames);
      itemVersion.setDisplayOnlyProperty(NAMED_COLLECTIONS_TIP_MEMBER, tipMemberCollectionNames);
    }
  }

  ///////////////////////////
  // audit                 //
  ///////////////////////////

  /**
   * Loads every version of the item (given itself or through one of its item versions), with
   * their audit entries, successors and display-only properties, into the cache, together with the
   * item. Returns the roots of the history.
   */
  static Set<Uri> getAuditForAllVersions(final Uri itemOrItemVersionUri, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (itemOrItemVersionUri == null) {
      throw new NullPointerException("null itemOrItemVersionUri"); //$NON-NLS-1$
    }

    Uri itemUri = itemOrItemVersionUri;

    if (InternalItemVersionResource.matchesUri(itemOrItemVersionUri)) {
      itemUri = ResourceUtils.getResource(itemOrItemVersionUri, ItemVersionResource.class).getItemUri();
    }

    final ItemResource item = ResourceUtils.getResource(itemUri, ItemResource.class);
    return getAudit(itemUri, item, item, QueryUtils.queryVersionsForConcept(itemUri), resourceCache);
  }

  /**
   * Loads the item versions of the branch, with their audit entries, successors and display-only
   * properties, into the cache, together with the item. Returns the roots of the branch's history.
   */
  static Set<Uri> getAuditForBranch(final Uri branchUri, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (branchUri == null) {
      throw new NullPointerException("null branchUri"); //$NON-NLS-1$
    }

    final ItemResource item = ResourceUtils.getResource(Branch.getItemUriFromAbsoluteBranchUri(branchUri), ItemResource.class);
    final Branch branch = getBranch(item, branchUri);
    return getAudit(branchUri, branch, item, QueryUtils.queryItemVersionsForBranch(branchUri), resourceCache);
  }

  /**
   * Loads the item version, with its audit entries and display-only properties, into the cache.
   */
  static void getAuditForItemVersion(final Uri itemVersionUri, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (itemVersionUri == null) {
      throw new NullPointerException("null itemVersionUri"); //$NON-NLS-1$
    }

    final ItemVersionResource itemVersion = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
    getAudit(itemVersionUri, itemVersion, null, Collections.singleton(itemVersionUri), resourceCache);
  }

  /**
   * The work happens in a private cache that is merged into resourceCache at the end. A version is
   * a root when none of its predecessors is among the versions.
   */
  private static Set<Uri> getAudit(final Uri auditedUri, final Object auditedResource, final ItemResource item, final Collection<Uri> versionUris, final ResourceCache resourceCache)
      throws ProductDefinitionException {
    final ResourceCache internalCache = new ResourceCache();
    internalCache.setAdditionalContent(resourceCache.getAdditionalContent());
    final AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(internalCache);

    if (item != null) {
      internalCache.addResource(item);
    }

    ResourceUtils.getResources(versionUris, ItemVersionResource.class, internalCache);
    final Set<Uri> rootUris = new HashSet<Uri>();

    for (Uri versionUri : versionUris) {
      final InternalItemVersionResource itemVersion = internalCache.getItemVersionResource(versionUri);
      itemVersion.clearCachedSuccessors();
    }

    for (Uri versionUri : versionUris) {
      boolean isRoot = true;

      for (Uri predecessorUri : internalCache.getItemVersionResource(versionUri).getPredecessorUris()) {
        if (versionUris.contains(predecessorUri)) {
          final InternalItemVersionResource predecessor = internalCache.getItemVersionResource(predecessorUri);
          predecessor.addCachedSuccessorUri(versionUri);
          isRoot = false;
        }
      }

      if (isRoot) {
        rootUris.add(versionUri);
      }
    }

    AuditUtils.fillAuditInformation(auditedUri, auditedResource, internalCache);
    fillCachedDisplayOnlyProperties(versionUris, ProductDefinitionUtils.getCurrentUser(), internalCache);
    collector.fillAdditionalContent();
    resourceCache.addResources(internalCache);
    return rootUris;
  }

  ///////////////////////////
  // redaction             //
  ///////////////////////////

  /**
   * Returns the item versions whose recorded changes still hold audit information, that is whose
   * earlier property values can still be read from their history.
   */
  static Set<Uri> determineIncompleteRedaction(final Collection<Uri> itemVersionUris) throws ProductDefinitionException {
    if (itemVersionUris == null) {
      throw new NullPointerException("null itemVersionUris"); //$NON-NLS-1$
    }

    final Set<Uri> incompletelyRedactedItemVersionUris = new HashSet<Uri>();

    for (Uri itemVersionUri : itemVersionUris) {
      for (TrsChangeResource change : getChangeResourcesForItemVersion(itemVersionUri)) {
        if (hasAudit(change)) {
          incompletelyRedactedItemVersionUris.add(itemVersionUri);
          break;
        }
      }
    }

    return incompletelyRedactedItemVersionUris;
  }

  /**
   * Removes the audit information, and with it the earlier property values, from every recorded
   * change of the item versions, in one transaction.
   */
  static void redactItemVersions(final Collection<Uri> itemVersionUris) throws ProductDefinitionException {
    if (itemVersionUris == null) {
      throw new NullPointerException("null itemVersionUris"); //$NON-NLS-1$
    }

    // The item versions must exist.
    ResourceUtils.getResources(itemVersionUris, ItemVersionResource.class, new ResourceCache());

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        // The changes of the audit are not audited themselves.
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, null);

        for (Uri itemVersionUri : itemVersionUris) {
          for (TrsChangeResource change : getChangeResourcesForItemVersion(itemVersionUri)) {
            if (hasAudit(change)) {
              change.redactAudit();
              change.disableAudit();
              change.disableTrs();
              resourceRequestCache.addUpdateRequest(change);
            }
          }
        }

        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute("redact item versions"); //$NON-NLS-1$
  }

  /**
   * The changes of the item version itself and those whose audit is owned by it, such as the
   * changes of its parts.
   */
  private static List<TrsChangeResource> getChangeResourcesForItemVersion(final Uri itemVersionUri) throws ProductDefinitionException {
    final Set<Uri> changeUris = new HashSet<Uri>(QueryUtils.queryTrsChangesForUri(itemVersionUri));
    final Map<String,Object> queryArguments = new HashMap<String,Object>();
    queryArguments.put("itemVersion", itemVersionUri); //$NON-NLS-1$
    queryArguments.put("trsChange", new SparqlVariable("trsChange")); //$NON-NLS-1$ //$NON-NLS-2$
    queryArguments.put("order", new SparqlVariable("order")); //$NON-NLS-1$ //$NON-NLS-2$

    for (QueryResult queryResult : ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.TRS_CHANGE_RESOURCES_FOR_ITEM_VERSION, queryArguments)) {
      final QueryResult.Binding trsChangeBinding = queryResult.getBindings().get("trsChange"); //$NON-NLS-1$

      if (trsChangeBinding != null) {
        changeUris.add(new Uri(trsChangeBinding.getValue()));
      }
    }

    final List<GetResourceRequest> requests = GetResourceRequest.getGetResourceRequests(changeUris, TrsChangeResource.class);
    ProductDefinitionUtils.executeResourceRequests(requests);
    final List<TrsChangeResource> changes = new ArrayList<TrsChangeResource>();

    for (GetResourceRequest request : requests) {
      changes.add((TrsChangeResource) request.getResource());
    }

    return changes;
  }

  /**
   * Reads the model directly, because reading the audit through the change resource would add an
   * empty audit node.
   */
  private static boolean hasAudit(final TrsChangeResource change) throws ProductDefinitionException {
    final Model model = change.getModel();

    try {
      final Resource auditResource = ModelUtils.getResourceForSubjectAndPredicate(model, Uri.EMPTY.asResource(), RdfConstants.PD_EXT_AUDIT.asProperty(), false);
      return auditResource != null && model.listStatements(auditResource, null, (RDFNode) null).hasNext();
    }
    catch (ModelUtils.BadStatementException exception) {
      throw new ProductDefinitionInternalException(exception.getError(change.getFrontsideUriForErrorReporting()));
    }
  }

  ///////////////////////////
  // queries               //
  ///////////////////////////

  /**
   * Returns the item versions that match every predicate and object of the map, and loads them,
   * with their display-only properties, into the cache.
   */
  static Set<Uri> queryItemVersions(final Map<?, ?> predicateObjectMatches, final int includeDepth, final ResourceCache resourceCache) throws ProductDefinitionException {
    final Set<Uri> itemVersionUris = queryVersionedResources(predicateObjectMatches, ResourceScope.ITEM_VERSIONS);

    if (resourceCache != null) {
      getItemVersionsIntoCache(itemVersionUris, true, resourceCache);
    }

    return itemVersionUris;
  }

  /**
   * Returns the versioned resources of the scope that match every predicate and object of the map;
   * with an empty map, all versioned resources of the scope. A null scope means item versions and
   * configuration versions.
   */
  static Set<Uri> queryVersionedResources(final Map<?, ?> predicateObjectMatches, final ResourceScope scope) throws ProductDefinitionException {
    if (predicateObjectMatches == null) {
      throw new NullPointerException("null predicateObjectMatches"); //$NON-NLS-1$
    }

    final StringBuilder query = new StringBuilder(SparqlQuery.getPrefixes());
    query.append("SELECT DISTINCT ?").append(RESOURCE_VARIABLE).append("\nWHERE {\n"); //$NON-NLS-1$ //$NON-NLS-2$
    final String typePattern = "  { ?" + RESOURCE_VARIABLE + ' ' + ProductDefinitionUtils.getSparqlTerm(RdfConstants.RDF_TYPE) + ' '; //$NON-NLS-1$

    if (scope == ResourceScope.ITEM_VERSIONS) {
      query.append(typePattern).append(ProductDefinitionUtils.getSparqlTerm(RdfConstants.PD_RDF_TYPE_ITEM_VERSION)).append(" }\n"); //$NON-NLS-1$
    }
    else if (scope == ResourceScope.CONFIGURATION_VERSIONS) {
      query.append(typePattern).append(ProductDefinitionUtils.getSparqlTerm(RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION)).append(" }\n"); //$NON-NLS-1$
    }
    else {
      query.append(typePattern).append(ProductDefinitionUtils.getSparqlTerm(RdfConstants.PD_RDF_TYPE_ITEM_VERSION)).append(" }\n  UNION\n"); //$NON-NLS-1$
      query.append(typePattern).append(ProductDefinitionUtils.getSparqlTerm(RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION)).append(" }\n"); //$NON-NLS-1$
    }

    for (Entry<?, ?> entry : predicateObjectMatches.entrySet()) {
      if (entry.getValue() == null) {
        // No statement has a null object, so nothing matches.
        return new HashSet<Uri>();
      }
      query.append("  ?").append(RESOURCE_VARIABLE).append(' ').append(getSparqlTermForPredicate(entry.getKey())); //$NON-NLS-1$
      query.append(' ').append(getSparqlTermForObject(entry.getValue())).append(" .\n"); //$NON-NLS-1$
    }

    query.append("}\n"); //$NON-NLS-1$

    final Set<Uri> versionUris = new HashSet<Uri>();
    final String queryTitle = "Versioned resources matching " + predicateObjectMatches; //$NON-NLS-1$

    for (QueryResult queryResult : ProductDefinitionUtils.executeSparqlSelectQuery(queryTitle, query.toString())) {
      versionUris.add(new Uri(queryResult.getBindings().get(RESOURCE_VARIABLE).getValue()));
    }

    return versionUris;
  }

  private static String getSparqlTermForPredicate(final Object predicate) {
    if (predicate instanceof Uri) {
      return ProductDefinitionUtils.getSparqlTerm((Uri) predicate);
    }
    else if (predicate instanceof PropertyPredicate) {
      return ProductDefinitionUtils.getSparqlTerm(((PropertyPredicate) predicate).getPredicate());
    }
    else if (predicate instanceof RDFNode) {
      return ProductDefinitionUtils.getSparqlTerm((RDFNode) predicate);
    }
    else if (predicate instanceof String) {
      return ProductDefinitionUtils.getSparqlTerm(new Uri((String) predicate));
    }

    throw new IllegalArgumentException("predicate is neither a Uri nor a String: " + predicate); //$NON-NLS-1$
  }

  /**
   * Uris and RDF nodes keep their kind, other SPARQL terms give their own form, strings become
   * plain literals and other values typed literals.
   */
  private static String getSparqlTermForObject(final Object object) {
    if (object instanceof Uri) {
      return ProductDefinitionUtils.getSparqlTerm((Uri) object);
    }
    else if (object instanceof RDFNode) {
      return ProductDefinitionUtils.getSparqlTerm((RDFNode) object);
    }
    else if (object instanceof SparqlTerm) {
      return ((SparqlTerm) object).asSparqlTerm();
    }
    else if (object instanceof String) {
      return ProductDefinitionUtils.getSparqlTerm(ResourceFactory.createPlainLiteral((String) object));
    }
    else if (object == null) {
      throw new NullPointerException("null object"); //$NON-NLS-1$
    }

    final Literal literal = ResourceFactory.createTypedLiteral(object);
    return ProductDefinitionUtils.getSparqlTerm(literal);
  }

  /**
   * Returns the item versions that have a statement with the predicate.
   */
  static Set<Uri> queryItemVersionsUsingPredicate(final Uri predicate) throws ProductDefinitionException {
    final Map<String,Object> queryArguments = new HashMap<String,Object>();
    queryArguments.put("predicate", predicate); //$NON-NLS-1$
    queryArguments.put(RESOURCE_VARIABLE, new SparqlVariable(RESOURCE_VARIABLE));

    final Set<Uri> itemVersionUris = new HashSet<Uri>();

    for (QueryResult queryResult : ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.ITEM_VERSIONS_USING_PREDICATE, queryArguments)) {
      itemVersionUris.add(new Uri(queryResult.getBindings().get(RESOURCE_VARIABLE).getValue()));
    }

    return itemVersionUris;
  }

  /**
   * Maps each item that has a branch using the dimension to the tips of those branches, and loads
   * the tips, with their display-only properties, into the cache.
   */
  static Map<Uri, Set<Uri>> findUseOfDimensionByItemVersions(final Uri dimensionUri, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (dimensionUri == null) {
      throw new NullPointerException("null dimensionUri"); //$NON-NLS-1$
    }

    final Map<String,Object> queryArguments = new HashMap<String,Object>();
    queryArguments.put("dimension", dimensionUri); //$NON-NLS-1$
    queryArguments.put("branch", new SparqlVariable("branch")); //$NON-NLS-1$ //$NON-NLS-2$
    queryArguments.put("item", new SparqlVariable("item")); //$NON-NLS-1$ //$NON-NLS-2$

    final Set<Uri> branchUris = new HashSet<Uri>();

    for (QueryResult queryResult : ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.BRANCHES_USING_DIMENSION, queryArguments)) {
      branchUris.add(new Uri(queryResult.getBindings().get("branch").getValue())); //$NON-NLS-1$
    }

    final ResourceCache internalCache = new ResourceCache();
    final Map<Uri,Uri> tipItemVersionUriForBranchUri = getTipItemVersionsForBranches(branchUris, internalCache);
    final Map<Uri,Set<Uri>> tipItemVersionUrisForItemUri = new HashMap<Uri,Set<Uri>>();

    for (Entry<Uri,Uri> entry : tipItemVersionUriForBranchUri.entrySet()) {
      final Uri itemUri = Branch.getItemUriFromAbsoluteBranchUri(entry.getKey());
      Set<Uri> tipItemVersionUris = tipItemVersionUrisForItemUri.get(itemUri);

      if (tipItemVersionUris == null) {
        tipItemVersionUris = new HashSet<Uri>();
        tipItemVersionUrisForItemUri.put(itemUri, tipItemVersionUris);
      }

      tipItemVersionUris.add(entry.getValue());
    }

    getItemVersionsIntoCache(new HashSet<Uri>(tipItemVersionUriForBranchUri.values()), false, resourceCache);
    return tipItemVersionUrisForItemUri;
  }

  ///////////////////////////
  // find use              //
  ///////////////////////////

  /**
   * Finds every path from a topmost configuration version down to the version: through the
   * configuration versions that bind the version and, for each of them, through the configuration
   * versions that bind those, upwards. The paths are grouped by their topmost configuration
   * version. A configuration version that no other one binds is its own topmost configuration
   * version. The versions on the paths, with their display-only properties, are loaded into the
   * cache.
   */
  static Map<ConfigurationVersionResource, List<ResourcePath>> finduseForVersionedResource(final Uri versionUri, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (versionUri == null) {
      throw new NullPointerException("null versionUri"); //$NON-NLS-1$
    }

    if (resourceCache == null) {
      throw new NullPointerException("null resourceCache"); //$NON-NLS-1$
    }

    final ResourceCache internalCache = new ResourceCache();
    internalCache.setAdditionalContent(resourceCache.getAdditionalContent());
    final AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(internalCache);
    final Map<Uri,List<ResourcePathImpl>> pathsForTopConfigurationVersionUri = new LinkedHashMap<Uri,List<ResourcePathImpl>>();

    if (InternalConfigurationVersionResource.matchesUri(versionUri)) {
      final ResourcePathImpl path = new ResourcePathImpl(new ResourcePathEntryImpl(null, versionUri));
      collectPathsUpwards(versionUri, path, Collections.singleton(versionUri), pathsForTopConfigurationVersionUri, internalCache);
    }
    else {
      for (Uri configurationVersionUri : QueryUtils.queryConfigurationVersionsWithBindingToVersionedMember(versionUri)) {
        final InternalConfigurationVersionResource configurationVersion = internalCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);

        for (ResourcePathImpl path : configurationVersion.getResourcePathsForVersionUri(versionUri)) {
          collectPathsUpwards(configurationVersionUri, path, Collections.singleton(configurationVersionUri), pathsForTopConfigurationVersionUri, internalCache);
        }
      }
    }

    // Load the versions on the paths.
    final Set<Uri> versionUris = new HashSet<Uri>();

    for (List<ResourcePathImpl> paths : pathsForTopConfigurationVersionUri.values()) {
      for (ResourcePathImpl path : paths) {
        versionUris.addAll(path.getUpwardsVersionedResourceUris());
      }
    }

    versionUris.removeAll(internalCache.getUris());
    ResourceUtils.getResources(versionUris, AbstractVersionedResource.class, internalCache);
    final Map<ConfigurationVersionResource, List<ResourcePath>> pathsForTopConfigurationVersion = new LinkedHashMap<ConfigurationVersionResource, List<ResourcePath>>();

    for (Entry<Uri,List<ResourcePathImpl>> entry : pathsForTopConfigurationVersionUri.entrySet()) {
      for (ResourcePathImpl path : entry.getValue()) {
        for (ResourcePathEntry pathEntry : path.getUpwardsResourcePathEntries()) {
          ((ResourcePathEntryImpl) pathEntry).setVersionedResource(internalCache.getResource(pathEntry.getVersionUri(), AbstractVersionedResource.class));
        }
      }

      pathsForTopConfigurationVersion.put(internalCache.getConfigurationVersionResource(entry.getKey()), new ArrayList<ResourcePath>(entry.getValue()));
    }

    final Uri user = ProductDefinitionUtils.getCurrentUser();
    fillCachedDisplayOnlyProperties(internalCache.getUris(ItemVersionResource.class), user, internalCache);
    ConfigurationVersionUtils.fillCachedDisplayOnlyProperties(internalCache.getUris(ConfigurationVersionResource.class), user, internalCache);
    collector.fillAdditionalContent();
    resourceCache.addResources(internalCache);
    return pathsForTopConfigurationVersion;
  }

  /**
   * The path ends with the entry of the configuration version. For each configuration version that
   * binds it, not yet on the path, the path is extended by the paths there to the configuration
   * version, whose first entry takes the place of the last entry of the path.
   */
  private static void collectPathsUpwards(final Uri configurationVersionUri, final ResourcePathImpl path, final Set<Uri> configurationVersionUrisOnPath, final Map<Uri,List<ResourcePathImpl>> pathsForTopConfigurationVersionUri, final ResourceCache resourceCache)
      throws ProductDefinitionException {
    final Set<Uri> parentConfigurationVersionUris = QueryUtils.queryConfigurationVersionsWithBindingToVersionedMember(configurationVersionUri);
    parentConfigurationVersionUris.removeAll(configurationVersionUrisOnPath);

    if (parentConfigurationVersionUris.isEmpty()) {
      List<ResourcePathImpl> paths = pathsForTopConfigurationVersionUri.get(configurationVersionUri);

      if (paths == null) {
        paths = new ArrayList<ResourcePathImpl>();
        pathsForTopConfigurationVersionUri.put(configurationVersionUri, paths);
      }

      resourceCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);
      paths.add(path);
      return;
    }

    final List<ResourcePathEntry> lowerEntries = new ArrayList<ResourcePathEntry>(path.getUpwardsResourcePathEntries());
    lowerEntries.remove(lowerEntries.size() - 1);

    for (Uri parentConfigurationVersionUri : parentConfigurationVersionUris) {
      final InternalConfigurationVersionResource parentConfigurationVersion = resourceCache.getResourceAndCache(parentConfigurationVersionUri, ConfigurationVersionResource.class);
      final Set<Uri> urisOnPath = new HashSet<Uri>(configurationVersionUrisOnPath);
      urisOnPath.add(parentConfigurationVersionUri);

      for (ResourcePathImpl upperPath : parentConfigurationVersion.getResourcePathsForVersionUri(configurationVersionUri)) {
        final List<ResourcePathEntry> entries = new ArrayList<ResourcePathEntry>(lowerEntries);
        entries.addAll(upperPath.getUpwardsResourcePathEntries());
        collectPathsUpwards(parentConfigurationVersionUri, new ResourcePathImpl(entries), urisOnPath, pathsForTopConfigurationVersionUri, resourceCache);
      }
    }
  }

  ///////////////////////////
  // snapshots and views   //
  ///////////////////////////

  /**
   * Adds the item version and, recursively, the item versions bound by its parts to the snapshot,
   * checking in those that are still mutable and recording them as made immutable for the
   * snapshot.
   */
  static void recursiveMakeImmutable(final Uri rootItemVersionUri, final SnapshotResource snapshotResource) throws ProductDefinitionException {
    final Set<Uri> processedItemVersionUris = new HashSet<Uri>();
    final List<Uri> itemVersionUrisToProcess = new ArrayList<Uri>();
    itemVersionUrisToProcess.add(rootItemVersionUri);

    while (!itemVersionUrisToProcess.isEmpty()) {
      final Uri itemVersionUri = itemVersionUrisToProcess.remove(0);
      processedItemVersionUris.add(itemVersionUri);
      final InternalItemVersionResource itemVersion = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
      snapshotResource.addMember(itemVersionUri);

      if (itemVersion.isMutable()) {
        checkInItemVersion(itemVersionUri);
        snapshotResource.addMemberMadeImmutable(itemVersionUri);
      }

      for (Uri partUri : itemVersion.getPartUris()) {
        final InternalPartResource part = ResourceUtils.getResource(partUri, PartResource.class);
        final Uri boundItemVersionUri = part.getBoundItemVersionUri();

        if (boundItemVersionUri != null && !processedItemVersionUris.contains(boundItemVersionUri) && !itemVersionUrisToProcess.contains(boundItemVersionUri)) {
          itemVersionUrisToProcess.add(boundItemVersionUri);
        }
      }
    }
  }

  /**
   * Derives a new mutable item version from the item version by checking it out, on a new branch
   * when branch dimensions are given, and loads it and its parts into the cache. With a part
   * context, that part of the configuration version is moved to the derived item version.
   */
  static ItemVersionResource deriveItemVersionAndUpdateParents(final ItemVersionResource itemVersion, final PartContext partContext, final Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions, final PinnedMode pinnedMode, final Uri contextParentPartUri, final ResourceCache resourceCache)
      throws ProductDefinitionException {
    final ItemVersionResource derivedItemVersion = checkOutItemVersion(partContext, itemVersion.getFrontsideUri(), null, branchDimensions, true);

    if (resourceCache != null) {
      resourceCache.addResource(derivedItemVersion);
      ResourceUtils.getResources(derivedItemVersion.getPartUris(), PartResource.class, resourceCache);
    }

    return derivedItemVersion;
  }
}
