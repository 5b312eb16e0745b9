/*
 * Exposes the product-definition API as thin wrappers, each opening a monitored operation,
 * delegating the work to a helper and closing the operation again.
 * ProductDefinitionUtils.startApiOperation takes the HttpClient, an operation name and the
 * arguments to record, and returns an ApiMonitor. The delegate runs inside try; a
 * ProductDefinitionException is logged, attached to the monitor and rethrown unchanged;
 * finalizeApiOperation runs in finally on every exit. No delegate is handed the client, so the
 * start call is the only point where it enters an operation. The finalize call gets neither client
 * nor monitor, so each start must be matched by exactly one finalize.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ExportModelWithStatistics;
import com.ibm.relm.productdefapi.ExternalEnumeration;
import com.ibm.relm.productdefapi.ImportOptions;
import com.ibm.relm.productdefapi.ImportResultResource;
import com.ibm.relm.productdefapi.ImportStatistics;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.PdTreeNodeComparison;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProgressListener;
import com.ibm.relm.productdefapi.PropertyPredicate;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourcePath;
import com.ibm.relm.productdefapi.ResourceScope;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.productdefapi.UpgradeInfo;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo;
import com.ibm.relm.productdefapi.VersionedObjectWithParentInfo;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;

/**
 * Declares no fields, so the only per-call state in this class is each method's ApiMonitor local.
 * What ties one operation together is the pairing of a start call with its finalize call.
 */
public class ProductDefinitionApiImpl implements ProductDefinitionApi {
	/**
	 * Records only the title string of contents, not the two parent URIs or the dimension map, and
	 * logs the operation under the name createConfiguration. The ApiArguments constructor
	 * arguments are evaluated before startApiOperation is invoked, so a null contents throws a
	 * NullPointerException before any operation is opened, and no finalize is owed.
	 */
	@Override
	public VersionedObjectWithParentInfo<ConfigurationVersionResource> createConfigurationVersion(
			HttpClient	client, Uri parentConfigurationVersionUri, Uri parentItemVersionUri, ConfigurationVersionResource contents,
			Map<VvcDimensionResource,VvcEnumerationValueResource> dimensionsAndValues) 
			throws ProductDefinitionException {
		// Kept outside try: if startApiOperation throws, the finally block is never reached, so no
		// finalize runs for an operation that never started.
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "createConfiguration", new ApiArguments(
				"contents", contents.getTitleString()));
		try {
			// The helper returns the new configuration version wrapped with its parent
			// information, and that wrapper goes back to the caller as is.
			VersionedObjectWithParentInfo<ConfigurationVersionResource> rv = ConfigurationVersionUtils.createConfigurationVersion(
					parentConfigurationVersionUri, parentItemVersionUri, contents, dimensionsAndValues, true);
			// Set only after the delegate has returned. A failed call therefore leaves the monitor
			// with a throwable and no result message.
			apiMonitor.setResultMessage("Created " + rv.getVersionedObject().getFrontsideUri());
			return rv;
		} catch (ProductDefinitionException e) {
			// Only ProductDefinitionException is caught. Any other exception, such as a runtime
			// one, skips logging and setThrowable but still passes through finally, so the
			// operation is finalized without a recorded failure.
			e.log();
			// The catch body runs before finally, so the monitor already holds the failure when
			// finalizeApiOperation closes the operation.
			apiMonitor.setThrowable(e);
			// Rethrowing the same object keeps its type and stack trace, so callers see exactly
			// what the delegate raised.
			throw e;
		} finally {
			// Runs on success, on a caught and rethrown failure, and on any other exception, which
			// closes every operation that was started.
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Records both URIs but not contents or branchDimensions. The message names the frontside URI
	 * of the created item version, taken from the wrapper the helper returns.
	 */
	@Override
	public VersionedObjectWithParentInfo<ItemVersionResource> createItemVersion(HttpClient client,
			Uri configurationVersionUri, Uri parentItemVersionUri, ItemVersionResource contents,
			Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "createItemVersion", new ApiArguments(
				"configurationVersionUri", configurationVersionUri, "parentItemVersionUri", parentItemVersionUri));
		try {
			VersionedObjectWithParentInfo<ItemVersionResource> rv = ItemVersionUtils.createItemVersion(
					configurationVersionUri, parentItemVersionUri, contents, branchDimensions, true);
			apiMonitor.setResultMessage("Created " + rv.getVersionedObject().getFrontsideUri());
			return rv;
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Fetches one resource by frontside URI, typed to expectedClass, whose bound limits T to
	 * AbstractResource and its subclasses. No result message is set, so on success the monitor
	 * holds only the URI argument.
	 */
	@Override
	public <T extends AbstractResource> T getResource(HttpClient client, Uri frontsideUri, Class<T> expectedClass) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getResource", new ApiArguments(
				"frontsideUri", frontsideUri));
		try {
			return ResourceUtils.getResource(frontsideUri, expectedClass);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}
	
