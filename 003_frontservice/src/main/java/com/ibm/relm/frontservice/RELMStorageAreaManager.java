/*
 * Keeps a class-wide registry of storage areas, keyed by "com.ibm.relm." plus a service name, and
 * makes sure each one exists on the storage service through a JFS client. Register calls add
 * entries, give public areas a mapping from storage area URI to front-side URL, and clear the
 * cached manager. initialize() runs only on a thread that called enableInitialize, and checks that
 * the system client can act as a user. It then does a HEAD for each area and POSTs a declaration
 * for any that are missing, or deletes and re-POSTs when recreating. The manager is cached only if
 * every area produced a note; the registry and the cached instance are guarded by the class lock.
 */
package com.ibm.relm.frontservice;

import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.relm.util.MessageHelper;
import com.ibm.team.jfs.app.resource.entity.StorageAreaEntity;
import com.ibm.team.jfs.app.util.config.StorageAreaMappings;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsDeleteRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsHeadRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.common.sparql.ISparqlQuery;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EntityUtils;

public class RELMStorageAreaManager {

	/**
	 * Each value is turned into the matching lowercase indexer string that is written into the
	 * declaration.
	 */
	public static enum Indexer {
		none, all, rdf, text
	}

	private static final String RELM_STORAGE_AREA_PREFIX = "com.ibm.relm."; //$NON-NLS-1$
	private static final RmpsLog LOG = RmpsLog.getLog(RELMStorageAreaManager.class);

	/**
	 * Immutable settings for one area; a null serviceName marks a private area, which gets no
	 * front-side URL and no mapping.
	 */
	private static final class StorageAreaInfo {
		final String frontsidePrefix;
		final Indexer indexer;
		final boolean keepHistory;
		final String readableName;
		final String serviceName;

		StorageAreaInfo(String readableName, String serviceName, String frontsidePrefix, boolean keepHistory, Indexer indexer) {
			this.indexer = indexer;
			this.keepHistory = keepHistory;
			this.readableName = readableName;
			this.serviceName = serviceName;
			this.frontsidePrefix = frontsidePrefix;
		}
	}

	/**
	 * When the same id is registered twice, the later call is ignored, so the first call's
	 * settings stay in force.
	 */
	private static final Map<String, StorageAreaInfo> RELM_STORAGE_AREAS = new HashMap<String, StorageAreaInfo>();

	/**
	 * Passes a null prefix, so the front-side URL becomes base + '/' + serviceName.
	 */
	public synchronized static void registerPublicStorageArea(String readableName, String serviceName, boolean keepHistory, Indexer indexer) {
		registerPublicStorageArea(readableName, null, serviceName, keepHistory, indexer);
	}

	public synchronized static void registerPublicStorageArea(String readableName, String frontsidePrefix, String serviceName, boolean keepHistory, Indexer indexer) {
		String storageAreaId = getStorageAreaId(serviceName);
		if (!RELM_STORAGE_AREAS.containsKey(storageAreaId)) {
			StorageAreaInfo info = new StorageAreaInfo(readableName, serviceName, frontsidePrefix, keepHistory, indexer);
			RELM_STORAGE_AREAS.put(storageAreaId, info);
			addMapping(storageAreaId, info);
			// Dropping the cached manager lets the next initialize() on an enabled thread run
			// again and create the new area.
			instance = null;
		}
	}

	/**
	 * Example: serviceName "tags" gives "com.ibm.relm.tags".
	 */
	public static String getStorageAreaId(String serviceName) {
		String storageAreaId = new StringBuilder(RELM_STORAGE_AREA_PREFIX).append(serviceName).toString();
		return storageAreaId;
	}

