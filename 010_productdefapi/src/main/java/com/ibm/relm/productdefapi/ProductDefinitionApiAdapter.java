/*
 * Gives every ProductDefinitionApi method a body that throws UnsupportedOperationException, so a
 * subclass can override only the operations it needs and inherit failing methods for the rest. No
 * state is held and no method calls another, so overrides can be combined in any set and any
 * order. Because the exception is unchecked, a caller reaching an un-overridden method gets it
 * outside any catch of ProductDefinitionException. A partial implementation must therefore
 * override every method its callers actually invoke.
 */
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
 * Implementation of the ProductDefinitionApi interface whose methods all throw
 * UnsupportedOperationException. This allows you to extend this class and override just
 * the methods you need, rather than needing to implement all methods from the
 * ProductDefinitionApi interface just to get one operation's functionality.
 */
public class ProductDefinitionApiAdapter implements ProductDefinitionApi {

    /**
     * An override returns T through the caller's bounded type parameter. Returning another
     * AbstractResource subtype would show up as a ClassCastException at the call site, not here.
     */
    @Override
    public <T extends AbstractResource> T getResource(HttpClient client, Uri frontsideUri, Class<T> expectedResourceClass) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes a collection and a ResourceCache and returns void. Overriding getResource above does
     * not make this batch form work, since neither calls the other.
     */
    @Override
    public void getResources(HttpClient client, Collection<Uri> frontsideUris, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Overriding this alone leaves deleteConfigurationVersion throwing, because the two deletes
     * are independent methods.
     */
    @Override
    public void deleteItemVersion(HttpClient client, Uri itemVersionUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The argument is never read, so a null or unknown URI throws the same way.
     */
    @Override
    public void deleteConfigurationVersion(HttpClient client, Uri configurationVersionUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws rather than returning null, so callers cannot mistake an un-overridden method for an
     * absent tip version.
     */
    @Override
    public Uri getTipItemVersionUri(HttpClient client, Uri itemOrItemVersionUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Like every method here, it throws even for a null itemUri, since no argument is read.
     */
    @Override
    public Set<Uri> getAuditForAllVersions(HttpClient client, Uri itemUri, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Shares its return type with getAuditForAllVersions but takes a branch URI. Overriding one
     * leaves the other throwing.
     */
    @Override
    public Set<Uri> getAuditForBranch(HttpClient client, Uri branchUri, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike the two audit methods above, this returns void. Overriding it does not supply the
     * Set-returning variants.
     */
    @Override
    public void getAuditForItemVersion(HttpClient client, Uri itemVersionUri, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

	/**
	 * No argument checks happen here, so an empty addMemberUris set still throws.
	 */
	@Override
	public void addMembersToNamedCollection(HttpClient client, String collectionName, 
			Set<Uri> addMemberUris) throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void removeMembersFromNamedCollection(HttpClient client, String collectionName,
			Set<Uri> removeMemberUris) throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Throws instead of returning false, so an un-overridden existence check fails loudly rather
	 * than reporting the collection as missing.
	 */
	@Override
	public boolean namedCollectionExists(HttpClient client, String collectionName)
			throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The href string is not parsed, and the ResourceCache is left as passed.
	 */
	@Override
	public NamedCollectionResource getNamedCollection(HttpClient client, String href,
			ResourceCache resourceCache) throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}
	
    @Override
	public Set<String> getNamedCollectionNames(HttpClient client) 
			throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Deleting is separate from the add and remove methods above. Each named-collection operation
	 * must be overridden on its own.
	 */
	@Override
	public void deleteNamedCollection(HttpClient client, String name) 
			throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

	@Override
    public Map<ConfigurationVersionResource, List<ResourcePath>> finduseForVersionedResource(HttpClient client, Uri conceptVersionUri, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * maxResults is not read, so zero or negative values reach the same exception.
     */
    @Override
	public Set<Uri> queryItemVersions(HttpClient client,
			Map<?, ?> matchAttrs, int maxResults, ResourceCache cache)  
			throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Uri> queryItemVersionsForBranch(HttpClient client, 
			Uri branchUri, ResourceCache resourceCache) throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

    /**
     * Takes a ProgressListener, but notifyProgress is never called here, so listeners receive no
     * event before the exception.
     */
    @Override
    public ExportModelWithStatistics getExportModelForConfigurationVersion(HttpClient client, OptionalPartContext configVersionContext, ProgressListener progressListener)
            throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * The Jena importModel and importOptions are left untouched.
     */
    @Override
    public ImportStatistics importConfigurationVersionFromModel(HttpClient client, Model importModel, ImportOptions importOptions, ProgressListener progressListener) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Also declares IOException, so an override may throw it. This body throws neither checked
     * exception and does not touch zipFile, even with overwrite set.
     */
    @Override
    public void exportFullTreesToZipFile(HttpClient client, List<Uri> rootUris, boolean overwrite, String zipFile, ProgressListener progressListener) throws ProductDefinitionException, IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Callers must still handle the declared IOException even though this body cannot throw it.
     */
    @Override
    public ImportStatistics importFromZipFile(HttpClient client, String zipFile, ProgressListener progressListener) throws ProductDefinitionException, IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * dimensionValues may be empty or null without changing the outcome.
     */
    @Override
    public void updateCreateSharedDimension(HttpClient client, VvcDimensionResource dimension,
			Collection<VvcEnumerationValueResource> dimensionValues)
			throws ProductDefinitionException {
    	throw new UnsupportedOperationException();
	}

    @Override
    public Map<Uri, Set<Uri>> getSharedDimensionsAndValues(
    		HttpClient client, ResourceCache cache) throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

    @Override
    public void updateCreateProductLocalDimension(HttpClient client, Uri itemUri, VvcDimensionResource dimension,
			Collection<VvcEnumerationValueResource> dimensionValues)
			throws ProductDefinitionException {
    	throw new UnsupportedOperationException();
	}

    /**
     * One of two updateCreateSavedQuery overloads. Overriding this one leaves the projectReference
     * overload throwing, and neither delegates to the other.
     */
    @Override
    public void updateCreateSavedQuery(HttpClient client, SavedQueryResource savedQuery)
			throws ProductDefinitionException {
    	throw new UnsupportedOperationException();
	}

    /**
     * Java overload resolution picks this version whenever a Uri third argument is passed. It
     * therefore needs its own override.
     */
    @Override
    public void updateCreateSavedQuery(HttpClient client, SavedQueryResource savedQuery, Uri projectReference)
    		throws ProductDefinitionException {
    	throw new UnsupportedOperationException();
    }

    /**
     * Overloaded with the projectArea version below, so each must be overridden separately.
     */
    @Override
    public Set<SavedQueryResource> getSavedQueries(HttpClient client)
    		throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

    @Override
	public Set<SavedQueryResource> getSavedQueries(HttpClient client, Uri projectArea) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteSavedQuery(HttpClient client, SavedQueryResource savedQuery)
			throws ProductDefinitionException {
    	throw new UnsupportedOperationException();
	}

	@Override
	public void updateCreateEnumeration(HttpClient client, EnumerationResource enumeration)
			throws ProductDefinitionException {
    	throw new UnsupportedOperationException();
	}
	
	@Override
	public void deleteEnumeration(HttpClient client, EnumerationResource enumeration) 
			throws ProductDefinitionException {
    	throw new UnsupportedOperationException();
    }
	
	/**
	 * includeSystemDefined is ignored, so both true and false throw.
	 */
	@Override
	public Set<EnumerationResource> getEnumerations(HttpClient client, boolean includeSystemDefined) 
			throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

    @Override
    public Map<Uri, ExternalEnumeration> getExternalEnumerations(HttpClient client, boolean includeMembers) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateExternalEnumerationUris(HttpClient client, Collection<Uri> urisToAdd, Collection<Uri> urisToRemove) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * The parameter is named httpClient here but has the same HttpClient type as elsewhere.
     * Parameter names do not affect overriding.
     */
    @Override
    public ExternalEnumeration getExternalEnumeration(HttpClient httpClient, Uri externalEnumerationUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Uri, Set<Uri>> findUseOfDimensionByItemVersions(HttpClient httpClient, Uri dimensionUri, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * uriOrPdPropertyName is not inspected, so neither a URI nor a property name is resolved.
     */
    @Override
	public PropertyPredicate getPropertyPredicate(HttpClient client, String uriOrPdPropertyName) throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

	/**
	 * This is the reverse lookup of getPropertyPredicate. A subclass overriding only one direction
	 * still throws on the other.
	 */
	@Override
	public String getPropertyNameForPredicate(HttpClient client, Uri predicate) throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<PropertyPredicate, ?> getPropertiesForPredicates(HttpClient client, Map<Uri, ?> propertiesWithPredicates)
			throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

    /**
     * Separate from redactItemVersions below, so overriding one does not enable the other.
     */
    @Override
    public Set<Uri> determineIncompleteRedaction(HttpClient client, Collection<Uri> itemVersions) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }


    @Override
    public void redactItemVersions(HttpClient client, Collection<Uri> itemVersions) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * createImportResult, getImportResults and deleteImportResults are independent. To create,
     * read and delete a result, a subclass must override all three.
     */
    @Override
    public void createImportResult(HttpClient client, ImportResultResource importResult) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ImportResultResource> getImportResults(HttpClient client) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteImportResults(HttpClient client, Collection<ImportResultResource> importResults) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * maxItemsToInclude is not checked, so any value, including zero, throws.
     */
    @Override
    public PdTreeNode getTree(HttpClient client, OptionalPartContext partContext, int maxItemsToInclude, Collection<Uri> uris, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes two part contexts and does not call getTree. Overriding getTree does not make
     * comparison work.
     */
    @Override
    public PdTreeNodeComparison getTreeComparison(HttpClient client, OptionalPartContext partContext1, OptionalPartContext partContext2, int maxItemsToInclude, Collection<Uri> filterUris, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public VersionedObjectWithParentInfo<ConfigurationVersionResource> createConfigurationVersion(HttpClient client, Uri configCvUri, Uri itemCvUri, ConfigurationVersionResource cvr, Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimAndValueUris) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * The cloneUri and the branch dimension map are not read, so no checkout state is created
     * before the exception.
     */
    @Override
    public ConfigurationVersionResource checkOutConfigurationVersion(HttpClient client, PartContext partContext, Uri cloneUri, Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimAndValueUris, ConfigurationVersionResource cvCheckoutData) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationVersionResource checkOutBaselineForPatch(HttpClient client, PartContext partContext, Uri patchUri, Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimAndValueUris, ConfigurationVersionResource cvCheckoutData) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateConfigurationVersion(HttpClient client, ConfigurationVersionResource cvUpdateData, Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimAndValueUris) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws instead of returning false, so a caller cannot read the result as "nothing
     * refreshed".
     */
    @Override
    public boolean refreshConfigurationVersionBindings(HttpClient client, Uri fromCvUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri createBaseline(HttpClient client, Uri configVersionUri, String cvDisplayName) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Item-version counterpart of createConfigurationVersion, and independent of it.
     */
    @Override
    public VersionedObjectWithParentInfo<ItemVersionResource> createItemVersion(HttpClient client, Uri configCvUri, Uri itemCvUri, ItemVersionResource ivr, Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimAndValueUris) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ItemVersionResource checkOutItemVersion(HttpClient client, PartContext partContext, Uri fromIvUri, Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimAndValueUris) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ItemVersionResource updateItemVersion(HttpClient client, PartContext partContext, ItemVersionResource ivrWithUpdates) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Check-out, update and check-in of item versions are three separate methods. A subclass
     * supporting that sequence must override each one.
     */
    @Override
    public Uri checkInItemVersion(HttpClient client, PartContext partContext, Uri forVersionUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public VersionedObjectWithParentInfo<ConfigurationVersionResource> createConfigurationVersionReplacingItemVersion(HttpClient client, PartContext partContext) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * The generic list return type must be matched exactly by an override, including the
     * AbstractVersionedResource type argument.
     */
    @Override
    public List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> replaceConfigurationVersionWithRoots(HttpClient client, PartContext partContext) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void useVersionInPart(HttpClient client, PartContext partContext, Uri versionUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void useBranchInPart(HttpClient client, PartContext partContext, Uri branchUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * vvcValues is not read, so an empty or null map throws the same way.
     */
    @Override
    public void updateBranch(HttpClient client, Uri branchUri,
            Map<VvcDimensionResource, VvcEnumerationValueResource> vvcValues) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unpinPart(HttpClient client, PartContext partContext) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeChildren(HttpClient client, Uri fromCvUri, Set<Uri> removeUris) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * moveChildren and addChildren further down have similar parameters, but they are separate
     * methods. moveChildren takes a Set of URIs and addChildren takes a List.
     */
    @Override
    public List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> moveChildren(HttpClient client, Uri fromCvUri, Set<Uri> moveUris, Uri endCvUri, Uri removeFromItemUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Uri> getItemsWithLocalDimensions(HttpClient client, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getLocalDimensionsAndValues(HttpClient client, Uri productUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Uri> getRootMutableConfigurationVersions(HttpClient client, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> addChildren(HttpClient client, Uri fromCvUri, List<Uri> moveUris, Uri endCvUri, Uri addToItemUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Declares no checked exception, unlike most methods here. An override cannot throw
     * ProductDefinitionException from this method and must report failures with an unchecked
     * exception.
     */
    @Override
    public ItemVersionResource getItemVersionWithCachedDisplayOnlyProperties(HttpClient client, Uri itemVersionUri, ResourceCache resourceCache){
        throw new UnsupportedOperationException();
    }

    /**
     * The collection variant does declare ProductDefinitionException, so it and the single-URI
     * method above have different failure contracts.
     */
    @Override
    public void getItemVersionsWithCachedDisplayOnlyProperties(HttpClient client, Collection<Uri> itemVersionUriCollection, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public UpgradeInfo getUpgradeInfo(HttpClient client) throws ProductDefinitionException{
        throw new UnsupportedOperationException();
    }

	/**
	 * Takes a matchAttrs map like queryItemVersions, but with a ResourceScope instead of a result
	 * limit. It is a separate method.
	 */
	@Override
	public Set<Uri> queryVersionedResources(HttpClient client, Map<?, ?> matchAttrs, ResourceScope scope) throws ProductDefinitionException {
		throw new UnsupportedOperationException();
	}

    @Override
    public Set<Uri> allVersionsOfConceptResource(HttpClient client, Uri conceptResourceUri) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * No scores are produced, and index and allVersions are never read.
     */
    @Override
    public Map<Uri, Float> search(HttpClient client, ResourceScope scope, String index, boolean allVersions, ResourceCache cache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a List, whereas findUseOfDimensionByItemVersions returns a Map. The two are
     * independent.
     */
    @Override
    public List<Uri> findUseOfDimensionByConfigurationVersions(HttpClient client, Uri dimensionUri, ResourceCache resourceCache) throws ProductDefinitionException {
        throw new UnsupportedOperationException();
    }


}