	/**
	 * Recorded under the name getItemVersionWithCacheDisplayOnlyProperties, which is the string to
	 * search for when tracing it. The resourceCache is passed straight through, and the item
	 * version comes back from the helper unchanged.
	 */
	@Override
	public ItemVersionResource getItemVersionWithCachedDisplayOnlyProperties(HttpClient client, Uri itemVersionUri,
			ResourceCache resourceCache) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getItemVersionWithCacheDisplayOnlyProperties", new ApiArguments(
				"itemVersionUri", itemVersionUri));
		try {
			return ItemVersionUtils.getItemVersionWithCachedDisplayOnlyProperties(itemVersionUri, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}
	
	/**
	 * Bulk form of the previous method with a void return, so whatever the caller gains comes
	 * through the resourceCache it passes in. The whole URI collection is recorded under the
	 * single key itemVersionUri.
	 */
	@Override
	public void getItemVersionsWithCachedDisplayOnlyProperties(HttpClient client, Collection<Uri> itemVersionUris,
			ResourceCache resourceCache) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getItemVersionsWithCachedDisplayOnlyProperties", new ApiArguments(
				"itemVersionUri", itemVersionUris));
		try {
			ItemVersionUtils.getItemVersionsWithCachedDisplayOnlyProperties(itemVersionUris, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Calls frontsideUris.toString() while building the arguments, so a null collection throws
	 * before any operation starts. The method is void, so results reach the caller only through
	 * resourceCache.
	 */
	@Override
	public void getResources(HttpClient client, Collection<Uri> frontsideUris, ResourceCache resourceCache) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getResources", new ApiArguments(
				"frontsideUris", frontsideUris.toString()));
		try {
			// AbstractResource.class is the widest type the bound on getResource allows, so no
			// narrower expected class is imposed on this batch.
			ResourceUtils.getResources(frontsideUris, AbstractResource.class, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}
	
	/**
	 * The result message uses asUriString(), giving Deleted followed by the plain URI string. It
	 * is set only once the delete has returned without throwing.
	 */
	@Override
	public void deleteItemVersion(HttpClient client, Uri itemVersionUri) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "deleteItemVersion", new ApiArguments(
				"itemVersionUri", itemVersionUri));
		try {
			ItemVersionUtils.deleteItemVersion(itemVersionUri);
			apiMonitor.setResultMessage("Deleted " + itemVersionUri.asUriString());
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Unlike deleteItemVersion, the message concatenates the Uri object itself, so its text comes
	 * from the Uri's toString rather than from asUriString.
	 */
	@Override
	public void deleteConfigurationVersion(HttpClient client, Uri configurationVersionUri) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "deleteConfigurationVersion", new ApiArguments(
				"configurationVersionUri", configurationVersionUri));
		try {
			ConfigurationVersionUtils.deleteConfigurationVersion(configurationVersionUri);
			apiMonitor.setResultMessage("Deleted " + configurationVersionUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Queries every version of the given concept and returns the URI set without any cache.
	 */
	@Override
	public Set<Uri> allVersionsOfConceptResource(HttpClient client, Uri conceptUri) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "allVersionsOfConceptResource", new ApiArguments(
				"conceptUri", conceptUri));
		try {
			Set<Uri> rv = QueryUtils.queryVersionsForConcept(conceptUri);
			// Built with String.format from the set size: a concept with four versions yields
			// Found 4 versions of conceptResource, and an empty set yields Found 0 versions of
			// conceptResource.
			apiMonitor.setResultMessage(String.format("Found %s versions of conceptResource", rv.size()));
			return rv;
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Returns whatever URI the item-version helper resolves from the given version, and sets no
	 * result message. A failure is logged and attached to the monitor before it propagates.
	 */
	@Override
	public Uri getTipItemVersionUri(HttpClient client, Uri itemVersionUri)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getTipItemVersionUri", new ApiArguments(
				"itemVersionUri", itemVersionUri));
		try {
			return ItemVersionUtils.getTipItemVersionUri(itemVersionUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Records the part context, depth and concept URIs, and hands all of them, plus resourceCache,
	 * to ConfigurationVersionUtils.getTree. getRootMutableConfigurationVersions below calls the
	 * same helper with depth 0 and Uri.EMPTY_SET.
	 */
	@Override
	public PdTreeNode getTree(HttpClient client, OptionalPartContext partContext, int includeDepth, 
			Collection<Uri> includeConceptUris, ResourceCache resourceCache) throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getTree", new ApiArguments(
				"partContext", partContext, "includeDepth", includeDepth, "includeConceptUris", includeConceptUris));
		try {
			return ConfigurationVersionUtils.getTree(partContext, includeDepth, includeConceptUris, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * The single URI is passed on unchanged together with the cache. The URI set returned by
	 * ItemVersionUtils is handed back without a result message.
	 */
	@Override
	public Set<Uri> getAuditForAllVersions(HttpClient client, Uri itemOrItemVersionUri, ResourceCache resourceCache)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getAuditForAllVersions", new ApiArguments(
				"itemOrItemVersionUri", itemOrItemVersionUri));
		try {
			return ItemVersionUtils.getAuditForAllVersions(itemOrItemVersionUri, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Branch-level counterpart of the previous method: same helper class and same cache handling,
	 * with only branchUri recorded.
	 */
	@Override
	public Set<Uri> getAuditForBranch(HttpClient client, Uri branchUri, ResourceCache resourceCache)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getAuditForBranch", new ApiArguments(
				"branchUri", branchUri));
		try {
			return ItemVersionUtils.getAuditForBranch(branchUri, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Returns nothing, so any audit data it fetches can reach the caller only through
	 * resourceCache. The cache is passed through without any null check here.
	 */
	@Override
	public void getAuditForItemVersion(HttpClient client, Uri itemVersionUri, ResourceCache resourceCache)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getAuditForItemVersion", new ApiArguments(
				"itemVersionUri", itemVersionUri));
		try {
			ItemVersionUtils.getAuditForItemVersion(itemVersionUri, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * The message reads Created/Updated followed by the URI the helper returns, and does not say
	 * which of the two happened. The member set is recorded in full.
	 */
	@Override
	public void addMembersToNamedCollection(HttpClient client, String collectionName, Set<Uri> addMemberUris)  
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "addMembersToNamedCollection", new ApiArguments(
				"collectionName", collectionName, "addMemberUris", addMemberUris));
		try {
			Uri ncUri = NamedCollectionUtils.addMembersToNamedCollection(collectionName, addMemberUris);
			apiMonitor.setResultMessage("Created/Updated " + ncUri.asUriString());
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * Reports Updated with the URI the helper returns. The set of URIs to remove is recorded among
	 * the arguments.
	 */
	@Override
	public void removeMembersFromNamedCollection(HttpClient client, String collectionName, Set<Uri> removeMemberUris)  
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "removeMembersFromNamedCollection", new ApiArguments(
				"collectionName", collectionName, "removeMemberUris", removeMemberUris));
		try {
			Uri ncUri = NamedCollectionUtils.removeMembersFromNamedCollection(collectionName, removeMemberUris);
			apiMonitor.setResultMessage("Updated " + ncUri.asUriString());			
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}
	
	/**
	 * The message is built from the returned collection's frontside URI, giving Got followed by
	 * that URI string. The cache is handed to the helper as is.
	 */
	@Override
	public NamedCollectionResource getNamedCollection(HttpClient client, String collectionName,
			ResourceCache resourceCache) throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getNamedCollection", new ApiArguments(
				"collectionName", collectionName));
		try {
			NamedCollectionResource rv = NamedCollectionUtils.getNamedCollection(collectionName, resourceCache);
			apiMonitor.setResultMessage("Got " + rv.getFrontsideUri().asUriString());
			return rv;
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Returns the helper's boolean directly and sets no result message. Only the collection name
	 * is recorded.
	 */
	@Override
	public boolean namedCollectionExists(HttpClient client, String collectionName) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "namedCollectionExists", new ApiArguments(
				"collectionName", collectionName));
		try {
			return NamedCollectionUtils.namedCollectionExists(collectionName);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Passes null instead of an ApiArguments object. Other argument-less methods in this class
	 * pass an empty ApiArguments instead, so startApiOperation receives both forms.
	 */
	@Override
	public Set<String> getNamedCollectionNames(HttpClient client)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getNamedCollectionNames", null);
		try {
			return NamedCollectionUtils.getNamedCollectionNames();
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Takes a name rather than a URI. The helper returns the URI of the deleted collection, and
	 * that URI is what the Deleted message reports.
	 */
	@Override
	public void deleteNamedCollection(HttpClient client, String collectionName) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "deleteNamedCollection", new ApiArguments(
				"collectionName", collectionName));
		try {
			Uri ncUri = NamedCollectionUtils.deleteNamedCollection(collectionName);
			apiMonitor.setResultMessage("Deleted " + ncUri.asUriString());			
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}
		
	/**
	 * The predicate-object map is typed with wildcards and passed on as is, so ItemVersionUtils
	 * decides which keys and values it accepts. includeDepth is both recorded and forwarded,
	 * together with the cache.
	 */
	@Override
	public Set<Uri> queryItemVersions(HttpClient client, Map<?, ?> predicateObjectMatches, int includeDepth,
			ResourceCache resourceCache) throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "queryItemVersions", new ApiArguments(
				"predicateObjectMatches", predicateObjectMatches, "includeDepth", includeDepth));
		try {
			return ItemVersionUtils.queryItemVersions(predicateObjectMatches, includeDepth, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * Records the match map but not the scope, although the scope is still forwarded. No cache is
	 * involved, so results come back only as the returned URI set.
	 */
	@Override
	public Set<Uri> queryVersionedResources(HttpClient client, Map<?, ?> predicateObjectMatches, ResourceScope scope) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "queryVersionedResources", new ApiArguments(
				"predicateObjectMatches", predicateObjectMatches));
		try {
			return ItemVersionUtils.queryVersionedResources(predicateObjectMatches, scope);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * Returns the helper's map from each matched URI to a Float. The query text, the scope and the
	 * latest-per-branch flag are all recorded, and the cache is forwarded but not recorded.
	 */
	@Override
	public Map<Uri,Float> search(HttpClient client, ResourceScope queryScope, String query,
			boolean onlyLatestItemVersionsPerBranch, ResourceCache resourceCache) throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "search", new ApiArguments(
				"query", query, "queryScope", queryScope, "onlyLatestItemVersionsPerBranch",onlyLatestItemVersionsPerBranch));
		try {
			return SearchUtils.search(queryScope, query, onlyLatestItemVersionsPerBranch, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Same shape as getAuditForBranch but routed to the branch query in ItemVersionUtils. The
	 * branch URI and the cache go through unchanged.
	 */
	@Override
	public Set<Uri> queryItemVersionsForBranch(HttpClient client, Uri branchUri, ResourceCache resourceCache)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "queryItemVersionsForBranch", new ApiArguments(
				"branchUri",branchUri));
		try {
			return ItemVersionUtils.queryItemVersionsForBranch(branchUri, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * The progress listener is forwarded but not recorded. The returned object is whatever
	 * ExportUtils builds for the given part context.
	 */
	@Override
	public ExportModelWithStatistics getExportModelForConfigurationVersion(HttpClient client, 
			OptionalPartContext partContext, ProgressListener progressListener)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getExportModelForConfigurationVersion", new ApiArguments(
				 "partContext",partContext));
		try {
			return ExportUtils.getExportModelForConfigurationVersion(partContext, progressListener);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Records only the import options, not the Jena model. Model, options and listener go to
	 * ImportUtils.importProducts, and the statistics it returns go back to the caller.
	 */
	@Override
	public ImportStatistics importConfigurationVersionFromModel(HttpClient client, 
			Model model, ImportOptions importOptions, ProgressListener progressListener)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "importConfigurationVersionFromModel", new ApiArguments(
				 "importOptions",importOptions));
		try {
			return ImportUtils.importProducts(model, importOptions, progressListener);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Also declares IOException, which is not caught here: an I/O failure skips logging and
	 * setThrowable but still reaches finalizeApiOperation through finally. The overwrite flag and
	 * the listener are forwarded but not recorded.
	 */
	@Override
	public void exportFullTreesToZipFile(HttpClient client, List<Uri> rootUris, boolean overwrite, String zipFile,
			ProgressListener progressListener) throws ProductDefinitionException, IOException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "exportFullTreesToZipFile", new ApiArguments(
				"rootUris", rootUris, "zipFile", zipFile));
		try {
			ExportUtils.exportTreesToZipFile(rootUris, overwrite, zipFile, progressListener);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * As with the zip export, an IOException bypasses the catch but not the finally, so the
	 * operation closes without a recorded throwable.
	 */
	@Override
	public ImportStatistics importFromZipFile(HttpClient client, String zipFile, ProgressListener progressListener)
			throws ProductDefinitionException, IOException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "importFromZipFile", new ApiArguments(
				"zipFile", zipFile));
		try {
			// A freshly constructed ImportOptions is used on every call, so callers of this method
			// cannot supply options, unlike importConfigurationVersionFromModel.
			return ImportUtils.importTreesFromZipFile(zipFile, new ImportOptions(), progressListener);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Records the dimension's title, which is read before the operation starts, and forwards the
	 * dimension with its values. The values collection itself is not recorded.
	 */
	@Override
	public void updateCreateSharedDimension(HttpClient client, VvcDimensionResource dimension,
			Collection<VvcEnumerationValueResource> dimensionValues) throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "updateCreateSharedDimension", new ApiArguments(
				"dimension", dimension.getTitle()));
		try {
			VvcAdminUtils.updateCreateSharedDimension(dimension, dimensionValues);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Passes an empty ApiArguments. The returned map comes from
	 * getSharedDimensionsAndEnumerationValues: each key is a Uri, and each value is a set of URIs.
	 */
	@Override
	public Map<Uri, Set<Uri>> getSharedDimensionsAndValues(HttpClient client, ResourceCache resourceCache)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getSharedDimensionsAndValues", new ApiArguments(
				));
		try {
			return VvcAdminUtils.getSharedDimensionsAndEnumerationValues(resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * Product-local counterpart of updateCreateSharedDimension, routed to ItemUtils with the item
	 * URI. Both that URI and the dimension title are recorded.
	 */
	@Override
	public void updateCreateProductLocalDimension(HttpClient client, Uri itemUri, VvcDimensionResource dimension,
			Collection<VvcEnumerationValueResource> dimensionValues) throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "updateCreateProductLocalDimension", new ApiArguments(
				"itemUri", itemUri, "dimension", dimension.getTitle()));
		try {
			ItemUtils.updateCreateProductLocalDimension(itemUri, dimension, dimensionValues);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}


	/**
	 * Makes the same helper call as the overload below would with a null project area; only the
	 * recorded arguments differ.
	 */
	@Override
	public void updateCreateSavedQuery(HttpClient client, SavedQueryResource savedQuery) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "updateCreateSavedQuery", new ApiArguments(
				"savedQuery", savedQuery.getTitle()));
		try {
			// The null in second position is the project-area argument of the helper.
			SavedQueryUtils.updateCreateSavedQuery(savedQuery, null);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * Records both the saved query's title and the project area, and forwards the project area to
	 * the helper.
	 */
	@Override
	public void updateCreateSavedQuery(HttpClient client, SavedQueryResource savedQuery, Uri projectArea)
    		throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "updateCreateSavedQuery", new ApiArguments(
				"savedQuery", savedQuery.getTitle(), "projectArea", projectArea));
		try {
			SavedQueryUtils.updateCreateSavedQuery(savedQuery, projectArea);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * Calls the helper with a null project area, the same call the overload below makes when given
	 * null.
	 */
	@Override
	public Set<SavedQueryResource> getSavedQueries(HttpClient client) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getSavedQueries", new ApiArguments(
				));
		try {
			return SavedQueryUtils.getSavedQueries(null);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}

	/**
	 * Records no arguments at all. The project area passed here therefore does not appear in the
	 * monitor, although it is forwarded to the helper.
	 */
	@Override
	public Set<SavedQueryResource> getSavedQueries(HttpClient client, Uri projectArea)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getSavedQueries", new ApiArguments(
				));
		try {
			return SavedQueryUtils.getSavedQueries(projectArea);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}

	/**
	 * Reads the title for the monitor before the operation starts, then hands the whole resource,
	 * not a URI, to the helper.
	 */
	@Override
	public void deleteSavedQuery(HttpClient client, SavedQueryResource savedQuery) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "deleteSavedQuery", new ApiArguments(
				"savedQuery", savedQuery.getTitle()));
		try {
			SavedQueryUtils.deleteSavedQuery(savedQuery);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}

	/**
	 * Identifies the enumeration in the monitor by getFrontsideUriForErrorReporting rather than by
	 * its title, then forwards the resource to EnumerationUtils.
	 */
	@Override
	public void updateCreateEnumeration(HttpClient client, EnumerationResource enumeration) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "updateCreateEnumeration", new ApiArguments(
				"enumeration", enumeration.getFrontsideUriForErrorReporting()));
		try {
			EnumerationUtils.updateCreateEnumeration(enumeration);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Identifies the enumeration in the monitor the same way as updateCreateEnumeration and passes
	 * the full resource to the delete helper.
	 */
	@Override
	public void deleteEnumeration(HttpClient client, EnumerationResource enumeration)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "deleteEnumeration", new ApiArguments(
				"enumeration", enumeration.getFrontsideUriForErrorReporting()));
		try {
			EnumerationUtils.deleteEnumeration(enumeration);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * The includeSystemDefined flag is forwarded but not recorded, because an empty ApiArguments
	 * is passed.
	 */
	@Override
	public Set<EnumerationResource> getEnumerations(HttpClient client, boolean includeSystemDefined)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getEnumerations", new ApiArguments(
				));
		try {
			return EnumerationUtils.getEnumerations(includeSystemDefined);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Unlike getEnumerations, this method records its flag. The result is keyed by Uri, with an
	 * ExternalEnumeration per key, and includeMembers is passed on to the helper.
	 */
	@Override
	public Map<Uri, ExternalEnumeration> getExternalEnumerations(HttpClient client, boolean includeMembers)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getExternalEnumerations", new ApiArguments(
				"includeMembers",includeMembers));
		try {
			return EnumerationUtils.getExternalEnumerations(includeMembers);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Recorded under the operation name getExternalEnumerationUris. Both the URIs to add and the
	 * URIs to remove are recorded and forwarded, in that order.
	 */
	@Override
	public void updateExternalEnumerationUris(HttpClient client, 
			Collection<Uri> urisToAdd, Collection<Uri> urisToRemove)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getExternalEnumerationUris", new ApiArguments(
				"urisToAdd",urisToAdd, "urisToRemove",urisToRemove));
		try {
			EnumerationUtils.updateExternalEnumerationUris(urisToAdd, urisToRemove);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Single-enumeration form of getExternalEnumerations: it returns the helper's result for one
	 * URI and sets no result message.
	 */
	@Override
	public ExternalEnumeration getExternalEnumeration(HttpClient client, Uri enumerationUri)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getExternalEnumeration", new ApiArguments(
				"enumerationUri",enumerationUri));
		try {
			return EnumerationUtils.getExternalEnumeration(enumerationUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Recorded under the name findUseOfDimensionForItemVersions. Returns the helper's map from Uri
	 * to a set of URIs, looked up with the given cache.
	 */
	@Override
	public Map<Uri, Set<Uri>> findUseOfDimensionByItemVersions(HttpClient client, 
			Uri dimensionUri, ResourceCache resourceCache) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "findUseOfDimensionForItemVersions", new ApiArguments(
				"dimensionUri",dimensionUri));
		try {
			return ItemVersionUtils.findUseOfDimensionByItemVersions(dimensionUri, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}	
	}

	/**
	 * Configuration-version counterpart of the previous method. The result here is a List of URIs
	 * from ConfigurationVersionUtils rather than a map.
	 */
	@Override
	public List<Uri> findUseOfDimensionByConfigurationVersions(HttpClient client, Uri dimensionUri, ResourceCache resourceCache)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "findUseOfDimensionByConfigurationVersions", 
				new ApiArguments("dimensionUri",dimensionUri));
		try {
			return ConfigurationVersionUtils.findUseOfDimensionByConfigurationVersions(dimensionUri, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Resolves a predicate from the single string argument, and only that string is recorded.
	 */
	@Override
	public PropertyPredicate getPropertyPredicate(HttpClient client, String nameOrUriOrQname) 
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getPropertyPredicate",
				new ApiArguments("nameOrUriOrQname",nameOrUriOrQname));
		try {
			// A new PropertyUtils constructed with false is built on every call, so no instance is
			// shared between calls or with the other two property methods below.
			PropertyUtils propertyUtils = new PropertyUtils(false);
			return propertyUtils.getPropertyPredicate(nameOrUriOrQname);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Reverse direction of getPropertyPredicate, again on a fresh PropertyUtils(false). It returns
	 * the name string the helper derives from the predicate URI.
	 */
	@Override
	public String getPropertyNameForPredicate(HttpClient client, Uri predicate) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getPropertyNameForPredicate",
				new ApiArguments("predicate",predicate));
		try {
			PropertyUtils propertyUtils = new PropertyUtils(false);
			return propertyUtils.getPropertyNameFromPredicate(predicate);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}
	
	/**
	 * Recorded under the name getProperties. Turns a map keyed by predicate URI into one keyed by
	 * PropertyPredicate, with the value types left open by the wildcards.
	 */
	@Override
	public Map<PropertyPredicate, ?> getPropertiesForPredicates(HttpClient client, Map<Uri, ?> properties)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getProperties",
				new ApiArguments("properties",properties));
		try {
			PropertyUtils propertyUtils = new PropertyUtils(false);
			return propertyUtils.getPropertiesForPredicates(properties);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * The given collection is recorded and forwarded as is, and the URI set the helper returns
	 * goes back unchanged without a result message.
	 */
	@Override
	public Set<Uri> determineIncompleteRedaction(HttpClient client, Collection<Uri> itemVersionUris) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "determineIncompleteRedaction",
				new ApiArguments("itemVersionUris",itemVersionUris));
		try {
			return ItemVersionUtils.determineIncompleteRedaction(itemVersionUris);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Recorded under redactItemVersion in the singular, although it takes a collection. The whole
	 * collection goes to ItemVersionUtils in one call rather than one call per URI.
	 */
	@Override
	public void redactItemVersions(HttpClient client, Collection<Uri> itemVersionUris)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "redactItemVersion",
				new ApiArguments("itemVersionUris",itemVersionUris));
		try {
			ItemVersionUtils.redactItemVersions(itemVersionUris);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Passes null as the arguments, so nothing about the import result is recorded in the monitor.
	 */
	@Override
	public void createImportResult(HttpClient client, ImportResultResource importResult) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "createImportResult", null);
		try {
			ImportResultUtils.createImportResult(importResult);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * Takes no input beyond the client and returns the list from ImportResultUtils as is.
	 */
	@Override
	public List<ImportResultResource> getImportResults(HttpClient client) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getImportResults", null);
		try {
			return ImportResultUtils.getImportResults();
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}							
	}

	/**
	 * Recorded under deleteImportResult. The whole collection goes to the helper in a single call,
	 * and nothing about it is recorded.
	 */
	@Override
	public void deleteImportResults(HttpClient client, Collection<ImportResultResource> importResults) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "deleteImportResult", null);
		try {
			ImportResultUtils.deleteImportResults(importResults);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Records both part contexts, the depth and the concept URIs. They are passed with the cache
	 * to ConfigurationVersionUtils in the same order, first context before second.
	 */
	@Override
	public PdTreeNodeComparison getTreeComparison(HttpClient client, OptionalPartContext partContext1, 
			OptionalPartContext partContext2, int includeDepth, Collection<Uri> includeConceptUris,
			ResourceCache resourceCache) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getTreeComparison", new ApiArguments(
				"partContext1", partContext1, "partContext2", partContext2, 
				"includeDepth", includeDepth, "includeConceptUris", includeConceptUris));
		try {
			return ConfigurationVersionUtils.getTreeComparison(partContext1, partContext2, includeDepth, includeConceptUris, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Records the part context and source URI but not the dimension map or contents. The message
	 * uses the created version's getFrontsideUriForErrorReporting.
	 */
	@Override
	public ConfigurationVersionResource checkOutConfigurationVersion(HttpClient client,
			PartContext partContext, Uri fromConfigurationVersionUri,
			Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues, ConfigurationVersionResource contents)
					throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "checkOutConfigurationVersion", new ApiArguments(
				"partContext", partContext, "fromConfigurationVersionUri", fromConfigurationVersionUri));
		try {
			ConfigurationVersionResource rv = ConfigurationVersionUtils.checkOutConfigurationVersion(partContext,
					fromConfigurationVersionUri, dimensionsAndValues, contents);
			apiMonitor.setResultMessage("Created " + rv.getFrontsideUriForErrorReporting());
			return rv;			
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * Same form as checkOutConfigurationVersion, but starting from a baseline URI; here the
	 * dimension map is recorded as well.
	 */
	@Override
	public ConfigurationVersionResource checkOutBaselineForPatch(HttpClient client, PartContext partContext,
			Uri baselineUri, Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues,	
			ConfigurationVersionResource contents)
		throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "checkOutBaselineForPatch", new ApiArguments(
				"partContext", partContext, "baselineUri", baselineUri, "dimensionsAndValues", dimensionsAndValues));
		try {
			ConfigurationVersionResource rv = ConfigurationVersionUtils.checkOutBaselineForPatch(partContext,
					baselineUri, dimensionsAndValues, contents);
			apiMonitor.setResultMessage("Created " + rv.getFrontsideUriForErrorReporting());
			return rv;			
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}

	/**
	 * Calls getFrontsideUri() on the resource while building the arguments, so a null resource
	 * fails before the operation starts. The dimension map is recorded and forwarded.
	 */
	@Override
	public void updateConfigurationVersion(HttpClient client,
			ConfigurationVersionResource configurationVersion, Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "updateConfigurationVersion", new ApiArguments(
				"configurationVersion", configurationVersion.getFrontsideUri(), "dimensionsAndValues", dimensionsAndValues));
		try {
			ConfigurationVersionUtils.updateConfigurationVersion(configurationVersion, dimensionsAndValues);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Returns the helper's boolean unchanged, and sets no result message whichever value comes
	 * back.
	 */
	@Override
	public boolean refreshConfigurationVersionBindings(HttpClient client,
			Uri configurationVersionUri) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "refreshConfigurationVersionBindings", 
				new ApiArguments("configurationVersionUri", configurationVersionUri));
		try {
			return ConfigurationVersionUtils.refreshConfigurationVersionBindings(configurationVersionUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}

	/**
	 * Both the configuration version URI and the baseline name are recorded and forwarded.
	 */
	@Override
	public Uri createBaseline(HttpClient client, Uri configurationVersionUri, String baselineName)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "createBaseline", new ApiArguments(
				"configurationVersionUri", configurationVersionUri, "baselineName", baselineName));
		try {
			// The helper returns the full InternalConfigurationVersionResource, but only its
			// frontside URI is reported and returned, so callers receive just the URI.
			InternalConfigurationVersionResource baseline = ConfigurationVersionUtils.createBaseline(configurationVersionUri, baselineName);
			apiMonitor.setResultMessage("Created " + baseline.getFrontsideUri());
			return baseline.getFrontsideUri();			
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}

	/**
	 * branchDimensions is forwarded but not recorded.
	 */
	@Override
	public ItemVersionResource checkOutItemVersion(HttpClient client,
			PartContext partContext, Uri itemVersionUri,
			Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "checkOutItemVersion", new ApiArguments(
				"partContext", partContext, "itemVersionUri", itemVersionUri));
		try {
			// null goes in the third position and true in the fifth of
			// ItemVersionUtils.checkOutItemVersion; the other values come from this method's
			// parameters.
			ItemVersionResource rv = ItemVersionUtils.checkOutItemVersion(partContext, itemVersionUri, null, branchDimensions, true);
			apiMonitor.setResultMessage("Created " + rv.getFrontsideUri());
			return rv;			
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}

	/**
	 * Records the item version's frontside URI, which is read before the start call. It returns
	 * the resource the helper gives back rather than the argument.
	 */
	@Override
	public ItemVersionResource updateItemVersion(HttpClient client, PartContext partContext, ItemVersionResource itemVersion)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "updateItemVersion", new ApiArguments(
				"partContext", partContext, "itemVersion",itemVersion.getFrontsideUri()));
		try {
			return ItemVersionUtils.updateItemVersion(partContext, itemVersion);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}		
	}

	/**
	 * Returns the URI from ItemVersionUtils.checkInItemVersion and sets no result message. The
	 * part context and the version URI are both recorded.
	 */
	@Override
	public Uri checkInItemVersion(HttpClient client, PartContext partContext, Uri itemVersionUri)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "checkInItemVersion", new ApiArguments(
				"partContext", partContext, "itemVersionUri", itemVersionUri));
		try {
			return ItemVersionUtils.checkInItemVersion(partContext, itemVersionUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}				
	}

	/**
	 * Takes only a part context. The new configuration version comes back wrapped with parent
	 * information, and its error-reporting URI goes into the message.
	 */
	@Override
	public VersionedObjectWithParentInfo<ConfigurationVersionResource> createConfigurationVersionReplacingItemVersion(
			HttpClient client, PartContext partContext) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "createConfigurationVersionReplacingItemVersion", new ApiArguments(
				"partContext", partContext));
		try {
			VersionedObjectWithParentInfo<ConfigurationVersionResource> configVersionWithInfo = 
					ConfigurationVersionUtils.createConfigurationVersionReplacingItemVersion(partContext);
			apiMonitor.setResultMessage("Created " + configVersionWithInfo.getVersionedObject().getFrontsideUriForErrorReporting());
			return configVersionWithInfo;
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}

	/**
	 * Returns the helper's list of versioned resources with parent and binding information, and
	 * sets no result message however many entries the list holds.
	 */
	@Override
	public List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> replaceConfigurationVersionWithRoots(
			HttpClient client, PartContext partContext) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "replaceConfigurationVersionWithRoots", new ApiArguments(
				"partContext", partContext));
		try {
			return ItemVersionUtils.replaceConfigurationVersionWithRoots(partContext);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}								
	}

	/**
	 * Records and forwards the part context and version URI. The method is void, so success shows
	 * only as the absence of an exception.
	 */
	@Override
	public void useVersionInPart(HttpClient client, PartContext partContext, Uri versionUri)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "useVersionInPart", new ApiArguments(
				"partContext", partContext, "versionUri", versionUri));
		try {
			ConfigurationVersionUtils.useVersionInPart(partContext, versionUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}								
	}

	/**
	 * Branch form of useVersionInPart, forwarding a branch URI instead of a version URI.
	 */
	@Override
	public void useBranchInPart(HttpClient client, PartContext partContext, Uri branchUri)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "useBranchInPart", new ApiArguments(
				"partContext", partContext, "branchUri", branchUri));
		try {
			ConfigurationVersionUtils.useBranchInPart(partContext, branchUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}								
	}

	/**
	 * Routed to ItemUtils rather than ConfigurationVersionUtils. Only the branch URI is recorded,
	 * not the dimension values.
	 */
	@Override
	public void updateBranch(HttpClient client, Uri branchUri,
			Map<VvcDimensionResource, VvcEnumerationValueResource> vvcValues) throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "updateBranch", new ApiArguments(
				"branchUri", branchUri));
		try {
			ItemUtils.updateBranch(branchUri, vvcValues);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}
	}

	/**
	 * Takes only the part context, which is both recorded and forwarded.
	 */
	@Override
	public void unpinPart(HttpClient client, PartContext partContext)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "unpinPart", new ApiArguments(
				"partContext", partContext));
		try {
			ConfigurationVersionUtils.unpinPart(partContext);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}						
	}

	/**
	 * Records all four arguments and forwards them to ItemVersionUtils.addChildren in the same
	 * order: fromConfigurationVersionUri, versionUris, toConfigurationVersionUri,
	 * toItemVersionUri.
	 */
	@Override
	public List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addChildren(HttpClient client, 
			Uri fromConfigurationVersionUri, List<Uri> versionUris,
			Uri toConfigurationVersionUri, Uri toItemVersionUri)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "addChildren", new ApiArguments(
				"fromConfigurationVersionUri", fromConfigurationVersionUri, "versionUris", versionUris,
				"toConfigurationVersionUri", toConfigurationVersionUri, "toItemVersionUri", toItemVersionUri));
		try {
			return ItemVersionUtils.addChildren(
					fromConfigurationVersionUri, versionUris, toConfigurationVersionUri, toItemVersionUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Needs only the configuration version URI and the part URIs. Unlike addChildren and
	 * moveChildren, it returns nothing.
	 */
	@Override
	public void removeChildren(HttpClient client, Uri configurationVersionUri, Set<Uri> partUris)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "removeChildren", new ApiArguments(
				"configurationVersionUri", configurationVersionUri, "partUris", partUris));
		try {
			ItemVersionUtils.removeChildren(configurationVersionUri, partUris);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Takes a Set of part URIs where addChildren takes a List of version URIs, and returns the
	 * helper's list with parent and binding information.
	 */
	@Override
	public List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> moveChildren(HttpClient client, 
			Uri fromConfigurationVersionUri, Set<Uri> partUris,
			Uri toConfigurationVersionUri, Uri toParentItemVersionUri)
				throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "moveChildren", new ApiArguments(
				"fromConfigurationVersionUri", fromConfigurationVersionUri, "partUris", partUris,
				"toConfigurationVersionUri", toConfigurationVersionUri, "toParentItemVersionUri", toParentItemVersionUri));
		try {
			return ItemVersionUtils.moveChildren(fromConfigurationVersionUri, partUris, toConfigurationVersionUri, toParentItemVersionUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}																			
	}


	/**
	 * Passes null arguments and hands only the cache to ItemUtils. The URI set comes back
	 * unchanged.
	 */
	@Override
	public Set<Uri> getItemsWithLocalDimensions(HttpClient client, ResourceCache resourceCache)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getItemsWithLocalDimensions", null);
		try {
			return ItemUtils.getItemsWithLocalDimensions(resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Returns resources rather than URIs, mapping each dimension to its set of values, and takes
	 * no cache.
	 */
	@Override
	public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getLocalDimensionsAndValues(HttpClient client, Uri itemUri)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getLocalDimensionsAndValues",
				new ApiArguments("itemUri", itemUri));
		try {
			return ItemUtils.getLocalDimensionsAndValues(itemUri);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Queries the root URIs first and, only when the cache is non-null, passes each one through
	 * getTree. The set returned is the query result in either case, so a null cache only skips the
	 * fetching step.
	 */
	@Override
	public Set<Uri> getRootMutableConfigurationVersions(HttpClient client, ResourceCache resourceCache)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getRootMutableConfigurationVersions", null);
		try {
			// The query is given no cache and returns bare URIs.
			Set<Uri> rv = ConfigurationVersionUtils.queryRootMutableConfigurationVersions();
			if (resourceCache != null) {
				// fetch them all through cache
				for (Uri uri : rv) {
					// The returned tree is discarded; the call is made for its effect through
					// resourceCache. With three roots this makes three getTree calls. If the
					// second call throws, the first root has already been processed and the third
					// is never reached.
					ConfigurationVersionUtils.getTree(new OptionalPartContext(uri), 0,  Uri.EMPTY_SET, resourceCache);
				}
			}
			return rv; 
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

	/**
	 * Reads the info from the static UpgradeThread.getUpgradeInfo. Nothing is recorded as
	 * arguments, since null is passed.
	 */
	@Override
	public UpgradeInfo getUpgradeInfo(HttpClient client)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "getUpgradeInfo", null);
		try {
			return UpgradeThread.getUpgradeInfo();
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}							
	}

	/**
	 * The result maps each configuration version to a list of resource paths, as built by
	 * ItemVersionUtils with the given cache. Only the version URI is recorded.
	 */
	@Override
	public Map<ConfigurationVersionResource, List<ResourcePath>> finduseForVersionedResource(HttpClient client, 
			Uri versionUri, ResourceCache resourceCache) 
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperation(client, "finduseForVersionedResource",
				new ApiArguments("versionUri", versionUri));
		try {
			return ItemVersionUtils.finduseForVersionedResource(versionUri, resourceCache);
		} catch (ProductDefinitionException e) {
			e.log();
			apiMonitor.setThrowable(e);
			throw e;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();			
		}										
	}

}
