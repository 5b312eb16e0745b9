/*
 * Holds the endpoint URLs for the backend services and lazily builds, once each, the bulk
 * operations service, the user service and the product definition storage service from those URLs.
 * The URLs come either from a RELMConfig through the package-private constructor or from the
 * setters. They must be in place before the first call to the matching getter, because each built
 * service is kept and later URL changes do not reach it. The synchronized getters share one
 * monitor, so concurrent first calls still create a single instance of each service.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.repository.common.ILicenseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JfsServices {
	
	/**
	 * One key serves two purposes: it is the name checked to see whether storage caching is
	 * enabled, and it is the name given to the StorageCache.
	 */
	private static final String PD_STORAGE_CACHE_KEY = "productdef";
	
	private String storageServiceUrl = null;
	private String currentUserServiceUrl = null;
	private String bulkOperationsServiceUrl = null;
	private String queryServiceUrl = null;
	private String storageChangeServiceUrl = null;
	private String usersServiceUrl = null;

	/**
	 * Read on every call to getBulkOperationsService, but the storage service keeps whatever bulk
	 * service it received when it was first built.
	 */
	private boolean useBulkOperations = true;
	
	private IBulkOperationsService bulkOperationsService = null;

	private JfsUserService jfsUserService = null;
	private JfsRdfResourceService<AbstractPdRdfResource> pdStorageService = null;
	private String friendsServiceUrl = null;

	private String indexingServiceUrl = null;
	private ILicenseService licenseService = null;

	private String projectAreasServiceUrl = null;
	private String fullTextSearchServiceUrl = null;
	
	/**
	 * Created only inside getPdStorageService, and left null when caching is disabled for the key.
	 */
	private StorageCache pdStorageCache;
	
	
	public JfsServices() {
	}
	
	/**
	 * Copies each endpoint from the config; the whoami URL becomes the current-user URL and the
	 * base search URL becomes the full-text search URL.
	 */
	JfsServices(RELMConfig relmConfig) {
		this.storageServiceUrl = relmConfig.getStorageServiceUrl();
		this.currentUserServiceUrl = relmConfig.getWhoamiServiceUrl();
		this.bulkOperationsServiceUrl = relmConfig.getBulkServiceUrl();
		this.queryServiceUrl = relmConfig.getQueryServiceUrl();
		this.storageChangeServiceUrl = relmConfig.getChangesUrl();
		this.usersServiceUrl = relmConfig.getUserServiceURL();
		this.friendsServiceUrl = relmConfig.getFriendsUrl();
		this.indexingServiceUrl = relmConfig.getIndexingServiceUrl();
		this.projectAreasServiceUrl = relmConfig.getProjectAreasServiceUrl();
		this.fullTextSearchServiceUrl = relmConfig.getBaseSearchServiceUrl();
	}
	
	
	public void setStorageServiceUrl(String storageServiceUrl) {
		this.storageServiceUrl = storageServiceUrl;
	}
	
	public String getStorageServiceUrl() {
		return this.storageServiceUrl;
	}
	
	public void setCurrentUserServiceUrl(String currentUserServiceUrl) {
		this.currentUserServiceUrl = currentUserServiceUrl;
	}
	
	public String getCurrentUserServiceUrl() {
		return this.currentUserServiceUrl;
	}
	
	public void setBulkOperationsServiceUrl(String bulkOperationsServiceUrl) {
		this.bulkOperationsServiceUrl = bulkOperationsServiceUrl;
	}
	
	public String getBulkOperationsServiceUrl() {
		return this.bulkOperationsServiceUrl;
	}
	
	public void setQueryServiceUrl(String queryServiceUrl) {
		this.queryServiceUrl = queryServiceUrl;
	}
	
	public String getQueryServiceUrl() {
		return this.queryServiceUrl;
	}
	
	public void setStorageChangeServiceUrl(String storageChangeServiceUrl) {
		this.storageChangeServiceUrl = storageChangeServiceUrl;
	}
	
	public String getStorageChangeServiceUrl() {
		return this.storageChangeServiceUrl;
	}
	
	public void setUsersServiceUrl(String usersServiceUrl) {
		this.usersServiceUrl = usersServiceUrl;
	}
	
	public String getUsersServiceUrl() {
		return this.usersServiceUrl;
	}
	
	
	
	public void setUseBulkOperations(boolean useBulkOperations) {
		this.useBulkOperations = useBulkOperations;
	}
	
	public boolean useBulkOperations() {
		return this.useBulkOperations;
	}
	
	
	/**
	 * Returns null while bulk operations are switched off; otherwise the service is created on the
	 * first call with the bulk URL as it stands then, and reused afterwards.
	 */
	public synchronized IBulkOperationsService getBulkOperationsService() {
		if (!this.useBulkOperations) {
			return null;
		}
		if (this.bulkOperationsService == null) {
			this.bulkOperationsService = new JfsBulkOperationsService(this.bulkOperationsServiceUrl);
		}
		return this.bulkOperationsService;
	}
	
	public synchronized JfsUserService getJfsUserService() {
		if (this.jfsUserService == null) {
			// usersServiceUrl must be set before the first call; the user service is built without
			// a bulk operations service.
			this.jfsUserService = new JfsUserService(new Uri(this.usersServiceUrl), null);
		}
		return this.jfsUserService;
	}
	
	public synchronized JfsRdfResourceService<AbstractPdRdfResource> getPdStorageService() {
		if (this.pdStorageService == null) {
			
			// The cache has to exist before the storage service is constructed, because it is
			// passed into that constructor.
			if (ProductDefinitionProperties.isStorageCacheEnabled(PD_STORAGE_CACHE_KEY)) {
				this.pdStorageCache = new StorageCache(PD_STORAGE_CACHE_KEY);
			}
			
			// The bulk service passed here is null if bulk operations were off at this first call.
			this.pdStorageService = new JfsRdfResourceService<AbstractPdRdfResource>("PD storage", StorageManagementUtils.getProductDefinitionStorageArea(), new PdResourceFactory()
				, this.getBulkOperationsService(), this.pdStorageCache);
			this.pdStorageService.setIndexerDate(ProductDefinitionUtils.getJfsIndexerDate());
			ResourceServiceListenerHandler listenerHandler = this.pdStorageService.getListenerHandler();
			// Registering the cache as a listener lets it receive the events raised by the same
			// service it caches for.
			if (this.pdStorageCache != null) {
				listenerHandler.addResourceServiceListener(this.pdStorageCache);
			}
		}
		return this.pdStorageService;
	}

	public void setFriendsServiceUrl(String friendsServiceUrl) {
		this.friendsServiceUrl = friendsServiceUrl;
	}
	
	public String getFriendsServiceUrl() {
		return this.friendsServiceUrl;
	}

	public void setIndexingServiceUrl(String indexingServiceUrl) {
		this.indexingServiceUrl = indexingServiceUrl;
	}
	
	public String getIndexingServiceUrl() {
		return this.indexingServiceUrl;
	}
	
	
	/**
	 * Calling this forces creation of both services if they are not yet built, and returns a new
	 * list each time with the user service first.
	 */
	public Collection<IResourceService<? extends AbstractResource>> getServicesForMapping() {
		List<IResourceService<? extends AbstractResource>> resources = new ArrayList<IResourceService<? extends AbstractResource>>();
		resources.add(this.getJfsUserService());
		resources.add(this.getPdStorageService());
		return resources;
	}

	
	/**
	 * When none was set, the OSGi registry is asked on each call and the result is not stored, so
	 * a later setLicenseService still takes effect.
	 */
	public synchronized ILicenseService getLicenseService() throws ProductDefinitionException {
		if (this.licenseService == null) {
			return PdBundleActivator.getOsgiService(ILicenseService.class);
		}
		return this.licenseService;
	}


	public synchronized void setLicenseService(ILicenseService licenseService) {
		this.licenseService = licenseService;
	}
	
	public String getProjectAreasServiceUrl() {
		return this.projectAreasServiceUrl;
	}
	
	public String getFullTextSearchServiceUrl() {
		return this.fullTextSearchServiceUrl;
	}
	
	public void setFullTextSearchServiceUrl(String searchUrl) {
		this.fullTextSearchServiceUrl = searchUrl;
	}

}
