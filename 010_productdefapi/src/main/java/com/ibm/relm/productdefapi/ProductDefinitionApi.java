package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;

/**
 * The Interface ProductDefinitionApi.
 */
public interface ProductDefinitionApi {

	/**
	 * Gets the resource.
	 *
	 * @param <T>   the generic type
	 * @param httpClient    HTTP client to use
	 * @param uri   the URI to retrieve
	 * @param type  the class of the resource
	 * @return the resource
	 * @throws ProductDefinitionException the product definition exception
	 */
	public <T extends AbstractResource> T getResource(HttpClient httpClient, Uri uri, Class<T> type) throws ProductDefinitionException;

	/**
	 * Retrieve the Item Version designated by the given PartContext, initializing its
	 * display-only and local management properties, from the cache if possible or
	 * from the mServer if not.
	 * This efficient method invokes the "Get" service if needed, and is used when only
	 * display-only or management properties are needed. If properties needed are on
	 * the Item Version but not TIP, e.g. mName or mSummary, this extra efficiency cannot
	 * be used (and the "Cached" is inaccurate), so use getItemVersionWithProperties().
	 * Similarly, if the caller will later need to transitive properties from the Item
	 * Version, e.g. by calling ConfigurationVersionServiceHelper#addItemVersion(),
	 * getItemVersionWithProperties() must be used.
	 *
	 * @param httpClient    HTTP client to use
	 * @param uri the URI to retrieve
	 * @param cache the cache to use
	 * @return the retrieved resource
	 * @throws ProductDefinitionException the product definition exception
	 */
	public ItemVersionResource getItemVersionWithCachedDisplayOnlyProperties(HttpClient httpClient, Uri uri, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Retrieve the Item Versions identified by the given Uris, initializing their
	 * display-only and local management properties, putting them into the
	 * resource cache. Any that cannot be retrieved are silently skipped.
	 * This efficient method invokes the "Get" service if needed, and is used when only
	 * display-only or management properties are needed. If properties needed are on
	 * the Item Version but not TIP, e.g. mName or mSummary, this extra efficiency cannot
	 * be used (and the "Cached" is inaccurate), so use getItemVersionWithProperties().
	 * Similarly, if the caller will later need to transitive properties from the Item
	 * Version, e.g. by calling ConfigurationVersionServiceHelper#addItemVersion(),
	 * getItemVersionWithProperties() must be used.
	 *
	 * @param httpClient    HTTP client to use
	 * @param uris the URIs to retrieve
	 * @param cache the cache to use
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void getItemVersionsWithCachedDisplayOnlyProperties(HttpClient httpClient, Collection<Uri> uris, ResourceCache cache)
			throws ProductDefinitionException;

	/**
	 * Retrieve resources, gathering any errors (such as not being found)
	 * and throwing them as a ProductDefinitionException if any occurred.
	 *
	 * @param httpClient HTTP client to use.
	 * @param uris the URIs to retrieve
	 * @param cache the cache to use for the retrieved resources
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void getResources(HttpClient httpClient, Collection<Uri> uris, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Walks the children of the given base part context, including only children that also match the filter and
	 * pruning descent below those that not.
	 *
	 * @param httpClient HTTP client to use.
	 * @param basePartContext the basePartContext
	 * @param maxLevels the maxLevels
	 * @param uris the uris to include
	 * @param cache the cache
	 * @return the tree
	 * @throws ProductDefinitionException the product definition exception
	 */
	public PdTreeNode getTree(HttpClient httpClient, OptionalPartContext basePartContext, int maxLevels, Collection<Uri> uris,
			ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Get a merged comparison of two optional part contexts.
	 *
	 * @param httpClient HTTP client to use
	 * @param basePartContext1 the basePartContext1
	 * @param basePartContext2 the basePartContext2
	 * @param maxLevels maximum number of children to traverse
	 * @param uris the uris to include
	 * @param cache the cache
	 * @return the root node of the merged result
	 * @throws ProductDefinitionException the product definition exception
	 */
	public PdTreeNodeComparison getTreeComparison(HttpClient httpClient, OptionalPartContext basePartContext1,
			OptionalPartContext basePartContext2, int maxLevels, Collection<Uri> uris, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Creates a new ConfigurationVersion.
	 *
	 * @param httpClient    HTTP client to use
	 * @param moduleNodeUri		Module root node to use as parent (not validated)
	 * @param masterConfigurationVersionUri		Master configuration version to use as baseline, or null
	 * @param newConfigurationVersionResource resource to create, with values for its management properties and module properties
	 * @param values VVC values to apply to the new configuration to localize and bind it
	 * @return the created resource
	 * @throws ProductDefinitionException the product definition exception
	 */
	public VersionedObjectWithParentInfo<ConfigurationVersionResource> createConfigurationVersion(HttpClient httpClient, Uri moduleNodeUri, Uri masterConfigurationVersionUri,
			ConfigurationVersionResource newConfigurationVersionResource, Map<VvcDimensionResource, VvcEnumerationValueResource> values) throws ProductDefinitionException;

	/**
	 * Check out a configuration version at the part context for execution, checking
	 * it into a new check-in branch.
	 * Besides parts specified by the part context, optionally include additional module
	 * root nodes as configuration items. This is used when checking out baselines that
	 * have references to additional configurations.
	 * Refresh configuration-bindings to match the given VVC Values and apply those VVC
	 * Values by localizing the configuration and setting it to be variant and bound to
	 * the given values. If an additional configuration matches an already checked out
	 * configuration (either implicitly from the part context or explicitly from the list)
	 * and the already checked out configuration does not match the baseline of the
	 * already checked configuration, the checkout method now fails as the configuration
	 * has an invalid reference and cannot be correctly checked out. Unlike patching, the
	 * dimensions used on the already checked out configuration are not updated.
	 *
	 * @param httpClient    HTTP client to use
	 * @param basePartContext the basePartContext
	 * @param uri the uri
	 * @param values the values
	 * @param additionalModules the additionalModules
	 * @return the configuration version resource
	 * @throws ProductDefinitionException the product definition exception
	 */
	public ConfigurationVersionResource checkOutConfigurationVersion(HttpClient httpClient, PartContext basePartContext, Uri uri,
			Map<VvcDimensionResource, VvcEnumerationValueResource> values, ConfigurationVersionResource additionalModules) throws ProductDefinitionException;

	/**
	 * Check out a configuration version at the part context for patching, checking
	 * it into a new check-in branch.
	 * Besides parts specified by the part context, optionally include additional module
	 * root nodes as configuration items. This is used when checking out baselines that
	 * have references to additional configurations.
	 * Refresh configuration-bindings to match the given VVC Values and apply those VVC
	 * Values by localizing the configuration and setting it to be variant and bound to
	 * the given values, which may cause previously described differences to be compied
	 * forward if the VVC Values match. If an additional configuration matches an already
	 * checked out configuration (either implicitly from the part context or explicitly
	 * from the list) and the already checked out configuration does not match the baseline
	 * of the already checked configuration, the checkout method now fails as the configuration
	 * has an invalid reference and cannot be correctly checked out.
	 *
	 * @param httpClient    HTTP client to use
	 * @param basePartContext the basePartContext
	 * @param uri the uri
	 * @param values the values
	 * @param additionalModules the additionalModules
	 * @return the configuration version resource
	 * @throws ProductDefinitionException the product definition exception
	 */
	public ConfigurationVersionResource checkOutBaselineForPatch(HttpClient httpClient, PartContext basePartContext, Uri uri,
			Map<VvcDimensionResource, VvcEnumerationValueResource> values, ConfigurationVersionResource additionalModules) throws ProductDefinitionException;

	/**
	 * Update the configuration-version described by the given object to match the given VVC Values
	 * and apply those VVC Values by localizing the configuration and setting it to be variant
	 * and bound to the given values, which may cause previously described differences to be compied
	 * forward if the VVC Values match.
	 *
	 * @param httpClient    HTTP client to use
	 * @param configurationVersionResource the configurationVersionResource
	 * @param values the values
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void updateConfigurationVersion(HttpClient httpClient, ConfigurationVersionResource configurationVersionResource,
			Map<VvcDimensionResource, VvcEnumerationValueResource> values) throws ProductDefinitionException;

	/**
	 * Refresh the references used by a configuration-version to match its configuration-bindings and
	 * mark them as being updated by configuration-bindings.
	 *
	 * @param httpClient    HTTP client to use
	 * @param uri the uri
	 * @return true, if successful
	 * @throws ProductDefinitionException the product definition exception
	 */
	public boolean refreshConfigurationVersionBindings(HttpClient httpClient, Uri uri) throws ProductDefinitionException;

	/**
	 * Create baseline.
	 *
	 * @param httpClient    HTTP client to use
	 * @param configurationVersionUri	Configuration version to use as baseline
	 * @param branchName Name for new branch, optional
	 * @return URI created baseline
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Uri createBaseline(HttpClient httpClient, Uri configurationVersionUri, String branchName) throws ProductDefinitionException;

	/**
	 * Creates a new Item Version.
	 *
	 * @param httpClient    HTTP client to use
	 * @param moduleNodeUri the module node uri
	 * @param masterItemVersionUri the master item version uri
	 * @param newItemVersionResource the new item version resource
	 * @param values the values
	 * @return representation of resulting parent-updated Module Node, and pre-existing other parents if any
	 * @throws ProductDefinitionException the product definition exception
	 */
	public VersionedObjectWithParentInfo<ItemVersionResource> createItemVersion(HttpClient httpClient, Uri moduleNodeUri, Uri masterItemVersionUri,
			ItemVersionResource newItemVersionResource, Map<VvcDimensionResource, VvcEnumerationValueResource> values) throws ProductDefinitionException;

	/**
	 * Check out an Item Version at the part context, checking it into a new check-in branch.
	 * Refresh configuration-bindings before checking out, by refreshing just configuration-versions
	 * and only if they are current with with all references and those same references all belong
	 * to the case-insensitive branch of the part context, except not for the Item Version being
	 * checked out. Then apply the given VVC Values by localizing that Item Version only, and setting
	 * it to be variant and bound to the given values, which may cause previously described
	 * differences to be compied forward if the VVC Values match one that the part context matches.
	 *
	 * @param httpClient    HTTP client to use
	 * @param partContext the partContext to check out
	 * @param testedConfigurations the tested configurations to check out
	 * @param vvcValues the VVC values to bind to the new check-in branch
	 * @return the resulting Item Version resource
	 * @throws ProductDefinitionException the product definition exception
	 */
	public ItemVersionResource checkOutItemVersion(HttpClient httpClient, PartContext partContext, Uri testedConfigurations,
			Map<VvcDimensionResource, VvcEnumerationValueResource> vvcValues) throws ProductDefinitionException;

	/**
	 * Update a checked-out item version with new property-values, returning the
	 * new version from the server.
	 *
	 * @param httpClient    HTTP client to use
	 * @param partContext the part context to use
	 * @param itemVersionResource the Item Version to update the underlying Item Version of
	 * @return the newly saved item version
	 * @throws ProductDefinitionException the product definition exception
	 */
	public ItemVersionResource updateItemVersion(HttpClient httpClient, PartContext partContext, ItemVersionResource itemVersionResource)
			throws ProductDefinitionException;

	/**
	 * Check in item version.
	 *
	 * @param httpClient    HTTP client to use
	 * @param partContext the partContext to check in
	 * @param uri the uri
	 * @return the uri
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Uri checkInItemVersion(HttpClient httpClient, PartContext partContext, Uri uri) throws ProductDefinitionException;

	/**
	 * Create configuration version to replace the version at the given part context
	 * connected to the same configuration-version parent as the original, at the
	 * same case-insensitive branch as the part context, to a version of the
	 * Item Version that is no earlier, has the same configuration-bindings as the
	 * original and matches the VVC Values of the part context itself. This is the
	 * normal way to replace what the part context is pining by VVC Values of
	 * the branch or version, as the branch case-insensitive and version can be the
	 * same. This also means that if the Item Version pinned by the part context
	 * exactly matches the VVC Values, you get back the same Item Version you passed-in.
	 *
	 * @param httpClient    HTTP client to use
	 * @param basePartContext the basePartContext
	 * @return the current replacement baseline
	 * @throws ProductDefinitionException the product definition exception
	 */
	public VersionedObjectWithParentInfo<ConfigurationVersionResource> createConfigurationVersionReplacingItemVersion(HttpClient httpClient,
			PartContext basePartContext) throws ProductDefinitionException;

	/**
	 * Replace a part context's pinned version with the specified resource(s), removing and
	 * adding as many descendents as is needed and possible to double down on the configuration
	 * items described by the part context and by the resources.
	 * Variant and Localized Item Versions in the part context or the new parents will remain
	 * the variant and localized version until checked-in or manually replaces with a different
	 * version through a new replacement.  They will not become a variant of the same item
	 * the resources.
	 * Items described by the part context that have no match in the new resources will be removed (if possible)
	 * and items in the new resources that are not match to items in the part context
	 * will be added (if possible).
	 * Matching for removal is determined by a name, summary and item match OR just by matching an
	 * item to that of a resource, if the original has no children or descendents.
	 * If an original is to be replaced with a resource that has only ancestors, no children or items,
	 * then that original will be removed (though not its children/descendents).
	 * The replacement resouces must not have conflicting VVC Values but may have redundant VVC Value
	 * matches as the original.
	 * A copy of the node in the new parent at a common level in the part-context node tree will be reused for continuity.
	 * If several parents have a branch with matching node tree, that branch is reused if OneOfTheseParentsIs(), if reached from the
	 * original. If no common parent from OneOfTheseParentsIs() (or none with OneOfTheseParentsIs() specified) has a corresponding nth-level parent from
	 * the base part context, the first OneOfTheseParentsIs() with a matching parent, or the first listed parent if none match, is
	 * used to determine which parent is used (similarly for grand-parent, and down to the specified level or the parent itself if an
	 * additional level down is not specified).
	 * Use this method with high care, as it offers unpredictable results when removing/adding nodes that are not
	 * identical but deemed to be matches, especially of there are several matches, or no match despite several possible matches.
	 *
	 * @param httpClient    HTTP client to use
	 * @param basePartContext the basePartContext
	 * @return the list of versioned objects with parent and binding info
	 * @throws ProductDefinitionException the product definition exception
	 */
	public List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> replaceConfigurationVersionWithRoots(
			HttpClient httpClient, PartContext basePartContext) throws ProductDefinitionException;

	/**
	 * Make the given part context's pinned version specifically be the given version,
	 * discarding any localization or variantion of the part context's pinned version and
	 * its descendents, unless the given part context match that version and any localization
	 * and variantion of that Item Version, when returned from the specific version of its
	 * parent described by the part context. In that case, those descendents, using exactly
	 * the part context, and changes are retained.
	 * By using a partt context to do this, we can make the use version appear directly in
	 * the configuration item, not in a variant structure through localization, though they
	 * still may be localized relative to the same descendents of others.
	 *
	 * @param httpClient    HTTP client to use
	 * @param partContext the partContext
	 * @param uri the uri
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void useVersionInPart(HttpClient httpClient, PartContext partContext, Uri uri) throws ProductDefinitionException;

	/**
	 * Use branch in part.
	 *
	 * @param httpClient    HTTP client to use
	 * @param partContext the partContext specifying the part, and if the pin is to a version, any localization that appears there
	 * @param branch the branch to use
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void useBranchInPart(HttpClient httpClient, PartContext partContext, Uri branch) throws ProductDefinitionException;

	/**
	 * Update branch: give an existing branch of an item other dimensions and values. The item
	 * versions on the branch get the new dimensions, values and branch name.
	 *
	 * @param httpClient    HTTP client to use
	 * @param branch the absolute URI of the branch
	 * @param vvcValues the dimensions and values of the branch
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void updateBranch(HttpClient httpClient, Uri branch, Map<VvcDimensionResource, VvcEnumerationValueResource> vvcValues)
			throws ProductDefinitionException;

	/**
	 * Unpin part replacing all associated bindings with variant bindings.
	 *
	 * @param httpClient    HTTP client to use
	 * @param partContext the basePartContext
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void unpinPart(HttpClient httpClient, PartContext partContext) throws ProductDefinitionException;

	/**
	 * Insert children into Module Node.  If parent is currently empty, children are appended on across successive branches
	 * (the case-insensitive branches from [afterChildButRootedFromBefore]]., If not specified, the "before" position is
	 * the current end of the branch (nothing explicitly specified).
	 * The "after" position is the child immediately after the "before", whether it's the original child or one of
	 * the children being added; similarly for the "before", with first being the beginning. An empty branch count
	 * as immediately after, and the end of one is immediately before the next.
	 * Order is established across branches based on latest branch, that is the amount of order along the same
	 * branch does not establish the branch order beyond transitive dependencies in branch-history (and if that
	 * history is blended then it prefers the order not merged into this branch).
	 * The children are added relative to the parent using dimensions (ignoring shared), with customization on
	 * relocation (localization on one branch but not another?).
	 * If the "Added Children" list is empty, this call generally has no effect.
	 *
	 * @param httpClient    HTTP client to use
	 * @param parentUri the parentUri
	 * @param addedChildrenUris the addedChildren
	 * @param beforeChild optional position amongst existing children or null
	 * @param afterChild optional position amongst existing children or null
	 * @return updated parent
	 * @throws ProductDefinitionException the product definition exception
	 */
	public List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addChildren(HttpClient httpClient,
			Uri parentUri, List<Uri> addedChildrenUris, Uri beforeChild, Uri afterChild) throws ProductDefinitionException;

	/**
	 * Remove children that are currently in the parent, after and minus the given position
	 * and places. This removes the relationship from the parent, and removes matching Item Versions from
	 * the repository if no other parent-relationship refers to it. It ignores any non-matching,
	 * and simply breaks any assertion of variance or localization as those are specific to the parent,
	 * relative to its Item Versions, not the repository relative to Item Versions.
	 * The given branch is a branch-baseline that is not included in the result.
	 * If currently no children or the "Removed Children" list is empty, this call generally has no effect.
	 * This method would be typically called as part of a "comparison" compared to a branch to apply the difference.
	 * By beginning the comparison with a branch, we guarantee that dimension-bound children are preserved,
	 * as they will be (except where the branch has overridden the dimension binding) common to most/all branches,
	 * but that is not guaranteed for shared dimensions.
	 * Specifying the branch in another branch/part context, e.g. the non-configuration tree for the branch
	 * versus the configuration tested for a branch, would then remove Item Versions and result in some go under
	 * the tested/configuration part of the branch.
	 *
	 * @param httpClient    HTTP client to use
	 * @param parentUri the parentUri
	 * @param removedChildren the removedChildren
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void removeChildren(HttpClient httpClient, Uri parentUri, Set<Uri> removedChildren) throws ProductDefinitionException;

	/**
	 * Moves children in the given parent.
	 * Remove the given children for that parent (if ancestors, then for any descendents),
	 * without affecting which Item Versions are used elsewhere (e.g. other parents, other
	 * problem lists), and adds them after and minus the given position and places. This moves
	 * the relationship to the parents, retaining one matching Item Version, updating other
	 * matches and adding where the children did not match. This customization applies only to
	 * this parent, any preexisting customization does NOT move relative to the dimension.
	 * This is equivalent to removing the children, and optionally adding it back in the new
	 * location. See [[Remove Children from Parent]] for details on what matches an existing
	 * Item Version (and no requirement to match the underlying Item Version), and on the merging
	 * across branches.
	 * If the before or after position are just one of the children, the children are just reordered so
	 * the given child comes before the next child (if specified).
	 * The method fails without effect for children that do not exist incorrectly or ambiguously
	 * relative to the existing children.
	 * If the "Children to Move" list is empty, this call generally has no effect.
	 *
	 * @param httpClient    HTTP client to use
	 * @param parentUri the parentUri
	 * @param childrenToMove the childrenToMove
	 * @param beforeChild optional position amongst existing children or null
	 * @param afterChild optional position amongst existing children or null
	 * @return updated parent
	 * @throws ProductDefinitionException the product definition exception
	 */
	public List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> moveChildren(HttpClient httpClient,
			Uri parentUri, Set<Uri> childrenToMove, Uri beforeChild, Uri afterChild) throws ProductDefinitionException;

	/**
	 * Get all URIs of Item Versions in all tested Baselines of all Releases that use a local dimension.
	 *
	 * @param httpClient    HTTP client to use
	 * @param cache the cache
	 * @return the items with local dimensions
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<Uri> getItemsWithLocalDimensions(HttpClient httpClient, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Get a map of local dimensions and their possible values used by the tested Baseline identified by the given URI
	 *
	 * @param httpClient    HTTP client to use
	 * @param releaseUri the release uri
	 * @return the local dimensions and values
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getLocalDimensionsAndValues(HttpClient httpClient, Uri releaseUri)
			throws ProductDefinitionException;

	/**
	 * Get all URIs of Configuration Versions that are root mutable ConfigurationVersions.
	 *
	 * @param httpClient    HTTP client to use
	 * @param cache the cache
	 * @return the root mutable configuration versions
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<Uri> getRootMutableConfigurationVersions(HttpClient httpClient, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Update dimension and specified values shared dimension and values.
	 *
	 * @param httpClient    HTTP client to use
	 * @param sharedDimension the shared dimension
	 * @param values the values
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void updateCreateSharedDimension(HttpClient httpClient, VvcDimensionResource sharedDimension,
			Collection<VvcEnumerationValueResource> values) throws ProductDefinitionException;

	/**
	 * Get a map of shared dimensions and their set of values used by the tested Baselines.
	 *
	 * @param httpClient    HTTP client to use
	 * @param cache the cache
	 * @return the shared dimensions and values
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Map<Uri, Set<Uri>> getSharedDimensionsAndValues(HttpClient httpClient, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Update dimension and specified values or create product local dimension and values.
	 *
	 * @param httpClient    HTTP client to use
	 * @param productUri the product uri
	 * @param localDimension the localDimension to create
	 * @param values the values of the dimension, which must initially also be created
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void updateCreateProductLocalDimension(HttpClient httpClient, Uri productUri, VvcDimensionResource localDimension,
			Collection<VvcEnumerationValueResource> values) throws ProductDefinitionException;

	/**
	 * Creates or updates a saved query
	 *
	 * @param httpClient    HTTP client to use
	 * @param savedQueryResourceToUpdate The saved query to create or update. If uri is set then this is an update. A name should also be supplied, however the server will default it if it is not set.
	 *
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void updateCreateSavedQuery(HttpClient httpClient, SavedQueryResource savedQueryResourceToUpdate) throws ProductDefinitionException;

	/**
	 * Creates or updates a saved query
	 *
	 * @param httpClient    HTTP client to use
	 * @param savedQueryResourceToUpdate The saved query to create or update. If uri is set then this is an update. A name should also be supplied, however the server will default it if it is not set.
	 * @param productUri If null then the query will be global, otherwise it will apply to the specified product
	 *
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void updateCreateSavedQuery(HttpClient httpClient, SavedQueryResource savedQueryResourceToUpdate, Uri productUri) throws ProductDefinitionException;

	/**
	 * Get all saved queries for all products and global
	 *
	 * @param httpClient    HTTP client to use
	 * @return the saved queries
	 *
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<SavedQueryResource> getSavedQueries(HttpClient httpClient) throws ProductDefinitionException;

	/**
	 * Get all saved queries for a product
	 *
	 * @param httpClient    HTTP client to use
	 * @param productUri The product to get saved queries for
	 * @return the saved queries
	 *
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<SavedQueryResource> getSavedQueries(HttpClient httpClient, Uri productUri) throws ProductDefinitionException;

	/**
	 * Delete a saved query for a product or global.  The name and locality of global or not is the key. Uri is ignored.
	 *
	 * @param httpClient    HTTP client to use
	 * @param savedQueryResourceToDelete the resource to delete
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void deleteSavedQuery(HttpClient httpClient, SavedQueryResource savedQueryResourceToDelete) throws ProductDefinitionException;

	/**
	 * Saves changes to enumeration keywords.  If UUID is not supplied, or no enumeration matches the UUID, it is created instead.
	 * The client is responsible for tracking previous state and identifying the differences in order to send a specific update to the
	 * server, rather than having the server try to merge keywords as it does in replacing everything associated with an existing
	 * enumeration or finding duplicates when creating new enumerations.
	 *
	 * @param httpClient    HTTP client to use
	 * @param enumeration the enumeration resource to update or create
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void updateCreateEnumeration(HttpClient httpClient, EnumerationResource enumeration) throws ProductDefinitionException;

	/**
	 * Delete enumeration identified by the given UUID.
	 *
	 * @param httpClient    HTTP client to use
	 * @param enumeration the enumeration resource to delete
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void deleteEnumeration(HttpClient httpClient, EnumerationResource enumeration) throws ProductDefinitionException;

	/**
	 * Get enumerations, either including or excluding shared and/or product-local enumerations.
	 *
	 * @param httpClient    HTTP client to use
	 * @param include whether to include shared and/or product-local enumerations
	 * @return the enumerations
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<EnumerationResource> getEnumerations(HttpClient httpClient, boolean include) throws ProductDefinitionException;

	/**
	 * Return a map from dimension URI to a collection of all values in all external collections
	 * for those to not have been provided specific URIs and all leaf values in those that have been
	 * provided specific URIs.
	 *
	 * @param httpClient    HTTP client to use
	 * @param forceRefresh if true, then the list of values is always updated again (and there is no caching)
	 * @return the external enumerations
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Map<Uri, ExternalEnumeration> getExternalEnumerations(HttpClient httpClient, boolean forceRefresh) throws ProductDefinitionException;

	/**
	 * Update the list of external collection names to be used when computing the external collection map,
	 * this indicates that the collection selection has changed and needs to be saved. Duplicates
	 * are allowed and capitalization must match exactly.
	 *
	 * @param httpClient    HTTP client to use
	 * @param namesToAdd names of collections to add
	 * @param namesToRemove names of collections to remove
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void updateExternalEnumerationUris(HttpClient httpClient, Collection<Uri> namesToAdd, Collection<Uri> namesToRemove)
			throws ProductDefinitionException;

	/**
	 * Return the external collection for the given name. This does not include leaf values.
	 *
	 * @param httpClient    HTTP client to use
	 * @param externalEnumerationUri collection URI
	 * @return the external enumeration
	 * @throws ProductDefinitionException the product definition exception
	 */
	public ExternalEnumeration getExternalEnumeration(HttpClient httpClient, Uri externalEnumerationUri) throws ProductDefinitionException;

	/**
	 * Determine which Item Versions use a dimension.
	 *
	 * @param httpClient    HTTP client to use
	 * @param dimensionUri the dimension to find use of
	 * @return map of versioned resource URI to uri of the configuration version
	 * @param cache the cache
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Map<Uri, Set<Uri>> findUseOfDimensionByItemVersions(HttpClient httpClient, Uri dimensionUri, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Determine which Configuration Versions use a dimension.
	 *
	 * @param httpClient    HTTP client to use
	 * @param dimensionUri the dimension to find use of
	 * @return list of configuration version URIs
	 * @param cache the cache
	 * @throws ProductDefinitionException the product definition exception
	 */
	public List<Uri> findUseOfDimensionByConfigurationVersions(HttpClient httpClient, Uri dimensionUri, ResourceCache cache)
			throws ProductDefinitionException;

	/**
	 * Get the property predicate for the given display name.
	 *
	 * @param httpClient    HTTP client to use
	 * @param displayName the displayName
	 * @return property-predicate
	 * @throws ProductDefinitionException the product definition exception
	 */
	public PropertyPredicate getPropertyPredicate(HttpClient httpClient, String displayName) throws ProductDefinitionException;

	/**
	 * Get the property name for the given predicate.
	 *
	 * @param httpClient    HTTP client to use
	 * @param predicateUri the predicate uri
	 * @return the property name
	 * @throws ProductDefinitionException the product definition exception
	 */
	public String getPropertyNameForPredicate(HttpClient httpClient, Uri predicateUri) throws ProductDefinitionException;

	/**
	 * Return a map from property predicates to another set of property predicates (in the map value), for
	 * all property predicates used by the types represented by the given set.
	 * Unlike the mapping shown in the API itself from the type of the value to the type of the mapped
	 * property, this returns only properties found on actual prior transitions (or creation for new values),
	 * so that new properties that should be initialized are not returned.
	 * Note that this is not a mapping of value types to themselves. There are concepts and resources used
	 * transitively for mapping the given type URIs with predicates to property predicates and vice-versa.
	 *
	 * @param httpClient    HTTP client to use
	 * @param propertyMappings the property mappings
	 * @return the properties for predicates
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Map<PropertyPredicate, ?> getPropertiesForPredicates(HttpClient httpClient, Map<Uri, ?> propertyMappings)
			throws ProductDefinitionException;

	/**
	 * Determine if all Item Versions identified by the given URIs have had their redacted properties incompletely
	 * redacted, e.g. redacted only on the Redaction branch, but not others on which they are current.
	 *
	 * @param httpClient    HTTP client to use
	 * @param rootItemVersions the root item versions on which to base redaction
	 * @return the set
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<Uri> determineIncompleteRedaction(HttpClient httpClient, Collection<Uri> rootItemVersions) throws ProductDefinitionException;

	/**
	 * Redacted properties of the Item Versions identified by the given URIs, on all branches those Item
	 * Versions or any earlier or later version is on.
	 * To address possibly existing redaction on other branches, redact not just the given Item Version
	 * but also branches previously having any share redacted properties and the given Item Version on
	 * that branch and all later versions. If the redaction was applied only to earlier or later
	 * versions on one branch, or to items in the same part context or different ones on different
	 * branches, each version will have its own redacted version, even if some versions were already
	 * redacted or are, after this, identical in terms of properties. The same Item Version, redacted
	 * the same way on two branches, will still have two different versions redacted, as nothing
	 * can bless this for all branches it does not share. Note that references are not currently
	 * remapped even if versions on a branch are compressed due to identical redacted properties.
	 *
	 * @param httpClient    HTTP client to use
	 * @param originalItemVersions the original item versions from which to redact property values
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void redactItemVersions(HttpClient httpClient, Collection<Uri> originalItemVersions) throws ProductDefinitionException;

	/**
	 * Create import result (optionally associated with a Module or Product node).
	 *
	 * @param httpClient    HTTP client to use
	 * @param importResultResource the import result resource
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void createImportResult(HttpClient httpClient, ImportResultResource importResultResource) throws ProductDefinitionException;

	/**
	 * Get import results.
	 *
	 * @param httpClient    HTTP client to use
	 * @return the import results
	 * @throws ProductDefinitionException the product definition exception
	 */
	public List<ImportResultResource> getImportResults(HttpClient httpClient) throws ProductDefinitionException;

	/**
	 * Delete just the resources associated with the given import results.
	 *
	 * @param httpClient    HTTP client to use
	 * @param importResultsToDelete the importResultsToDelete
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void deleteImportResults(HttpClient httpClient, Collection<ImportResultResource> importResultsToDelete)
			throws ProductDefinitionException;

	/**
	 * Delete item version.
	 *
	 * @param httpClient    HTTP client to use
	 * @param uri the uri
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void deleteItemVersion(HttpClient httpClient, Uri uri) throws ProductDefinitionException;

	/**
	 * Delete configuration version.
	 *
	 * @param httpClient    HTTP client to use
	 * @param uri the uri
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void deleteConfigurationVersion(HttpClient httpClient, Uri uri) throws ProductDefinitionException;

	/**
	 * Retrieve the tip Item Version URI of the fork created when setting the modifiable property, if
	 * the current fork is not at that tip retrieve the Item Version on the same fork on the tip.
	 *
	 * @param httpClient    HTTP client to use
	 * @param itemVersionUri the itemVersionUri
	 * @return the tip item version
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Uri getTipItemVersionUri(HttpClient httpClient, Uri itemVersionUri) throws ProductDefinitionException;

	/**
	 * Retrieve an audit of differences for the Configuration Items that are on the same branch as any of the given initial URIs,
	 * which are typically have a part context value (localized or branch) from differences.
	 *
	 * @param httpClient    HTTP client to use
	 * @param itemUri the itemUri
	 * @param cache the cache
	 * @return the audit for all versions
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<Uri> getAuditForAllVersions(HttpClient httpClient, Uri itemUri, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Retrieve an audit of differences for the Configuration Items specified by the given initial URIs,
	 * compared to the baseline or equivalent Item Version on the same branch if no baseline is created.
	 * This is determined by locating the Item Version on the branch on or before the baselined or
	 * equivalent version to that for any initial Item Version.
	 * Note that an error will initially have a synthesized URI, and will not be returned as differences to
	 * a baseline until successfully committed. Since no baseline is required for this, a corresponding
	 * is determined on the same branch from an equivalent version of a different branch.
	 *
	 * @param httpClient    HTTP client to use
	 * @param itemUri the itemUri
	 * @param cache the cache
	 * @return the audit for branch
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<Uri> getAuditForBranch(HttpClient httpClient, Uri itemUri, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Retrieve an audit of differences for the given Item Version itself compared to its parent.
	 * This filters the list of fields examined and field types for difference, but the
	 * result still can include the display-only, explain-only and management properties.
	 *
	 * @param httpClient    HTTP client to use
	 * @param itemUri the itemUri
	 * @param cache the cache
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void getAuditForItemVersion(HttpClient httpClient, Uri itemUri, ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Add members to named collection.
	 *
	 * @param httpClient    HTTP client to use
	 * @param name the name
	 * @param uris the uris
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void addMembersToNamedCollection(HttpClient httpClient, String name, Set<Uri> uris) throws ProductDefinitionException;

	/**
	 * Remove members from named collection.
	 *
	 * @param httpClient    HTTP client to use
	 * @param name the name
	 * @param uris the uris
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void removeMembersFromNamedCollection(HttpClient httpClient, String name, Set<Uri> uris) throws ProductDefinitionException;

	/**
	 * Get named collection.
	 *
	 * @param httpClient    HTTP client to use
	 * @param name the name
	 * @param cache the cache
	 * @return the named collection
	 * @throws ProductDefinitionException the product definition exception
	 */
	public NamedCollectionResource getNamedCollection(HttpClient httpClient, String name, ResourceCache cache)
			throws ProductDefinitionException;

	/**
	 * Named collection for the given name exists.
	 *
	 * @param httpClient    HTTP client to use
	 * @param name the name
	 * @return true, if successful
	 * @throws ProductDefinitionException the product definition exception
	 */
	public boolean namedCollectionExists(HttpClient httpClient, String name) throws ProductDefinitionException;

	/**
	 * Get named collection names.
	 *
	 * @param httpClient    HTTP client to use
	 * @return the named collection names
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<String> getNamedCollectionNames(HttpClient httpClient) throws ProductDefinitionException;

	/**
	 * Delete named collection.
	 *
	 * @param httpClient    HTTP client to use
	 * @param name the name
	 * @throws ProductDefinitionException the product definition exception
	 */
	public void deleteNamedCollection(HttpClient httpClient, String name) throws ProductDefinitionException;

	/**
	 * Finds the use of the URI provided by the containment hierarchy of configuration versions.  If the URI is that of a configuration version then the results will be a map with that configuration version as the key with value pointing back to the top level configuration version that contains it. If the URI is a descendant of a configuration version then the map will be keyed by the top most containing config version and then the value will be the containment hierarchy from that to the original object.
	 *
	 * @param httpClient    HTTP client to use
	 * @param uri the uri
	 * @param cache the cache
	 * @return the map of configuration versions to resource paths
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Map<ConfigurationVersionResource, List<ResourcePath>> finduseForVersionedResource(HttpClient httpClient, Uri uri,
			ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Generic query, the map contains expressions in text form.
	 *
	 * @param httpClient    HTTP client to use
	 * @param generalizedQuery the generalizedQuery
	 * @param partContext comparison basis
	 * @param cache the cache
	 * @return the matching item version URIs
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<Uri> queryItemVersions(HttpClient httpClient, Map<?, ?> generalizedQuery, int partContext, ResourceCache cache)
			throws ProductDefinitionException;

	/**
	 * Query versioned resources that match expressions in the given map and are subsumed by the filter with most recent
	 * transitive change in the queries in the filter. If the map is empty, all versioned resources subsumed by the filter are returned.
	 *
	 * @param httpClient    HTTP client to use
	 * @param generalizedQuery the generalized query to apply
	 * @param filter which types of resources to return
	 * @return URIs of matching versioned resources on the correct branch and newer than or equal to any separately retrieved resources in any filter
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<Uri> queryVersionedResources(HttpClient httpClient, Map<?, ?> generalizedQuery,
			ResourceScope filter) throws ProductDefinitionException;

	/**
	 * Retunrns Item Versions on the Branch specified by the given Configuration Version, which itself
	 * becomes the tip of that branch. The Item Versions are by definition subsumed by the Configuration.
	 *
	 * @param httpClient    HTTP client to use
	 * @param configurationUri A Configuration Version on the branch of the Item Versions
	 * @param cache the cache
	 * @return the item version URIs
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<Uri> queryItemVersionsForBranch(HttpClient httpClient, Uri configurationUri, ResourceCache cache)
			throws ProductDefinitionException;

	/**
	 * Search for text in resources matching the resource hint. Search is based on a Solr index and will search only against indexed attributes.
	 *
	 * @param httpClient    HTTP client to use
	 * @param resourceHint the resource hint
	 * @param searchText the search text
	 * @param leavesOnly the leav es only
	 * @param cache the cache
	 * @return Map of resource URI against their search score
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Map<Uri, Float> search(HttpClient httpClient, ResourceScope resourceHint, String searchText, boolean leavesOnly,
			ResourceCache cache) throws ProductDefinitionException;

	/**
	 * Gets the export model for the configuration version at the given part context.
	 *
	 * @param httpClient    HTTP client to use
	 * @param configurationVersionUri the part context of the configuration version to export
	 * @param progressListener a progress listener to be called with percent done updates about the export
	 * @return the export model with statistics
	 * @throws ProductDefinitionException the product definition exception
	 */
	public ExportModelWithStatistics getExportModelForConfigurationVersion(HttpClient httpClient,
			OptionalPartContext configurationVersionUri, ProgressListener progressListener) throws ProductDefinitionException;

	/**
	 * Imports a configuration version from the given model.
	 *
	 * @param httpClient    HTTP client to use
	 * @param model incoming local changes without any metadata about ancestors since this baseline (and expected to be consistent on the same baseline with others)
	 * @param options the import options
	 * @param progressListener a progress listener to be called with percent done updates about the import
	 * @return the import statistics
	 * @throws ProductDefinitionException the product definition exception
	 */
	public ImportStatistics importConfigurationVersionFromModel(HttpClient httpClient, Model model, ImportOptions options,
			ProgressListener progressListener) throws ProductDefinitionException;

	/**
	 * Exports the full trees with the given roots into a zip file, one RDF/XML export model per tree.
	 *
	 * @param httpClient    HTTP client to use
	 * @param rootUris the URIs of the item versions at the roots of the trees
	 * @param overwrite whether an existing file is overwritten
	 * @param zipFile the path of the zip file to write
	 * @param progressListener a progress listener to be called with percent done updates about the export
	 * @throws ProductDefinitionException the product definition exception
	 * @throws IOException if the zip file cannot be written
	 */
	public void exportFullTreesToZipFile(HttpClient httpClient, List<Uri> rootUris, boolean overwrite, String zipFile,
			ProgressListener progressListener) throws ProductDefinitionException, IOException;

	/**
	 * Imports the trees of a zip file written by {@link #exportFullTreesToZipFile}, with the default import options.
	 *
	 * @param httpClient    HTTP client to use
	 * @param zipFile the path of the zip file to read
	 * @param progressListener a progress listener to be called with percent done updates about the import
	 * @return the import statistics of all trees
	 * @throws ProductDefinitionException the product definition exception
	 * @throws IOException if the zip file cannot be read
	 */
	public ImportStatistics importFromZipFile(HttpClient httpClient, String zipFile, ProgressListener progressListener)
			throws ProductDefinitionException, IOException;

	/**
	 * Does this server support export and import of baselines that have already been created.
	 *
	 * @param httpClient    HTTP client to use
	 * @return the upgrade info
	 * @throws ProductDefinitionException the product definition exception
	 */
	public UpgradeInfo getUpgradeInfo(HttpClient httpClient) throws ProductDefinitionException;

	/**
	 * Get the URIs of all versions of the given concept resource.
	 *
	 * @param httpClient    HTTP client to use
	 * @param resource the concept resource
	 * @return the version URIs
	 * @throws ProductDefinitionException the product definition exception
	 */
	public Set<Uri> allVersionsOfConceptResource(HttpClient httpClient, Uri resource) throws ProductDefinitionException;
}