	/**
	 * Still keyed by serviceName, but the name is not stored, so no mapping is added and the
	 * declaration has no front-side URL.
	 */
	public synchronized static void registerPrivateStorageArea(String readableName, String serviceName, boolean keepHistory, Indexer indexer) {
		String storageAreaId = getStorageAreaId(serviceName);
		if (!RELM_STORAGE_AREAS.containsKey(storageAreaId)) {
			StorageAreaInfo info = new StorageAreaInfo(readableName, null, null, keepHistory, indexer);
			RELM_STORAGE_AREAS.put(storageAreaId, info);
			instance = null;
		}
	}

	/**
	 * Per-thread flag: only a thread that called enableInitialize can build the manager, and a
	 * successful build sets that thread's flag to false.
	 */
	private static final ThreadLocal<Boolean> can_initialize = new ThreadLocal<Boolean>();

	public synchronized static boolean canInitialize() {
		return Boolean.TRUE.equals(can_initialize.get());
	}

	public synchronized static void enableInitialize() {
		can_initialize.set(Boolean.TRUE);
	}

	/**
	 * Returns the cached manager, or null if none has been built and this thread is not enabled.
	 */
	public synchronized static RELMStorageAreaManager initialize() {
		if (instance == null && canInitialize()) {
			IBasicJfsClient jfsClient = JfsSystemBasicClient.create();
			try {
				// This probe call confirms the system client can act as a user; a 401 is turned
				// into a specific error explaining the pre-authorized user setup.
				jfsClient.getCurrentUserEntry();
			} catch (RmpsRuntimeException e) {
				if (e.getStatusCode() == 401) {
					if (LOG.isErrorEnabled()) {
						String messageStr = MessageHelper.formatForLog(Messages.getServerString("RELMStorageAreaManager.PreauthorizedUserError"), //$NON-NLS-1$
								Messages.getServerString("RELMStorageAreaManager.PreauthorizedUserError$explanation"), //$NON-NLS-1$
								Messages.getServerString("RELMStorageAreaManager.PreauthorizedUserError$useraction")); //$NON-NLS-1$
						LOG.error(messageStr);
					}
					throw new RmpsRuntimeException(401,"No pre-authorized user configured. Check installation guide to set up pre-authorized user for your oauth consumer"); //$NON-NLS-1$
				}
				throw e;
			}

			RELMStorageAreaManager manager = new RELMStorageAreaManager(jfsClient);
			String[] diagnostics = manager.createNonExistentStorageAreas();
			for (String note : diagnostics) {
				// A null slot means that area's creation threw, so the manager is discarded and a
				// later call from this still-enabled thread tries again.
				if (note == null) {
					manager = null;
					break;
				}
				if (LOG.isTraceEnabled()) {
					LOG.trace(note);
				}
			}
			if (manager != null) {
				instance = manager;
				can_initialize.set(false);
			}
		}

		return instance;
	}

	private RELMStorageAreaManager(IBasicJfsClient jfsClient) {
		this.jfsClient = jfsClient;
	}

	public String[] recreateStorageAreas() {
		return createStorageAreas(true);
	}

	private String[] createNonExistentStorageAreas() {
		return createStorageAreas(false);
	}

	private String[] createStorageAreas(boolean recreate) {
		int i = 0;
		Map<String, StorageAreaInfo> areas;
		// Copies the registry under the lock so the network calls below run outside it and are not
		// disturbed by concurrent registrations.
		synchronized (RELMStorageAreaManager.class) {
			areas = new HashMap<String, StorageAreaInfo>(RELM_STORAGE_AREAS);
		}
		// Slots fill in iteration order; a caught exception skips the increment, so the unfilled
		// null slots gather at the end of the array.
		String[] notes = new String[areas.size()];
		for (Map.Entry<String, StorageAreaInfo> entry : areas.entrySet()) {
			try {
				String storageAreaId = entry.getKey();
				StorageAreaInfo info = entry.getValue();
				notes[i++] = createStorageArea(storageAreaId, info, recreate);
				// Adds mappings for areas registered while RELMConfig.getInstance() was still
				// null; addMapping skips URIs that already have a mapping.
				addMapping(storageAreaId, info);
			} catch (JfsException e) {
				if (LOG.isErrorEnabled()) {
					LOG.error(e, null);
				}
			} catch (RmpsRuntimeException e) {
				// A 503 is logged at info level; every other status is logged as an error, and the
				// loop moves on to the next area.
				if (e.getStatusCode() == 503) {
					LOG.info("Failed to create storage area with HTTP status code: " + e.getStatusCode()); //$NON-NLS-1$
				} else if (LOG.isErrorEnabled()) {
					LOG.error(e, null);
				}
			}
		}
		return notes;
	}

