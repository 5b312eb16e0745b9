/*
 * Keeps a registry of storage areas and creates on the storage service any that do not exist yet.
 * The static block registers four public areas when the class loads. Each later registration
 * clears the cached manager, so the next initialize call checks every entry again. initialize does
 * nothing until enableInitialize has been called. It then builds one manager with a system JFS
 * client, sends a HEAD request per area and a POST for each missing one, and caches the manager
 * only if every area was found or created.
 */
package com.ibm.xtools.impactanalysis.common.frontservice;

import com.ibm.xtools.impactanalysis.hostintegration.HostServices;
import com.ibm.xtools.impactanalysis.hostintegration.IndexerKind;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsDeleteRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsHeadRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.common.sparql.ISparqlQuery;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.exceptions.JfsCommonException;
import com.ibm.xtools.rmpx.common.exceptions.RmpxRuntimeException;
import com.ibm.xtools.rmpx.common.log.RmpxLog;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RHStorageAreaManager {
	
	private static final RmpxLog LOG= RmpxLog.getLog(RHStorageAreaManager.class);
	
	/**
	 * Values are four-element arrays of label, front-service path (null for private areas),
	 * history mode "single" or "none", and indexer name; createStorageAreas reads them by these
	 * indexes. Being a HashMap, creation order is unspecified.
	 */
	private static final Map<String, String[]> RH_STORAGE_AREAS = new HashMap<String, String[]>();	
	private static final String RMPS_TEXT_INDEX_RESOURCE = "RmpsTextIndexRules"; //$NON-NLS-1$
	/**
	 * Index rules saved as RmpsTextIndexRules in the com.ibm.xtools.rmps.textIndex area, right
	 * after that area is created.
	 */
	private static final String INDEX_TEXT_QUICK_SEARCH = //
		"<idx:IndexSpecification xmlns:idx=\"http://jazz.net/xmlns/foundation/1.0/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" idx:namespace=\"http://jazz.net/xmlns/rmps/index/quicksearch/1.0/\" idx:onlyForType=\"application/rmps-text-index+xml\" idx:default=\"none\" rdf:about=\"\">" + //$NON-NLS-1$
		"  <idx:index> <idx:Text idx:match=\"/resource/quickSearch\" idx:weight=\"1.0\" /> </idx:index>" + //$NON-NLS-1$
		"  <idx:index> <idx:Text idx:match=\"/resource/context\" idx:weight=\"1.0\" /> </idx:index>" + //$NON-NLS-1$
		" </idx:IndexSpecification>"; //$NON-NLS-1$	

	static {
		// Static initializers run in text order, so the map above must stay declared before this
		// block or the calls here would find it null; HostServices must already be usable at class
		// load.
		registerPublicStorageArea("RH Impact Analysis", "impactanalysis", true, IndexerKind.rdf); //$NON-NLS-1$ //$NON-NLS-2$
		registerPublicStorageArea("RH Impact Artifact Results", "impactresult", true, IndexerKind.rdf); //$NON-NLS-1$ //$NON-NLS-2$
		registerPublicStorageArea("RH Impact Config", "impactconfig", true, IndexerKind.rdf); //$NON-NLS-1$ //$NON-NLS-2$
		registerPublicStorageArea("RH Impact Profile", "impactprofile", true, IndexerKind.rdf); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public static void registerPublicStorageArea(String label, String frontService, boolean keepHistory, IndexerKind indexer) {
		// Public areas are keyed by the id the host derives from the front-service path, while
		// private ones use the path itself.
		String storageArea = HostServices.getHostStorageAreaManager().getStorageAreaId(frontService);
		// A duplicate id keeps the first entry's values, but the host registration below still
		// runs on every call.
		if (!RH_STORAGE_AREAS.containsKey(storageArea)) {
			RH_STORAGE_AREAS.put(storageArea, new String[] {
				label,
				frontService,
				keepHistory ? "single" : "none",  //$NON-NLS-1$//$NON-NLS-2$
				indexer.toString()
			});
			// Dropping the cached manager makes the next initialize call run creation again, now
			// including this area.
			instance = null;
		}
		HostServices.getHostStorageAreaManager().registerPublicStorageArea(label, frontService, keepHistory, indexer);
	}
	
	public static void registerPrivateStorageArea(String label, String frontService, boolean keepHistory, IndexerKind indexer) {
		String storageArea = frontService;
		if (!RH_STORAGE_AREAS.containsKey(storageArea)) {
			// Private storage areas get no front side URL
			RH_STORAGE_AREAS.put(storageArea, new String[] {
					label,
					null,
					keepHistory ? "single" : "none",   //$NON-NLS-1$//$NON-NLS-2$
					indexer.toString()
				});
				instance = null;
		}
		HostServices.getHostStorageAreaManager().registerPrivateStorageArea(label, frontService, keepHistory, indexer);
	}
	
	/**
	 * Opening tag with the namespaces; createStorageAreaDeclaration appends the element lines
	 * between this and the closing tag.
	 */
	private static final String STORAGE_AREA_START = //$NON-NLS-1$
		"<StorageArea xmlns=\"http://jazz.net/xmlns/foundation/1.0/\"" + //$NON-NLS-1$
		"\r\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"" + //$NON-NLS-1$ 
		"\r\n\txmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"    " + //$NON-NLS-1$
		"\r\n\trdf:about=\"\" >"; //$NON-NLS-1$
	
	private static final String STORAGE_AREA_END = //$NON-NLS-1$
		"</StorageArea>"; //$NON-NLS-1$
		
	/**
	 * Used for every HEAD, DELETE, POST and SPARQL call this manager makes.
	 */
	private final IBasicJfsClient jfsClient;
	
	private static RHStorageAreaManager instance;
	
	/**
	 * Once set to true, nothing here sets it back to false.
	 */
	private volatile static boolean can_initialize = false;
	
	/** 
	 * Determines whether this manager has been registered to be initialized
	 * @return Whether this manager can be initialized
	 */
	public synchronized static boolean canInitialize(){
		return can_initialize;
	}
	
	/**
	 * Registers this manager to be initialized
	 * @return Whether this manager has successfully been registered to be initialized
	 */
	public synchronized static boolean enableInitialize(){
		can_initialize = true;
		return true;
	}

	
	public synchronized static RHStorageAreaManager initialize() {
		// Before enableInitialize, no client is created and no request is sent.
		if(!can_initialize){
			return null;
		} else{
			// A cached manager is returned without checking the areas again.
			if (instance == null) {
				IBasicJfsClient jfsClient = JfsSystemBasicClient.create();
				RHStorageAreaManager manager = new RHStorageAreaManager(jfsClient);
				
				String[] diagnostics = manager.createNonExistentStorageAreas();
				// Cached first, then cleared at the first null note, so one failed area leaves
				// nothing cached and the next call retries all areas. For example, with four areas
				// and a null third note, two notes are traced and null is returned.
				instance = manager;
				for (String diagnostic : diagnostics) {
					if (diagnostic == null) {
						instance = null;
						break;
					}
					if(LOG.isTraceEnabled()){
						LOG.trace(diagnostic);
					}

				}
			}
			return instance;
		}
	}
	
	
	private String[] createNonExistentStorageAreas() {
		// One note per registered area; a null note marks that area as failed.
		String[] notes = new String[RH_STORAGE_AREAS.size()];
		createStorageAreas(notes);
		
		return notes;
	}

	private void createStorageAreas(String[] notes) {
		int i=0;
		
		for (Map.Entry<String, String[]> entry : RH_STORAGE_AREAS.entrySet()) {
			try {
				// Indexes 0 to 3 follow the value layout of the map; recreate is false, so
				// existing areas are left untouched.
				notes[i] = recreateStorageArea(entry.getValue()[0], 
						entry.getValue()[1], 
						entry.getValue()[2], 
						entry.getValue()[3], 
						entry.getKey(), 
						false);
			} catch (JfsException e) {
				// Both caught types turn into a null note and the loop goes on to the next area;
				// other exceptions leave initialize.
				if(LOG.isDebugEnabled()){
					LOG.debug(e, null);
				}
				notes[i] = null;
			} catch (RmpxRuntimeException e) {
				if(LOG.isDebugEnabled()){
					LOG.debug(e, null);
				}
				notes[i] = null;
			}
			i++;
		}

	}
	
	private String recreateStorageArea(
			String label, 
			String frontService, 
			String keepHistory, 
			String indexer,
			String storageAreaName, 
			boolean recreate) throws JfsException {

		// The area URI is the service URL plus '/' plus the area id, so URL S and id A give S/A.
		String storageServiceUri = HostServices.getHostConfig().getStorageServiceUrl();

		// Check to see if this storage area already exists...
		String storageAreaUri = storageServiceUri + '/' + storageAreaName;
		String storageAreaETag = storageAreaExists(storageAreaUri);
		// Every caller here passes false, so an area that exists returns at once and the delete
		// path below is reached only when recreate is true.
		if (!recreate && storageAreaETag != null) {
			return "Storage area "+storageAreaName+" exists and not recreated"; //$NON-NLS-1$ //$NON-NLS-2$
			
		}
		
		// The delete is sent with the ETag from the HEAD response.
		if (storageAreaETag != null) {
			// Blow away existing storage area.
			JfsDeleteRequest deleteStorageAreaRequest = new JfsDeleteRequest(storageAreaUri, storageAreaETag);
			JfsResponse deleteStorageAreaResponse = null;
			try {
				long time=0;
				if(LOG.isTraceEnabled()){
					time=System.currentTimeMillis();
					LOG.trace("Deleting "+ storageAreaUri); //$NON-NLS-1$
				}
				
				deleteStorageAreaResponse = jfsClient.execute(deleteStorageAreaRequest);
				
				// Creation only starts after this blocking query returns.
				waitForIndex(storageAreaUri);
				if(LOG.isTraceEnabled()){
					LOG.trace("Deleted "+ storageAreaUri + " in "+(System.currentTimeMillis()-time)+ "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			finally {
				// Runs even when execute threw, in which case the response is still null.
				jfsClient.releaseResponse(deleteStorageAreaResponse);
			}
		}

		// Create new storage area
		JfsPostRequest createStorageAreaRequest = new JfsPostRequest(storageServiceUri, storageAreaName);
		// The front-side URL is only used for public areas; private ones get no frontsideURL
		// element.
		String storageAreaDeclaration = createStorageAreaDeclaration(HostServices.getHostConfig().getFrontSideUrl(), label, frontService, keepHistory, indexer);
		JfsResponse createStorageAreaResponse = null;
		try {
			createStorageAreaRequest.setRequestBody(storageAreaDeclaration, "application/xml", "UTF-8");  //$NON-NLS-1$//$NON-NLS-2$
			createStorageAreaRequest.addHeader("Content-Type",	"application/xml");	 //$NON-NLS-1$ //$NON-NLS-2$
			createStorageAreaResponse = jfsClient.execute(createStorageAreaRequest);
			// Any status other than 200 yields a null note, which counts as a failure; the finally
			// block still releases the response.
			if (createStorageAreaResponse.getStatusCode() != 200) {
				return null;
			}
		}
		finally {
			jfsClient.releaseResponse(createStorageAreaResponse);
		}
		
		// The text index rule is only set when the area just created is the text-index area.
		if("com.ibm.xtools.rmps.textIndex".equals(storageAreaName)){  //$NON-NLS-1$
			setRmpsTextIndexingRule(jfsClient);
		}
		
		// A non-null ETag means the area existed and was deleted above.
		if (storageAreaETag != null) {
			return "Storage area "+storageAreaName+" exists and is recreated"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			return "Storage area "+storageAreaName+" did not exist and has been created"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Blocks on a synchronous describe query for the given URI.
	 * 
	 * @param uri the URI of the storage area
	 */
	private void waitForIndex(String uri) {
		// Stall until the deletion is recognized
		ISparqlQuery query = jfsClient.getJfsSparqlService().createSparqlQuery(null, Collections
				.singletonList("<" + uri + ">"), null, null, 1, false, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The result is discarded; the call is made only to block.
		jfsClient.getJfsSparqlService().executeDescribeSparqlQuerySync(query);
		
	}

	/**
	 * @param uriOfStorageArea the URI of the storage area to check
	 * @return the ETag of the storage area, or null if it does not exist
	 */
	private String storageAreaExists(String uriOfStorageArea) throws JfsException {
		// A HEAD request is enough, since only the ETag is needed.
		JfsHeadRequest checkStorageArea = new JfsHeadRequest(uriOfStorageArea);
		JfsResponse storageAreaExistsResponse = null;
		try {
			
			storageAreaExistsResponse = jfsClient.execute(checkStorageArea);
			// A missing ETag header also yields null, so the area is treated as absent.
			return storageAreaExistsResponse.getETag();
		}
		catch (JfsException e) {
			// 404 and 410 mean the area is absent; any other status is rethrown and becomes a null
			// note in createStorageAreas.
			if (e.getStatusCode() != 404 && 
                e.getStatusCode() != 410) {
				throw e;
			}
			return null;
		}
		finally {
			jfsClient.releaseResponse(storageAreaExistsResponse);
		}
	}

    private String createStorageAreaDeclaration(String frontSideUrl,
			String label, String frontService, String keepHistory, String indexer ) {
		StringBuilder storageArea = new StringBuilder();
		
		// Elements follow in the order label, indexer, historyMode and, only for public areas,
		// frontsideURL.
		if (frontService != null) {
			storageArea.append(STORAGE_AREA_START);
			storageArea.append(getLabelString(label));
			storageArea.append(getIndexerString(indexer));
			storageArea.append(getKeepHistoryString(keepHistory));
			// Front-side URL F and path impactanalysis give F/impactanalysis.
			storageArea.append(getFrontsideURLString(frontSideUrl + '/' + frontService));
			storageArea.append(STORAGE_AREA_END);
		} else {
			storageArea.append(STORAGE_AREA_START);
			storageArea.append(getLabelString(label));
			storageArea.append(getIndexerString(indexer));
			storageArea.append(getKeepHistoryString(keepHistory));
			storageArea.append(STORAGE_AREA_END);
		}
		return storageArea.toString();
	}

	private void setRmpsTextIndexingRule(IBasicJfsClient jfsClient) {
		// The rule is saved only when resourceExists returns null. A failure is thrown as an
		// RmpsRuntimeException out of recreateStorageArea.
		if (jfsClient.getJfsResourceManager().resourceExists(null, RMPS_TEXT_INDEX_RESOURCE, "com.ibm.xtools.rmps.textIndex") == null) { //$NON-NLS-1$
			try {
				jfsClient.getJfsResourceManager().saveStringResource(
						RMPS_TEXT_INDEX_RESOURCE, 
						"com.ibm.xtools.rmps.textIndex",  //$NON-NLS-1$
						INDEX_TEXT_QUICK_SEARCH.getBytes("UTF-8"), //$NON-NLS-1$
						"application/net.jazz.foundation.indexer+xml", null); //$NON-NLS-1$
				
			} catch (JfsException e) {
				throw new RmpsRuntimeException((JfsCommonException) e);
			} catch (UnsupportedEncodingException e) {
				throw new RmpsRuntimeException(e);
			}
		}
	}


	/**
	 * Private, so a manager is only built by initialize.
	 */
	private RHStorageAreaManager(IBasicJfsClient jfsClient) {
		this.jfsClient = jfsClient;
	}

	
	/**
	 * Each helper wraps its value in one indented element ending in a newline.
	 */
	private String getLabelString(String label) {
		return "  <rdfs:label>"+label+"</rdfs:label>\n"; //$NON-NLS-1$//$NON-NLS-2$
	}
	
	private String getKeepHistoryString(String keepHistory) {
		return "  <historyMode>"+keepHistory+"</historyMode>\n"; //$NON-NLS-1$//$NON-NLS-2$
	}

	private String getIndexerString(String indexer) {
		return "  <indexer>"+indexer+"</indexer>\n"; //$NON-NLS-1$//$NON-NLS-2$
	}
	
	private String getFrontsideURLString(String frontsideURL) {
		return "  <frontsideURL>"+frontsideURL+"</frontsideURL>\n"; //$NON-NLS-1$//$NON-NLS-2$
	}
}
