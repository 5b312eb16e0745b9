/*
 * Static helpers that create, copy, baseline, re-bind, compare and delete configuration versions,
 * and that build their part decomposition trees. Most write operations run as a
 * TransactionRunnable that locks chosen URIs, reads through a ResourceRequestCache, queues create,
 * update and delete requests, and calls executeRequests at the end. VVC points, mappings and
 * configurations, by contrast, are written at once with ResourceUtils.createResource.
 * updateBindingsUsingRequestCache is the shared core: callers change a binding or copy a version,
 * then rebuild its bindings under a BindingRefreshInfo that says what to refresh. Work that
 * touches other configuration versions runs after commit, each version in its own transaction.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.PdTreeNodeComparison;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceComparisonResult;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo;
import com.ibm.relm.productdefapi.VersionedObjectWithParentInfo;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePairMap;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResult.Binding;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * API Utilities for configuration versions.
 */
@SuppressWarnings("nls")
public final class ConfigurationVersionUtils {
  /**
   * Throws on every call, so the class cannot be instantiated and is used only through its static
   * methods.
   */
  private ConfigurationVersionUtils() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Do not instantiate"); //$NON-NLS-1$
  }

  /**
   * Runs the CONFIGURATION_VERSIONS_USING_DIMENSION SPARQL select with the dimension bound and
   * configurationVersion left as an output variable. It returns one URI per result row in row
   * order, and keeps duplicate rows.
   */
  private static List<Uri> queryForConfigurationVersionsUsingDimension(final Uri dimensionUri)
      throws ProductDefinitionException {
    final Map<String,Object> queryArguments = New.hashMap();
    queryArguments.put("dimension", dimensionUri); //$NON-NLS-1$
    queryArguments.put("configurationVersion", new SparqlVariable("configurationVersion")); //$NON-NLS-1$//$NON-NLS-2$

    final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.CONFIGURATION_VERSIONS_USING_DIMENSION, queryArguments);

    final List<Uri> configVersions = new ArrayList<>(queryResults.size());

    for (QueryResult queryResult : queryResults) {
      final Map<String,Binding> bindings = queryResult.getBindings();

      final Uri configVersionUri = new Uri((bindings.get("configurationVersion").getValue()));

      configVersions.add(configVersionUri);
    }

    return configVersions;
  }

  /**
   * Loads the configuration versions that use the dimension into a fresh cache and fills their
   * display-only properties there. Only after that is the fresh cache merged into the caller's, so
   * the caller receives decorated resources. Returns the URIs in query order.
   */
  static List<Uri> findUseOfDimensionByConfigurationVersions(final Uri dimensionUri, final ResourceCache resourceCache) throws ProductDefinitionException {
    final List<Uri> configVersionUris = queryForConfigurationVersionsUsingDimension(dimensionUri);
    final ResourceCache internalCache = new ResourceCache();
    ResourceUtils.getResources(configVersionUris, ConfigurationVersionResource.class, internalCache);
    fillCachedDisplayOnlyProperties(configVersionUris, ProductDefinitionUtils.getCurrentUser(), internalCache);
    resourceCache.addResources(internalCache);
    return configVersionUris;
  }

  /**
   * Builds a new history-root configuration version and its configuration from contents, plus the
   * VVC point, VVC configuration, Base-purpose point and mapping that place it in the VVC space.
   * The VVC resources are created at once through ResourceUtils. The configuration and version are
   * only queued as create requests on resourceRequestCache, so they are written when the caller
   * executes its requests. A null dimension map is treated as empty; the points then carry only
   * the PD-purpose dimension.
   */
  static ConfigurationVersionResource createConfigurationVersionUsingRequestCache(final InternalConfigurationVersionResource parentConfigurationVersion, final InternalConfigurationVersionResource contents, final Map<VvcDimensionResource, VvcEnumerationValueResource> configDimensionsAndValues, final ResourceRequestCache resourceRequestCache)
      throws ProductDefinitionException {
    // 1. Create Configuration
    final ConfigurationResource configuration = new ConfigurationResource();
    configuration.setIdentifier();
    configuration.setTitle(contents.getTitle());

    final ConfigurationVersionResource configurationVersion = new ConfigurationVersionResource();
    configurationVersion.setCreatorIfNotAlreadySet();
    configurationVersion.setCreated();
    configurationVersion.setModified();
    configurationVersion.setTitle(contents.getTitle()); // needed for VVC-configuration title
    configurationVersion.setUserProperties(contents.getUserProperties());
    configurationVersion.addArtifactLinks(contents.getArtifactLinks());
    // The same object, viewed through InternalConfigurationVersionResource for the setters used
    // below.
    final InternalConfigurationVersionResource internalConfigurationVersion = configurationVersion;

    // 1a. Allocate identifiers for configuration version and configuration
    CounterResource.allocateIdsForResources(Arrays.asList(configurationVersion, configuration));
    // Set after the allocation step. It links the version to its configuration through the
    // configuration's frontside URI.
    internalConfigurationVersion.setConceptUri(configuration.getFrontsideUri());

    // 2. Set version ID and history root
    internalConfigurationVersion.setHistoryRoot(true);
    // A new configuration hands out its first version ID from its own counter. No predecessors are
    // set on this version, which is why it is marked as the history root.
    internalConfigurationVersion.setVersionId(configuration.allocateNextVersionId());

    // 3. Create and set VVC PD-purpose dimension value
    final Uri configurationVersionDimensionValueUri = internalConfigurationVersion.createAndSetVvcEnumerationValueUriForPdPurposeDimension(null);
    final Map<VvcDimensionResource,VvcEnumerationValueResource> dimensionsAndValues;
    if (configDimensionsAndValues == null) {
      dimensionsAndValues = Collections.emptyMap();
    }
    else {
      dimensionsAndValues = configDimensionsAndValues;
    }

    // 4. Create dimension(s) and dimension-value(s) for configuration version
    if (!dimensionsAndValues.isEmpty()) {
      
      // Checks the requested dimensions against the configuration before anything is written to
      // VVC.
      BranchUtils.checkBranchDimensions(configuration, dimensionsAndValues);

      // 4a. Create unused dimensions (these would be old style branch dimensions)
      for (VvcDimensionResource dimension : dimensionsAndValues.keySet()) {
        // Dimensions not yet stored are marked shared before the create-or-update call below
        // writes them.
        if (!dimension.resourceExists()) {
          dimension.setShared();
        }
      }

      BranchUtils.createOrUpdateVvcDimensionsAndEnumerationValues(null, dimensionsAndValues);
    }

    // 5. Create point(s) and mapping(s)
    final Map<Uri,Object> pointDimensions = new HashMap<Uri,Object>();

    for (Entry<VvcDimensionResource, VvcEnumerationValueResource> entry : dimensionsAndValues.entrySet()) {
      pointDimensions.put(entry.getKey().getFrontsideUri(), entry.getValue().getFrontsideUri());
    }

    // Adds this version's own PD-purpose value next to the branch dimensions; the resulting point
    // anchors the VVC configuration created below.
    pointDimensions.put(VvcAdminUtils.getPdPurposeDimensionUri(), configurationVersionDimensionValueUri);

    final VvcPointResource point = new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
    point.setDimensionEnumerationValues(pointDimensions);
    ResourceUtils.createResource(point);
    internalConfigurationVersion.setVvcPointUri(point.getFrontsideUri());

    // A second, Uri-only map of the same dimension-to-value pairs, without the PD-purpose entry.
    // It becomes the point descriptor that records the version's branch dimensions.
    final Map<Uri,Uri> dimensionAndValueUris = new HashMap<Uri,Uri>();
    for (Entry<VvcDimensionResource, VvcEnumerationValueResource> entry : dimensionsAndValues.entrySet()) {
      dimensionAndValueUris.put(entry.getKey().getFrontsideUri(), entry.getValue().getFrontsideUri());
    }
    internalConfigurationVersion.setPointDescriptor(new PointDescriptor(dimensionAndValueUris));

    final VvcDimensionEnumerationValuePairMap dimensionValuePairMap = new VvcDimensionEnumerationValuePairMap(dimensionsAndValues);
    internalConfigurationVersion.setBranchName(dimensionValuePairMap.getBranchName());

    // 6. Create VVC configration
    final String vvcConfigTitle = configurationVersion.getTitleString() + " " + configurationVersion.getIdentifier(); //$NON-NLS-1$
    // The title plus the identifier gives the VVC configuration a per-version name; for example,
    // title Engine and identifier 42 give "Engine 42".
    final VvcConfigurationResource vvcConfiguration = new VvcConfigurationResource(vvcConfigTitle);
    // The VVC configuration is anchored at the point that carries this version's own PD-purpose
    // value.
    vvcConfiguration.setPoint(point.getFrontsideUri());
    ResourceUtils.createResource(vvcConfiguration);
    internalConfigurationVersion.setVvcConfiguration(vvcConfiguration.getFrontsideUri());

    // 7. Create point and mapping for this configuration version, with PD-purpose = "Base"
    pointDimensions.put(VvcAdminUtils.getPdPurposeDimensionUri(),VvcAdminUtils.getPdPurposeBaseValueUri());
    // Follows an overwrite of the PD-purpose entry in the same pointDimensions map with the Base
    // value. This point therefore has the same branch dimensions as the first one but the Base
    // purpose.
    final VvcPointResource pointForMapping = new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
    pointForMapping.setDimensionEnumerationValues(pointDimensions);
    ResourceUtils.createResource(pointForMapping);
    internalConfigurationVersion.setVvcPointForMapping(pointForMapping.getFrontsideUri());
  
    // The mapping ties the configuration concept to this version at the Base-purpose point.
    final VvcMappingResource mapping = new VvcMappingResource();
    mapping.setConcept(configurationVersion.getConceptUri());
    mapping.setVersion(configurationVersion.getFrontsideUri());
    mapping.setPoint(pointForMapping.getFrontsideUri());
    ResourceUtils.createResource(mapping);

    // 8. Copy baseline properties if created by import or upgrade
    if (contents.isCreatedByImport() || contents.isCreatedByUpgrade()) {

      // Only import and upgrade copy immutability and the baseline name from contents; other
      // callers do not set them here.
      internalConfigurationVersion.setImmutable(contents.isImmutable());
      internalConfigurationVersion.setBaselineName(contents.getBaselineName());
      if (internalConfigurationVersion.isImmutable()) {
        // 8a. Copy baseline's time order
        final VvcMappingResource baselineMapping = ResourceUtils.getResource(mapping.getFrontsideUri(), VvcMappingResource.class);
        final VvcPointResource baselinePoint = ResourceUtils.getResource(baselineMapping.getPoint(), VvcPointResource.class);
        final BigInteger timeOrder = (BigInteger)baselinePoint.getDimensionEnumerationValues().get(RdfConstants.VVC_TIME_ORDER);
        internalConfigurationVersion.setBaselineVvcTimeOrder(timeOrder);
      }
    }

    // Queued, not written: the caller's executeRequests persists both. The configuration is queued
    // as well because its version counter was advanced above.
    resourceRequestCache.addCreateRequest(configuration);
    resourceRequestCache.addCreateRequest(configurationVersion);

    return configurationVersion;
  }

  /**
   * Builds the decomposition tree rooted at the configuration version, or at one part within it,
   * walking bindings down to includeDepth and further only for concepts in includeConceptUris.
   * Fetched resources go into a private cache, which is decorated with display-only properties and
   * additional content and then merged into resourceCache. The caller's cache therefore gains
   * every resource the returned tree references.
   */
  static PdTreeNode getTree(final OptionalPartContext partContext, final int includeDepth, final Collection<Uri> includeConceptUris, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (partContext == null) {
      throw new NullPointerException("null partContext"); //$NON-NLS-1$
    }

    if (resourceCache == null) {
      throw new NullPointerException("null resourceCache"); //$NON-NLS-1$
    }

    // Copies the caller's additional-content setting into the private cache before the collector
    // is bound to that cache.
    final ResourceCache internalCache = new ResourceCache();
    internalCache.setAdditionalContent(resourceCache.getAdditionalContent());
    final AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(internalCache);

    // The configuration version is always fetched and cached, even when only one part's subtree is
    // wanted.
    final ConfigurationVersionResource configuration = ResourceUtils.getResource(partContext.getConfigurationVersionUri(), ConfigurationVersionResource.class);
    internalCache.addResource(configuration);

    final PdTreeNodeImpl rootNode;
    final PartBindingNode rootBindingNode;
    final Uri partUri = partContext.getPartUri();

    // With no part, the whole binding tree is used, and the root node has no owning configuration
    // or binding; the configuration version is its member.
    if (partUri == null) {
      rootBindingNode = ((InternalConfigurationVersionResource)configuration).getBindingTree(null);
      rootNode = new PdTreeNodeImpl(null, null, configuration);
    }
    else {
      rootBindingNode = ((InternalConfigurationVersionResource)configuration).getBindingTree(partUri);

      // A part with no binding in this configuration version is reported as not being a member.
      if (rootBindingNode == null) {
        throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG, Arrays.asList(partUri, partContext.getConfigurationVersionUri())));
      }

      final Uri boundMemberUri = rootBindingNode.getBinding().getVersionUri();

      // An unbound part has no member, so the root node takes the part's own title for display.
      if (boundMemberUri == null) {
        rootNode = new PdTreeNodeImpl(configuration, rootBindingNode.getBinding(), null);
        final PartResource part = ResourceUtils.getResource(partUri, PartResource.class);
        rootNode.setTitle(part.getTitle());
      }
      else {
        // Fetched as AbstractVersionedResource because the bound member may be either an item
        // version or a configuration version.
        final AbstractVersionedResource member = ResourceUtils.getResource(boundMemberUri, AbstractVersionedResource.class);
        internalCache.addResource(member);
        // As for a child node, a nested configuration version's own bindings are grafted on.
        if (member instanceof InternalConfigurationVersionResource) {
          rootBindingNode.addChildren(((InternalConfigurationVersionResource) member).getBindingTree(null).getChildren());
        }
        rootNode = new PdTreeNodeImpl(configuration, rootBindingNode.getBinding(), member);
      }
    }

    // Nodes are keyed by getKey. A child whose key was already seen reuses the earlier node and is
    // not expanded again, which also stops the walk from repeating a shared subtree.
    final Map<String,PdTreeNodeImpl> treeNodeForKey = new HashMap<String,PdTreeNodeImpl>();
    treeNodeForKey.put(rootNode.getKey(), rootNode);
    // Starts at depth 1 for the root's children. With includeDepth 0, every child is skipped
    // unless its concept is in includeConceptUris.
    getDecompositionTreeSkipCached(rootNode, rootBindingNode, includeDepth, includeConceptUris, internalCache, 1, treeNodeForKey);

    // 6. Retrieve cache-only stuff
    final Uri user = ProductDefinitionUtils.getCurrentUser();
    // Display-only properties are filled for every item version and configuration version that
    // ended up in the private cache, including those found by the tree walk.
    ItemVersionUtils.fillCachedDisplayOnlyProperties(internalCache.getUris(ItemVersionResource.class), user, internalCache);

    final Set<Uri> configurationVersionUris = internalCache.getUris(ConfigurationVersionResource.class);
    fillCachedDisplayOnlyProperties(configurationVersionUris, user, internalCache);

    // Runs after the display-only properties are filled; the merge into the caller's cache comes
    // last.
    collector.fillAdditionalContent();
    resourceCache.addResources(internalCache);
    return rootNode;
  }

  /**
   * Decorates configuration versions with their named-collection membership and their branch
   * dimension-value pairs. Each URI must already be in resourceCache, because the named-collection
   * step reads the versions from it.
   */
  static void fillCachedDisplayOnlyProperties(final Collection<Uri> configurationVersionUris, final Uri currentUser, final ResourceCache resourceCache) throws ProductDefinitionException {
    cachedNamedCollectionsMember(configurationVersionUris, currentUser, resourceCache);

    // Compute branch names for all branch enumeration values with dimensions of each configuration
    ItemVersionUtils.cacheBranchDimensionEnumerationValuePairs(configurationVersionUris, resourceCache);
  }

  /**
   * Depth-first walk over one binding node's children that adds a PdTreeNodeImpl per child to
   * parentTreeNode and then recurses. A nested configuration version's own binding tree is grafted
   * onto its binding node, so the recursion continues into it. Members already in resourceCache
   * are reused instead of fetched, and newly fetched ones are added so that later lookups find
   * them. treeNodeForKey is shared across the whole walk.
   */
  private static void getDecompositionTreeSkipCached(final PdTreeNodeImpl parentTreeNode, final PartBindingNode parentBindingNode, final int includeDepth, final Collection<Uri> includeConceptUris, final ResourceCache resourceCache, final int depth, final Map<String,PdTreeNodeImpl> treeNodeForKey) throws ProductDefinitionException {
    for (PartBindingNode childBindingNode : parentBindingNode.getChildren()) {
      final PartBinding childBinding = childBindingNode.getBinding();
  
      // Below the depth limit only listed concepts pass. For example, with includeDepth 2, a child
      // at depth 3 is kept only if its concept URI is in includeConceptUris, and its own children
      // are filtered the same way.
      if (depth > includeDepth) {
        if (!includeConceptUris.contains(childBinding.getConceptUri())) {
          continue;
        }
      }

      // The owning configuration is normally the parent's. When the parent binding is itself to a
      // configuration version, the child belongs to that nested version, so the child node's
      // configuration is used instead.
      ConfigurationVersionResource configurationOwningPart = (ConfigurationVersionResource) parentBindingNode.getConfiguration();
      if (parentBindingNode.getBinding() instanceof PartBindingToConfigurationVersion) {
        configurationOwningPart = (ConfigurationVersionResource) childBindingNode.getConfiguration();
      }
      final Uri memberVersionUri = childBinding.getVersionUri();

      final PdTreeNodeImpl childTreeNode;
      if (childBinding instanceof PartBindingToConfigurationVersion) {
        // It's a binding to configuration version.

        // Skip getting the actual configuration resource (which is potentially large)
        // if it is already in the resource cache.
        InternalConfigurationVersionResource childConfiguration = null;
        // An unbound configuration-version part has no member and gets no grafted children.
        if (memberVersionUri != null) {
          childConfiguration = resourceCache.getConfigurationVersionResource(memberVersionUri);
          if (childConfiguration == null) {
            childConfiguration = (InternalConfigurationVersionResource) ResourceUtils.getResource(memberVersionUri, ConfigurationVersionResource.class);
            resourceCache.addResource(childConfiguration);
          }

          if (childConfiguration != null) {
            childBindingNode.addChildren(childConfiguration.getBindingTree(null).getChildren());
          }
        }

        // childConfiguration stays null when the part is unbound, which gives a node without a
        // member.
        childTreeNode = new PdTreeNodeImpl(configurationOwningPart, childBinding, childConfiguration);
      }
      else {
        // It's a binding to item version.

        // Skip getting the item version resource (which is potentially large)
        // if it is already in the resource cache.
        ItemVersionResource childItemVersion = null;
        if (memberVersionUri != null) {
          childItemVersion = resourceCache.getItemVersionResource(memberVersionUri);
          if (childItemVersion == null) {
            childItemVersion = ResourceUtils.getResource(memberVersionUri, ItemVersionResource.class);
            resourceCache.addResource(childItemVersion);
          }
        }

        childTreeNode = new PdTreeNodeImpl(configurationOwningPart, childBinding, childItemVersion);
      }

      // Checked only after the member has been fetched and cached. A duplicate still adds to the
      // cache, but it reuses the existing node and its subtree.
      final String childKey = childTreeNode.getKey();
      if (treeNodeForKey.containsKey(childKey)) {
        // We have already processed this child.
        parentTreeNode.addChild(treeNodeForKey.get(childKey));
        continue;
      }
      else {
        treeNodeForKey.put(childKey, childTreeNode);
      }

      // Unbound parts show the part's own title, as the root does.
      if (memberVersionUri == null) {
        final PartResource part = ResourceUtils.getResource(childTreeNode.getPartUri(), PartResource.class);
        childTreeNode.setTitle(part.getTitle());
      }
      parentTreeNode.addChild(childTreeNode);
      // depth+1 is the level of the next children, compared against includeDepth.
      getDecompositionTreeSkipCached(childTreeNode, childBindingNode, includeDepth, includeConceptUris, resourceCache, depth+1, treeNodeForKey);
    }
  }

  /**
   * Stores for each configuration version the titles of forUser's named collections, in the API
   * context project area, that list it as a member; the display-only property is
   * namedCollectionsMember. A version that is in no collection gets an empty set. When there is no
   * project area, nothing is set at all.
   */
  static void cachedNamedCollectionsMember(final Collection<Uri> configurationUris, final Uri forUser, final ResourceCache resourceCache) throws ProductDefinitionException {
    final Uri projectArea = ProductDefinitionUtils.getApiContextProjectArea(false);
    if (projectArea == null) {
      // Project area required so can't show if member of any named collections.
      return;
    }

    final UserContextResource userContext = UserContextResource.getUserContextResource(forUser);
    final Set<Uri> namedCollectionUris = userContext.getNamedCollections(ProductDefinitionUtils.getApiContextProjectArea(true));

    final ResourceCache namedCollectionCache = new ResourceCache();
    // All named collections are loaded once into their own cache and then tested for each
    // configuration version. The cost is one bulk fetch plus versions times collections membership
    // checks.
    ResourceUtils.getResources(namedCollectionUris, NamedCollectionResource.class, namedCollectionCache);

    for (Iterator<Uri> i = configurationUris.iterator(); i.hasNext();) {
      final Uri configurationUri = i.next();
      final InternalConfigurationVersionResource configuration = resourceCache.getConfigurationVersionResource(configurationUri);

      final Set<String> memberCollectionNames = new HashSet<String>();
      for (Iterator<Uri> j = namedCollectionUris.iterator(); j.hasNext();) {
        final Uri namedCollectionUri = j.next();
        final NamedCollectionResource namedCollection = (NamedCollectionResource) namedCollectionCache.getResource(namedCollectionUri);

        if (namedCollection.getConfigurationMembers().contains(configurationUri)) {
          memberCollectionNames.add(namedCollection.getTitleString());
        }
      }

      configuration.setDisplayOnlyProperty("namedCollectionsMember", memberCollectionNames); //$NON-NLS-1$
    }
  }

  /**
   * Throws a user exception when the version is immutable, as baselines are. It carries a
   * user-facing error with the title and a log error with the URI.
   */
  static void checkConfigurationVersionIsMutable(final InternalConfigurationVersionResource configurationVersion) throws ProductDefinitionException {
    if (configurationVersion.isImmutable()) {
      throw new ProductDefinitionUserException(Arrays.asList(
          new PdError(ErrorDefinition.CONFIGURATION_VERSION_IS_IMMUTABLE_FOR_USER, configurationVersion.getTitleString()),
          new PdError(ErrorDefinition.CONFIGURATION_VERSION_IS_IMMUTABLE_FOR_LOG, configurationVersion.getFrontsideUriForErrorReporting())));
    }
  }

  /**
   * Creates a configuration version in one transaction, optionally as a new child of a parent
   * configuration version. The transaction locks the parent configuration version and, when a
   * parent item version is named, that item version's item. With a parent, the new version is
   * added through a new part bound VERSION_PINNED, and the parent's bindings are rebuilt inside
   * the transaction. After commit, when updateOtherConfigurationVersions is true, the other mutable
   * configuration versions affected are refreshed, each in its own transaction. The parent is
   * skipped there because it was already rebuilt.
   */
  static VersionedObjectWithParentInfo<ConfigurationVersionResource> createConfigurationVersion(final Uri parentConfigurationVersionUri, final Uri parentItemVersionUri, final InternalConfigurationVersionResource contents, final Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues, final boolean updateOtherConfigurationVersions)
      throws ProductDefinitionException {
    if (contents == null) {
      throw new NullPointerException("null contents"); //$NON-NLS-1$
    }

    // Fails before any locking or transaction when contents lack their required statements.
    contents.validateRequiredStatements();
    final List<Uri> resourceUrisRequiringLocks = new ArrayList<Uri>();

    if (parentConfigurationVersionUri != null) {
      resourceUrisRequiringLocks.add(parentConfigurationVersionUri);
    }

    // The parent item version is read outside the transaction only to find its item URI, and that
    // item URI is what gets locked.
    if (parentItemVersionUri != null) {
      final InternalItemVersionResource parentItemVersion = (InternalItemVersionResource) ResourceUtils.getResource(parentItemVersionUri, ItemVersionResource.class);
      resourceUrisRequiringLocks.add(parentItemVersion.getItemUri());
    }

    // Created outside the runnable so that the post-commit refresh can read what the transaction
    // recorded in it.
    final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

    final TransactionRunnable<VersionedObjectWithParentInfo<ConfigurationVersionResource>> transactionRunnable = new TransactionRunnable<VersionedObjectWithParentInfo<ConfigurationVersionResource>>() {
      @Override
      VersionedObjectWithParentInfo<ConfigurationVersionResource> runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);

        ItemVersionCheckOutHelper parentItemVersionHelper = null;
        InternalConfigurationVersionResource parentConfigurationVersion = null;

        // Inside the transaction the parent is read through the request cache and must be mutable.
        // Its item version helper is registered with bindingRefreshInfo.
        if (parentConfigurationVersionUri != null) {
          parentConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(parentConfigurationVersionUri, ConfigurationVersionResource.class);
          checkConfigurationVersionIsMutable(parentConfigurationVersion);
          parentItemVersionHelper = new ItemVersionCheckOutHelper(parentConfigurationVersion, parentItemVersionUri, resourceRequestCache);
          bindingRefreshInfo.addParentItemVersion(parentItemVersionHelper);
        }

        final InternalConfigurationVersionResource configurationVersion = createConfigurationVersionUsingRequestCache(parentConfigurationVersion, contents, dimensionsAndValues, resourceRequestCache);
        Uri partUri = null;

        if (parentConfigurationVersionUri != null) {
          // parentItemVersionHelper is non-null here because both blocks test the same
          // parentConfigurationVersionUri. The new part is owned by the helper's item version when
          // there is one, otherwise by the parent configuration version.
          final InternalPartResource part = createPartUsingRequestCache(parentConfigurationVersion, parentItemVersionHelper.getItemVersion(), configurationVersion, resourceRequestCache);
          partUri = part.getFrontsideUri();

          // The new part is bound VERSION_PINNED to the new version. The parent's bindings are
          // then rebuilt with the changes recorded in bindingRefreshInfo.
          addPartAndBindingUsingRequestCache(parentConfigurationVersion, part, PinMode.VERSION_PINNED, configurationVersion, bindingRefreshInfo, resourceRequestCache);
          updateBindingsUsingRequestCache(parentConfigurationVersion, bindingRefreshInfo, resourceRequestCache);
        }

        resourceRequestCache.executeRequests();
        // System-generated properties are added to the returned object after the queued writes
        // have been executed.
        OntologyResource.addSystemGeneratedProperties(configurationVersion);
        return new VersionedObjectWithParentInfoImpl<ConfigurationVersionResource>((ConfigurationVersionResource) configurationVersion, parentItemVersionHelper, partUri);
      }
    };

    final String transactionName = new StringBuilder("Create configuration version ").append(contents.getTitleString()).toString(); //$NON-NLS-1$
    final VersionedObjectWithParentInfo<ConfigurationVersionResource> configurationVersionWithParentInfo = transactionRunnable.execute(transactionName, resourceUrisRequiringLocks);

    // Runs only after the transaction has committed, outside its locks.
    if (updateOtherConfigurationVersions && !bindingRefreshInfo.isEmpty()) {
      bindingRefreshInfo.clearChangedBindings();
      updateMutableConfigurationVersionsForNewVersionsOrParts(bindingRefreshInfo, Collections.singleton(parentConfigurationVersionUri));
    }

    return configurationVersionWithParentInfo;
  }

  /**
   * Convenience form with no parent and no post-commit refresh; returns only the version.
   */
  static ConfigurationVersionResource createConfigurationVersion(final InternalConfigurationVersionResource contents, final Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues) throws ProductDefinitionException {
    return createConfigurationVersion(null, null, contents, dimensionsAndValues, false).getVersionedObject();
  }

  /**
   * Same as above, with no branch dimensions.
   */
  static ConfigurationVersionResource createConfigurationVersion(final InternalConfigurationVersionResource contents) throws ProductDefinitionException {
    return createConfigurationVersion(contents, null);
  }

  /**
   * Builds a new part owned by ownerUri. It refers to a configuration concept when
   * isForConfigurationVersion is true, otherwise to an item concept. Its ID is allocated before
   * the create request is queued, and the part is returned unwritten, to be persisted when
   * requestCache executes.
   */
  static InternalPartResource createPartUsingRequestCache(final Uri ownerUri, final Uri conceptUri, final XmlLiteral title, final boolean isForConfigurationVersion, final ResourceRequestCache requestCache) throws ProductDefinitionException {
    final InternalPartResource part = new PartResource();
    part.setCreated();
    part.setCreatorIfNotAlreadySet();
    part.setEquivalenceId();
    part.setTitle(title);
    part.setOwnerUri(ownerUri);

    if (isForConfigurationVersion) {
      part.setConfigurationUri(conceptUri);
    }
    else {
      part.setItemUri(conceptUri);
    }

    CounterResource.allocateIdForResource(part);
    requestCache.addCreateRequest(part);
    return part;
  }

  /**
   * Registers the part with its owner and adds a binding for it to configurationVersion, pinned as
   * pinMode to versionMember, where null means no version. Both branch-pinned modes need an item
   * version member and take its branch. The binding is recorded as changed in bindingRefreshInfo,
   * and both the owner and the configuration version are queued for update.
   */
  static void addPartAndBindingUsingRequestCache(final InternalConfigurationVersionResource configurationVersion, final InternalPartResource part, final PinMode pinMode, final AbstractVersionedResource versionMember, final BindingRefreshInfo bindingRefreshInfo, final ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
    final Uri partOwnerUri = part.getOwnerUri();
    final AbstractVersionedResource partOwner = resourceRequestCache.getResourceAndCache(partOwnerUri, AbstractVersionedResource.class);
    partOwner.addPartUri(part.getFrontsideUri());
    resourceRequestCache.addUpdateRequest(partOwner);

    // Starts from the binding the part yields for UNPINNED, then overrides the pin mode and the
    // version.
    final PartBinding binding = part.getUnpinnedPartBinding();
    binding.setPinMode(pinMode);
    binding.setVersionUri(versionMember == null ? null : versionMember.getFrontsideUri());

    // Both branch-pinned modes throw IllegalArgumentException when no member is given or the
    // member is not an item version, because the branch URI comes from the item version.
    if (pinMode.equals(PinMode.BRANCH_PINNED) || pinMode.equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE)) {
      if (versionMember == null) {
        throw new IllegalArgumentException("No version member was specified for a pin mode " + pinMode.toString()); //$NON-NLS-1$
      }

      if (!(versionMember instanceof InternalItemVersionResource)) {
        throw new IllegalArgumentException(pinMode.toString() + " can only be used with an item version member"); //$NON-NLS-1$
      }

      binding.setBranchUri(((InternalItemVersionResource)versionMember).getBranchUri());
    }

    // The member's VVC foreign configuration is recorded for every pinned mode that has a member.
    // It is left unset for UNPINNED.
    if (!pinMode.equals(PinMode.UNPINNED) && versionMember != null) {
      binding.setVvcForeignConfigurationUri(versionMember.getVvcForeignConfigurationUri());
    }

    // Recording the binding lets the caller's rebuild, and any post-commit refresh, act on it.
    configurationVersion.addBinding(binding);
    bindingRefreshInfo.addChangedBinding(binding);
    configurationVersion.setModified();
    configurationVersion.addContributor();
    resourceRequestCache.addUpdateRequest(configurationVersion);
  }

  /**
   * Creates a part for member, owned by parentItemVersion when it is given, otherwise by
   * parentConfigurationVersion. The member's type decides whether the part refers to a
   * configuration or an item, and the part takes the member's concept URI and title.
   */
  static InternalPartResource createPartUsingRequestCache(final InternalConfigurationVersionResource parentConfigurationVersion, final InternalItemVersionResource parentItemVersion, final AbstractVersionedResource member, final ResourceRequestCache requestCache) throws ProductDefinitionException {
    final Uri partOwnerUri = parentItemVersion == null ? parentConfigurationVersion.getFrontsideUri() : parentItemVersion.getFrontsideUri();
    return createPartUsingRequestCache(partOwnerUri, member.getConceptUri(), member.getTitle(), member instanceof InternalConfigurationVersionResource, requestCache);
  }

  /**
   * Refreshes every mutable configuration version affected by the changes in bindingRefreshInfo,
   * except those in configurationVersionUrisToSkip, each in its own transaction. Affected versions
   * come from three queries: unpinned bindings to changed items, branch-pinned bindings to changed
   * branches, and uses of changed item versions. A refresh-all request is rejected, and empty info
   * returns at once.
   */
  static void updateMutableConfigurationVersionsForNewVersionsOrParts(final BindingRefreshInfo bindingRefreshInfo, final Collection<Uri> configurationVersionUrisToSkip)
      throws ProductDefinitionException {
    if (bindingRefreshInfo.isRefreshAll()) {
      throw new IllegalArgumentException("bindingRefreshInfo.isRefreshAll() cannot be true"); //$NON-NLS-1$
    }

    if (bindingRefreshInfo.isEmpty()) {
      // No changes so nothing to update.
      return;
    }

    // A set, so a version found by several queries is refreshed only once.
    final Set<Uri> configurationVersionUris = new HashSet<Uri>();

    for (Uri itemUri : bindingRefreshInfo.getItemUris()) {
      configurationVersionUris.addAll(QueryUtils.queryMutableConfigurationVersionsWithUnpinnedBindingForItem(itemUri));
    }

    for (Uri branchUri : bindingRefreshInfo.getBranchUris()) {
      configurationVersionUris.addAll(QueryUtils.queryMutableConfigurationVersionsWithBranchPinnedBindingForBranch(branchUri));
    }

    for (Uri itemVersionUri : bindingRefreshInfo.getItemVersionUris()) {
      configurationVersionUris.addAll(QueryUtils.queryMutableConfigurationVersionsUsingVersion(itemVersionUri));
    }

    configurationVersionUris.removeAll(configurationVersionUrisToSkip);

    for (Uri configurationVersionUri : configurationVersionUris) {
      updateBindingsForMutableConfigurationVersion(configurationVersionUri, bindingRefreshInfo);
    }
  }

  /**
   * Rebuilds every mutable configuration version under refresh-all, one transaction per version.
   * If one version fails, the versions before it stay committed.
   */
  static void refreshBindingsForAllMutableConfigurationVersions() throws ProductDefinitionException {
    final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo().setRefreshAll();

    for (Uri configurationVersionUri : QueryUtils.queryMutableConfigurationVersions()) {
      updateBindingsForMutableConfigurationVersion(configurationVersionUri, bindingRefreshInfo);
    }
  }

  /**
   * Rebuilds one mutable configuration version's bindings in a transaction that locks only that
   * version. Queued requests are executed only when the rebuild reports a change. Throws if the
   * version is immutable.
   */
  static void updateBindingsForMutableConfigurationVersion(final Uri configurationVersionUri, final BindingRefreshInfo bindingRefreshInfo) throws ProductDefinitionException {
    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);
        checkConfigurationVersionIsMutable(configurationVersion);

        final boolean updated = updateBindingsUsingRequestCache(configurationVersion, bindingRefreshInfo, resourceRequestCache);

        if (updated) {
          resourceRequestCache.executeRequests();
        }

        return null;
      }
    };

    final String transactionName = new StringBuilder("Update bindings for configuration version ").append(configurationVersionUri).toString(); //$NON-NLS-1$
    transactionRunnable.execute(transactionName, Collections.singleton(configurationVersionUri));
  }

  /**
   * Rebuilds all bindings of configurationVersion from its parts and returns whether the set of
   * bindings changed; when it did, the version is marked modified and queued for update. The
   * original bindings are turned into lookup maps, every binding is removed, and parts are then
   * processed first-in first-out, starting with the version's own parts. Each part reuses its old
   * binding, matched by part URI or equivalence id, or gets a new one, and unpinned bindings take
   * the VVC-selected version. Each item-version binding enqueues the bound item version's parts.
   */
  static boolean updateBindingsUsingRequestCache(final InternalConfigurationVersionResource configurationVersion, final BindingRefreshInfo bindingRefreshInfo, final ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
    final Map<Uri,PartBinding> originalBindingForPart = configurationVersion.getBindings();
    final Collection<PartBinding> originalBindings = originalBindingForPart.values();
    final Map<Uri,Set<Uri>> partUrisForOwner = getPartUrisForOwner(originalBindings, bindingRefreshInfo);
    final Set<Uri> knownVersionUris = getKnownVersionUrisFromBindings(originalBindings);
    final Map<Uri,Uri> vvcSelectedVersionUriForConceptUri = getVvcSelectedVersionUriForConceptUri(configurationVersion, originalBindings, knownVersionUris, bindingRefreshInfo);
    final Map<String,Set<Uri>> partUrisForEquivalenceId = getPartUrisForEquivalenceId(originalBindings);

    // From here the version has no bindings until the loop adds them back. Only parts reachable
    // from its own parts through bound item versions are rebound, so bindings of parts that are no
    // longer reachable disappear.
    configurationVersion.removeAllBindings();

    final List<Uri> partUrisToProcess = new ArrayList<Uri>();
    partUrisToProcess.addAll(configurationVersion.getPartUris());

    // A part already taken from the queue is never enqueued again, which keeps a cycle between
    // item versions from looping forever.
    final Set<Uri> processedParts = new HashSet<Uri>();

    while (!partUrisToProcess.isEmpty()) {
      // remove(0) makes this a first-in, first-out walk, so the version's own parts are bound
      // before the parts of the item versions they pull in.
      final Uri partUri = partUrisToProcess.remove(0);
      processedParts.add(partUri);

      final PartBinding matchingBinding = getMatchingBinding(partUri, originalBindingForPart, partUrisForEquivalenceId, resourceRequestCache);
      PartBinding bindingToAdd = null;

      // No earlier binding exists. A fresh unpinned binding is taken from the part, switched to
      // VERSION_PINNED for a configuration-version part, and given the VVC-selected version.
      if (matchingBinding == null) {
        final InternalPartResource part = (InternalPartResource) resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
        bindingToAdd = part.getUnpinnedPartBinding();

        if (part.isForConfigurationVersion()) {
          bindingToAdd.setPinMode(PinMode.VERSION_PINNED);
        }

        final Uri versionUri = getVvcSelectedVersion(bindingToAdd.getConceptUri(), configurationVersion.getVvcConfigurationUri(), vvcSelectedVersionUriForConceptUri, resourceRequestCache, knownVersionUris);
        bindingToAdd.setVersionUri(versionUri);

        // The foreign configuration is recorded only when the new binding ended up pinned and has
        // a version. A configuration-version part therefore gets it, while an item part stays
        // unpinned without it.
        if (!bindingToAdd.getPinMode().equals(PinMode.UNPINNED) && versionUri != null) {
          final AbstractVersionedResource versionedMember = resourceRequestCache.getResourceAndCache(versionUri, AbstractVersionedResource.class);
          bindingToAdd.setVvcForeignConfigurationUri(versionedMember.getVvcForeignConfigurationUri());
        }
      }
      else {
        Uri ownerUri = null;

        // A match found through the equivalence id belongs to another part, so the copy takes this
        // part's URI and owner. A direct match passes null as the owner.
        if (!matchingBinding.getPartUri().equals(partUri)) {
          final InternalPartResource part = (InternalPartResource) resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
          ownerUri = part.getOwnerUri();
        }

        bindingToAdd = matchingBinding.copy(partUri, ownerUri);

        final PinMode pinMode = bindingToAdd.getPinMode();
        final Uri conceptUri = bindingToAdd.getConceptUri();

        // Unpinned bindings always re-resolve their version through the memo or through VVC, so a
        // changed selection appears here.
        if (pinMode.equals(PinMode.UNPINNED)) {
          final Uri versionUri = getVvcSelectedVersion(conceptUri, configurationVersion.getVvcConfigurationUri(), vvcSelectedVersionUriForConceptUri, resourceRequestCache, knownVersionUris);
          bindingToAdd.setVersionUri(versionUri);

          if (bindingToAdd instanceof PartBindingToConfigurationVersion) {
            // Bindings to a configuration version are always VERSION_PINNED.
            bindingToAdd.setPinMode(PinMode.VERSION_PINNED);
            
            if (versionUri != null) {
              final AbstractVersionedResource versionedMember = resourceRequestCache.getResourceAndCache(versionUri, AbstractVersionedResource.class);
              bindingToAdd.setVvcForeignConfigurationUri(versionedMember.getVvcForeignConfigurationUri());
            }
          }
        }
        else if ((matchingBinding instanceof PartBindingToItemVersion) && (pinMode.equals(PinMode.BRANCH_PINNED) || pinMode.equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE)) && bindingRefreshInfo.isItemToBeRefreshed(bindingToAdd.getConceptUri())) {
          // Branch-pinned item bindings move to the branch tip only when bindingRefreshInfo marks
          // their item for refresh; otherwise they keep the copied version.
          final InternalItemResource item = (InternalItemResource) resourceRequestCache.getResourceAndCache(conceptUri, ItemResource.class);
          final Uri branchUri = bindingToAdd.getBranchUri();
          final Branch branch = item.getBranch(branchUri);

          // A branch URI that the item does not know is an internal error, not a binding to skip.
          if (branch == null) {
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "Could not identify branch " //$NON-NLS-1$
                + branchUri));
          }

          // The tip is read from the item at this point, so the binding follows the latest tip
          // recorded on the branch.
          final Uri tipVersionUri = branch.getTipItemVersionUri();
          bindingToAdd.setVersionUri(tipVersionUri);
          final InternalItemVersionResource tipItemVersion = (InternalItemVersionResource) resourceRequestCache.getResourceAndCache(tipVersionUri, ItemVersionResource.class);
          bindingToAdd.setVvcForeignConfigurationUri(tipItemVersion.getVvcForeignConfigurationUri());
        }
      }

      configurationVersion.addBinding(bindingToAdd);

      // Only item-version bindings pull more parts into the queue; configuration-version bindings
      // add nothing.
      if (bindingToAdd instanceof PartBindingToItemVersion) {
        final Uri versionUri = bindingToAdd.getVersionUri();

        if (versionUri != null) {
          // partUrisForOwner supplies the bound version's parts without a fetch when they are
          // known from the old bindings. A version missing from the map, such as one just selected
          // or one under refresh, is fetched so its parts can be read.
          Set<Uri> partUris = partUrisForOwner.get(versionUri);

          if (partUris == null) {
            final InternalItemVersionResource boundItemVersion = (InternalItemVersionResource) resourceRequestCache.getResourceAndCache(versionUri, ItemVersionResource.class);
            partUris = boundItemVersion.getPartUris();
          }

          for (Uri partUriForBoundItemVersion : partUris) {
            if (!processedParts.contains(partUriForBoundItemVersion)) {
              partUrisToProcess.add(partUriForBoundItemVersion);
            }
          }
        }
      }
    }

    final Map<Uri,PartBinding> newBindingForPart = configurationVersion.getBindings();

    // Map equality compares each part's binding with equals, so an unchanged rebuild returns false
    // and queues no update.
    if (newBindingForPart.equals(originalBindingForPart)) {
      // Set of bindings is unchanged.
      return false;
    }

    // The version is marked modified and a contributor is added only when the bindings changed.
    configurationVersion.setModified();
    configurationVersion.addContributor();
    resourceRequestCache.addUpdateRequest(configurationVersion);
    return true;
  }

  /**
   * Collects the non-null version URIs of the bindings into a new mutable set. Callers pass it to
   * VVC as already-known versions, and unpinPart adds more URIs to it.
   */
  private static Set<Uri> getKnownVersionUrisFromBindings(final Collection<PartBinding> bindings) {
    final Set<Uri> versionUris = new HashSet<Uri>();

    for (PartBinding binding : bindings) {
      final Uri versionUri = binding.getVersionUri();

      if (versionUri != null) {
        versionUris.add(versionUri);
      }
    }

    return versionUris;
  }

  /**
   * Maps each owner URI to its part URIs, taken from the current bindings, so the rebuild can
   * enqueue a bound item version's parts without fetching it. Owners under refresh are left out so
   * they are re-read. A bound version that is not itself an owner and is not under refresh gets an
   * empty set, which the rebuild treats as having no parts. Under refresh-all the map is empty, so
   * every bound item version is fetched.
   */
  private static Map<Uri,Set<Uri>> getPartUrisForOwner(final Collection<PartBinding> bindings, final BindingRefreshInfo bindingRefreshInfo) {
    final Map<Uri,Set<Uri>> partUrisForOwner = new HashMap<Uri,Set<Uri>>();

    if (bindingRefreshInfo.isRefreshAll()) {
      return partUrisForOwner;
    }

    final Set<Uri> refreshItemVersionUris = bindingRefreshInfo.getItemVersionUris();

    for (PartBinding binding : bindings) {
      final Uri ownerUri = binding.getOwnerUri();

      if (refreshItemVersionUris.contains(ownerUri)) {
        continue;
      }

      Set<Uri> partUrisForThisOwner = partUrisForOwner.get(ownerUri);

      if (partUrisForThisOwner == null) {
        partUrisForThisOwner = new HashSet<Uri>();
        partUrisForOwner.put(ownerUri, partUrisForThisOwner);
      }

      partUrisForThisOwner.add(binding.getPartUri());
    }

    for (PartBinding binding : bindings) {
      final Uri boundVersionUri = binding.getVersionUri();

      // For example, a binding to version V, where V owns no bound part and is not under refresh,
      // maps V to an empty set. The rebuild then adds no parts for V and skips fetching it.
      if (boundVersionUri == null || refreshItemVersionUris.contains(boundVersionUri) || (bindingRefreshInfo.isBindingToBeRefreshed(binding))) {
        continue;
      }

      if (!partUrisForOwner.containsKey(boundVersionUri)) {
        partUrisForOwner.put(boundVersionUri, new HashSet<Uri>());
      }
    }

    return partUrisForOwner;
  }

  /**
   * Prepares the concept-to-version memo for getVvcSelectedVersion. Under refresh-all-unpinned,
   * VVC is asked once for every unpinned item concept. Otherwise each unpinned item binding whose
   * item is not under refresh keeps its current version, so only refreshed items, and concepts not
   * seen here, go to VVC later.
   */
  private static Map<Uri,Uri> getVvcSelectedVersionUriForConceptUri(final InternalConfigurationVersionResource configurationVersion, final Collection<PartBinding> bindings, final Collection<Uri> knownVersionUris, final BindingRefreshInfo bindingRefreshInfo) throws ProductDefinitionException {
    if (bindingRefreshInfo.isRefreshAllUnpinned()) {
      final Set<Uri> conceptUris = new HashSet<Uri>();

      for (final PartBinding binding : bindings) {
        if ((binding instanceof PartBindingToItemVersion) && binding.getPinMode().equals(PinMode.UNPINNED)) {
          conceptUris.add(binding.getConceptUri());
        }
      }

      final VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
      return vvcApi.getVersionForConceptAndVvcConfiguration(conceptUris, configurationVersion.getVvcConfigurationUri(), knownVersionUris);
    }

    final Map<Uri,Uri> vvcSelectedVersionUriForConceptUri = new HashMap<Uri,Uri>();
    final Set<Uri> refreshItemUris = bindingRefreshInfo.getItemUris();

    for (PartBinding binding : bindings) {
      if (!(binding instanceof PartBindingToItemVersion) || !binding.getPinMode().equals(PinMode.UNPINNED)) {
        continue;
      }

      final Uri partConceptUri = binding.getConceptUri();

      if (!refreshItemUris.contains(partConceptUri)) {
        vvcSelectedVersionUriForConceptUri.put(partConceptUri, binding.getVersionUri());
      }
    }

    return vvcSelectedVersionUriForConceptUri;
  }

  /**
   * Groups the bound part URIs by part equivalence id, so a part without its own old binding can
   * find the binding of an equivalent part. A null id is a key like any other in the HashMap.
   */
  private static Map<String,Set<Uri>> getPartUrisForEquivalenceId(final Collection<PartBinding> bindings) {
    final Map<String,Set<Uri>> partUrisForEquivalenceId = new HashMap<String,Set<Uri>>();

    for (PartBinding binding : bindings) {
      final String partEquivalenceId = binding.getPartEquivalenceId();
      Set<Uri> partUrisForThisId = partUrisForEquivalenceId.get(partEquivalenceId);

      if (partUrisForThisId == null) {
        partUrisForThisId = new HashSet<Uri>();
        partUrisForEquivalenceId.put(partEquivalenceId, partUrisForThisId);
      }

      partUrisForThisId.add(binding.getPartUri());
    }

    return partUrisForEquivalenceId;
  }

  /**
   * Returns the old binding for partUri itself, otherwise the first old binding found for any part
   * with the same equivalence id, otherwise null. The part is fetched only when the direct lookup
   * misses. When several equivalent bindings exist, HashSet iteration order decides which one is
   * returned.
   */
  private static PartBinding getMatchingBinding(final Uri partUri, final Map<Uri,PartBinding> originalBindingForPart, final Map<String,Set<Uri>> partUrisForEquivalenceId, final ResourceRequestCache resourceRequestCache)
      throws ProductDefinitionException {
    PartBinding binding = originalBindingForPart.get(partUri);

    if (binding != null) {
      return binding;
    }

    final InternalPartResource part = (InternalPartResource) resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
    final Set<Uri> equivalentPartUris = partUrisForEquivalenceId.get(part.getEquivalenceId());

    if (equivalentPartUris != null) {
      for (Uri equivalentPartUri : equivalentPartUris) {
        binding = originalBindingForPart.get(equivalentPartUri);

        if (binding != null) {
          return binding;
        }
      }
    }

    return null;
  }

  /**
   * Returns the memoised version for the concept when one is present, null included, because
   * containsKey is tested rather than the value. Otherwise it asks VVC for the concept's version
   * in vvcConfigurationUri, passing the request cache's resource URIs and configKnownVersionUris
   * as known versions. The answer is stored for later parts with the same concept.
   */
  private static Uri getVvcSelectedVersion(final Uri conceptUri, final Uri vvcConfigurationUri, final Map<Uri,Uri> versionForConcept, final ResourceRequestCache requestCache, final Collection<Uri> configKnownVersionUris)
      throws ProductDefinitionException {
    if (versionForConcept.containsKey(conceptUri)) {
      return versionForConcept.get(conceptUri);
    }

    final Set<Uri> knownVersionUris = new HashSet<Uri>();

    // The request cache may be null; in that case only the configuration's known versions are
    // passed.
    if (requestCache != null) {
      knownVersionUris.addAll(requestCache.getCachedResourceUris());
    }

    if (configKnownVersionUris != null) {
      knownVersionUris.addAll(configKnownVersionUris);
    }

    final VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
    final Uri versionUri = vvcApi.getVersionForConceptAndVvcConfiguration(conceptUri, vvcConfigurationUri, knownVersionUris);
    // Null answers are stored too, so VVC is asked about a concept only once per memo.
    versionForConcept.put(conceptUri, versionUri);
    return versionUri;
  }

  /**
   * After an item version is checked in, finds the mutable configuration versions that the SPARQL
   * query selects for it and its item. Each one is updated in its own transaction that locks only
   * that version. The set removes duplicate rows.
   */
  static void updateMutableConfigurationVersionsForCheckedInItemVersion(final InternalItemVersionResource itemVersion)
      throws ProductDefinitionException {
    final Map<String,Object> queryArguments = new HashMap<String,Object>();
    queryArguments.put("itemVersion", itemVersion.getFrontsideUri()); //$NON-NLS-1$
    queryArguments.put("item", itemVersion.getItemUri()); //$NON-NLS-1$
    queryArguments.put("configurationVersion", new SparqlVariable("configurationVersion")); //$NON-NLS-1$//$NON-NLS-2$

    final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.MUTABLE_CONFIGURATION_VERSIONS_FOR_UPDATE_ON_ITEM_VERSION_CHECKIN, queryArguments);
    final Set<Uri> configurationVersionUris = new HashSet<Uri>();

    for (QueryResult queryResult : queryResults) {
      final String configurationVersionUri = queryResult.getBindings().get("configurationVersion").getValue(); //$NON-NLS-1$
      configurationVersionUris.add(new Uri(configurationVersionUri));
    }

    for (Uri configurationVersionUri : configurationVersionUris) {
      updateMutableConfigurationVersionForCheckedInItemVersion(configurationVersionUri, itemVersion);
    }
  }

  /**
   * One transaction per configuration version; its requests are executed whether or not anything
   * changed.
   */
  private static void updateMutableConfigurationVersionForCheckedInItemVersion(final Uri configurationVersionUri, final InternalItemVersionResource itemVersion)
      throws ProductDefinitionException {
    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        updateMutableConfigurationVersionForCheckedInItemVersionUsingResourceRequestCache(configurationVersionUri, itemVersion, resourceRequestCache);
        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute("update " + configurationVersionUri, Collections.singleton(configurationVersionUri)); //$NON-NLS-1$
  }

  /**
   * Works only on a mutable configuration version. An item-version binding to the checked-in
   * version that is pinned BRANCH_PINNED_WHILE_MUTABLE is turned UNPINNED and queued for update,
   * and an UNPINNED binding to the item also triggers a rebuild. The rebuild then runs with the
   * checked-in item version recorded in the refresh info. Immutable versions are left alone and
   * return false.
   */
  private static boolean updateMutableConfigurationVersionForCheckedInItemVersionUsingResourceRequestCache(final Uri configurationVersionUri, final InternalItemVersionResource itemVersion, final ResourceRequestCache resourceRequestCache)
      throws ProductDefinitionException {
    final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);
    final Uri itemVersionUri = itemVersion.getFrontsideUri();
    Uri itemUri = itemVersion.getItemUri();
    boolean changed = false;
    boolean bindingsNeedRevaluating = false;

    if (configurationVersion.isMutable()) {
      for (PartBinding binding : configurationVersion.getBindings().values()) {
        if (binding instanceof PartBindingToItemVersion) {
          if (itemVersionUri.equals(binding.getVersionUri()) && binding.getPinMode().equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE)) {
            binding.setPinMode(PinMode.UNPINNED);
            configurationVersion.updateBinding(binding);
            // itemUri is replaced by the binding's concept URI, so the bindings that come later in
            // this loop are compared against that concept.
            itemUri = binding.getConceptUri();// for check in, only important for at least branch pinned case but since it can be switched to unpinned...
            changed = true;
            bindingsNeedRevaluating = true;
            resourceRequestCache.addUpdateRequest(configurationVersion);
          }

          if (itemUri.equals(binding.getConceptUri()) && binding.getPinMode().equals(PinMode.UNPINNED)) {
            bindingsNeedRevaluating = true;
          }
        }
      }

      if (bindingsNeedRevaluating) {
        // changed is overwritten by the rebuild's result. The update request queued for a pin-mode
        // switch stays queued either way.
        changed = updateBindingsUsingRequestCache(configurationVersion, new BindingRefreshInfo().addCheckedInItemVersion(itemVersion), resourceRequestCache);
      }
    }

    return changed;
  }

  /**
   * Returns the URIs that the ROOT_MUTABLE_CONFIGURATION_VERSIONS query selects, without
   * duplicates.
   */
  static Set<Uri> queryRootMutableConfigurationVersions() throws ProductDefinitionException {
    final Map<String,Object> queryArguments = new HashMap<String,Object>();
    queryArguments.put("configurationVersion", new SparqlVariable("configurationVersion")); //$NON-NLS-1$//$NON-NLS-2$

    final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.ROOT_MUTABLE_CONFIGURATION_VERSIONS, queryArguments);
    final Set<Uri> configurationVersionUris = new HashSet<Uri>();

    for (QueryResult queryResult : queryResults) {
      final String configurationVersionUri = queryResult.getBindings().get("configurationVersion").getValue(); //$NON-NLS-1$
      configurationVersionUris.add(new Uri(configurationVersionUri));
    }

    return configurationVersionUris;
  }

  /**
   * Pins the part's binding VERSION_PINNED to versionUri, or to no version when versionUri is
   * null, then rebuilds the configuration version from that change. Mutability and membership are
   * checked once before the transaction, against the stored version.
   */
  static void useVersionInPart(final PartContext partContext, final Uri versionUri) throws ProductDefinitionException {
    if (partContext == null) {
      throw new NullPointerException("null partContext"); //$NON-NLS-1$
    }

    checkPartContext(partContext);

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(partContext.getConfigurationVersionUri(), ConfigurationVersionResource.class);
        // getBinding throws if the part is no longer bound when the transaction reads the version.
        final PartBinding binding = getBinding(configurationVersion, partContext.getPartUri());
        // Works on a copy so the comparison below can tell whether anything changed.
        final PartBinding newBinding = binding.copy(null, null);

        if (versionUri != null) {
          final AbstractVersionedResource boundMember = (AbstractVersionedResource) resourceRequestCache.getResourceAndCache(versionUri, AbstractVersionedResource.class);
          final Uri boundMemberConceptUri = boundMember.getConceptUri();

          // The new member must be a version of the concept the part refers to; otherwise an
          // internal error is thrown and nothing is written.
          if (!boundMemberConceptUri.equals(binding.getConceptUri())) {
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.CONCEPT_DOES_NOT_MATCH_PART, Arrays.asList(boundMemberConceptUri, binding.getPartUri())));
          }

          newBinding.setVersionUri(versionUri);
          newBinding.setVvcForeignConfigurationUri(boundMember.getVvcForeignConfigurationUri());
        }
        else {
          newBinding.setVersionUri(null);
        }

        newBinding.setPinMode(PinMode.VERSION_PINNED);

        // Only a changed binding is written and triggers a rebuild.
        if (!newBinding.equals(binding)) {
          configurationVersion.updateBinding(newBinding);
          updateBindingsUsingRequestCache(configurationVersion, new BindingRefreshInfo().addChangedBinding(newBinding), resourceRequestCache);
          resourceRequestCache.addUpdateRequest(configurationVersion);
        }

        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute("use version", Collections.singleton(partContext.getConfigurationVersionUri())); //$NON-NLS-1$
  }

  /**
   * Pins an item part's binding BRANCH_PINNED to branchUri and binds it to that branch's tip item
   * version, then rebuilds. Configuration-version bindings, and branches the item does not know,
   * are rejected with IllegalArgumentException.
   */
  static void useBranchInPart(final PartContext partContext, final Uri branchUri) throws ProductDefinitionException {
    if (partContext == null) {
      throw new NullPointerException("null partContext"); //$NON-NLS-1$
    }

    if (branchUri == null) {
      throw new NullPointerException("null branchUri"); //$NON-NLS-1$
    }

    checkPartContext(partContext);

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(partContext.getConfigurationVersionUri(), ConfigurationVersionResource.class);
        final PartBinding binding = getBinding(configurationVersion, partContext.getPartUri());

        if (binding instanceof PartBindingToConfigurationVersion) {
          throw new IllegalArgumentException("cannot useBranch for a configuration version"); //$NON-NLS-1$
        }

        final Uri conceptUri = binding.getConceptUri();
        final InternalItemResource item = (InternalItemResource) resourceRequestCache.getResourceAndCache(conceptUri, ItemResource.class);
        final Branch branch = item.getBranch(branchUri);

        if (branch == null) {
          throw new IllegalArgumentException("branchUri is not a known branch"); //$NON-NLS-1$
        }

        final PartBinding newBinding = binding.copy(null, null);
        newBinding.setPinMode(PinMode.BRANCH_PINNED);
        newBinding.setBranchUri(branchUri);

        final Uri tipVersionUri = branch.getTipItemVersionUri();
        newBinding.setVersionUri(tipVersionUri);
        final InternalItemVersionResource tipItemVersion = (InternalItemVersionResource) resourceRequestCache.getResourceAndCache(tipVersionUri, ItemVersionResource.class);
        newBinding.setVvcForeignConfigurationUri(tipItemVersion.getVvcForeignConfigurationUri());

        if (!newBinding.equals(binding)) {
          configurationVersion.updateBinding(newBinding);
          updateBindingsUsingRequestCache(configurationVersion, new BindingRefreshInfo().addChangedBinding(newBinding), resourceRequestCache);
          resourceRequestCache.addUpdateRequest(configurationVersion);
        }

        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute("use branch"); //$NON-NLS-1$
  }

  /**
   * Sets an item part's binding to UNPINNED, binds the version that VVC selects in the
   * configuration version's VVC configuration, then rebuilds. A binding that is already unpinned
   * is left as it is.
   */
  static void unpinPart(final PartContext partContext) throws ProductDefinitionException {
    if (partContext == null) {
      throw new NullPointerException("null partContext"); //$NON-NLS-1$
    }

    checkPartContext(partContext);

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(partContext.getConfigurationVersionUri(), ConfigurationVersionResource.class);
        final PartBinding binding = getBinding(configurationVersion, partContext.getPartUri());

        if (binding instanceof PartBindingToConfigurationVersion) {
          throw new IllegalArgumentException("cannot unpinBranch for a configuration version"); //$NON-NLS-1$
        }

        if (!binding.getPinMode().equals(PinMode.UNPINNED)) {
          // Unlike useVersionInPart, this changes the binding object returned by getBinding
          // directly, not a copy.
          binding.setPinMode(PinMode.UNPINNED);

          // Replace version with vvc selected version.
          final VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
          // The known versions are the current bindings' versions plus every URI already in the
          // request cache.
          final Set<Uri> knownVersionUris = getKnownVersionUrisFromBindings(configurationVersion.getBindings().values());
          knownVersionUris.addAll(resourceRequestCache.getCachedResourceUris());

          binding.setVersionUri(vvcApi.getVersionForConceptAndVvcConfiguration(binding.getConceptUri(), configurationVersion.getVvcConfigurationUri(), knownVersionUris));
          configurationVersion.updateBinding(binding);
          updateBindingsUsingRequestCache(configurationVersion, new BindingRefreshInfo().addChangedBinding(binding), resourceRequestCache);
          resourceRequestCache.addUpdateRequest(configurationVersion);
        }

        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute("unpin part"); //$NON-NLS-1$
  }

  /**
   * Pre-transaction check: the configuration version must be mutable and the part must have a
   * binding in it; either failure throws.
   */
  static void checkPartContext(final PartContext partContext) throws ProductDefinitionException {
    final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(partContext.getConfigurationVersionUri(), ConfigurationVersionResource.class);
    checkConfigurationVersionIsMutable(configurationVersion);
    getBinding(configurationVersion, partContext.getPartUri());
  }

  /**
   * Looks up a part's binding and throws a logged internal error instead of returning null when
   * the part is not bound.
   */
  static PartBinding getBinding(final InternalConfigurationVersionResource configurationVersion, final Uri partUri) throws ProductDefinitionException {
    final PartBinding binding = configurationVersion.getBinding(partUri);

    if (binding == null) {
      throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG, Arrays.asList(partUri, configurationVersion.getFrontsideUri())));
    }

    return binding;
  }

  /**
   * Walks the configuration version and every configuration version nested under it through
   * configuration-version bindings, breadth first. Each loaded version is mapped to the mutable
   * item version members the query finds, or to an empty set when the version is immutable. Each
   * visited URI is locked when it is reached, and every lock is released in the finally block on
   * success or failure. The result is therefore a snapshot that is no longer locked when returned.
   */
  static Map<InternalConfigurationVersionResource,Set<Uri>> getConfigurationVersionsAndMutableItemVersionUris(final Uri rootConfigurationVersionUri) throws ProductDefinitionException {
    final List<UriLock> locks = new ArrayList<UriLock>();

    try {
      final Set<Uri> processedConfigurationVersionUris = new HashSet<Uri>();
      final Map<InternalConfigurationVersionResource,Set<Uri>> mutableItemVersionUrisForConfigurationVersion = new HashMap<InternalConfigurationVersionResource,Set<Uri>>();
      final List<Uri> urisToProcess = new ArrayList<Uri>();
      urisToProcess.add(rootConfigurationVersionUri);

      while (!urisToProcess.isEmpty()) {
        final Uri configurationVersionUri = urisToProcess.remove(0);
        // Locks are collected as they are granted so that the finally block releases exactly
        // those, even after a failure part-way through.
        locks.add(LockUtils.grantLock(configurationVersionUri));

        final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);
        // Immutable versions need no query and map to an empty set.
        Set<Uri> mutableItemVersionUris = Collections.emptySet();

        if (configurationVersion.isMutable()) {
          mutableItemVersionUris = queryMutableItemVersionMembers(configurationVersionUri);
        }

        mutableItemVersionUrisForConfigurationVersion.put(configurationVersion, mutableItemVersionUris);
        processedConfigurationVersionUris.add(configurationVersionUri);

        for (PartBinding binding : configurationVersion.getBindings().values()) {
          if (binding instanceof PartBindingToConfigurationVersion) {
            final Uri childConfigurationVersionUri = binding.getVersionUri();

            // Unbound configuration-version parts, and versions already processed, are not queued.
            if (childConfigurationVersionUri != null && !processedConfigurationVersionUris.contains(childConfigurationVersionUri)) {
              urisToProcess.add(childConfigurationVersionUri);
            }
          }
        }

      }

      return mutableItemVersionUrisForConfigurationVersion;
    }
    finally {
      for (UriLock lock : locks) {
        LockUtils.releaseLock(lock);
      }
    }
  }

  /**
   * Selects the mutable item version members of one configuration version. The query is given both
   * the version URI and its server-side graph URI from the storage service.
   */
  static Set<Uri> queryMutableItemVersionMembers(final Uri configurationVersionUri) throws ProductDefinitionException {
    final Set<Uri> itemVersionUris = new HashSet<Uri>();
    final Map<String,Object> queryArguments = new HashMap<String,Object>();
    queryArguments.put("configurationVersion", configurationVersionUri); //$NON-NLS-1$
    queryArguments.put("configurationVersionGraph", ProductDefinitionUtils.getPdStorageService().getServersideResourceUri(configurationVersionUri)); //$NON-NLS-1$
    queryArguments.put("itemVersion", new SparqlVariable("itemVersion")); //$NON-NLS-1$//$NON-NLS-2$

    final List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.MUTABLE_ITEM_VERSION_MEMBERS, queryArguments);

    for (QueryResult queryResult : queryResults) {
      final String itemVersionUri = queryResult.getBindings().get("itemVersion").getValue(); //$NON-NLS-1$
      itemVersionUris.add(new Uri(itemVersionUri));
    }

    return itemVersionUris;
  }

  /**
   * Builds a new configuration version of the same concept from fromConfigurationVersion, either
   * as an immutable baseline or as a mutable check-out, optionally on new branch dimensions. It
   * locks the concept through the request cache, allocates the next version ID, creates the
   * mapping point and mapping, the version's own point and a VVC configuration, and copies parts
   * and bindings. It then queues the configuration update and the version create. A non-null
   * maxTimeOrder marks the copy as a patch and is passed to the PD-purpose value.
   */
  static InternalConfigurationVersionResource copyConfigurationVersion(final InternalConfigurationVersionResource fromConfigurationVersion, final Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues, final boolean isForBaseline, final BigInteger maxTimeOrder, final ResourceRequestCache resourceRequestCache)
      throws ProductDefinitionException {
    final InternalConfigurationVersionResource configurationVersion = new ConfigurationVersionResource();
    configurationVersion.setIdentifier();
    // Baselines are immutable from creation; check-outs are mutable.
    configurationVersion.setImmutable(isForBaseline);
    configurationVersion.setCreated();
    configurationVersion.setCreatorIfNotAlreadySet();
    configurationVersion.setTitle(fromConfigurationVersion.getTitle());
    configurationVersion.setUserProperties(fromConfigurationVersion.getUserProperties());
    configurationVersion.setArtifactLinks(fromConfigurationVersion.getArtifactLinks());

    if (maxTimeOrder != null) {
      // If we are checking out from a baseline we mark the copy as a patch 
      configurationVersion.setIsPatch(true);  
    }

    // 1a. Set concept URI
    final Uri conceptUri = fromConfigurationVersion.getConceptUri();
    configurationVersion.setConceptUri(conceptUri);

    // 2. Create and set PdPurpose dimension value
    final Uri configurationVersionDimensionValueUri = configurationVersion.createAndSetVvcEnumerationValueUriForPdPurposeDimension(maxTimeOrder);
    // Allocated after the PD-purpose value is set. The frontside URI is then used by the mapping
    // and the part copies below.
    CounterResource.allocateIdForResource(configurationVersion);

    // 2. Version ID, predecessor and successor versions
    resourceRequestCache.grantLock(conceptUri);
    // The concept is locked before the configuration's version counter is read and advanced.
    final ConfigurationResource configuration = (ConfigurationResource) resourceRequestCache.getResourceAndCache(conceptUri, ConfigurationResource.class);
    configurationVersion.setVersionId(configuration.allocateNextVersionId());

    // 3. Point and mapping
    Uri pointForMappingUri = null;
    final Map<Uri,Object> pointDimensions = new HashMap<Uri,Object>();

    // With dimensions, the copy moves to that branch and gets a new mapping point with the Base
    // purpose. Without them, it stays on the source's branch and reuses the source's mapping
    // point.
    if (dimensionsAndValues != null) {
      // Checkout to branch

      BranchUtils.checkBranchDimensions(configuration, dimensionsAndValues);
    
      // 3a. Create unused dimensions
      for (VvcDimensionResource dimension : dimensionsAndValues.keySet()) {
        if (!dimension.resourceExists()) {
          dimension.setShared();
        }
      }

      BranchUtils.createOrUpdateVvcDimensionsAndEnumerationValues(null, dimensionsAndValues);

      for (Entry<VvcDimensionResource, VvcEnumerationValueResource> entry : dimensionsAndValues.entrySet()) {
        pointDimensions.put(entry.getKey().getFrontsideUri(), entry.getValue().getFrontsideUri());
      }

      final VvcDimensionEnumerationValuePairMap dimensionValuePairMap = new VvcDimensionEnumerationValuePairMap(dimensionsAndValues);
      configurationVersion.setBranchName(dimensionValuePairMap.getBranchName());
      configurationVersion.setPointDescriptor(new PointDescriptor(dimensionsAndValues));
      final VvcPointResource pointForMapping = new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
      pointForMapping.setDimensionEnumerationValues(pointDimensions);
      // The Base purpose is added on the point itself, not in pointDimensions, so pointDimensions
      // keeps only branch dimensions for the version's own point below.
      pointForMapping.addDimensionEnumerationValue(VvcAdminUtils.getPdPurposeDimensionUri(), VvcAdminUtils.getPdPurposeBaseValueUri());
      ResourceUtils.createResource(pointForMapping);
      pointForMappingUri = pointForMapping.getFrontsideUri();
    }
    else {
      // Patch or baseline check-out
      configurationVersion.setBranchName(fromConfigurationVersion.getBranchName());
      configurationVersion.setPointDescriptor(fromConfigurationVersion.getPointDescriptor());
      // pointDimensions stays empty on this path, so the version's own point below carries only
      // its PD-purpose value.
      pointForMappingUri = fromConfigurationVersion.getVvcPointForMappingUri();
    }

    configurationVersion.setVvcPointForMapping(pointForMappingUri);
    // Maps the concept to the new version at the mapping point, whichever path produced that
    // point.
    final VvcMappingResource mapping = new VvcMappingResource();
    mapping.setPoint(pointForMappingUri);
    mapping.setConcept(configurationVersion.getConceptUri());
    mapping.setVersion(configurationVersion.getFrontsideUri());
    ResourceUtils.createResource(mapping);

    // 4. Create and add point and mapping for this configuration version, also create VVC point for
    //    this configuration version
    pointDimensions.put(VvcAdminUtils.getPdPurposeDimensionUri(), configurationVersionDimensionValueUri);
    // For example, a branch check-out on dimension D with value v gives this point D=v plus this
    // version's PD-purpose value, while a patch gives only the PD-purpose value.
    final VvcPointResource point = new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
    point.setDimensionEnumerationValues(pointDimensions);
    ResourceUtils.createResource(point);
    configurationVersion.setVvcPointUri(point.getFrontsideUri());

    final VvcPointResource pointWithTimeOrder;

    // 5. Baseline or check-out?
    if (isForBaseline) {
      // 5a. Baseline - copy baseline's VVC time order, predecessors, and successor
      final VvcMappingResource baselineMapping = ResourceUtils.getResource(mapping.getFrontsideUri(), VvcMappingResource.class);
      pointWithTimeOrder = ResourceUtils.getResource(baselineMapping.getPoint(), VvcPointResource.class);
      final BigInteger timeOrder = (BigInteger)pointWithTimeOrder.getDimensionEnumerationValues().get(RdfConstants.VVC_TIME_ORDER);
      configurationVersion.setBaselineVvcTimeOrder(timeOrder);
      // The baseline is inserted before its source in history: it takes the source's predecessors,
      // the source's only predecessor becomes the baseline, and a history-root flag moves from the
      // source to the baseline.
      configurationVersion.setPredecessorUris(fromConfigurationVersion.getPredecessorUris());
      fromConfigurationVersion.setPredecessorUris(Collections.singleton(configurationVersion.getFrontsideUri()));

      if (fromConfigurationVersion.isHistoryRoot()) {
        configurationVersion.setHistoryRoot(true);
        fromConfigurationVersion.setHistoryRoot(false);
      }

      // The source is queued for update because its predecessors, and possibly its history-root
      // flag, changed.
      resourceRequestCache.addUpdateRequest(fromConfigurationVersion);
    }
    else {
      // 5b. Check-out
      pointWithTimeOrder = null;
      // A check-out simply follows its source in history.
      configurationVersion.setPredecessorUris(Collections.singleton(fromConfigurationVersion.getFrontsideUri()));
    }

    // 6. Create VVC configration
    final String vvcConfigTitle = configurationVersion.getTitleString() + " " + configurationVersion.getIdentifier(); //$NON-NLS-1$
    final VvcConfigurationResource vvcConfiguration = new VvcConfigurationResource(vvcConfigTitle);

    // A baseline's VVC configuration sits at the time-ordered mapping point and is immutable; a
    // check-out's sits at its own point.
    if (isForBaseline) {
      vvcConfiguration.setPoint(pointWithTimeOrder.getFrontsideUri());
      vvcConfiguration.setMutable(false);
    }
    else {
      vvcConfiguration.setPoint(point.getFrontsideUri());
    }

    ResourceUtils.createResource(vvcConfiguration);
    configurationVersion.setVvcConfiguration(vvcConfiguration.getFrontsideUri());

    // 7. Copy bindings from predecessor configuration version and any parts that
    //    have bindings

    // 7a. Copy parts and bindings
    final Map<Uri,Uri> newPartUriForPredecessorPartUri = fromConfigurationVersion.copyPartsUsingRequestCache(resourceRequestCache, configurationVersion.getFrontsideUri());
    // Parts owned by the source are copied with new URIs owned by the new version; the returned
    // map links each old part URI to its new one.
    configurationVersion.addPartUris(new HashSet<Uri>(newPartUriForPredecessorPartUri.values()));

    // Copied parts are marked immutable only for a baseline; a check-out keeps them mutable.
    for (Uri partUri : newPartUriForPredecessorPartUri.values()) {
      ((InternalPartResource)resourceRequestCache.getResource(partUri, InternalPartResource.class)).setImmutable(isForBaseline);
    }

    // 7b. Copy bindings. Update the part if the binding was for a part that was copied.
    for (PartBinding binding : fromConfigurationVersion.getBindings().values()) {
      final Uri partUri = binding.getPartUri();

      // Bindings for parts that were not copied are added unchanged. Bindings for copied parts are
      // copied onto the new part, with the new version as owner.
      if (newPartUriForPredecessorPartUri.containsKey(partUri)) {
        final PartBinding newBinding = binding.copy(newPartUriForPredecessorPartUri.get(partUri), configurationVersion.getFrontsideUri());
        configurationVersion.addBinding(newBinding);
      }
      else {
        configurationVersion.addBinding(binding);
      }
    }

    // 8. Schedule updates
    resourceRequestCache.addUpdateRequest(configuration);
    // The configuration is queued because allocateNextVersionId changed it. The new version is
    // only queued, and createBaseline and checkOutConfigurationVersion both rebuild its bindings
    // before executing.
    resourceRequestCache.addCreateRequest(configurationVersion);

    return configurationVersion;
  }

  /**
   * Creates an immutable baseline of the configuration version and of every mutable configuration
   * version nested under it, all named baselineName, and returns the root's baseline. First, every
   * mutable item version member in that tree is checked in outside the transaction. Then one
   * transaction locks the configuration concepts, copies each mutable version, re-resolves its
   * unpinned bindings, and points configuration-version bindings between copies at the new
   * baselines.
   */
  static InternalConfigurationVersionResource createBaseline(final Uri configurationVersionUri, final String baselineName) throws ProductDefinitionException {
    // Is configurationVersion is already a baseline?
    final InternalConfigurationVersionResource rootConfigurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);

    if (rootConfigurationVersion.isImmutable()) {
      throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.CONFIGURATION_VERSION_IS_ALREADY_A_BASELINE_FOR_LOG, configurationVersionUri.asUriString()), new PdError(ErrorDefinition.CONFIGURATION_VERSION_IS_ALREADY_A_BASELINE_FOR_USER, rootConfigurationVersion.getTitleString())));
    }

    // The name is checked after the already-a-baseline check; a name of only spaces is rejected
    // like null.
    if (baselineName == null || baselineName.trim().isEmpty()) {
      throw new IllegalArgumentException("baselineName cannot be null or empty"); //$NON-NLS-1$
    }

    // Returns the tree's versions as loaded, including nested immutable ones, which the
    // transaction then skips.
    final Set<InternalConfigurationVersionResource> configurationVersions = checkInMutableItemVersionMembers(configurationVersionUri);
    final Set<Uri> resourceUrisRequiringLock = new HashSet<Uri>();

    for (InternalConfigurationVersionResource configurationVersion : configurationVersions) {
      // Concept URIs are locked because each copy advances its configuration's version counter;
      // copyConfigurationVersion also grants that lock itself.
      resourceUrisRequiringLock.add(configurationVersion.getConceptUri());
    }

    final TransactionRunnable<InternalConfigurationVersionResource> transactionRunnable = new TransactionRunnable<InternalConfigurationVersionResource>() {
      @Override
      InternalConfigurationVersionResource runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);

        final Map<Uri,InternalConfigurationVersionResource> baselineForConfigurationVersionUri = new HashMap<Uri,InternalConfigurationVersionResource>();
        final Set<InternalConfigurationVersionResource> baselines = new HashSet<InternalConfigurationVersionResource>();

        for (InternalConfigurationVersionResource configurationVersion : configurationVersions) {
          // Nested versions that are already immutable are not copied, so bindings to them stay
          // unchanged in the baselines.
          if (!configurationVersion.isImmutable()) {
            final InternalConfigurationVersionResource baseline = copyConfigurationVersion(configurationVersion, null, true, null, resourceRequestCache);
            baseline.setBaselineName(baselineName);
            // Re-resolves every unpinned binding of the copy before the copy is queued for create.
            updateBindingsUsingRequestCache(baseline, new BindingRefreshInfo().setRefreshAllUnpinned(), resourceRequestCache);
            baselineForConfigurationVersionUri.put(configurationVersion.getFrontsideUri(), baseline);
            baselines.add(baseline);
            resourceRequestCache.addCreateRequest(baseline);
          }
        }

        // Runs after every copy exists, so a binding to any copied nested version can be
        // redirected to that version's baseline.
        updateBindingsToBaselines(baselineForConfigurationVersionUri);
        resourceRequestCache.executeRequests();
        return baselineForConfigurationVersionUri.get(configurationVersionUri);
      }
    };

    final String transactionName = new StringBuilder("Create baseline of ").append(configurationVersionUri).toString(); //$NON-NLS-1$
    return transactionRunnable.execute(transactionName, resourceUrisRequiringLock);
  }

  /**
   * Repeatedly gathers the configuration tree and its mutable item version members and checks each
   * member in, until an attempt finds none; it then returns the tree's configuration versions. A
   * BRANCH_PINNED_WHILE_MUTABLE binding in any mutable version aborts at once. Each gathering
   * holds locks only while it runs, so new mutable members can appear between attempts, and the
   * loop gathers again.
   */
  private static Set<InternalConfigurationVersionResource> checkInMutableItemVersionMembers(final Uri configurationVersionUri) throws ProductDefinitionException {
    final int maxAttempts = ProductDefinitionProperties.getPropertyInt("baseline.checkin.max.attempts", 10); //$NON-NLS-1$

    // count runs from 1 while it is below maxAttempts, so the default of 10 allows 9 attempts
    // before the contention error is thrown.
    for (int count = 1; count < maxAttempts; count++) {
      final Map<InternalConfigurationVersionResource,Set<Uri>> mutableItemVersionUrisForConfigurationVersion = getConfigurationVersionsAndMutableItemVersionUris(configurationVersionUri);
      checkForBranchPinnedWhileMutableBindings(mutableItemVersionUrisForConfigurationVersion.keySet());
      final Set<Uri> allMutableItemVersionUris = new HashSet<Uri>();

      for (Set<Uri> mutableItemVersionUris : mutableItemVersionUrisForConfigurationVersion.values()) {
        allMutableItemVersionUris.addAll(mutableItemVersionUris);
      }

      if (allMutableItemVersionUris.isEmpty()) {
        // Returns the keySet of the last gathered map, that is, the loaded version resources.
        return mutableItemVersionUrisForConfigurationVersion.keySet();
      }

      for (Uri itemVersionUri : allMutableItemVersionUris) {
        // Each member is checked in separately, and the tree is then gathered again on the next
        // attempt.
        ItemVersionUtils.checkInItemVersion(null, itemVersionUri);
      }
    }

    throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_CONTENTION),
        new PdError(ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_CHECKIN_MUTABLE_ITEM_VERSIONS_FOR_BASELINE, Arrays.<Serializable>asList(configurationVersionUri, Integer.valueOf(maxAttempts)))));
  }

  /**
   * Collects a log error and a user error for every BRANCH_PINNED_WHILE_MUTABLE item binding in
   * the mutable versions, then throws them together in one user exception, so every offending
   * product is reported at once. The product name is the bound item version's title, or the part's
   * title when the binding has no version.
   */
  private static void checkForBranchPinnedWhileMutableBindings(final Collection<InternalConfigurationVersionResource> configurationVersions) throws ProductDefinitionException {
    final List<PdError> internalErrors = new ArrayList<PdError>();
    final List<PdError> userErrors = new ArrayList<PdError>();

    for (InternalConfigurationVersionResource configurationVersion : configurationVersions) {
      if (configurationVersion.isMutable()) {
        for (PartBinding binding : configurationVersion.getBindings().values()) {
          if (binding instanceof PartBindingToItemVersion) {
            if (binding.getPinMode().equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE)) {
              final Uri boundMemberUri = binding.getVersionUri();
              internalErrors.add(new PdError(ErrorDefinition.CANNOT_CREATE_BASELINE_BRANCH_PINNED_WHILE_MUTABLE_FOR_LOG, Arrays.asList(binding.getPartUri(), boundMemberUri, configurationVersion.getFrontsideUri())));

              String productName = null;
              if (boundMemberUri == null) {
                final PartResource part = (PartResource) ResourceUtils.getResource(binding.getPartUri(), PartResource.class);
                productName = part.getTitleString();
              }
              else {
                final ItemVersionResource itemVersion = (ItemVersionResource) ResourceUtils.getResource(boundMemberUri, ItemVersionResource.class);
                productName = itemVersion.getTitleString();
              }

              userErrors.add(new PdError(ErrorDefinition.CANNOT_CREATE_BASELINE_BRANCH_PINNED_WHILE_MUTABLE_FOR_USER, Arrays.asList(configurationVersion.getTitleString(), productName)));
            }
          }
        }
      }
    }

    if (!userErrors.isEmpty()) {
      final ProductDefinitionException exception = new ProductDefinitionUserException(userErrors);
      exception.addErrors(internalErrors);
      throw exception;
    }
  }

  /**
   * Redirects each baseline's configuration-version bindings that point at a version copied in the
   * same run to that version's baseline and its VVC foreign configuration. For example, if root R
   * binds child C and both were copied to R' and C', R' is changed to bind C'. A binding to an
   * immutable nested version that was not copied is left alone.
   */
  private static void updateBindingsToBaselines(final Map<Uri,InternalConfigurationVersionResource> baselineForConfigurationVersionUri) throws ProductDefinitionException {
    for (InternalConfigurationVersionResource baseline : baselineForConfigurationVersionUri.values()) {
      for (PartBinding binding : baseline.getBindings().values()) {
        if (binding instanceof PartBindingToConfigurationVersion) {
          final Uri versionUri = binding.getVersionUri();

          if (versionUri != null && baselineForConfigurationVersionUri.containsKey(versionUri)) {
            final InternalConfigurationVersionResource baselineMember = baselineForConfigurationVersionUri.get(versionUri);
            binding.setVersionUri(baselineMember.getFrontsideUri());
            binding.setVvcForeignConfigurationUri(baselineMember.getVvcForeignConfigurationUri());
            baseline.updateBinding(binding);
          }
        }
      }
    }
  }

  /**
   * Check-out without a patch time order.
   */
  static ConfigurationVersionResource checkOutConfigurationVersion(final PartContext partContext, final Uri fromConfigurationVersionUri, final Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues, final ConfigurationVersionResource contents) throws ProductDefinitionException {
    return checkOutConfigurationVersion(partContext, fromConfigurationVersionUri, dimensionsAndValues, null, contents);
  }

  /**
   * Copies fromConfigurationVersionUri into a new mutable version. With a part context, it also
   * pins the parent's binding for that part VERSION_PINNED to the copy. The source's concept and
   * the parent version are locked. The parent's mutability and part membership are checked before
   * the transaction, and its mutability again inside it.
   */
  private static ConfigurationVersionResource checkOutConfigurationVersion(final PartContext partContext, final Uri fromConfigurationVersionUri, final Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues, final BigInteger maxTimeOrder, final ConfigurationVersionResource contents) throws ProductDefinitionException {
    final List<Uri> resourceUrisRequiringLocks = new ArrayList<Uri>();
    final ConfigurationVersionResource predecessorConfigurationVersion = (ConfigurationVersionResource) ResourceUtils.getResource(fromConfigurationVersionUri, ConfigurationVersionResource.class);
    resourceUrisRequiringLocks.add(predecessorConfigurationVersion.getConceptUri());
    // A null part context means there is no parent binding to repoint.
    final Uri parentConfigurationVersionUri = partContext == null ? null : partContext.getConfigurationVersionUri();

    if (parentConfigurationVersionUri != null) {
      resourceUrisRequiringLocks.add(parentConfigurationVersionUri);
      final InternalConfigurationVersionResource parentConfigurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(parentConfigurationVersionUri, ConfigurationVersionResource.class);
      checkConfigurationVersionIsMutable(parentConfigurationVersion);

      // A part that is not bound in the parent is rejected before anything is copied.
      if (!parentConfigurationVersion.getPartUrisForBindings().contains(partContext.getPartUri())) {
        throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.PART_IS_NOT_MEMBER_OF_CONFIGURATION_FOR_LOG, Arrays.asList(partContext.getPartUri(), parentConfigurationVersionUri)));
      }
    }

    final TransactionRunnable<ConfigurationVersionResource> transactionRunnable = new TransactionRunnable<ConfigurationVersionResource>() {
      @Override
      ConfigurationVersionResource runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        InternalConfigurationVersionResource parentConfigurationVersion = null;

        if (partContext != null) {
          parentConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(partContext.getConfigurationVersionUri(), ConfigurationVersionResource.class);
          checkConfigurationVersionIsMutable(parentConfigurationVersion);
        }

        final ConfigurationVersionResource fromConfigurationVersion = (ConfigurationVersionResource) resourceRequestCache.getResourceAndCache(fromConfigurationVersionUri, ConfigurationVersionResource.class);
        final InternalConfigurationVersionResource copiedConfigurationVersion = copyConfigurationVersion(fromConfigurationVersion, dimensionsAndValues, false, maxTimeOrder, resourceRequestCache);
        final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

        // A copy of an immutable version rebuilds every binding; a copy of a mutable one
        // re-resolves only its unpinned bindings.
        if (fromConfigurationVersion.isImmutable()) {
          bindingRefreshInfo.setRefreshAll();
        }
        else {
          bindingRefreshInfo.setRefreshAllUnpinned();
        }

        updateBindingsUsingRequestCache(copiedConfigurationVersion, bindingRefreshInfo, resourceRequestCache);

        if (partContext != null) {
          final PartBinding binding = parentConfigurationVersion.getBinding(partContext.getPartUri());

          // A binding that is missing at this point is skipped, and the parent is then not queued
          // for update.
          if (binding != null) {
            binding.setVersionUri(copiedConfigurationVersion.getFrontsideUri());
            binding.setPinMode(PinMode.VERSION_PINNED);
            binding.setVvcForeignConfigurationUri(copiedConfigurationVersion.getVvcForeignConfigurationUri());
            parentConfigurationVersion.updateBinding(binding);
            resourceRequestCache.addUpdateRequest(parentConfigurationVersion);
          }
        }

        resourceRequestCache.executeRequests();
        return (ConfigurationVersionResource) copiedConfigurationVersion;
      }
    };

    final String transactionName = "Check out " + fromConfigurationVersionUri; //$NON-NLS-1$
    return transactionRunnable.execute(transactionName, resourceUrisRequiringLocks);
  }

  /**
   * Writes caller-edited configuration version state, optionally moving the version to new branch
   * dimensions. The stored copy must be mutable and its etag must equal the caller's; otherwise a
   * user error reports the version as modified since viewed. The caller's object, not the stored
   * one, is queued for update.
   */
  static void updateConfigurationVersion(final InternalConfigurationVersionResource configurationVersion, final Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues) throws ProductDefinitionException {
    final Uri configurationVersionUri = configurationVersion.getFrontsideUri();

    final InternalConfigurationVersionResource configurationVersionFromStorage = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);
    // Mutability is checked against the stored version, not against the caller's copy.
    checkConfigurationVersionIsMutable(configurationVersionFromStorage);

    // Check etag
    if (!configurationVersionFromStorage.getEtag().equals(configurationVersion.getEtag())) {
      throw new ProductDefinitionUserException(Arrays.asList(
          new PdError(ErrorDefinition.CONFIGURATION_VERSION_HAS_BEEN_MODIFIED_SINCE_VIEWED, configurationVersion.getTitleString()),
          new PdError(ErrorDefinition.MISMATCHING_ETAG, configurationVersion.getFrontsideUriForErrorReporting())));
    }

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        InternalConfigurationVersionResource internalConfigurationVersion = configurationVersion;

        // Branch move: the dimensions are checked and created, the version is unmapped from its
        // old mapping point and mapped at a new Base-purpose point, it gets a new own point and
        // VVC configuration, and its unpinned bindings are re-resolved there.
        if (dimensionsAndValues != null) {
          // Update branch

          final ConfigurationResource configuration = (ConfigurationResource) resourceRequestCache.getResourceAndCache(configurationVersion.getConceptUri(), ConfigurationResource.class);

          BranchUtils.checkBranchDimensions(configuration, dimensionsAndValues);
          // 2a. Create unused dimensions
          for (VvcDimensionResource dimension : dimensionsAndValues.keySet()) {
            if (!dimension.resourceExists()) {
              dimension.setShared();
            }
          }

          BranchUtils.createOrUpdateVvcDimensionsAndEnumerationValues(null, dimensionsAndValues);

          // 1. Remove old point from mapping
          final Uri oldPointForMappingUri = internalConfigurationVersion.getVvcPointForMappingUri();
          final VvcMappingResource unmapping = new VvcMappingResource();
          unmapping.setPoint(oldPointForMappingUri);
          unmapping.setConcept(internalConfigurationVersion.getConceptUri());
          unmapping.setSkipPreviousMapping();
          ResourceUtils.createResource(unmapping);

          // 2. Create point and mapping
          final Map<Uri,Object> pointDimensions = new HashMap<Uri,Object>();

          for (Entry<VvcDimensionResource, VvcEnumerationValueResource> entry : dimensionsAndValues.entrySet()) {
            pointDimensions.put(entry.getKey().getFrontsideUri(), entry.getValue().getFrontsideUri());
          }

          pointDimensions.put(VvcAdminUtils.getPdPurposeDimensionUri(), VvcAdminUtils.getPdPurposeBaseValueUri());
          final VvcPointResource pointForMapping = new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
          pointForMapping.setDimensionEnumerationValues(pointDimensions);
          ResourceUtils.createResource(pointForMapping);
          final Uri pointForMappingUri = pointForMapping.getFrontsideUri();
          internalConfigurationVersion.setVvcPointForMapping(pointForMappingUri);

          final VvcMappingResource mapping = new VvcMappingResource();
          mapping.setPoint(pointForMappingUri);
          mapping.setConcept(internalConfigurationVersion.getConceptUri());
          mapping.setVersion(internalConfigurationVersion.getFrontsideUri());
          ResourceUtils.createResource(mapping);

          // 3. Create point for this configuration version, also create VVC point and configuration for
          //    this configuration version
          pointDimensions.put(VvcAdminUtils.getPdPurposeDimensionUri(), configurationVersion.getVvcEnumerationValueUriForPdPurposeDimension());
          // Keeps the version's existing PD-purpose value, so only the branch dimensions of its
          // own point change.
          final VvcPointResource point = new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
          point.setDimensionEnumerationValues(pointDimensions);
          ResourceUtils.createResource(point);
          internalConfigurationVersion.setVvcPointUri(point.getFrontsideUri());

          // The current time in milliseconds is appended, so the new VVC configuration's title
          // differs from that of the one it replaces, which has the title plus the identifier.
          final String vvcConfigTitle = configurationVersion.getTitleString() + " " + configurationVersion.getIdentifier() + " " + System.currentTimeMillis(); //$NON-NLS-1$
          final VvcConfigurationResource newVvcConfiguration = new VvcConfigurationResource(vvcConfigTitle);
          newVvcConfiguration.setPoint(point.getFrontsideUri());
          ResourceUtils.createResource(newVvcConfiguration);

          final Uri oldVvcConfigurationUri = internalConfigurationVersion.getVvcConfigurationUri();
          internalConfigurationVersion.setVvcConfiguration(newVvcConfiguration.getFrontsideUri());
          // The old VVC configuration is deleted immediately through a resource request; this
          // deletion is not queued in the request cache.
          ProductDefinitionUtils.executeResourceRequest(new DeleteResourceRequest(oldVvcConfigurationUri, null));

          internalConfigurationVersion.setPointDescriptor(new PointDescriptor(dimensionsAndValues));

          final VvcDimensionEnumerationValuePairMap dimensionValuePairMap = new VvcDimensionEnumerationValuePairMap(dimensionsAndValues);
          internalConfigurationVersion.setBranchName(dimensionValuePairMap.getBranchName());

          ConfigurationVersionUtils.updateBindingsUsingRequestCache(internalConfigurationVersion, new BindingRefreshInfo().setRefreshAllUnpinned(), resourceRequestCache);
        }

        // Queued on both paths, so a call with null dimensions only saves the caller's edits.
        resourceRequestCache.addUpdateRequest(configurationVersion);
        resourceRequestCache.executeRequests();

        return null;
      }
    };

    final String transactionName = "Update " + configurationVersionUri; //$NON-NLS-1$
    transactionRunnable.execute(transactionName, Collections.singleton(configurationVersionUri));
  }

  /**
   * Rebuilds all bindings of a mutable configuration version in its own transaction and returns
   * whether they changed. Mutability is checked only before the transaction.
   */
  static boolean refreshConfigurationVersionBindings(final Uri configurationVersionUri) throws ProductDefinitionException {
    if (configurationVersionUri == null) {
      throw new NullPointerException("null configurationVersionUri"); //$NON-NLS-1$
    }

    final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);
    checkConfigurationVersionIsMutable(configurationVersion);

    final TransactionRunnable<Boolean> transactionRunnable = new TransactionRunnable<Boolean>() {
      @Override
      Boolean runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);
        final boolean updated = updateBindingsUsingRequestCache(configurationVersion, new BindingRefreshInfo().setRefreshAll(), resourceRequestCache);
        resourceRequestCache.executeRequests();
        return updated;
      }
    };

    final String transactionName = new StringBuilder("Refresh bindings of ").append(configurationVersionUri).toString(); //$NON-NLS-1$
    return transactionRunnable.execute(transactionName, Collections.singleton(configurationVersionUri)).booleanValue();
  }

  /**
   * Checks out a baseline as a patch. The baseline must be immutable, and its time order is passed
   * on so that the copy is marked as a patch.
   */
  static ConfigurationVersionResource checkOutBaselineForPatch(final PartContext partContext, final Uri baselineUri, final Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues, final ConfigurationVersionResource contents)
      throws ProductDefinitionException {
    final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(baselineUri, ConfigurationVersionResource.class);

    if (configurationVersion.isMutable()) {
      throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.CONFIGURATION_VERSION_IS_NOT_A_BASELINE, baselineUri.asUriString()));
    }

    return checkOutConfigurationVersion(partContext, baselineUri, dimensionsAndValues, configurationVersion.getBaselineVvcTimeOrder(), contents);
  }

  static Map<Uri,Float> searchConfigurationVersions(final String query, final ResourceCache resourceCache) throws ProductDefinitionException {
    if (query == null) {
      throw new NullPointerException("null query"); //$NON-NLS-1$
    }

    if (resourceCache == null) {
      throw new NullPointerException("null resourceCache"); //$NON-NLS-1$
    }

    Map<Uri,OntologyProperty> ontologyProperties;

    try {
      ontologyProperties = PropertyUtils.getCachedOntologyProperties();
    }
    catch (ProductDefinitionException e) {
      ontologyProperties = Collections.emptyMap();
    }

    // The raw results mix configuration versions, predicates and other URIs; only the first two
    // kinds are used.
    final Map<Uri,Float> rawSearchResults = ProductDefinitionUtils.executeFullTextSearch(query);
    final Set<Uri> propertyPredicates = new HashSet<Uri>();
    final Map<Uri,Float> configurationVersionHits = new HashMap<Uri,Float>();

    for (Entry<Uri,Float> entry : rawSearchResults.entrySet()) {
      final Uri uri = entry.getKey();
      final Float score = entry.getValue();

      if (InternalConfigurationVersionResource.matchesUri(uri)) {
        // It's a configuration version.
        configurationVersionHits.put(uri, score);
      }
      else if (PropertyUtils.isAutoGeneratedPredicate(uri)) {
        propertyPredicates.add(uri);
      }
      else if (ontologyProperties.containsKey(uri)) {
        propertyPredicates.add(uri);
      }
    }

    for (Uri propertyPredicate : propertyPredicates) {
      final Float propertyPredicateScore = rawSearchResults.get(propertyPredicate); // Every hit for this property is given same score.
      final Set<Uri> configurationVersionUris = ItemVersionUtils.queryItemVersionsUsingPredicate(propertyPredicate);

      for (Uri configurationVersionUri : configurationVersionUris) {
        // A version reached through several predicates keeps the score of whichever predicate is
        // processed last, in HashSet order.
        if (InternalConfigurationVersionResource.matchesUri(configurationVersionUri) && !rawSearchResults.containsKey(configurationVersionUri)) {
          configurationVersionHits.put(configurationVersionUri, propertyPredicateScore);
        }
      }
    }

    // Cache the found resources as a tree.
    for (Uri configVersionUri : configurationVersionHits.keySet()) {
      // includeDepth 0 with an empty concept set keeps only the root, so each hit is cached
      // without its children.
      getTree(new OptionalPartContext(configVersionUri), 0, Uri.EMPTY_SET, resourceCache);
    }

    return configurationVersionHits;
  }

  /**
   * Deletes a mutable configuration version. When it is the concept's only version, the
   * configuration is deleted too; when others remain, only this version is removed and its history
   * is re-linked. When the query finds no versions at all, nothing happens.
   */
  static void deleteConfigurationVersion(final Uri configurationVersionUri) throws ProductDefinitionException {
    if (configurationVersionUri == null) {
      throw new NullPointerException("null configurationVersionUri"); //$NON-NLS-1$
    }

    final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);

    if (configurationVersion.isImmutable()) {
      throw new ProductDefinitionUserException(
          Arrays.asList(new PdError(ErrorDefinition.CANNOT_DELETE_BASELINE, configurationVersion.getTitleString()),
          new PdError(ErrorDefinition.CANNOT_DELETE_AN_IMMUTABLE_OBJECT, configurationVersion.getFrontsideUriForErrorReporting())));
    }

    final Set<Uri> versionUris = QueryUtils.queryVersionsForConcept(configurationVersion.getConceptUri());

    if (versionUris.isEmpty()) {
      return;
    }
    else if (versionUris.size() == 1) {
      deleteSoleConfigurationVersion(configurationVersion);
    }
    else {
      deleteConfigurationVersionLeavingOtherVersions(configurationVersion);
    }
  }

  /**
   * Deletes the configuration, its only version and every part that refers to it. It refuses when
   * an immutable part references the configuration, naming the first such part's owner. In one
   * transaction, the parts are removed from their mutable owners, the mapping is removed, the
   * mutable configuration versions that bound the configuration are rebuilt, and the version's own
   * parts, the configuration and the version are deleted.
   */
  private static void deleteSoleConfigurationVersion(final InternalConfigurationVersionResource configurationVersion) throws ProductDefinitionException {
    final Uri conceptUri = configurationVersion.getConceptUri();
    final Set<Uri> immutablePartUris = QueryUtils.queryImmutablePartsReferencingConfiguration(conceptUri);

    if (!immutablePartUris.isEmpty()) {
      final PartResource part = (PartResource) ResourceUtils.getResource(immutablePartUris.iterator().next(), PartResource.class);
      final AbstractVersionedResource owner = (AbstractVersionedResource) ResourceUtils.getResource(part.getOwnerUri(), AbstractVersionedResource.class);
      throw new ProductDefinitionUserException(Arrays.asList(
          new PdError(ErrorDefinition.CANNOT_DELETE_CONFIGURATION_BECAUSE_SOLE_VERSION_USED_BY_IMMUTABLE_PARENT_PRODUCT, Arrays.asList(configurationVersion.getTitleString(), owner.getTitleString())),
          new PdError(ErrorDefinition.CANNOT_DELETE_RESOURCE_BECAUSE_SOLE_VERSION_USED_BY_IMMUTABLE_PARENT_ITEM_VERSION, Arrays.asList(configurationVersion.getFrontsideUri(), part.getFrontsideUri()))));
    }

    final Set<Uri> resourceUrisRequiringLock = new HashSet<Uri>();

    resourceUrisRequiringLock.add(conceptUri);
    // These mutable configuration versions that bind the configuration are found before the
    // transaction; the transaction queries them again and grants locks on what it finds.
    resourceUrisRequiringLock.addAll(QueryUtils.queryMutableConfigurationVersionsWithBindingForConfiguration(conceptUri));

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();
        final ConfigurationResource configuration = (ConfigurationResource) resourceRequestCache.getResourceAndCache(conceptUri, ConfigurationResource.class);
        // Maps each mutable owner to its parts that bind this configuration.
        final Map<Uri,Set<Uri>> partUrisForMutableOwner = QueryUtils.queryMutableOwnersOfPartsWithBindingForConfiguration(conceptUri);

        for (Entry<Uri,Set<Uri>> entry : partUrisForMutableOwner.entrySet()) {
          final Uri ownerUri = entry.getKey();
          final AbstractVersionedResource owner = (AbstractVersionedResource) resourceRequestCache.getResourceAndCache(ownerUri, AbstractVersionedResource.class);

          for (Uri partUri : entry.getValue()) {
            owner.removePartUri(partUri);
            resourceRequestCache.addUpdateRequest(owner);

            // An item version owner is recorded for a binding refresh because its parts changed; a
            // configuration version owner has the binding removed directly.
            if (owner instanceof ItemVersionResource) {
              bindingRefreshInfo.addMutableItemVersionWithChangedParts((ItemVersionResource) owner);
            }
            else {
              ((InternalConfigurationVersionResource)owner).removeBinding(partUri);
            }

            final InternalPartResource part = (InternalPartResource) resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
            // Each part that refers to the configuration is deleted as well as being removed from
            // its owner.
            resourceRequestCache.addDeleteRequest(part);
          }
        }

        // Remove mapping to this configuration version's point
        final VvcMappingResource unmapping = new VvcMappingResource();
        unmapping.setPoint(configurationVersion.getVvcPointForMappingUri());
        unmapping.setConcept(conceptUri);
        ResourceUtils.createResource(unmapping);
        // Queried again inside the transaction; each result is locked and rebuilt with the item
        // version changes recorded above.
        final Set<Uri> mutableConfigVersionUris = QueryUtils.queryMutableConfigurationVersionsWithBindingForConfiguration(conceptUri);

        for (Uri mutableConfigVersionUri : mutableConfigVersionUris) {
          resourceRequestCache.grantLock(mutableConfigVersionUri);
          final InternalConfigurationVersionResource mutableConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(mutableConfigVersionUri, ConfigurationVersionResource.class);
          updateBindingsUsingRequestCache(mutableConfigurationVersion, bindingRefreshInfo, resourceRequestCache);
        }

        // The version's own parts are deleted, followed by the configuration and the version.
        for (Uri partUri : configurationVersion.getPartUris()) {
          final InternalPartResource part = (InternalPartResource) resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
          resourceRequestCache.addDeleteRequest(part);
        }

        resourceRequestCache.addDeleteRequest(configuration);
        resourceRequestCache.addDeleteRequest(configurationVersion);
        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute(new StringBuilder("delete ").append(configurationVersion.getFrontsideUri()).toString(), resourceUrisRequiringLock); //$NON-NLS-1$
  }

  /**
   * Deletes one version of a configuration that has other versions. The history is re-linked
   * around it, and its parts and the version itself are deleted. Every mutable configuration
   * version bound to it has those bindings unpinned and rebuilt, so VVC selects another version.
   */
  private static void deleteConfigurationVersionLeavingOtherVersions(final InternalConfigurationVersionResource configurationVersion) throws ProductDefinitionException {
    final Uri configurationVersionUri = configurationVersion.getFrontsideUri();
    final Set<Uri> resourceUrisRequiringLock = new HashSet<Uri>();
    final Set<Uri> configVersionUris = QueryUtils.queryMutableConfigurationVersionsUsingVersion(configurationVersionUri);
    resourceUrisRequiringLock.addAll(configVersionUris);

    final TransactionRunnable<Object> transactionRunnable = new TransactionRunnable<Object>() {
      @Override
      Object runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        // Re-queried inside the transaction, since the earlier query only chose the locks; each
        // version found here is also locked through grantLock.
        final Set<Uri> configVersionUris = new HashSet<Uri>();
        configVersionUris.addAll(QueryUtils.queryMutableConfigurationVersionsUsingVersion(configurationVersionUri));

        // Looked up before updateHistoryForDelete runs.
        final Uri predecessorWithSamePointUri = findPredecessorWithSamePointDescriptor(configurationVersion, resourceRequestCache);
        updateHistoryForDelete(configurationVersion, predecessorWithSamePointUri, resourceRequestCache);

        for (Uri partUri : configurationVersion.getPartUris()) {
          final InternalPartResource part = (InternalPartResource) resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
          resourceRequestCache.addDeleteRequest(part);
        }

        resourceRequestCache.addDeleteRequest(configurationVersion);
        // One refresh info collects the unpinned bindings of every version in the loop, so later
        // rebuilds also see the bindings changed for earlier versions.
        final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

        for (Uri configVersionUri : configVersionUris) {
          resourceRequestCache.grantLock(configVersionUri);
          final InternalConfigurationVersionResource otherConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configVersionUri, ConfigurationVersionResource.class);

          for (PartBinding binding : otherConfigurationVersion.getBindings().values()) {
            if (configurationVersionUri.equals(binding.getVersionUri())) {
              // Bindings to the deleted version become UNPINNED, so the rebuild lets VVC select
              // one of the remaining versions.
              binding.setPinMode(PinMode.UNPINNED);
              otherConfigurationVersion.updateBinding(binding);
              bindingRefreshInfo.addChangedBinding(binding);
            }
          }

          updateBindingsUsingRequestCache(otherConfigurationVersion, bindingRefreshInfo, resourceRequestCache);
          resourceRequestCache.addUpdateRequest(otherConfigurationVersion);
        }

        resourceRequestCache.executeRequests();
        return null;
      }
    };

    transactionRunnable.execute(new StringBuilder("delete ").append(configurationVersion.getFrontsideUri()).toString(), resourceUrisRequiringLock); //$NON-NLS-1$
  }

  /**
   * Returns the first predecessor whose point descriptor equals this version's, that is, one on
   * the same branch dimensions, or null when none matches.
   */
  private static Uri findPredecessorWithSamePointDescriptor(final InternalConfigurationVersionResource configurationVersion, final ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
    final PointDescriptor pointDescriptor = configurationVersion.getPointDescriptor();

    for (Uri predecessorUri : configurationVersion.getPredecessorUris()) {
      final InternalConfigurationVersionResource predecessor = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(predecessorUri, ConfigurationVersionResource.class);

      if (predecessor.getPointDescriptor().equals(pointDescriptor)) {
        return predecessorUri;
      }
    }

    return null;
  }

  /**
   * Removes this version from its mapping point and collapses its history. When a predecessor with
   * the same point descriptor exists, the concept is mapped at that point to that predecessor
   * instead.
   */
  private static void updateHistoryForDelete(final InternalConfigurationVersionResource configurationVersion, final Uri predecessorWithSamePointUri, final ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
    // Disconnect imcoming (predecessor) edges
    final VvcMappingResource skipMapping = new VvcMappingResource();
    skipMapping.setPoint(configurationVersion.getVvcPointForMappingUri());
    skipMapping.setConcept(configurationVersion.getConceptUri());
    skipMapping.setSkipPreviousMapping();
    ResourceUtils.createResource(skipMapping);
    ItemVersionUtils.collapseHistory(configurationVersion, resourceRequestCache);

    if (predecessorWithSamePointUri != null) {
      final VvcMappingResource mapping = new VvcMappingResource();
      mapping.setPoint(configurationVersion.getVvcPointForMappingUri());
      mapping.setConcept(configurationVersion.getConceptUri());
      mapping.setVersion(predecessorWithSamePointUri);
      ResourceUtils.createResource(mapping);
    }
  }

  /**
   * Replaces the item-version binding of a part with a new configuration version that takes over
   * the part's binding subtree. The new version is titled after the bound member or the part, sits
   * on the parent's branch dimensions, and is added at the part's owner, while the old part is
   * removed. After commit, the other affected mutable versions are refreshed, skipping the parent
   * and the new child.
   */
  static VersionedObjectWithParentInfo<ConfigurationVersionResource> createConfigurationVersionReplacingItemVersion(final PartContext partContext) throws ProductDefinitionException {
    if (partContext == null) {
      throw new NullPointerException("null partContext"); //$NON-NLS-1$
    }

    final Uri configurationVersionUri = partContext.getConfigurationVersionUri();
    final Uri partUri = partContext.getPartUri();

    final InternalConfigurationVersionResource configurationVersion = (InternalConfigurationVersionResource) ResourceUtils.getResource(configurationVersionUri, ConfigurationVersionResource.class);
    checkConfigurationVersionIsMutable(configurationVersion);
    ItemVersionUtils.checkPartsAreInConfigurationVersionBindings(configurationVersion, Collections.singleton(partUri));

    final Set<Uri> resourceUrisRequiringLock = new HashSet<Uri>();
    resourceUrisRequiringLock.add(configurationVersionUri);
    final PartBinding binding = configurationVersion.getBinding(partUri);

    if (binding instanceof PartBindingToConfigurationVersion) {
      throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.BINDING_FOR_PART_CONTEXT_IS_FOR_A_CONFIGURATION_VERSION, partContext.toString()));
    }

    final Uri ownerUri = binding.getOwnerUri();
    // Null when the part belongs to the configuration version directly; otherwise it is the owning
    // item version.
    final Uri toItemVersionUri = ownerUri.equals(configurationVersionUri) ? null : ownerUri;

    if (toItemVersionUri != null) {
      final ItemVersionResource toParentItemVersion = (ItemVersionResource) ResourceUtils.getResource(toItemVersionUri, ItemVersionResource.class);

      if (toParentItemVersion.isImmutable()) {
        resourceUrisRequiringLock.add(toParentItemVersion.getItemUri());
      }
    }

    final BindingRefreshInfo bindingRefreshInfo = new BindingRefreshInfo();

    final TransactionRunnable<VersionedObjectWithParentInfo<ConfigurationVersionResource>> transactionRunnable = new TransactionRunnable<VersionedObjectWithParentInfo<ConfigurationVersionResource>>() {
      @SuppressWarnings("unchecked")
      @Override
      VersionedObjectWithParentInfo<ConfigurationVersionResource> runInTransaction() throws ProductDefinitionException {
        final AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        final ResourceRequestCache resourceRequestCache = new ResourceRequestCache(this, auditListener);
        final InternalConfigurationVersionResource parentConfigurationVersion = (InternalConfigurationVersionResource) resourceRequestCache.getResourceAndCache(configurationVersionUri, ConfigurationVersionResource.class);
        checkConfigurationVersionIsMutable(parentConfigurationVersion);
        ItemVersionUtils.checkPartsAreInConfigurationVersionBindings(parentConfigurationVersion, Collections.singleton(partUri));
        final PartBinding binding = parentConfigurationVersion.getBinding(partUri);
        final XmlLiteral title = getTitleForBinding(binding, resourceRequestCache);
        final PointDescriptor pointDescriptor = parentConfigurationVersion.getPointDescriptor();

        final InternalConfigurationVersionResource childConfigurationVersion = createConfigurationVersionUsingRequestCache(parentConfigurationVersion, new ConfigurationVersionResource(title), pointDescriptor.getDimensionsAndValues(), resourceRequestCache);
        // Copies the part's binding subtree into the child, then maps each mutable, unpinned item
        // version that the child binds at the child's PD-purpose value.
        copyBindingTree(partUri, parentConfigurationVersion, childConfigurationVersion, resourceRequestCache);
        createMappingsForUnpinnedMutableItemVersionMembers(childConfigurationVersion, resourceRequestCache);

        final Uri partOwnerUri = ((InternalPartResource)resourceRequestCache.getResourceAndCache(partUri, PartResource.class)).getOwnerUri();

        final VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource> addedChildWithInfo;
        // Adds the child under the part's owner, where null means the parent configuration version
        // itself; the first returned info describes the added child.
        addedChildWithInfo = (VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>) ItemVersionUtils.addChildrenUsingRequestCache(null, Collections.singletonList(childConfigurationVersion.getFrontsideUri()), parentConfigurationVersion, partOwnerUri.equals(configurationVersionUri) ? null : partOwnerUri, bindingRefreshInfo, resourceRequestCache).get(0);

        Uri partToRemoveUri = partUri;

        // If adding the child checked out the owning item version, the part to remove is the
        // equivalent part in that checked-out version rather than the original part.
        if (addedChildWithInfo.wasParentCheckedOut()) {
          partToRemoveUri = ItemVersionUtils.getEquivalentPartUri(partUri, (InternalItemVersionResource)addedChildWithInfo.getParentVersionedObject(), resourceRequestCache);
        }

        ItemVersionUtils.removeChildrenUsingRequestCache(parentConfigurationVersion, Collections.singleton(partToRemoveUri), resourceRequestCache,bindingRefreshInfo);
        // Rebuilt after the add and the remove, with all changes recorded in bindingRefreshInfo,
        // which is used again after commit.
        updateBindingsUsingRequestCache(parentConfigurationVersion, bindingRefreshInfo, resourceRequestCache);
        resourceRequestCache.executeRequests();
        return new VersionedObjectWithParentInfoImpl<ConfigurationVersionResource>(addedChildWithInfo, ConfigurationVersionResource.class);
      }
    };

    final VersionedObjectWithParentInfo<ConfigurationVersionResource> configVersionWithInfo = transactionRunnable.execute("createConfigurationVersionReplacingItemVersion", resourceUrisRequiringLock); //$NON-NLS-1$

    final Uri childConfigVersionUri = configVersionWithInfo.getVersionedObject().getFrontsideUri();
    updateMutableConfigurationVersionsForNewVersionsOrParts(bindingRefreshInfo, Arrays.asList(configurationVersionUri, childConfigVersionUri));
    return configVersionWithInfo;
  }

  /**
   * Returns the title of the bound member, or the part's title when the binding has no version.
   */
  static XmlLiteral getTitleForBinding(final PartBinding binding, final ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
    final Uri versionUri = binding.getVersionUri();

    if (versionUri != null) {
      final AbstractVersionedResource versionedResource = (AbstractVersionedResource) resourceRequestCache.getResourceAndCache(versionUri, AbstractVersionedResource.class);
      return versionedResource.getTitle();
    }
    else {
      final PartResource part = (PartResource) resourceRequestCache.getResourceAndCache(binding.getPartUri(), PartResource.class);
      return part.getTitle();
    }
  }

  /**
   * Breadth-first copy into toConfigVersion of the binding at startPartUri and of every binding
   * beneath it, without entering children owned directly by fromConfigVersion. The start binding
   * is then replaced by one for a new part owned by toConfigVersion, which keeps the pin mode,
   * version, branch and foreign configuration. The new part URI is returned.
   */
  private static Uri copyBindingTree(final Uri startPartUri, final InternalConfigurationVersionResource fromConfigVersion, final InternalConfigurationVersionResource toConfigVersion, final ResourceRequestCache resourceRequestCache)
      throws ProductDefinitionException {
    final Set<PartBindingNode> processedNodes = new HashSet<PartBindingNode>();
    final List<PartBindingNode> nodesToProcess = new ArrayList<PartBindingNode>();
    nodesToProcess.add(fromConfigVersion.getBindingTree(startPartUri));

    while (!nodesToProcess.isEmpty()) {
      final PartBindingNode node = nodesToProcess.remove(0);
      processedNodes.add(node);
      // The node's own binding object is added, not a copy.
      toConfigVersion.addBinding(node.getBinding());

      for (PartBindingNode childNode : node.getChildren()) {
        // processedNodes depends on PartBindingNode equality to avoid visiting a node twice.
        if (!processedNodes.contains(childNode) && !childNode.getBinding().getOwnerUri().equals(fromConfigVersion.getFrontsideUri())) {
          nodesToProcess.add(childNode);
        }
      }
    }

    final PartBinding fromBinding = fromConfigVersion.getBinding(startPartUri);
    // The copied start binding is dropped, so that the child binds a new part of its own in its
    // place.
    toConfigVersion.removeBinding(startPartUri);
    final InternalPartResource fromPart = (InternalPartResource) resourceRequestCache.getResourceAndCache(startPartUri, PartResource.class);
    final InternalPartResource newPart = createPartUsingRequestCache(toConfigVersion.getFrontsideUri(), fromPart.getConceptUri(), fromPart.getTitle(), fromPart.isForConfigurationVersion(), resourceRequestCache);
    final Uri newPartUri = newPart.getFrontsideUri();
    // The new binding is always a PartBindingToItemVersion;
    // createConfigurationVersionReplacingItemVersion rejects configuration-version bindings before
    // calling this.
    final PartBinding newBinding = new PartBindingToItemVersion(newPart, fromBinding.getPinMode(), fromBinding.getVersionUri());
    newBinding.setBranchUri(fromBinding.getBranchUri());
    newBinding.setVvcForeignConfigurationUri(fromBinding.getVvcForeignConfigurationUri());
    toConfigVersion.addPartUri(newPartUri);
    toConfigVersion.addBinding(newBinding);
    resourceRequestCache.addUpdateRequest(toConfigVersion);
    return newPartUri;
  }

  /**
   * For each distinct mutable item version bound UNPINNED, creates a point from that item
   * version's point descriptor with the PD-purpose dimension set to this configuration version's
   * value. The item's concept is mapped to that version at the point. Immutable and unbound
   * versions get no mapping.
   */
  private static void createMappingsForUnpinnedMutableItemVersionMembers(final InternalConfigurationVersionResource configurationVersion, final ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
    final Uri purposeValueUri = configurationVersion.getVvcEnumerationValueUriForPdPurposeDimension();
    final Set<Uri> processedVersionUris = new HashSet<Uri>();

    for (PartBinding binding : configurationVersion.getBindings().values()) {
      if (binding instanceof PartBindingToItemVersion) {
        if (binding.getPinMode().equals(PinMode.UNPINNED)) {
          final Uri versionUri = binding.getVersionUri();

          if (versionUri != null && !processedVersionUris.contains(versionUri)) {
            processedVersionUris.add(versionUri);
            final InternalItemVersionResource itemVersion = (InternalItemVersionResource) resourceRequestCache.getResourceAndCache(versionUri, ItemVersionResource.class);

            if (itemVersion.isMutable()) {
              // Copied into a new HashMap, so adding the purpose entry leaves the item version's
              // descriptor map unchanged.
              final Map<Uri,Uri> dimensionsAndValueUris = new HashMap<Uri,Uri>(itemVersion.getPointDescriptor().getDimensionAndValueUris());
              dimensionsAndValueUris.put(VvcAdminUtils.getPdPurposeDimensionUri(), purposeValueUri);
              final VvcPointResource point = new VvcPointResource(VvcAdminUtils.getVvcConfigurationSpaceUri());
              point.setDimensionEnumerationValueUris(dimensionsAndValueUris);
              ResourceUtils.createResource(point);
              final VvcMappingResource mapping = new VvcMappingResource();
              mapping.setPoint(point.getFrontsideUri());
              mapping.setConcept(itemVersion.getConceptUri());
              mapping.setVersion(versionUri);
              ResourceUtils.createResource(mapping);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the result of comparing first PD tree nodes to second tree nodes.
   *
   * @param firstPartContext PD part for the first tree
   * @param secondPartContext PD part for the second tree
   * @param includeDepth maximum depth to include
   * @param includeConceptUris concept URIs to include beyond the maximum depth
   * @param resourceCache resource cache where fetched resources will be stored
   *
   * @return the CompareTreeResult for nodes in tree1 and tree2.
   *
   * @throws ProductDefinitionException
   */
  public static PdTreeNodeComparison getTreeComparison(final OptionalPartContext firstPartContext, final OptionalPartContext secondPartContext,
      final int includeDepth, final Collection<Uri> includeConceptUris, final ResourceCache resourceCache)
      throws ProductDefinitionException {
    // Both trees are built with the same depth and concept filter and go into the same
    // resourceCache.
    final PdTreeNode treeNode1 = getTree(firstPartContext, includeDepth, includeConceptUris, resourceCache);
    final PdTreeNode treeNode2 = getTree(secondPartContext, includeDepth, includeConceptUris, resourceCache);

    return compareTrees(treeNode1, treeNode2, resourceCache);
  }

  /**
   * Recursively pairs the two trees' children by part equivalence id. A first child with no
   * partner is compared against null and reports REMOVED, and a second child left unmatched
   * reports ADDED. For example, first children {a, b} and second children {b, c} give a REMOVED, b
   * compared by member, and c ADDED.
   */
  private static PdTreeNodeComparison compareTrees(final PdTreeNode firstNode, final PdTreeNode secondNode,
      final ResourceCache cache) throws ProductDefinitionException {
    final ResourceComparisonResult thisComparisonResult = compareTreeNodes(firstNode, secondNode);

    final Set<? extends PdTreeNode> firstChildren = nullSafeChildren(firstNode);
    final Set<? extends PdTreeNode> secondChildren = nullSafeChildren(secondNode);

    final Map<String, PdTreeNode> secondChildrenByPartEquivIds = new HashMap<>(secondChildren.size());
    for (PdTreeNode secondChild : secondChildren) {
      // If two second children share an equivalence id, the later put replaces the earlier one,
      // and only that child is paired or reported.
      secondChildrenByPartEquivIds.put(secondChild.getPartEquivalenceId(), secondChild);
    }

    List<PdTreeNodeComparison> childComparisons = new ArrayList<>(Math.max(firstChildren.size(), secondChildren.size()));
    for (PdTreeNode firstChildNode : firstChildren) {
      final String equivId = firstChildNode.getPartEquivalenceId();
      // remove takes the partner out of the map, so the entries left afterwards are exactly the
      // unmatched second children.
      final PdTreeNode secondChildNode = secondChildrenByPartEquivIds.remove(equivId);

      final PdTreeNodeComparison childComparison = compareTrees(firstChildNode, secondChildNode, cache);
      childComparisons.add(childComparison);
    }

    // Empty the map by adding all the unmatched secondChildNodes
    for (PdTreeNode rightChildNode : secondChildrenByPartEquivIds.values()) {
      childComparisons.add(compareTrees(null, rightChildNode, cache));
    }

    return new PdTreeNodeComparison(firstNode, secondNode, thisComparisonResult, childComparisons);
  }

  /**
   * A missing side has no children, so the recursion over a removed or added subtree reports each
   * descendant against null.
   */
  private static Set<? extends PdTreeNode> nullSafeChildren(final PdTreeNode treeNode) {
    return (treeNode == null) ? Collections.emptySet() : treeNode.getChildren();
  }

  /**
   * Result for one pair of nodes. Null nodes give ADDED, REMOVED or EQUALS, and a null member on
   * either side is handled the same way. Otherwise the nodes are EQUALS when their members'
   * frontside URIs match and CHANGED when they differ. Two unbound parts therefore compare EQUALS.
   */
  private static ResourceComparisonResult compareTreeNodes(final PdTreeNode firstNode, final PdTreeNode secondNode) throws ProductDefinitionException {
    // one or both of the nodes are null in the normal work-flow (added remove nodes)
    ResourceComparisonResult addOrRemoveNodeResult = checkForAddOrRemove(firstNode, secondNode);
    if (null != addOrRemoveNodeResult) {
      return addOrRemoveNodeResult;
    }

    AbstractVersionedResource firstResource = firstNode.getMember();
    AbstractVersionedResource secondResource = secondNode.getMember();

    // one or both of the members are null in case of removed or added branch/item
    ResourceComparisonResult addOrRemoveMemberResult = checkForAddOrRemove(firstResource, secondResource);
    if (null != addOrRemoveMemberResult) {
      return addOrRemoveMemberResult;
    }

    boolean areEqual = firstResource.getFrontsideUri().equals(secondResource.getFrontsideUri());

    return areEqual ? ResourceComparisonResult.EQUALS : ResourceComparisonResult.CHANGED;
  }

  /**
   * Returns null only when both arguments are non-null, which tells the caller to compare further.
   */
  private static ResourceComparisonResult checkForAddOrRemove(final Object first, final Object second) {
    if (null == first) {
      // first is null -> object was added
      if (null != second) {
        return ResourceComparisonResult.ADDED;
      }
      // both are null -> equal
      return ResourceComparisonResult.EQUALS;
    }
    if (null == second) {
      // second is null -> object was removed
      return ResourceComparisonResult.REMOVED;
    }
    return null;
  }
}