	/**
	 * Skips private areas, a missing config and URIs that already have a mapping, so calling it
	 * again has no further effect.
	 */
	private static void addMapping(String storageAreaId, StorageAreaInfo info) {
		RELMConfig config = RELMConfig.getInstance();
		if (info.serviceName != null && config != null) {
			// Example: storage URL S, id "com.ibm.relm.tags" and prefix "x" map
			// S/com.ibm.relm.tags to F/x/tags, where F is the front-side URL.
			String storageAreaUri = config.getStorageServiceUrl() + '/' + storageAreaId;
			if (StorageAreaMappings.getResourceUri(storageAreaUri) == null) {
				String frontsideUri = config.getRelmFrontSideUrl();
				if (info.frontsidePrefix != null) {
					frontsideUri += '/' + info.frontsidePrefix;
				}
				frontsideUri += '/' + info.serviceName;
				StorageAreaMappings.addMapping(storageAreaUri, frontsideUri);
			}
		}
	}

	/**
	 * Runs a synchronous DESCRIBE query for the URI, limited to one result; createStorageArea
	 * calls it after a delete and before the new POST.
	 */
	private void waitForIndex(String uri) {
		ISparqlQuery query = jfsClient.getJfsSparqlService().createSparqlQuery(
				null,
				Collections.singletonList('<' + uri + '>'),
				null, null, 1, false, null);
		jfsClient.getJfsSparqlService().executeDescribeSparqlQuerySync(query);
	}

	/**
	 * Returns a readable note for the caller's trace log. A HEAD error other than 404/410 is
	 * thrown as JfsException, and client runtime errors pass through.
	 */
	private String createStorageArea(String storageAreaId, StorageAreaInfo info, boolean recreate) throws JfsException {
		RELMConfig config = RELMConfig.getInstance();
		String storageServiceUri = config.getStorageServiceUrl();
		String storageAreaUri = storageServiceUri + '/' + storageAreaId;

		String storageAreaETag = storageAreaExists(storageAreaUri);
		String responseString;
		// The area exists and no recreate was asked for, so nothing is sent.
		if (storageAreaETag != null && !recreate) {
			responseString = new StringBuilder("Storage area ").append(storageAreaId).append(" already exists.").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			LOG.debug(responseString);
			return responseString;
		}

		if (storageAreaETag != null) {
			// The delete carries the ETag from the HEAD.
			JfsDeleteRequest deleteStorageAreaRequest = new JfsDeleteRequest(storageAreaUri, storageAreaETag);
			JfsResponse deleteStorageAreaResponse = null;
			try {
				long time = 0;
				if (LOG.isTraceEnabled()) {
					time = System.currentTimeMillis();
					LOG.trace(new StringBuilder("Deleting ").append(storageAreaUri).toString()); //$NON-NLS-1$
				}
				deleteStorageAreaResponse = jfsClient.execute(deleteStorageAreaRequest);
				waitForIndex(storageAreaUri);
				if (LOG.isTraceEnabled()) {
					LOG.trace(new StringBuilder("Deleted ").append(storageAreaUri).append(" in ").append(System.currentTimeMillis() - time).append("ms").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} finally {
				// Runs even when execute throws, in which case a null response is passed.
				jfsClient.releaseResponse(deleteStorageAreaResponse);
			}
		}

		LOG.debug(new StringBuilder("Create a Storage Area [").append(storageAreaId).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		JfsPostRequest createStorageAreaRequest = new JfsPostRequest(storageServiceUri, storageAreaId, null);
		JfsResponse createStorageAreaResponse = null;
		try {
			String storageAreaDeclaration = createStorageAreaDeclaration(config, info);
			LOG.debug(new StringBuilder("Storage Area content: ").append(storageAreaDeclaration).toString()); //$NON-NLS-1$
			createStorageAreaRequest.setRequestBody(storageAreaDeclaration, "application/rdf+xml", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			createStorageAreaRequest.addHeader("Content-Type", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			createStorageAreaResponse = jfsClient.execute(createStorageAreaRequest);
			// A 200 reply is reported as "not created" and returns early; any other status that
			// raises no exception falls through to the success note.
			if (createStorageAreaResponse.getStatusCode() == 200) {
				responseString = new StringBuilder("Storage area was not created. HTTP status code is ").append(createStorageAreaResponse.getStatusCode()).toString(); //$NON-NLS-1$
				LOG.debug(responseString);
				return responseString;
			}
		} finally {
			jfsClient.releaseResponse(createStorageAreaResponse);
		}
		
		// A non-null ETag means the area was deleted above before this create.
		if (storageAreaETag != null) {
			responseString = new StringBuilder("Storage area ").append(storageAreaId).append(" existed and was recreated").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			responseString = new StringBuilder("Storage area ").append(storageAreaId).append(" has been created").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		LOG.debug(responseString);
		return responseString;
	}

	/**
	 * Checks whether the storage area at the given URI exists
	 * 
	 * @return null if the storage area doesn't exist (404 or 410), and Etag for it if it does
	 * @throws JfsException if any other error occurs
	 */
	private String storageAreaExists(String uriOfStorageArea) throws JfsException {
		JfsHeadRequest checkStorageArea = new JfsHeadRequest(uriOfStorageArea);
		JfsResponse storageAreaExistsResponse = null;
		try {
			storageAreaExistsResponse = jfsClient.execute(checkStorageArea);
			// An existing area whose response has no ETag gives null, which the caller treats as
			// "does not exist".
			return storageAreaExistsResponse.getETag();
		} catch (JfsException e) {
			switch (e.getStatusCode()) {
			case 404:
			case 410:
				return null;
			default:
				throw e;
			}
		} finally {
			jfsClient.releaseResponse(storageAreaExistsResponse);
		}
	}

	/**
	 * Builds the RDF/XML body: keepHistory true gives history mode "single", false gives "none".
	 * The front-side URL is built the same way as in addMapping.
	 */
	private static String createStorageAreaDeclaration(RELMConfig config, StorageAreaInfo info) {
		StorageAreaEntity entity = new StorageAreaEntity("UTF-8");
		entity.setLabel(info.readableName);
		entity.setIndexer(getIndexer(info.indexer));
		entity.setHistoryMode(info.keepHistory ? "single" : "none");
		if (info.serviceName != null) {
			String frontsideUri = config.getRelmFrontSideUrl();
			if (info.frontsidePrefix != null) {
				frontsideUri += '/' + info.frontsidePrefix;
			}
			frontsideUri += '/' + info.serviceName;
			entity.setFrontsideUrl(frontsideUri);
		}
		try {
			return EntityUtils.toString(entity);
		} catch (IOException e) {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Returns null when indexer is null.
	 */
	private static String getIndexer(Indexer indexer) {
		String i = null;
		if (indexer == Indexer.rdf)
			i = "rdf";
		else if (indexer == Indexer.all)
			i = "all";
		else if (indexer == Indexer.none)
			i = "none";
		else if (indexer == Indexer.text)
			i = "text";
		return i;
	}

	/**
	 * The system client created in initialize(); it is used for the HEAD, DELETE, POST and SPARQL
	 * calls.
	 */
	private final IBasicJfsClient jfsClient;
	/**
	 * The cached manager; it is read and written under the class lock by initialize() and the
	 * register methods.
	 */
	private static RELMStorageAreaManager instance;
}
