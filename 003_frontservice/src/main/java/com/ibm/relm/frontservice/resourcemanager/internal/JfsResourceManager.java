/*
 * Reads, creates, updates and deletes stored resources over HTTP through the injected client. Work
 * is sent either as one request per resource or as a single multipart/http bulk POST, whose body
 * is assembled byte by byte from pre-encoded header fragments and a boundary chosen at random when
 * the class loads. Single saves first get the current ETag with a HEAD, then POST to the storage
 * area when there is none, or PUT to the resource URI with it. getStorageUri resolves each target:
 * for a baseline it finds the revision graph through SPARQL; otherwise it appends an encoded
 * transaction parameter from getTransactionUri, which finishTransaction later commits or rolls
 * back. Multi-resource string saves switch to bulk at four resources and may run on one
 * single-thread executor per thread token, where each submission first waits for the previous
 * future; waitUntilDone and cleanUpRemainingThreads end that chain.
 */
package com.ibm.relm.frontservice.resourcemanager.internal;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RmpsLog;
import com.ibm.relm.frontservice.resourcemanager.IJfsResourceManager;
import com.ibm.relm.frontservice.resourcemanager.ResourceInfo;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPartBody;
import com.ibm.team.jfs.app.http.entity.multipart.IResponsePartDescriptor;
import com.ibm.team.jfs.app.http.entity.multipart.MultiRequestEntity;
import com.ibm.team.jfs.app.http.entity.multipart.MultiResponseEntityParser;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsDeleteRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsHeadRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPutRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.common.resourcemanager.IInputStreamProcessor;
import com.ibm.xtools.rmps.frontservice.common.sparql.IJfsSparqlService;
import com.ibm.xtools.rmps.frontservice.common.sparql.IResultBinding;
import com.ibm.xtools.rmps.frontservice.common.sparql.ISparqlQuery;
import com.ibm.xtools.rmpx.common.exceptions.RmpxRuntimeException;
import com.ibm.xtools.rmpx.common.resourceid.RmpxId;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class JfsResourceManager implements IJfsResourceManager {

	/**
	 * Turns a zero-based part index into a Content-ID value by adding one and left-padding the
	 * digits with zeros to six places after "part-". Index 0 gives "part-000001" and index 41
	 * gives "part-000042". Longer numbers are neither padded nor cut, so index 999999 gives
	 * "part-1000000".
	 */
	private static String getPartId(int index) {
		StringBuilder partId = new StringBuilder("part-"); //$NON-NLS-1$
		String seqNo = String.valueOf(index + 1);
		for (int i = seqNo.length(); i < 6; i++) {
			partId.append('0');
		}
		partId.append(seqNo);
		return partId.toString();
	}

    /**
     * A 404 or 410 status counts as "resource absent". Callers use this to return null or false
     * instead of throwing, so every other status still surfaces as an error.
     */
    private static boolean isNotFound(JfsException e) {
        switch (e.getStatusCode()) {
            case 404:
            case 410:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds string forms of status codes because checkForErrors compares the three characters
     * after the status-line prefix as text, not as integers; repeated codes collapse into one set
     * entry.
     */
    private static Set<String> toStrings(int... values) {
        Set<String> codes = new HashSet<String>();
        for (int code : values) {
            codes.add(String.valueOf(code));
        }
        return codes;
    }

    static final RmpsLog LOG = RmpsLog.getLog(JfsResourceManager.class);
    /**
     * internalSaveStringResources sends fewer resources than this one request at a time, and this
     * many or more in a single bulk POST. For example, three resources give three separate saves,
     * while four give one bulk request of four parts.
     */
    private static final int MINIMUM_RESOURCES_FOR_BULK_SAVE = 4;

    /**
     * checkForErrors treats any response line starting with this prefix as the status line of an
     * embedded part, and reads the status code from the three characters that follow it.
     */
    private static final String STATUSCODE_PREFIX = "HTTP/1.1 "; //$NON-NLS-1$

    /**
     * Wraps the default thread factory only to prefix each thread's name, so the single-thread
     * executors created per thread token by saveInThread can be told apart in thread dumps.
     */
    private static final class ResourceManagerThreadFactory implements
            ThreadFactory {
        private final ThreadFactory delegate;

        public ResourceManagerThreadFactory() {
            this.delegate = Executors.defaultThreadFactory();
        }

        public Thread newThread(Runnable runnable) {
            Thread thread = delegate.newThread(runnable);
            thread.setName("RMPS Resource Manager-" + thread.getName()); //$NON-NLS-1$
            return thread;
        }

    }
    /**
     * Bulk deletes also accept 404 and 410, so deleting a resource that is already gone does not
     * fail the batch; bulk saves accept only 200 and 201.
     */
    private static final Set<String> ACCEPTED_FOR_DELETE = toStrings(200, 404, 410);
    static final Set<String> ACCEPTED_FOR_SAVE = toStrings(200, 201);

    /**
     * Each header or keyword string below is paired with a byte array holding its UTF-8 encoding.
     * The arrays are filled once by the static initializer further down, which is why they are not
     * final, and the bulk builders write them straight into the request body.
     */
    private static final String NAME = "Name: "; //$NON-NLS-1$
    private static byte[] NAME_BYTES;
    private static final String CONTENT_ID = "Content-ID: "; //$NON-NLS-1$
    private static byte[] CONTENT_ID_BYTES;
    private static final String CRLF = "\r\n"; //$NON-NLS-1$
    private static byte[] CRLF_BYTES;
    /**
     * The random boundary token shared by every bulk request this class builds; it is fixed when
     * the class loads.
     */
    private static final String BATCH_RANDOM;

    static {
        // setSeed on a SecureRandom adds the time to the generator's seed material rather than
        // replacing it. The boundary becomes "batch_" followed by a random long, which may carry a
        // minus sign.
        SecureRandom r = new SecureRandom();
        r.setSeed(System.currentTimeMillis());
        BATCH_RANDOM = "batch_" + String.valueOf(r.nextLong()); //$NON-NLS-1$
    }
    /**
     * BATCH is the delimiter line that opens each part ("--" plus the boundary), and BATCH_END is
     * the closing delimiter with the extra trailing "--". checkForErrors also uses BATCH to find
     * where a failing part's text ends.
     */
    private static final String BATCH = "--" + BATCH_RANDOM; //$NON-NLS-1$
    private static final String BATCH_END = "--" + BATCH_RANDOM + "--"; //$NON-NLS-1$ //$NON-NLS-2$
    private static byte[] BATCH_BYTES;
    private static byte[] BATCH_END_BYTES;
    private static final String CONTEXT_HEADER = "X-Jazz-Owning-Context: "; //$NON-NLS-1$
    private static byte[] CONTEXT_HEADER_BYTES;
    /**
     * The content type names the boundary without the leading "--", matching the multipart
     * convention that delimiter lines are "--" followed by the boundary; changing BATCH_RANDOM
     * changes both together.
     */
    static final String BULK_CONTENT_TYPE = "multipart/http;version=1.1;msgtype=request;boundary=" + BATCH_RANDOM; //$NON-NLS-1$
    private static final String SPACE = " "; //$NON-NLS-1$
    private static byte[] SPACE_BYTES;
    private static final String HTTP11 = "HTTP/1.1"; //$NON-NLS-1$
    private static byte[] HTTP11_BYTES;
    private static final String DELETE = "DELETE "; //$NON-NLS-1$
    private static byte[] DELETE_BYTES;
    private static final String POST = "POST "; //$NON-NLS-1$
    private static byte[] POST_BYTES;
    private static final String PUT = "PUT "; //$NON-NLS-1$
    private static byte[] PUT_BYTES;

    /**
     * Sent in every part of a bulk delete so that each DELETE applies to whatever version
     * currently exists.
     */
    private static final String IF_MATCH_STAR = "If-Match: *"; //$NON-NLS-1$
    private static byte[] IF_MATCH_STAR_BYTES;
    private static final String IF_MATCH = "If-Match: "; //$NON-NLS-1$
    private static byte[] IF_MATCH_BYTES;

    private static final String CONTENT_LENGTH = "Content-Length: "; //$NON-NLS-1$
    private static byte[] CONTENT_LENGTH_BYTES;
    private static final String CONTENT_TYPE = "Content-Type: "; //$NON-NLS-1$
    private static byte[] CONTENT_TYPE_BYTES;

    static {
        // UTF-8 is a charset every Java platform must support, so the catch below is not expected
        // to run; if it did, the RuntimeException would abort class initialization.
        try {
            CONTENT_ID_BYTES = CONTENT_ID.getBytes("UTF-8"); //$NON-NLS-1$
            CRLF_BYTES = CRLF.getBytes("UTF-8"); //$NON-NLS-1$
            NAME_BYTES = NAME.getBytes("UTF-8"); //$NON-NLS-1$
            BATCH_BYTES = BATCH.getBytes("UTF-8"); //$NON-NLS-1$
            BATCH_END_BYTES = BATCH_END.getBytes("UTF-8"); //$NON-NLS-1$
            CONTEXT_HEADER_BYTES = CONTEXT_HEADER.getBytes("UTF-8"); //$NON-NLS-1$
            SPACE_BYTES = SPACE.getBytes("UTF-8"); //$NON-NLS-1$
            HTTP11_BYTES = HTTP11.getBytes("UTF-8"); //$NON-NLS-1$
            DELETE_BYTES = DELETE.getBytes("UTF-8"); //$NON-NLS-1$
            POST_BYTES = POST.getBytes("UTF-8"); //$NON-NLS-1$
            PUT_BYTES = PUT.getBytes("UTF-8"); //$NON-NLS-1$
            IF_MATCH_STAR_BYTES = IF_MATCH_STAR.getBytes("UTF-8"); //$NON-NLS-1$
            IF_MATCH_BYTES = IF_MATCH.getBytes("UTF-8"); //$NON-NLS-1$
            CONTENT_LENGTH_BYTES = CONTENT_LENGTH.getBytes("UTF-8"); //$NON-NLS-1$
            CONTENT_TYPE_BYTES = CONTENT_TYPE.getBytes("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prefix map passed to the historical SPARQL query in getStorageUri so that the "dcterms:"
     * terms in its where clause resolve; the jfs prefix is declared alongside it.
     */
    @SuppressWarnings("nls")
    private static final Map<String, String> PREFIXES;
    static {
        PREFIXES = new HashMap<String, String>();
        PREFIXES.put("jfs", "http://jazz.net/xmlns/foundation/1.0/");
        PREFIXES.put("dcterms", "http://purl.org/dc/terms/");
    }

    /**
     * Upper bound on how many GETs BulkReadOperation packs into one bulk POST. It is an instance
     * field and not final, so it can differ per instance. For example, 2500 ids are read in chunks
     * of 1024, 1024 and 452.
     */
    int MAX_READ_CHUNK_SIZE = 1024;
    
    /**
     * Map of bulk save threads. Key = thread token. Value = Thread for bulk
     * save saves for that token.
     */
    private static final Map<String, ExecutorService> bulkSaveThreads = new HashMap<String, ExecutorService>();
    /**
     * Every request goes through this client, and each method hands the response back with
     * releaseResponse, usually in a finally block. getResourceResponse and
     * readStringResourceAsStream are the exceptions: they leave that release to their caller.
     */
    protected final IBasicJfsClient jfsClient;

    /**
     * Stores the last Future for every thread save. Every new write first waits for on previous Future to finish
     * to guarantee that resources are written in order
     */
    private final Map<String, Future<?>> currentSaves;

    /**
     * The executor map bulkSaveThreads is static and so shared by all instances, while
     * currentSaves, the ordering futures, belongs to this instance only.
     */
    public JfsResourceManager(IBasicJfsClient jfsClient) {
        this.jfsClient = jfsClient;
        this.currentSaves = new HashMap<String, Future<?>>();
    }

    /**
     * This forwards to
     * {@link #saveBinaryResource(Object, String, String, String, String)},
     * setting the transaction URI to <code>null</code>.
     */
    public void saveBinaryResource(Object object, String resourceId,
            String storageAreaName, String context) {
        saveBinaryResource(object, resourceId, storageAreaName, context, null);
    }

    /**
     * 
     * @see IJfsResourceManager#saveBinaryResource(Object, String, String,
     *      String, String)
     */
    public void saveBinaryResource(Object object, String resourceId,
            String storageAreaName, String context,
            String transactionUri) {
        // Passes no header map, and the ETag returned by the package-private overload is dropped,
        // because the public signature returns nothing.
        saveBinaryResource(object, resourceId, storageAreaName, context,
                transactionUri, null);
    }

    /**
     * Serializes the object with Java serialization, sends a HEAD to learn whether the resource
     * exists, then POSTs to the storage area when it is absent or PUTs the resource with the ETag
     * from the HEAD. It copies the write response's headers into headers when given and returns
     * the new ETag. A non-serializable object fails with an IOException, which is wrapped in
     * RmpxRuntimeException.
     */
    String saveBinaryResource(Object object, String resourceId,
            String storageAreaName, String context,
            String transactionUri, Map<String, String> headers) {

        // This is the storage-area URI; the transaction parameter is added to it only in the POST
        // branch, after resourceUri has been derived from it.
        String uri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName;
        JfsResponse writeResourceResponse = null;
        try {
            // Serialization happens before any network call, so an object that cannot be written
            // fails before the HEAD is sent.
            ByteArrayOutputStream boos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(boos);
            oos.writeObject(object);
            byte[] cacheObjectBytes = boos.toByteArray();

            // Check to see if the resource already exists
            String resourceUri = uri + '/' + resourceId;
            // The HEAD targets the resource inside the transaction, so a resource created earlier
            // in the same transaction counts as existing.
            resourceUri = appendTransactionUri(resourceUri, transactionUri);
            JfsHeadRequest resourceExistsRequest = new JfsHeadRequest(
                    resourceUri);
            resourceExistsRequest.setConvertURLsInRequest(true);
            resourceExistsRequest.setConvertURLsInResponse(true);
            JfsResponse resourceExistsResponse = null;
            String resourceETag;
            try {
                // A 404 or 410 on the HEAD leaves resourceETag null, which selects the create
                // branch below; any other failure aborts the save.
                resourceExistsResponse = jfsClient
                        .execute(resourceExistsRequest);
                resourceETag = resourceExistsResponse.getETag();
            } catch (JfsException e) {
                if (isNotFound(e)) {
                    resourceETag = null;
                } else {
                    throw new RmpxRuntimeException(e);
                }
            } finally {
                // The HEAD response is released before the write request is sent, whether the HEAD
                // succeeded or failed.
                jfsClient.releaseResponse(resourceExistsResponse);
            }

            /* If ETag is null, the cache entry does not yet exist */
            if (resourceETag == null) {
                uri = appendTransactionUri(uri, transactionUri);
                JfsPostRequest postRequest = new JfsPostRequest(uri, resourceId);
                postRequest.setConvertURLsInRequest(true);
                postRequest.setConvertURLsInResponse(true);
                postRequest.setRequestBody(cacheObjectBytes,
                        "application/x-com.ibm.xtools.rmps"); //$NON-NLS-1$
                if (context != null) {
                    postRequest.addHeader("X-Jazz-Owning-Context", context); //$NON-NLS-1$
                }
                writeResourceResponse = jfsClient.execute(postRequest);
            } else {
                // The update goes to the transaction-qualified resource URI and carries the ETag
                // the HEAD just returned.
                JfsPutRequest putRequest = new JfsPutRequest(resourceUri,
                        resourceETag);
                putRequest.setConvertURLsInRequest(true);
                putRequest.setConvertURLsInResponse(true);
                putRequest.setRequestBody(cacheObjectBytes,
                        "application/x-com.ibm.xtools.rmps"); //$NON-NLS-1$
                if (context != null) {
                    putRequest.addHeader("X-Jazz-Owning-Context", context); //$NON-NLS-1$
                }
                writeResourceResponse = jfsClient.execute(putRequest);
            }
            // Response headers are copied by name, so when the response has several headers with
            // the same name, the last one wins in the map.
            if (headers != null) {
                for (Header header : writeResourceResponse.getHeaders()) {
                    headers.put(header.getName(), header.getValue());
                }
            }
            return writeResourceResponse.getETag();
        } catch (IOException e) {
            throw new RmpxRuntimeException(e);
        } catch (JfsException e) {
            throw new RmpxRuntimeException(e);
        } finally {
            jfsClient.releaseResponse(writeResourceResponse);
        }
    }

    /**
     * Builds the full resource URI and passes null id and area, so getStorageUri falls through to
     * its last branch and returns that URI unchanged, without any transaction parameter.
     */
    public Object readBinaryResource(IInputStreamProcessor inputStreamProcessor,
            String resourceId, String storageAreaName, String contentType) {
        String uri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName + '/' + resourceId;
        return readBinaryResource(inputStreamProcessor, uri, null, null, contentType);
    }

    /**
     * @see IJfsResourceManager#readBinaryResource(IInputStreamProcessor, String, String, String, String)
     */
    public Object readBinaryResource(
            IInputStreamProcessor inputStreamProcessor, String resourceUri,
            String resourceId, String storageAreaName, String contentType) {
        // The cast picks the overload whose sixth parameter is a header map; a bare null would
        // match the transaction-URI overload as well and would not compile.
        return readBinaryResource(inputStreamProcessor, resourceUri, resourceId, storageAreaName, contentType, (Map<String, String>)null);
    }

    /**
     * @see IJfsResourceManager#readBinaryResource(IInputStreamProcessor, String, String, String, String, String)
     */
    public Object readBinaryResource(
            IInputStreamProcessor inputStreamProcessor, String resourceUri,
            String resourceId, String storageAreaName, String contentType, String transactionUri) {
        // Forwards with no header map, keeping the transaction URI in last place.
        return readBinaryResource(inputStreamProcessor, resourceUri, resourceId, storageAreaName, contentType, null, transactionUri);
    }

    /**
     * @see IJfsResourceManager#readBinaryResource(IInputStreamProcessor, String, String, String, String, Map)
     */
    public Object readBinaryResource(
            IInputStreamProcessor inputStreamProcessor, String resourceUri,
            String resourceId, String storageAreaName, String contentType, Map<String, String> headers) {
        return readBinaryResource(inputStreamProcessor, resourceUri, resourceId, storageAreaName, contentType, headers, null);
    }

    /**
     * @see IJfsResourceManager#readBinaryResource(IInputStreamProcessor, String, String, String, Map)
     */
    public Object readBinaryResource(
            IInputStreamProcessor inputStreamProcessor, String resourceUri,
            String resourceId, String storageAreaName, Map<String, String> headers) {
        // Variant with the header map before an omitted content type; it forwards with a null
        // content type, so the GET states no type preference.
        return readBinaryResource(inputStreamProcessor, resourceUri, resourceId, storageAreaName, null, headers);
    }

    /**
     * @see IJfsResourceManager#readBinaryResource(IInputStreamProcessor, String, String, String, Map, String)
     */
    public Object readBinaryResource(
            IInputStreamProcessor inputStreamProcessor, String resourceUri,
            String resourceId, String storageAreaName, Map<String, String> headers, String contentType) {
        // Same arguments as the overload above but in a different order; it only reorders them.
        return readBinaryResource(inputStreamProcessor, resourceUri, resourceId, storageAreaName, contentType, headers);
    }

    /**
     * @see IJfsResourceManager#readBinaryResource(IInputStreamProcessor, String, String, String, String, Map, String)
     */
    public Object readBinaryResource(
            IInputStreamProcessor inputStreamProcessor, String resourceUri,
            String resourceId, String storageAreaName, String contentType, Map<String, String> headers, String transactionUri) {
        // Forwards with no baseline, so getStorageUri never runs the historical SPARQL lookup for
        // this path.
        return readBinaryResource(inputStreamProcessor, resourceUri, resourceId, storageAreaName, contentType, headers, transactionUri, null);
    }

    /**
     * Resolves the storage URI, GETs it and hands the buffered body stream to the processor, whose
     * result is returned as is. Before returning it fills headers with the ETag and the response
     * headers. The method returns null when the baseline holds no revision of the resource or the
     * GET answers 404 or 410; a processor that itself returns null looks the same to callers.
     */
    Object readBinaryResource(
            IInputStreamProcessor inputStreamProcessor, String resourceUri,
            String resourceId, String storageAreaName, String contentType, Map<String, String> headers, String transactionUri, String baselineUri) {

        String storageUri = getStorageUri(jfsClient, resourceUri, resourceId, storageAreaName, transactionUri, baselineUri);
        // A null here means a baseline was given but getStorageUri found no single matching
        // revision graph, so no GET is sent.
        if(storageUri == null){
        	return null;
        }
        
        // A null contentType is passed straight to the request, so no specific representation is
        // asked for.
        JfsGetRequest getResourceRequest = new JfsGetRequest(
                storageUri, contentType);
        getResourceRequest.setConvertURLsInRequest(true);
        getResourceRequest.setConvertURLsInResponse(true);
        JfsResponse getResourceResponse = null;
        try {
            // Any JfsException from execute is mapped below: 404 or 410 gives null, and every
            // other failure becomes an RmpxRuntimeException.
            getResourceResponse = jfsClient.execute(getResourceRequest);
            // Read the body as a stream and close it even if processing fails
            InputStream bis = null;
            Object result;
            try{
            	bis = new BufferedInputStream(getResourceResponse.getResponseBodyAsStream());
            	result = inputStreamProcessor.processInputStream(bis);
            }finally{
	            // The stream is closed before the headers are copied and before the response is
	            // released in the outer finally.
	            if(bis != null){
	            	bis.close();
	            }
            }
            if (headers != null) {
                // The ETag key is written first, so a response header named exactly "ETag" then
                // overwrites it with the raw header value.
                headers.put("ETag", getResourceResponse.getETag()); //$NON-NLS-1$
                for (Header header : getResourceResponse.getHeaders()) {
                    headers.put(header.getName(), header.getValue());
                }
            }
            return result;
        } catch (JfsException e) {
            // An IOException from the processor or from closing the stream is not caught by this
            // branch; it falls to the IOException handler and is wrapped.
            if (isNotFound(e)) {
                return null;
            }
            throw new RmpxRuntimeException(e);
        } catch (IOException io) {
        	throw new RmpxRuntimeException(io);
		} finally {
            jfsClient.releaseResponse(getResourceResponse);
        }
    }
    
	/**
	 * Reads many resources in bulk. Each id is paired by position with a stream processor, and
	 * when a content-type list is given, with a content type. The result maps each id to its
	 * parsed content, headers and ETag.
	 */
	@Override
	public Map<RmpxId, ResourceInfo> readBinaryResources(final List<RmpxId> storageIds, 
														 final List<IInputStreamProcessor> inputStreamProcessors,
														 final List<String> contentTypes,
														 final String transactionUri) {
		return readResources(storageIds, inputStreamProcessors, contentTypes, transactionUri);
	}

	@Override
	public Map<RmpxId, ResourceInfo> readStringResources(final List<RmpxId> storageIds, 
														 final List<String> contentTypes,
														 final String transactionUri) {
		// A null processor list tells BulkReadOperation to keep each body as raw bytes in
		// stringResourceContent instead of processing a stream.
		return readResources(storageIds, null, contentTypes, transactionUri);
	}
	
	/**
	 * Uses a new BulkReadOperation per call, so no request state is shared between calls. The bulk
	 * endpoint comes from the client's configuration.
	 */
	private Map<RmpxId, ResourceInfo> readResources(final List<RmpxId> storageIds, 
	List<IInputStreamProcessor> inputStreamProcessors, List<String> contentTypes, String transactionUri) {
		String baseBulkUri = jfsClient.getRmpsConfig().getBulkServiceUrl();
		BulkReadOperation bulkRead = new BulkReadOperation();
		return bulkRead.execute(storageIds, inputStreamProcessors, baseBulkUri, transactionUri, contentTypes);
	}


    /**
     * @see IJfsResourceManager#getStorageUri(String, String, String)
     */
    public String getStorageUri(String resourceUri, String resourceId, String storageAreaName) {
        // Public resolver without transaction or baseline, so the result is the area/id URI when
        // both are given and resourceUri otherwise.
        return getStorageUri(resourceUri, resourceId, storageAreaName, null);
    }

    private String getStorageUri(String resourceUri, String resourceId, String storageAreaName, String transactionUri) {
    	// Fixes the baseline to null, so only the area/id and pass-through branches of the static
    	// resolver can apply here.
    	return getStorageUri(jfsClient, resourceUri, resourceId, storageAreaName, transactionUri, null);
    }

    /**
     * @see IJfsResourceManager#getStorageUri(String, String, String)
     */
    public static String getStorageUri(IBasicJfsClient jfsClient, String resourceUriArg, String resourceId, String storageAreaName, String transactionUri, String baselineUri) {

    	String resourceUri = resourceUriArg;
    	if(baselineUri != null){
    		// ****** Handle historical resource URIs in sync read.

    		/*
    		Find the revision graph referenced by the baseline in which the resource has a modification date.
				If the resource has no such graph, there's no such resource in this revision.
    		 */

    		IJfsSparqlService sparqlService = jfsClient.getJfsSparqlService();
    		// Without an explicit URI, the resource URI matched in the revision graph is rebuilt
    		// from area and id, with no transaction parameter.
    		if(resourceUri == null){
    			resourceUri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/' +  storageAreaName + '/' + resourceId;
    		}    		

    		String whereClause = null;
    		// The pattern finds a graph ?g that the baseline references through dcterms:references
    		// and in which the resource has a dcterms:modified value. That graph's URI is then
    		// used as the storage URI to read.
    		whereClause = '<' + baselineUri + "> dcterms:references ?g . GRAPH ?g {<" + resourceUri + "> dcterms:modified ?m}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    		
    		// Only ?g is projected, and the prefix map lets the where clause use "dcterms:".
    		ISparqlQuery query = sparqlService.createSparqlQuery(PREFIXES, Collections.singletonList("?g"), whereClause, null, -1, false, null); //$NON-NLS-1$
    		Date noTimestamp = null;
    		// The timestamp is passed as an explicitly typed null Date.
    		List<Map<String, IResultBinding>> results = sparqlService.executeHistoricalSparqlQuery(query, noTimestamp);
    		// Exactly one result row is required; zero rows or several matching graphs both end in
    		// null after the trace log. The binding is looked up under "g", without the question
    		// mark.
    		if(results.size() == 1){
    			IResultBinding result = results.get(0).get("g"); //$NON-NLS-1$
    			if(result != null){
    				// ****** results should contain one entry with binding name "g" and the graph URI
    				return result.getValue();
    			}
    		}

    		if(LOG.isTraceEnabled()){
    			LOG.trace("Cannot find a revision of resource " + resourceUri + " in baseline " + baselineUri ); //$NON-NLS-1$ //$NON-NLS-2$
    		}
    		return null;
    	}else if(resourceId != null && storageAreaName != null ){

    		String storageUri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/' + storageAreaName + '/' + resourceId;
    		storageUri = appendTransactionUri(storageUri, transactionUri);

    		return storageUri;
    	}else{
    		// In this branch transactionUri is not applied, so a caller-supplied URI is used
    		// exactly as given.
    		return resourceUri;
    	}

    }

    /**
     * @see IJfsResourceManager#deleteResource(String)
     */
    public boolean deleteResource(String storageUri) {
        JfsResponse deleteResourceResponse = null;
        try {
            JfsDeleteRequest deleteResourceRequest = new JfsDeleteRequest(
                    storageUri);
            deleteResourceRequest.setConvertURLsInRequest(true);
            deleteResourceRequest.setConvertURLsInResponse(true);
            deleteResourceResponse = jfsClient.execute(deleteResourceRequest);
        } catch (JfsException e) {
            if (isNotFound(e)) {
                return false;
            }
            throw new RmpxRuntimeException(e);
        } finally {
            jfsClient.releaseResponse(deleteResourceResponse);
        }
        return true;
    }

    public boolean deleteResource(String resourceId, String storageAreaName) {
        // Deletes outside any transaction.
        return deleteResource(resourceId, storageAreaName, null);
    }

    public boolean deleteResource(String resourceId, String storageAreaName,
            String transactionUri) {

        // The URI is built from configuration, then gets the encoded transaction parameter, before
        // the plain DELETE overload runs.
        String uri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName + '/' + resourceId;
        uri = appendTransactionUri(uri, transactionUri);
        return deleteResource(uri);
    }

    /**
     * Sends a DELETE that carries the caller's ETag. Besides 404 and 410, a 412 also returns
     * false, so false means either the resource is gone or the ETag no longer matches.
     */
    public boolean deleteResource(String resourceId, String eTag,
            String storageAreaName, String transactionUri) {
        String uri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName + '/' + resourceId;
        uri = appendTransactionUri(uri, transactionUri);
        JfsDeleteRequest deleteResourceRequest = new JfsDeleteRequest(uri, eTag);
        deleteResourceRequest.setConvertURLsInRequest(true);
        deleteResourceRequest.setConvertURLsInResponse(true);
        JfsResponse deleteResourceResponse = null;
        try {
            deleteResourceResponse = jfsClient.execute(deleteResourceRequest);
        } catch (JfsException e) {
            switch (e.getStatusCode()) {
                case 404:
                case 410:
                case 412: {
                    return false;
                }
                default : {
                    throw new RmpxRuntimeException(e);
                }
            }
        } finally {
            jfsClient.releaseResponse(deleteResourceResponse);
        }
        return true;
    }

    /**
     * @see IJfsResourceManager
     */
    public void deleteResources(String[] resourceIds, String storageArea,
            String transactionUri) {
        // Waits for the index by default after the bulk delete succeeds.
        deleteResources(resourceIds, storageArea, transactionUri, true);
    }

    /**
     * @see IJfsResourceManager
     */
    public void deleteResources(String[] resourceIds, String storageArea,
            String transactionUri, boolean waitForIndex) {
        // A null or empty array sends no request at all.
        if ((resourceIds == null) || (resourceIds.length == 0)) {
            return;
        }
        long start = System.currentTimeMillis();

        // Delete the first one individually
        deleteResource(resourceIds[0], storageArea, transactionUri);

        // The bulk and storage URLs here come from the RELMConfig singleton, not from the client's
        // own configuration used elsewhere in the class.
        RELMConfig config = RELMConfig.getInstance();
        String baseBulkUri = config.getBulkServiceUrl();
        // Strips the last two path segments of the bulk URL to get a scheme-and-host prefix: a URL
        // of the form "<server>/ctx/bulk" gives "<server>". Each storage URI is then cut by that
        // prefix's length into a server-relative path, which relies on the storage URL beginning
        // with the same prefix.
        int indexOfLastSlash = baseBulkUri.lastIndexOf('/');
        String host = baseBulkUri.substring(0, indexOfLastSlash);
        indexOfLastSlash = host.lastIndexOf('/');
        host = host.substring(0, indexOfLastSlash);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Starts at 1 because index 0 was removed individually above, so the part Content-IDs
            // begin at "part-000002". With a single id the loop adds no parts, and a body holding
            // only the closing delimiter is still posted.
            for (int i = 1; i < resourceIds.length; i++) {

                String fullResourceUri = config.getStorageServiceUrl() + '/'
                        + storageArea + '/' + resourceIds[i];
                String shortenedUri = fullResourceUri.substring(host.length());
                shortenedUri = appendTransactionUri(shortenedUri,
                        transactionUri);

                // Each part is a CRLF, the delimiter line, a Content-ID header and a blank line,
                // followed by an embedded request "DELETE <path> HTTP/1.1" with an If-Match
                // header.
                baos.write(CRLF_BYTES);
                baos.write(BATCH_BYTES);
                baos.write(CRLF_BYTES);
                baos.write(CONTENT_ID_BYTES);
				String partID = getPartId(i);
				baos.write(partID.getBytes("UTF-8")); //$NON-NLS-1$
                baos.write(CRLF_BYTES);
                baos.write(CRLF_BYTES);

                baos.write(DELETE_BYTES);
                baos.write(shortenedUri.getBytes("UTF-8")); //$NON-NLS-1$
                baos.write(SPACE_BYTES);
                baos.write(HTTP11_BYTES);
                baos.write(CRLF_BYTES);
                baos.write(IF_MATCH_STAR_BYTES);
                baos.write(CRLF_BYTES);
            }
            // This adds the ending CRLF needed after the characters containing
            // the random boundary header in the batch request
            baos.write(CRLF_BYTES);
            baos.write(BATCH_END_BYTES);
            baos.write(CRLF_BYTES);
        } catch (IOException e) {
            throw new RmpxRuntimeException(e);
        }
        byte[] bytes = baos.toByteArray();
        JfsResponse response = null;
        try {
            // The bulk POST names no resource. The multipart content type is given both with the
            // body and as an explicit header, so the boundary reaches the server.
            JfsPostRequest bulkRequest = new JfsPostRequest(baseBulkUri, null);
            bulkRequest.setConvertURLsInRequest(true);
            bulkRequest.setConvertURLsInResponse(true);
            bulkRequest.setRequestBody(bytes, BULK_CONTENT_TYPE);
            bulkRequest.addHeader("Content-Type", BULK_CONTENT_TYPE); //$NON-NLS-1$
            
            response = jfsClient.execute(bulkRequest);
            // The details provider is evaluated only when checkForErrors builds an error message,
            // and lists the ids and the storage area.
            BulkOperationDetailsProvider detailsProvider = new BulkOperationDetailsProvider() {

                @Override
                String getInternalBulkDetails() {
                    return "Resources deletes:" + Arrays.toString(resourceIds) + "\r\n" + "Storage area:" + storageArea;
                }};

            // checkForErrors throws RmpxRuntimeException at the first embedded status outside the
            // accepted set; that exception is caught below.
            checkForErrors(response.getResponseBodyAsStream(), ACCEPTED_FOR_DELETE, detailsProvider);
            if (waitForIndex) {
                // The index wait runs only after the whole batch was accepted.
                waitForIndex(baseBulkUri);
            }
        } catch (IOException e) {
            throw new RmpxRuntimeException(e);
        } catch (JfsException e) {
            throw new RmpxRuntimeException(e);
        } catch (RmpxRuntimeException e) {
            try {
                try {
                    // Keep the failing request body in a temporary file for debugging
                    File file = File.createTempFile("bulkRequestCausing500", null); //$NON-NLS-1$
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                } catch (IOException e1) {
                    throw new RmpxRuntimeException(e1);
                }
                if (LOG.isErrorEnabled()) {
                    LOG.error("Bulk request failed. Full request body:\n" //$NON-NLS-1$
                            + new String(bytes, "UTF-8")); //$NON-NLS-1$
                }
            } catch (UnsupportedEncodingException e1) {
                throw new RmpxRuntimeException(e1);
            }
            // Rethrowing the caught exception keeps the original bulk error as the one callers
            // see.
            throw e;
        } finally {
            jfsClient.releaseResponse(response);
        }
        
        // The measured time includes the first, individual delete as well as the bulk request.
        if(LOG.isTraceEnabled()) {
            LOG.trace(resourceIds.length + " resources deleted in " //$NON-NLS-1$ 
                    + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ 
        }
    }

    /**
     * Runs a DESCRIBE query for the given URI with a limit of 1 through the synchronous call and
     * drops its result, so the call only blocks until the query service answers.
     */
    private void waitForIndex(String uri) {
        ISparqlQuery query = jfsClient.getJfsSparqlService().createSparqlQuery(null,
                Collections.singletonList('<' + uri + '>'), null, null, 1, false, null);
        jfsClient.getJfsSparqlService().executeDescribeSparqlQuerySync(query);
    }


    public String resourceExists(String resourceId, String storageAreaName) {
    	// The order of the arguments changes here: the id given first becomes the third argument,
    	// after a null front-side URL and the area.
    	return resourceExists(null, storageAreaName, resourceId);
    }

    /**
     * @see IJfsResourceManager#resourceExists(String, String)
     */
    public String resourceExists(String frontSideUrl, String storageAreaName,
            String resourceId) {
        return resourceExists(frontSideUrl, storageAreaName, resourceId, null);
    }

    /**
     * @see IJfsResourceManager#resourceExists(String, String, String, String)
     */
    public String resourceExists(String frontSideUrl, String storageAreaName,
            String resourceId, String transactionUri) {
    	return resourceExists(frontSideUrl, storageAreaName, resourceId, transactionUri, null);
    }

    /**
     * @see IJfsResourceManager#resourceExists(String, String, String, String, String)
     */
    public String resourceExists(String frontSideUrl, String storageAreaName,
            String resourceId, String transactionUri, String baselineUri) {
        // A non-null ETag means the resource exists. Null covers both "no revision in the
        // baseline" and a 404 or 410 on the HEAD.
        String storageUri = getStorageUri(jfsClient, frontSideUrl, resourceId, storageAreaName, transactionUri, baselineUri);
        if(storageUri == null){
        	return null;
        }

        return getETagOfResource(storageUri);
    }

    public String timeStampOfResource(String resourceId, String storageAreaName){
    	// Forwards with no resource URI, so the URI is built from area and id.
    	return timeStampOfResource(null, storageAreaName, resourceId);
    }
    
    /**
     * @see IJfsResourceManager#timeStampOfResource(String, String, String)
     */
    public String timeStampOfResource(String resourceUri,
            String storageAreaName, String resourceId) {
    	return timeStampOfResource(resourceUri, storageAreaName, resourceId, null);
    }

    String timeStampOfResource(String resourceUri,
            String storageAreaName, String resourceId, String baselineUri) {
    	// Forwards with no transaction.
    	return timeStampOfResource(resourceUri, storageAreaName, resourceId, null, baselineUri);
    }
    
    /**
     * @see IJfsResourceManager#timeStampOfResource(String, String, String)
     */
    public String timeStampOfResource(String resourceUri,
            String storageAreaName, String resourceId, String transactionUri, String baselineUri) {
        // Returns the raw Last-Modified header text from a HEAD, or null when the baseline has no
        // revision or the resource is missing.
        String storageUri = getStorageUri(jfsClient, resourceUri, resourceId, storageAreaName, transactionUri, baselineUri);
        if(storageUri == null){
        	return null;
        }

        return getTimeStampOfResource(storageUri);
    }
    
    /**
     * Resolves the URI without transaction or baseline and returns all HEAD response headers, or
     * null when the resource is missing.
     */
    public Map<String, String> headersOfResource(String resourceUri,
            String storageAreaName, String resourceId) {
    	String storageUri = getStorageUri(resourceUri, resourceId, storageAreaName);
    	if (storageUri == null) {
    		return null;
    	}
    	return getHeadersOfResource(storageUri);
    }

    public Map<String, String> headersOfResource(String resourceUri,
            String storageAreaName, String resourceId, String transactionUri) {
    	return headersOfResource(resourceUri, storageAreaName, resourceId, transactionUri, null);
    }

    public Map<String, String> headersOfResource(String resourceUri,
            String storageAreaName, String resourceId, String transactionUri, String baselineUri) {
    	// Same as the three-argument form, but the storage URI may carry a transaction parameter
    	// or come from a baseline lookup.
    	String storageUri = getStorageUri(jfsClient, resourceUri, resourceId, storageAreaName, transactionUri, baselineUri);
    	if (storageUri == null) {
    		return null;
    	}
    	return getHeadersOfResource(storageUri);
    }
    

    /**
     * Opens a transaction by POSTing an empty request to the changes URL; the Location header of
     * the response is the transaction URI. That value is what the other methods append as
     * "?change=" and what finishTransaction expects.
     */
    public String getTransactionUri() {
        String changesUri = jfsClient.getRmpsConfig().getChangesUrl();
        JfsResponse jfsResponse = null;
        try {
            JfsPostRequest postRequest = new JfsPostRequest(changesUri, null);
            postRequest.setConvertURLsInRequest(true);
            postRequest.setConvertURLsInResponse(true);
            jfsResponse = jfsClient.execute(postRequest);
            String transactionUri = jfsResponse.getResponseHeaderValue("Location"); //$NON-NLS-1$
            if (LOG.isTraceEnabled()) {
                LOG.trace("Opening transaction at " + transactionUri); //$NON-NLS-1$
            }
            return transactionUri;
        } catch (JfsException e) {
            throw new RmpxRuntimeException(e);
        } finally {
            jfsClient.releaseResponse(jfsResponse);
        }
    }

    /**
     * Ends a transaction by POSTing the plain-text word COMMIT or ROLLBACK to its URI. Any failure
     * is thrown as RmpxRuntimeException.
     */
    public void finishTransaction(String transactionUri, boolean commit) {
        JfsResponse jfsResponse = null;
        try {
            JfsPostRequest postRequest = new JfsPostRequest(transactionUri, null);
            postRequest.setConvertURLsInRequest(true);
            postRequest.setConvertURLsInResponse(true);
            postRequest.addHeader("Content-Type", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
            // The body string is set with null type and charset arguments; the content type comes
            // from the explicit header above.
            postRequest.setRequestBody((commit ? COMMIT : ROLLBACK), null, null);
            jfsResponse = jfsClient.execute(postRequest);
            if (LOG.isTraceEnabled()) {
                if (commit) {
                    LOG.trace("Committing transaction " + transactionUri); //$NON-NLS-1$
                } else {
                    LOG.trace("Rolling back transaction " + transactionUri); //$NON-NLS-1$
                }
            }
        } catch (JfsException e) {
            // The transaction status is fetched for diagnosis only when trace logging is on. If
            // that status request itself fails, its exception is thrown in place of the original
            // one.
            if (LOG.isTraceEnabled()) {
                JfsResponse getStatus = null;
                try {
                    JfsGetRequest getStatusRequest = new JfsGetRequest(transactionUri + "?status", null); //$NON-NLS-1$
                    getStatusRequest.setConvertURLsInRequest(true);
                    getStatusRequest.setConvertURLsInResponse(true);
                    getStatus = jfsClient.execute(getStatusRequest);
                    LOG.trace("Transaction failed: " + getStatus.dumpResponseToString()); //$NON-NLS-1$
                } catch (JfsException e1) {
                    throw new RmpxRuntimeException(e1);
                } finally {
                    jfsClient.releaseResponse(getStatus);
                }
            }
            throw new RmpxRuntimeException(e);
        } finally {
            jfsClient.releaseResponse(jfsResponse);
        }
    }

    /**
     * Literal request bodies that finishTransaction sends to commit or roll back.
     */
    private static final String COMMIT = "COMMIT";
    private static final String ROLLBACK = "ROLLBACK";

    /**
     * @see IJfsResourceManager#saveStringResource(String, String, String,
     *      byte[], String, String, String)
     */
    public String saveStringResource(String resourceId, String eTag,
            String storageAreaName, byte[] body,
            String contentType, String context, String transactionUri)
            throws RmpxRuntimeException, JfsException {

        // The caller's ETag decides the operation: null creates with a POST, and any other value,
        // "*" included, updates with a PUT carrying it.
        String baseUri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName;
        return internalSaveStringResource(resourceId, eTag, baseUri, body,
                contentType, context, transactionUri);
    }

    /**
     * @see IJfsResourceManager#saveStringResource(String, String, String,
     *      byte[], String, String)
     */
    public String saveStringResource(String resourceId, String eTag,
            String storageAreaName, byte[] body,
            String contentType, String context)
            throws RmpxRuntimeException, JfsException {
        // Same as the overload above, but outside any transaction.
        String baseUri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName;
        return internalSaveStringResource(resourceId, eTag, baseUri, body,
                contentType, context, null);
    }

    public String saveStringResource(String resourceId, String storageAreaName,
            byte[] body, String contentType, String context)
            throws RmpxRuntimeException, JfsException {
        // Forwards with no transaction, so the ETag lookup and the write both target the resource
        // outside any transaction.
        return saveStringResource(resourceId, storageAreaName, body, contentType, context, null);
    }

    public String saveStringResource(String resourceId, String storageAreaName,
            byte[] body, String contentType, String context, String transactionUri)
            throws RmpxRuntimeException, JfsException {
        String baseUri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName;
        // A HEAD fetches the current ETag first, so an existing resource is updated against its
        // current version and a missing one is created.
        String eTag = getETagOfResource(appendTransactionUri(baseUri + '/' + resourceId, transactionUri));
        return internalSaveStringResource(resourceId, eTag, baseUri, body,
                contentType, context, transactionUri);
    }

    /**
     * @see IJfsResourceManager#saveStringResources(List, String, List, List,
     *      List, List, String, boolean, String)
     */
    public void saveStringResources(List<String> resourceIds,
            String storageAreaName, List<byte[]> bodies,
            List<String> contentTypes, List<String> contexts,
            List<Boolean> createResources, String threadToken, boolean join,
            String transactionUri) throws RmpxRuntimeException, JfsException {
        // Returns before touching the other lists. Otherwise they must be parallel to resourceIds
        // and at least as long, because they are walked in lock step.
        if (resourceIds.isEmpty()) {
            // Nothing to save.
            return;
        }

        internalSaveStringResources(storageAreaName, resourceIds, createResources, bodies, contentTypes, contexts, null, threadToken, join, transactionUri);
    }

    /*
     * @see IJfsResourceManager#saveStringResources(List, String, List, List, List, List, List, String, boolean, String)
     */
    public void saveStringResources(List<String> resourceIds,
            String storageAreaName, List<byte[]> bodies,
            List<String> contentTypes, List<String> contexts,
            List<Boolean> createResources,
            List<Map<String, String>> headers, 
            String threadToken, boolean join, String transactionUri) throws RmpxRuntimeException, JfsException {
        if (resourceIds.isEmpty()) {
            // Nothing to save.
            return;
        }
        internalSaveStringResources(storageAreaName, resourceIds, createResources, bodies, contentTypes, contexts, headers, threadToken, join, transactionUri);
    }

    /**
     * @see IJfsResourceManager#saveStringResources(List, String, List,
     *      String, List, List)
     */
    public void saveStringResources(List<String> resourceIds,
            String storageAreaName, List<byte[]> bodies, String contentType,
            List<String> contexts, List<Boolean> createResources,
            String threadToken, boolean join, String transactionUri)
            throws RmpxRuntimeException, JfsException {

        // An empty id list returns before any copying is done.
        int resourceCount = resourceIds.size();
        if (resourceCount == 0) {
            return;
        }
        // Create contentTypes-list with same type for every element from
        // content-type.
        List<String> contentTypes = Collections.nCopies(resourceCount,
                contentType);
        internalSaveStringResources(storageAreaName, resourceIds, createResources,
                bodies, contentTypes, contexts, null, threadToken, join, transactionUri);
    }

	public String saveBinaryResource(String resourceId, String storageAreaName,
			byte[] body, String contentType, String context)
			throws RmpxRuntimeException, JfsException {
		// Forwards with no transaction.
		return saveBinaryResource(resourceId, storageAreaName, body, contentType, context, null);
	}
   
        public String saveBinaryResource(String resourceId, String storageAreaName,
		byte[] body, String contentType, String context, String transactionUri)
		throws RmpxRuntimeException, JfsException {
	    // Looks up the ETag, then wraps the array in a stream with its length. An empty array
	    // fails the length assertion in internalSaveBinaryResource when assertions are enabled.
	    String baseUri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
	            + storageAreaName;
	    String resourceUri = baseUri + '/' + resourceId;
	    resourceUri = appendTransactionUri(resourceUri, transactionUri);
	    String eTag = getETagOfResource(resourceUri);
	    return internalSaveBinaryResource(resourceId, eTag, baseUri,
                new ByteArrayInputStream(body), body.length, contentType, context, transactionUri);
	}

	public String saveBinaryResource(String resourceId, String storageAreaName,
		File file, String contentType, String context)
		throws RmpxRuntimeException, JfsException {
		// Forwards with no transaction.
		return saveBinaryResource(resourceId, storageAreaName, file, contentType, context, null);
	}
   
	public String saveBinaryResource(String resourceId, String storageAreaName,
		File file, String contentType, String context, String transactionUri)
		throws RmpxRuntimeException, JfsException {
		// Forwards with no header map.
		return saveBinaryResource(resourceId, storageAreaName, file, contentType, context, transactionUri, null);
	}
	
	/**
	 * Streams a file to the resource, POSTing to the area when the HEAD finds nothing and PUTting
	 * with the current ETag otherwise. A null content type becomes text/plain. It returns the new
	 * ETag, or null when the server answers 409 or 412.
	 */
	String saveBinaryResource(String resourceId, String storageAreaName,
			File file, String contentType, String context, String transactionUri, 
			Map<String, String> headers)
			throws RmpxRuntimeException, JfsException {
        String baseUri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName;
        String resourceUri = baseUri + '/' + resourceId;
        resourceUri = appendTransactionUri(resourceUri, transactionUri);
        String eTag = getETagOfResource(resourceUri);
        if (contentType == null) {
            contentType = "text/plain"; //$NON-NLS-1$
        }
        JfsResponse jfsResponse = null;
        try {
            JfsRequest request;
            if (eTag == null) {
				// Only the create branch adds the transaction to the area URI; the update branch
				// already has it on resourceUri.
				baseUri = appendTransactionUri(baseUri, transactionUri);
            	JfsPostRequest postRequest = new JfsPostRequest(baseUri, resourceId);
                postRequest.setConvertURLsInRequest(true);
                postRequest.setConvertURLsInResponse(true);
                postRequest.setRequestBody(file, contentType);
                request = postRequest;
            } else {
                JfsPutRequest putRequest = new JfsPutRequest(resourceUri, eTag);
                putRequest.setConvertURLsInRequest(true);
                putRequest.setConvertURLsInResponse(true);
                putRequest.setRequestBody(file, contentType);
                request = putRequest;
            }
            // Content-Type is also added as an explicit header, with the same value passed to
            // setRequestBody.
            request.addHeader("Content-Type", contentType); //$NON-NLS-1$
		    if (context != null) {
				request.addHeader("X-Jazz-Owning-Context", context); //$NON-NLS-1$
		    }
            jfsResponse = jfsClient.execute(request);
		    if (headers != null) {
				for (Header header : jfsResponse.getHeaders()) {
		    		headers.put(header.getName(), header.getValue());
		    	}
		    }
            return jfsResponse.getETag();
        } catch (JfsException e) {
            // A 409 or 412 is reported as null so callers can treat a conflict as "not saved";
            // every other status is rethrown as the original JfsException.
            int code = e.getStatusCode();
            if ((code == 412) || (code == 409)) {
                return null;
            }
            throw e;
        } finally {
            jfsClient.releaseResponse(jfsResponse);
        }
    }

    public String saveBinaryResource(String resourceId, String storageAreaName,
            InputStream content, int length, String contentType, String context)
            throws RmpxRuntimeException, JfsException {
        // Forwards with no transaction.
        return saveBinaryResource(resourceId, storageAreaName, content, length, contentType, context, null);
    }

    public String saveBinaryResource(String resourceId, String storageAreaName,
            InputStream content, int length, String contentType, String context, String transactionUri)
            throws RmpxRuntimeException, JfsException {
        // The transaction parameter is encoded inline here, giving the same result as
        // appendTransactionUri, and only the HEAD uses this URI; internalSaveBinaryResource adds
        // the transaction to its own target again.
        String baseUri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName;
        String resourceUri = baseUri + '/' + resourceId;
        if (transactionUri != null) {
            String encodedTransactionUri;
            try {
                encodedTransactionUri = URLEncoder.encode(transactionUri,
                        "UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                throw new RmpxRuntimeException(e);
            }
            resourceUri += TRANSACTION_PARAMETER + encodedTransactionUri;
        }
        String eTag = getETagOfResource(resourceUri);
        return internalSaveBinaryResource(resourceId, eTag, baseUri, content, length,
                contentType, context, transactionUri);
    }

    /**
     * The parameter starts with "?", so the URIs it is appended to are expected to carry no query
     * yet; appending it twice would give two change parameters.
     */
    private static final String TRANSACTION_PARAMETER = "?change="; //$NON-NLS-1$

    /**
     * @see IJfsResourceManager#readStringResource(String, String, String,
     *      String[])
     */
    public byte[] readStringResource(String resourceId, String storageAreaName,
            String contentType, String[] boxedETag) {

        // Builds the resource URI and passes null id and area, so it is read exactly as built,
        // outside any transaction.
        String uriOfResource = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName + '/' + resourceId;

        return readStringResource(uriOfResource, null, null, contentType, boxedETag);
    }
    
    /**
     * @see IJfsResourceManager#readStringResource(String, String, String,
     *      String[])
     */
    public byte[] readStringResource(String resourceUri, String resourceId,
            String storageAreaName, String contentType, String[] boxedETag) {
    	// The cast picks the transaction-URI overload, which would otherwise be ambiguous with the
    	// header-map one for a bare null.
    	return readStringResource(resourceUri, resourceId, storageAreaName, contentType, boxedETag, (String)null);
    }

    /**
     * @see IJfsResourceManager#readStringResource(String, String, String, String[], Map)
     */
    public byte[] readStringResource(String resourceUri, String resourceId,
            String storageAreaName, String contentType, String[] boxedETag,
            Map<String, String> headers) {
    	// Forwards with no transaction and no baseline.
    	return readStringResource(resourceUri, resourceId, storageAreaName, contentType, boxedETag, headers, null, null);
    }
    
    /**
     * Reads the requested resource within the given transaction. The ETag will be placed in
     * <code>boxedETag</code> if passed in.
     */
    public byte[] readStringResource(String resourceUri, String resourceId,
            String storageAreaName, String contentType, String[] boxedETag,
            String transactionUri) {
    	// Forwards with no header map and no baseline.
    	return readStringResource(resourceUri, resourceId, storageAreaName, contentType, boxedETag, null, transactionUri, null);
    }
    	
    public byte[] readStringResource(String resourceUri, String resourceId,
            String storageAreaName, String contentType, String[] boxedETag,
            Map<String, String> headers, String transactionUri, String baselineUri) {
    	
        // Returns null without any request when a baseline is given and no single revision graph
        // matches.
        String uriOfResource = getStorageUri(jfsClient, resourceUri, resourceId, storageAreaName, transactionUri, baselineUri);
        if(uriOfResource == null){
        	return null;
        }

        return readStringResource(uriOfResource, contentType, boxedETag, headers);
    }

    /**
     * @see IJfsResourceManager#readStringResource(String, String, String, String[])
     */
    public JfsResponse readStringResourceAsStream(String resourceUri, String resourceId,
            String storageAreaName, String contentType, String[] boxedETag) {
        // Resolves without transaction or baseline, then returns the live response. The caller
        // must release it through the client and read the body from it; null means not found.
        String uriOfResource = getStorageUri(jfsClient, resourceUri, resourceId, storageAreaName, null, null);
        if(uriOfResource == null){
        	return null;
        }
        JfsResponse resourceResponse = getResourceResponse(uriOfResource, contentType, boxedETag, null);
        return resourceResponse;
    }

    byte[] readStringResource(String storageUri, String contentType, String[] boxedETag){
    	// Package-private shortcut with no header map.
    	return readStringResource(storageUri, contentType, boxedETag, null);
    }

    /**
     * Reads the resource at the given storage URI. The ETag will be placed in
     * <code>boxedETag</code> and the response headers in <code>headers</code> if passed in.
     */
    public byte[] readStringResource(String storageUri, String contentType, String[] boxedETag, Map<String, String> headers){

        // The body is read fully into memory before the finally block releases the response, so
        // the returned array stays valid afterwards.
        JfsGetRequest getResourceRequest = new JfsGetRequest(storageUri, contentType);
        getResourceRequest.setConvertURLsInRequest(true);
        getResourceRequest.setConvertURLsInResponse(true);
        JfsResponse getResourceResponse = null;
        try {

            getResourceResponse = jfsClient.execute(getResourceRequest);

            // boxedETag acts as an out parameter; only element 0 is written, and only on success.
            if (boxedETag != null) {
                boxedETag[0] = getResourceResponse.getETag();
            }
            if (headers != null) {
                for (Header header : getResourceResponse.getHeaders()) {
                    headers.put(header.getName(), header.getValue());
                }
            }
            return getResourceResponse.getResponseBodyAsBytes();
        } catch (JfsException e) {
            // 404 and 410 give null, leaving boxedETag and headers untouched.
            if (isNotFound(e)) {
                return null;
            }
            throw new RmpxRuntimeException(e);
        } finally {
            jfsClient.releaseResponse(getResourceResponse);
        }
    }

    /**
     * Unlike readStringResource, this does not release the response. Ownership passes to the
     * caller, who must call releaseResponse after consuming the body. On a 404 or 410 it returns
     * null.
     */
    public JfsResponse getResourceResponse(String storageUri, String contentType, String[] boxedETag, Map<String, String> headers){

        JfsGetRequest getResourceRequest = new JfsGetRequest(storageUri, contentType);
        getResourceRequest.setConvertURLsInRequest(true);
        getResourceRequest.setConvertURLsInResponse(true);
        JfsResponse getResourceResponse = null;
        try {
            getResourceResponse = jfsClient.execute(getResourceRequest);
            if (boxedETag != null) {
                boxedETag[0] = getResourceResponse.getETag();
            }
            if (headers != null) {
                for (Header header : getResourceResponse.getHeaders()) {
                    headers.put(header.getName(), header.getValue());
                }
            }
        } catch (JfsException e) {
            if (isNotFound(e)) {
                return null;
            }
            throw new RmpxRuntimeException(e);
        }
        return getResourceResponse;
    }
    /**
     * @see IJfsResourceManager#readStringResource(String, String, String)
     */
    public byte[] readStringResource(String resourceId, String storageAreaName,
            String contentType) {
        // A throwaway one-element array makes the read ignore the ETag.
        return readStringResource(resourceId, storageAreaName, contentType,
                new String[1]);
    }

	/**
	 * @see IJfsResourceManager#readStringResource(String, String, String)
	 */
	public byte[] readStringResource(String resourceUri, String resourceId,
			String storageAreaName, String contentType) {
		// Same as above, reading from an explicit resource URI; the ETag is discarded.
		return readStringResource(resourceUri, resourceId, storageAreaName, contentType, new String[1]);
	}

    /**
     * Saves a batch of string resources, choosing by count between separate save operations and
     * one bulk request. Either way the work goes through saveInThread, so with a thread token it
     * may run asynchronously, in the order of submission.
     */
    private void internalSaveStringResources(final String storageAreaName,
            final List<String> resourceIds, final List<Boolean> createResources,
            final List<byte[]> bodies, final List<String> contentTypes, 
            final List<String> contexts,
            final List<Map<String, String>> inHeaders,
            final String threadToken, final boolean join, final String transactionUri)
            throws RmpxRuntimeException, JfsException {
        final String baseUri = jfsClient.getRmpsConfig().getStorageServiceUrl() + '/'
                + storageAreaName;

        if (resourceIds.size() < MINIMUM_RESOURCES_FOR_BULK_SAVE) {
            // save as individual resources
        	
            final Iterator<String> resourceIdIterator = resourceIds.iterator();
            // All iterators advance together. A list shorter than resourceIds throws
            // NoSuchElementException, and an extra element in a longer list is ignored. inHeaders
            // is optional.
            final Iterator<Boolean> createResourceIterator = createResources.iterator();
            final Iterator<byte[]> bodiesIterator = bodies.iterator();
            final Iterator<String> contextIterator = contexts.iterator();
            final Iterator<String> contentTypeIterator = contentTypes.iterator();
            final Iterator<Map<String, String>> inHeadersIterator = (inHeaders != null ? inHeaders.iterator() : null);

            while (resourceIdIterator.hasNext()) {
                final String resourceId = resourceIdIterator.next();
                final boolean createResource = createResourceIterator.next();
                byte[] body = bodiesIterator.next();
                String contentType = contentTypeIterator.next();
                final Map<String, String> inHeadersMap = (inHeadersIterator != null ? inHeadersIterator.next() : null);
                if (contentType == null) {
                    contentType = "text/plain"; //$NON-NLS-1$
                }
                final String context = contextIterator.next();

            	// With join true, each resource's save finishes before the next is submitted, and
            	// the token's executor is shut down and recreated for every resource.
            	Runnable saveOperation = new RegularSaveOperation(resourceId, createResource, baseUri, body, contentType, context, transactionUri, inHeadersMap);
            	saveInThread(threadToken, join, saveOperation);
            }
        } else {

            // At four or more resources, one multipart body is built in the calling thread and
            // only its submission is deferred.
            String baseBulkUri = jfsClient.getRmpsConfig().getBulkServiceUrl();

            // Same prefix derivation as in deleteResources: the last two path segments of the bulk
            // URL are removed, and the storage paths are cut by the prefix's length.
            int indexOfLastSlash = baseBulkUri.lastIndexOf('/');
            String host = baseBulkUri.substring(0, indexOfLastSlash);
            indexOfLastSlash = host.lastIndexOf('/');
            host = host.substring(0, indexOfLastSlash);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {

                // The hook runs before the iterators are created, so a subclass can replace
                // entries in bodies or contentTypes and the bulk body picks up the converted
                // values.
                convertContent(bodies, contentTypes);
                final Iterator<String> resourceIdIterator = resourceIds.iterator();
                final Iterator<Boolean> createResourcesIterator = createResources.iterator();
                final Iterator<byte[]> bodiesIterator = bodies.iterator();
                final Iterator<String> contextIterator = contexts.iterator();
                final Iterator<String> contentTypeIterator = contentTypes.iterator();
                final Iterator<Map<String, String>> inHeadersIterator = (inHeaders != null ? inHeaders.iterator() : null);
    		
                // Counts from zero, so the first save part is "part-000001".
                int i = 0;
                while (resourceIdIterator.hasNext()) {
                    final String resourceId = resourceIdIterator.next();
                    final boolean createResource = createResourcesIterator.next();
                    byte[] body = bodiesIterator.next();
                    final String contentType = contentTypeIterator.next();
                    final Map<String, String> inHeadersMap = (inHeadersIterator != null ? inHeadersIterator.next() : null);
                    final String contentType2 = (contentType == null ? "text/plain" : contentType); //$NON-NLS-1$
                    final String context = contextIterator.next();

                    baos.write(CRLF_BYTES);
                    baos.write(BATCH_BYTES);
                    baos.write(CRLF_BYTES);
                    baos.write(CONTENT_ID_BYTES);
                    String partID = getPartId(i);
                    baos.write(partID.getBytes("UTF-8")); //$NON-NLS-1$

                    baos.write(CRLF_BYTES);
                    baos.write(CRLF_BYTES);

                    // A create becomes a POST to the area path with a Name header holding the
                    // resource id. An update becomes a PUT to the resource path with "If-Match:
                    // *", so it overwrites whatever version exists.
                    if (createResource) {
                        // POST
                        String shortenedUri = baseUri.substring(host.length());
                        shortenedUri = appendTransactionUri(shortenedUri,
                                transactionUri);

                        baos.write(POST_BYTES);
                        baos.write(shortenedUri.getBytes("UTF-8")); //$NON-NLS-1$
                        baos.write(SPACE_BYTES);
                        baos.write(HTTP11_BYTES);
                        baos.write(CRLF_BYTES);
                        baos.write(NAME_BYTES);
                        baos.write(resourceId.getBytes("UTF-8")); //$NON-NLS-1$
                        baos.write(CRLF_BYTES);
                    } else {
                        // PUT
                        String fullResourceUri = baseUri + '/' + resourceId;
                        String shortenedUri = fullResourceUri.substring(host
                                .length());
                        shortenedUri = appendTransactionUri(shortenedUri,
                                transactionUri);

                        baos.write(PUT_BYTES);
                        baos.write(shortenedUri.getBytes("UTF-8")); //$NON-NLS-1$
                        baos.write(SPACE_BYTES);
                        baos.write(HTTP11_BYTES);
                        baos.write(CRLF_BYTES);
                        baos.write(IF_MATCH_BYTES);
                        baos.write("*".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
                        baos.write(CRLF_BYTES);
                    }
                    // Content-Length is the byte length of the body after conversion, which must
                    // match the bytes written after the blank line below.
                    baos.write(CONTENT_LENGTH_BYTES);
                    baos.write(String.valueOf(body.length).getBytes("UTF-8")); //$NON-NLS-1$
                    baos.write(CRLF_BYTES);
                    baos.write(CONTENT_TYPE_BYTES);
                    baos.write(contentType2.getBytes("UTF-8")); //$NON-NLS-1$
                    baos.write(CRLF_BYTES);
                    if (context != null){
                        baos.write(CONTEXT_HEADER_BYTES);
                        baos.write(context.getBytes("UTF-8")); //$NON-NLS-1$
                        baos.write(CRLF_BYTES);
                    }
                    // Extra headers are written as "Name:value" with no space after the colon.
                    // Content-Type and the owning-context header are skipped, since they were
                    // written above; the match on their names is case-sensitive.
                    if (inHeadersMap != null) {
                    	for (Map.Entry<String, String> entry : inHeadersMap.entrySet()) {
                        	if(!"Content-Type".equals(entry.getKey()) && !"X-Jazz-Owning-Context".equals(entry.getKey())){ //$NON-NLS-1$ //$NON-NLS-2$
	                    		String headerName = entry.getKey() + ':';
	                            baos.write(headerName.getBytes("UTF-8")); //$NON-NLS-1$
	                            baos.write(entry.getValue().getBytes("UTF-8")); //$NON-NLS-1$
	                            baos.write(CRLF_BYTES);
                        	}
                    	}
                    }
                    // The blank line ends the part's headers, and the raw body bytes follow. Each
                    // next part starts with a CRLF before its delimiter.
                    baos.write(CRLF_BYTES);
                    baos.write(body);
                    i++;
                }
                // Closes the multipart body with the end delimiter.
                baos.write(CRLF_BYTES);
                baos.write(BATCH_END_BYTES);
                baos.write(CRLF_BYTES);
            } catch (IOException e) {
                throw new RmpxRuntimeException(e);
            }
        	// The body is complete before submission, so an IOException while building it reaches
        	// the caller at once even when the save itself will run asynchronously.
        	Runnable saveOperation = new BulkSaveOperation(baos.toByteArray(), baseBulkUri, baseUri, resourceIds, createResources);
        	saveInThread(threadToken, join, saveOperation);
        }
    }

    /* can be overridden to convert content before encapsulation in the bulk request */
    protected void convertContent(List<byte[]> bodies, List<String> contentTypes) {
    	// do nothing by default
	}

	/**
     * Saves a single string resource.
     */
    private final class RegularSaveOperation implements Runnable {
		private final String resourceId;
		private final boolean createResource;
		private final String baseUri;
		private final String contentType;
		private final String context;
		private final byte[] body;
		private final String transactionUri;
		private final Map<String, String> inHeaders;

		/**
		 * Stores one resource's save arguments, taken from the loop in
		 * internalSaveStringResources, for later execution.
		 */
		public RegularSaveOperation(String resourceId, boolean createResource, String baseUri,
				byte[] body, String contentType, String context, String transactionUri, Map<String, String> inHeaders) {
			this.body = body;
			this.resourceId = resourceId;
			this.createResource = createResource;
			this.baseUri = baseUri;
			this.contentType = contentType;
			this.context = context;
			this.transactionUri = transactionUri;
			this.inHeaders = inHeaders;
		}

		/**
		 * Creates the resource, or overwrites it unconditionally if it already exists.
		 */
		public void run() {
		    try {
		        // A null ETag selects the POST branch of internalSaveStringResource, while "*"
		        // selects the unconditional PUT. Statuses 404, 410 and 412 come back as null and
		        // are ignored here. Other JfsExceptions are wrapped because run cannot throw
		        // checked exceptions; on an executor they resurface through the future.
		        String eTag = null;
        		if(! createResource){
        			eTag = "*"; //$NON-NLS-1$
        		}
				internalSaveStringResource(resourceId, eTag, baseUri, body, contentType,
						context, inHeaders, transactionUri, null);
			} catch (JfsException e) {
				throw new RmpxRuntimeException(e);
			}
		}
	}
    
	/**
	 * Reads many resources by packing GET requests into multipart bulk POSTs of at most
	 * MAX_READ_CHUNK_SIZE parts. It parses each multipart response and pairs the parts with ids by
	 * position.
	 */
	private final class BulkReadOperation {
		Map<RmpxId, ResourceInfo> execute(final List<RmpxId> ids, final List<IInputStreamProcessor> inputStreamProcessors, 
				final String baseBulkUri, final String transactionUri, final List<String> contentTypes) {
			// When processors are given, there must be one per id; on a size mismatch the method
			// returns null without sending anything.
			if (inputStreamProcessors != null && (inputStreamProcessors.size() != ids.size())) {
				return null;
			}
			Map<RmpxId, ResourceInfo> result = new HashMap<RmpxId, ResourceInfo>(ids.size());
			// Requests from all chunks go into one list indexed by global position, so startIndex
			// addresses both ids and requests.
			List<JfsGetRequest> requests = new ArrayList<JfsGetRequest>(ids.size());
			int index = 0;
			while (true) {
				// An empty id list returns an empty map without any request. Otherwise the loop
				// ends once index has reached the size.
				int chunkSize = Math.min(ids.size() - index, MAX_READ_CHUNK_SIZE);
				if (chunkSize == 0) {
					return result;
				}
				JfsPostRequest bulkRequest = new JfsPostRequest(baseBulkUri, null);
	            bulkRequest.setConvertURLsInRequest(true);
	            bulkRequest.setConvertURLsInResponse(true);
				// A new multipart entity per chunk is attached directly to the underlying
				// HttpPost, which replaces the byte-level body building used for saves.
				MultiRequestEntity bulkRequestEntity = new MultiRequestEntity(Charset.forName("UTF-8"), "batch"); //$NON-NLS-1$
				((HttpPost) bulkRequest.getRequest()).setEntity(bulkRequestEntity);
				int startIndex = index;
				for (int i = 0; i < chunkSize; i++) {
					RmpxId id = ids.get(index);
					JfsGetRequest request = null;
					// Ids are resolved without a baseline, so each GET targets the area/id URI
					// with the transaction parameter, or the id's own URI.
					String storageUri = getStorageUri(jfsClient, id.uri(), id.id(), id.storageArea(), transactionUri, null);
					request = new JfsGetRequest(storageUri, contentTypes == null ? "*/*" : contentTypes.get(index)); //$NON-NLS-1$
		            request.setConvertURLsInRequest(true);
		            request.setConvertURLsInResponse(true);
		            requests.add(request);
					// The underlying HTTP request of each GET becomes one part of the bulk entity.
					HttpRequestPartBody body = new HttpRequestPartBody(request.getRequest());
					bulkRequestEntity.addPart(new HttpRequestPart(body));
					index++;
				}
				JfsResponse bulkResponse = null;
				try {
					bulkResponse = jfsClient.execute(bulkRequest);
		            // Only multipart responses are parsed. Any other response adds nothing to the
		            // result for this chunk and raises no error.
		            if (MultiResponseEntityParser.isResponseMultipart(bulkResponse.getResponse())) {
		                // ****** A multipart response is OK
		                MultiResponseEntityParser parser = new MultiResponseEntityParser(bulkResponse.getResponse());
		                while (parser.hasNext()) {
							// Response parts are matched to ids purely by order, starting at the
							// chunk's first index.
							RmpxId id = ids.get(startIndex);
							InputStream bis = null;
							ResourceInfo info = new ResourceInfo();
							info.headers = new HashMap<String, String>();
		                	try{
		                		IResponsePartDescriptor responsePart = parser.next();
		                		HttpResponse response = responsePart.getResponse();
								// The factory hook pairs each embedded HTTP response with the GET
								// it answers, so subclasses can supply their own response type.
								JfsResponse jfsResponse = createResponse(requests.get(startIndex), response);
			                	if (inputStreamProcessors == null) {
			                		// *** string read...
			                		info.stringResourceContent = jfsResponse.getResponseBodyAsBytes();
			                    } else {
			                    	// *** binary read
			            			try{
			            	            // The buffered stream is closed after processing, even if
			            	            // the processor throws.
			            	            bis = new BufferedInputStream(jfsResponse.getResponseBodyAsStream());
			                    		info.binaryResourceContent = inputStreamProcessors.get(startIndex).processInputStream(bis);
			            			}finally{
			            	            if(bis != null){
			            	            	bis.close();
			            	            }
			            			}
			                    }
				                for (Header header : jfsResponse.getHeaders()) {
				                	info.headers.put(header.getName(), header.getValue());
				                }
				                // The ETag is read from the copied headers by the exact name
				                // "ETag".
				                info.eTag = info.headers.get("ETag"); //$NON-NLS-1$
				                // Results are keyed by id, so a repeated id in the input keeps
				                // only the later part's info.
				                result.put(id, info);
				                startIndex++;
							} catch (HttpException e) {
								throw new RmpxRuntimeException(e);
							}
						}
		            }
				} catch (JfsException e) {
					throw new RmpxRuntimeException(e);
				} catch (IOException e) {
					throw new RmpxRuntimeException(e);
				} finally {
		            // Each chunk's bulk response is released before the next chunk is built.
		            jfsClient.releaseResponse(bulkResponse);
		        }
			}
		}
	}
	
	/**
	 * Protected factory for wrapping embedded bulk responses; subclasses may override it.
	 */
	protected JfsResponse createResponse(JfsRequest jfsRequest, HttpResponse response) {
		return new JfsResponse(jfsRequest, response);
	}

	/**
     * Sends a prepared bulk save request.
     */
    private final class BulkSaveOperation implements Runnable {
        /**
         * The bulk body is built in full by the caller; baseUri, resourceIds and createResources
         * are kept only for the error details.
         */
        private final String baseBulkUri;
        private final byte[] bytes;
        final String baseUri;
		final List<String> resourceIds;
		final List<Boolean> createResources;

        public BulkSaveOperation(byte[] bytes, String baseBulkUri,
				String baseUri, List<String> resourceIds, List<Boolean> createResources) {
            this.bytes = bytes;
            this.baseBulkUri = baseBulkUri;
            this.baseUri = baseUri;
            this.resourceIds = resourceIds;
            this.createResources = createResources;
        }

        /**
         * Posts the bulk request and checks the response for errors.
         */
        public void run() {
            // Sends the prepared bulk body and requires every embedded status to be 200 or 201. On
            // failure the body is written to a temp file and logged, then the error is rethrown.
            JfsResponse response = null;
            try {
                JfsPostRequest bulkRequest = new JfsPostRequest(baseBulkUri, null);
                bulkRequest.setConvertURLsInRequest(true);
                bulkRequest.setConvertURLsInResponse(true);
                bulkRequest.setRequestBody(bytes, BULK_CONTENT_TYPE);
                
                bulkRequest.addHeader("Content-Type", BULK_CONTENT_TYPE); //$NON-NLS-1$
                // Besides the multipart content type, the request declares UTF-8 as its content
                // encoding.
                bulkRequest.addHeader("Content-Encoding", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
                
                response = jfsClient.execute(bulkRequest);
                // The details provider is evaluated only when a part is rejected, and lists the
                // base URI, the ids and the create/update flags.
                checkForErrors(response.getResponseBodyAsStream(), ACCEPTED_FOR_SAVE, new BulkOperationDetailsProvider() {

                    @Override
                    String getInternalBulkDetails() {
                        StringBuilder result = new StringBuilder();
                        result.append("Base URI:").append(baseUri).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        result.append("Resource IDs:").append(resourceIds).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        result.append("Resource Creates/Updates (true/false):").append(createResources).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        return result.toString();
                    }});
            } catch (IOException e) {
                throw new RmpxRuntimeException(e);
            } catch (JfsException e) {
                throw new RmpxRuntimeException(e);
            } catch (RmpxRuntimeException e) {
                try {
                    try {
                        // Keep the failing request body in a temporary file for debugging
                        File file = File.createTempFile("bulkRequestCausing400", null); //$NON-NLS-1$
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(bytes);
                        fos.flush();
                        fos.close();
                    } catch (IOException e1) {
                        throw new RmpxRuntimeException(e1);
                    }

                    if (LOG.isErrorEnabled()) {
                        LOG.error("Bulk request failed. Full request body:\n" //$NON-NLS-1$
                                + new String(bytes, "UTF-8")); //$NON-NLS-1$
                    }
                } catch (UnsupportedEncodingException e1) {
                    throw new RmpxRuntimeException(e1);
                }
                throw e;
            } finally {
                jfsClient.releaseResponse(response);
            }
        }
    }

    /**
     * Cleans up the remaining threads.
     */
    public static void cleanUpRemainingThreads() {
        // Clean up whatever is left.
        Iterator<Map.Entry<String, ExecutorService>> i = bulkSaveThreads.entrySet().iterator();
        // Each executor is stopped with shutdownNow, which interrupts a running save and drops
        // queued ones, and then removed from the shared static map. The per-instance currentSaves
        // map is left as it is.
        while(i.hasNext()) {
            Map.Entry<String, ExecutorService> entry = i.next();
            ExecutorService thread = entry.getValue();
            if(thread != null) {
                thread.shutdownNow();
            }
            i.remove();
        }
    }

    /**
     * Passed on to any operation that uses threads. Executes operations
     * sequentially, using the same thread, if threadToken is not <code>null</code>.
     * If threadToken is <code>null</code>, the operation runs directly in the
     * calling thread.
     * 
     * @param threadToken
     *            Threadtoken
     * @param join
     *            If <code>true</code>, the operation will be joined with the
     *            main-thread, i.e. wait until the operation is done and will
     *            so block MainThread.
     */
    private void saveInThread(String threadToken, boolean join,
            Runnable saveOperation) {
        // Without a token, the operation runs synchronously and its exceptions reach the caller
        // directly.
        if (threadToken == null) {
            saveOperation.run();
        } else {
            // One single-thread executor per token is created lazily, so the operations for a
            // token run one at a time, in submission order.
            ExecutorService executorService = bulkSaveThreads.get(threadToken);
            if (executorService == null) {
                executorService = Executors
                        .newSingleThreadExecutor(new ResourceManagerThreadFactory());
                bulkSaveThreads.put(threadToken, executorService);
            }
            // wait until previous save for same executor is done
            Future<?> currentSave = currentSaves.remove(threadToken);
            // Waiting on the previous future keeps saves for a token ordered. A failure of that
            // earlier save surfaces here, and then the new operation is not submitted.
            if (currentSave != null) {
                try {
                    currentSave.get();
                } catch (InterruptedException e) {
                    throw new RmpxRuntimeException(e);
                } catch (ExecutionException e) {
                    throw new RmpxRuntimeException(e.getCause());
                }

            }
            // The operation now runs on the token's thread.
            currentSave = executorService.submit(saveOperation);

            // With join, the caller waits for this operation, then the executor is shut down and
            // removed in the finally block, whatever the outcome; the next call with this token
            // creates a new one. Without join, the future is stored so that the next call or
            // waitUntilDone can wait for it.
            if (join) {
                try {
                    currentSave.get();
                } catch (InterruptedException e) {
                    throw new RmpxRuntimeException(e);
                } catch (ExecutionException e) {
                    throw new RmpxRuntimeException(e.getCause());
                } finally {
                    executorService.shutdownNow();
                    bulkSaveThreads.remove(threadToken);
                }
            } else {
                // push future in the map
                currentSaves.put(threadToken, currentSave);
            }
        }

    }

    /**
     * BufferedReader drops line terminators, so CRLF is appended again to keep line breaks in the
     * error text; null still marks the end of the stream.
     */
    private static String readLine(final BufferedReader br) throws IOException {
        String line = br.readLine();
        if (line != null) {
            line += CRLF;
        }
        return line;
    }

    /**
     * getBulkDetails turns any exception from the subclass into an empty string, so building the
     * error message cannot replace the bulk error being reported.
     */
    private static abstract class BulkOperationDetailsProvider {
        final String getBulkDetails() {
            try {
                return getInternalBulkDetails();
            } catch (Exception e) {
                return ""; //$NON-NLS-1$
            }
        }

        abstract String getInternalBulkDetails();
    }

    /**
     * Checks for batch errors in response stream.
     * 
     * @param responseStream
     * @param acceptedErrorCodes
     * @throws RmpxRuntimeException
     * @throws IOException
     */
    void checkForErrors(final InputStream responseStream,
            Set<String> acceptedErrorCodes, BulkOperationDetailsProvider bulkDetails)
                throws RmpxRuntimeException, IOException {
        // A null stream means there is nothing to check, and the method returns normally.
        if (responseStream != null) {
            final BufferedReader br = new BufferedReader(new InputStreamReader(
                    responseStream, "UTF-8")); //$NON-NLS-1$
            try {
                String line = readLine(br);
                while (line != null) {
                    // The status code is the three characters after "HTTP/1.1 ": "HTTP/1.1 201
                    // Created" gives "201", which saves accept, while "HTTP/1.1 404 Not Found"
                    // passes only for deletes. A matching line shorter than twelve characters
                    // throws StringIndexOutOfBoundsException, which the Throwable handler logs and
                    // wraps.
                    if (line.startsWith(STATUSCODE_PREFIX)) {
                        String code =
                                line.substring(STATUSCODE_PREFIX.length(),
                                        STATUSCODE_PREFIX.length() + 3);
                        if (!acceptedErrorCodes.contains(code)) {
                            // Report error...
                            StringBuilder errorMessage = new StringBuilder();
                            errorMessage.append(line);
                            // The text of the rejected part is gathered up to the next line
                            // starting with the request's delimiter, the end of the stream, or
                            // 25,000,000 characters, whichever comes first.
                            while ((line != null) && !line.startsWith(BATCH) && (errorMessage.length() < 25000000)) {
                                line = readLine(br);
                                errorMessage.append(line);
                            }

                            throw new RmpxRuntimeException(
                                    "Error during bulk write operation", //$NON-NLS-1$
                                    "Bulk Details:\r\n" + bulkDetails.getBulkDetails() + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                                    errorMessage.toString());
                        }
                    }
                    // Moves to the next line once a status line has been accepted or a line is not
                    // a status line.
                    line = readLine(br);
                }
            } catch (RmpxRuntimeException e) {
                // RmpxRuntimeException, raised above for a rejected part, leaves this method as is.
                // Any other failure while reading is logged with the client's last request, and
                // is then thrown wrapped in an RmpxRuntimeException.
                throw e;
            } catch (Throwable e) {
                if (LOG.isErrorEnabled()) {
                    // Failures other than a rejected part are logged together with the client's
                    // last request as text.
                    LOG.error(e, jfsClient.getRequestAsString());
                }
                throw new RmpxRuntimeException(e);
            } finally {
                // The response stream is closed on every path, including a rejected part.
                responseStream.close();
            }
        }
    }

    /**
     * Internal implementation of the resource saving.
     * 
     * @param resourceId
     * @param eTag
     * @param baseUri
     * @param body
     * @param contentType
     * @param context
     * @param transactionUri
     * @return ETag
     * @throws JfsException
     */
    String internalSaveStringResource(String resourceId, String eTag,
            String baseUri, byte[] body, String contentType, String context,
            String transactionUri) throws RmpxRuntimeException, JfsException {
    	// Forwards with no extra request headers and no response-header map.
    	return internalSaveStringResource(resourceId, eTag, baseUri, body, contentType, context, null,
                transactionUri, null);
    }

    /**
     * A null eTag creates the resource with a POST to the transaction-qualified area; any other
     * value updates it with a PUT to the transaction-qualified resource URI, carrying that eTag.
     * The body bytes are decoded as UTF-8 into a String and sent with UTF-8 as charset, so invalid
     * UTF-8 byte sequences become replacement characters.
     */
    String internalSaveStringResource(String resourceId, String eTag, String baseUri,
            byte[] body, String contentType, String context, Map<String, String> inHeaders,
            String transactionUri, Map<String, String> outHeaders) throws RmpxRuntimeException, JfsException {
        if (contentType == null) {
            contentType = "text/plain"; //$NON-NLS-1$
        }
        JfsResponse jfsResponse = null;
        try {
            JfsRequest request;
            if (eTag == null) {
				baseUri = appendTransactionUri(baseUri, transactionUri);
            	JfsPostRequest postRequest = new JfsPostRequest(baseUri, resourceId);
                postRequest.setConvertURLsInRequest(true);
                postRequest.setConvertURLsInResponse(true);
                postRequest.setRequestBody(new String(body, "UTF-8"), contentType, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
                request = postRequest;
            } else {
                String resourceUri = baseUri + '/' + resourceId;
                resourceUri = appendTransactionUri(resourceUri, transactionUri);
                JfsPutRequest putRequest = new JfsPutRequest(resourceUri, eTag);
                putRequest.setConvertURLsInRequest(true);
                putRequest.setConvertURLsInResponse(true);
                putRequest.setRequestBody(new String(body, "UTF-8"), contentType, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
                request = putRequest;
            }
            request.addHeader("Content-Type", contentType); //$NON-NLS-1$
		    if (context != null) {
		    	request.addHeader("X-Jazz-Owning-Context", context); //$NON-NLS-1$
		    }

		    // Caller headers are added after the fixed ones; Content-Type and the owning-context
		    // header are skipped by exact name.
		    if (inHeaders != null) {
		    	for (Map.Entry<String, String> entry : inHeaders.entrySet()) {
		    		// Don't write out headers that are written by the preceding code
		    		if(!"Content-Type".equals(entry.getKey()) && !"X-Jazz-Owning-Context".equals(entry.getKey())){ //$NON-NLS-1$ //$NON-NLS-2$
		    			request.addHeader(entry.getKey(), entry.getValue());
		    		}
		    	}
		    }

            jfsResponse = jfsClient.execute(request);
            if (outHeaders != null) {
                for (Header header : jfsResponse.getHeaders()) {
                	outHeaders.put(header.getName(), header.getValue());
                }
            }
            return jfsResponse.getETag();
        } catch (JfsException e) {
            // 404, 410 and 412 return null, so callers read null as "not written"; other statuses
            // are rethrown unchanged.
            switch (e.getStatusCode()) {
                case 404:
                case 410:
                case 412:
                    return null;
                default :
                    throw e;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RmpxRuntimeException(e);
        } catch (Exception e) {
            throw new RmpxRuntimeException(e);
        } finally {
            jfsClient.releaseResponse(jfsResponse);
        }

    }

	private String internalSaveBinaryResource(String resourceId,
            String eTag, String baseUri, InputStream content, int length, String contentType,
            String context, String transactionUri)
            throws RmpxRuntimeException, JfsException {
		// Forwards with no response-header map.
		return internalSaveBinaryResource(resourceId, eTag, baseUri, content, length,
                contentType, context, transactionUri, null);
    }
	
    /**
     * Binary counterpart of internalSaveStringResource: the stream is sent with the given length
     * instead of a decoded string. A 409 or 412 returns null here, while 404 and 410 are rethrown,
     * unlike in the string save.
     */
    String internalSaveBinaryResource(String resourceId,
            String eTag, String baseUri, InputStream content, int length, String contentType,
            String context, String transactionUri, Map<String, String> headers)
            throws RmpxRuntimeException, JfsException {
        // The length must be positive, but this is checked only when assertions are enabled.
        assert length > 0;
        if (contentType == null) {
            contentType = "text/plain"; //$NON-NLS-1$
        }
        JfsResponse jfsResponse = null;
        try {
            JfsRequest request;
            if (eTag == null) {
				// Only the create branch qualifies the area URI with the transaction; the update
				// branch qualifies the resource URI.
				baseUri = appendTransactionUri(baseUri, transactionUri);
            	JfsPostRequest postRequest = new JfsPostRequest(baseUri, resourceId);
                postRequest.setConvertURLsInRequest(true);
                postRequest.setConvertURLsInResponse(true);
                postRequest.setRequestBody(content, length, contentType);
                request = postRequest;
            } else {
                String resourceUri = baseUri + '/' + resourceId;
                resourceUri = appendTransactionUri(resourceUri, transactionUri);
                JfsPutRequest putRequest = new JfsPutRequest(resourceUri, eTag);
                putRequest.setConvertURLsInRequest(true);
                putRequest.setConvertURLsInResponse(true);
                putRequest.setRequestBody(content, length, contentType);
                request = putRequest;
            }
            request.addHeader("Content-Type", contentType); //$NON-NLS-1$
		    if (context != null) {
				request.addHeader("X-Jazz-Owning-Context", context); //$NON-NLS-1$
		    }
            jfsResponse = jfsClient.execute(request);
		    if (headers != null) {
				for (Header header : jfsResponse.getHeaders()) {
		    		headers.put(header.getName(), header.getValue());
		    	}
		    }
            return jfsResponse.getETag();
        } catch (JfsException e) {
            int code = e.getStatusCode();
            if ((code == 412) || (code == 409)) {
                return null;
            }
            throw e;
        } finally {
            jfsClient.releaseResponse(jfsResponse);
        }
    }

    String getETagOfResource(String resourceId, String storageAreaName, String transactionUri) {
        // Resolves area and id with the transaction and no baseline, so a non-null id and area
        // always give a URI here.
        String storageUri = getStorageUri(jfsClient, null, resourceId, storageAreaName, transactionUri, null);
        if(storageUri == null){
        	return null;
        }
        return getETagOfResource(storageUri);
    }

    /**
     * @param uriOfResource
     * @return ETag
     */
    String getETagOfResource(String uriOfResource) {
        // The HEAD response's ETag, or null on 404 or 410; every other failure becomes
        // RmpxRuntimeException.
        JfsHeadRequest resourceExistsRequest = new JfsHeadRequest(
                uriOfResource);
        resourceExistsRequest.setConvertURLsInRequest(true);
        resourceExistsRequest.setConvertURLsInResponse(true);
        JfsResponse resourceExistsResponse = null;
        try {
            resourceExistsResponse = jfsClient
                    .execute(resourceExistsRequest);
            return resourceExistsResponse.getETag();
        } catch (JfsException e) {
            if (isNotFound(e)) {
                return null;
            }
            throw new RmpxRuntimeException(e);
        } finally {
            jfsClient.releaseResponse(resourceExistsResponse);

        }
    }


    /**
     * Returns the Last-Modified header as the server sent it, without parsing, or null on 404 or
     * 410.
     */
    String getTimeStampOfResource(String uriOfResource) {
        JfsHeadRequest resourceExistsRequest = new JfsHeadRequest(
                uriOfResource);
        resourceExistsRequest.setConvertURLsInRequest(true);
        resourceExistsRequest.setConvertURLsInResponse(true);
        JfsResponse resourceExistsResponse = null;
        try {
        	resourceExistsResponse = jfsClient.execute(resourceExistsRequest);
        	// ****** Return the Last-Modified header
            return resourceExistsResponse.getResponseHeaderValue("Last-Modified"); //$NON-NLS-1$
        } catch (JfsException e) {
            if (isNotFound(e)) {
                return null;
            }
            throw new RmpxRuntimeException(e);
        } finally {
            jfsClient.releaseResponse(resourceExistsResponse);

        }
    }
    
    /**
     * Collects every HEAD response header into a new map; headers with the same name collapse to
     * the last value.
     */
    Map<String, String> getHeadersOfResource(String uriOfResource) {
        JfsHeadRequest resourceExistsRequest = new JfsHeadRequest(
                uriOfResource);
        resourceExistsRequest.setConvertURLsInRequest(true);
        resourceExistsRequest.setConvertURLsInResponse(true);
        JfsResponse resourceExistsResponse = null;
        Map<String, String> headers = new HashMap<String, String>();
        try {
        	resourceExistsResponse = jfsClient.execute(resourceExistsRequest);
        	for(Header header : resourceExistsResponse.getHeaders()){
        		headers.put(header.getName(), header.getValue());
        	}
        	return headers;	
        } catch (JfsException e) {
            if (isNotFound(e)) {
                return null;
            }
            throw new RmpxRuntimeException(e);
        } finally {
            jfsClient.releaseResponse(resourceExistsResponse);

        }
    }
    
    /**
     * Always throws; no resource context is available here.
     */
    public String getResourceContextOfResource(String uriOfResource){
        throw new RmpxRuntimeException("Unable to obtain resource context"); //$NON-NLS-1$
    }


    /**
     * Returns the URI unchanged when there is no transaction. Otherwise it appends "?change=" with
     * the form-encoded transaction URI: a transaction "a b/c" gives "?change=a+b%2Fc".
     */
    private static String appendTransactionUri(String resourceUri, String transactionUri) {
        if (transactionUri != null) {
            String encodedTransactionUri;
            try {
                encodedTransactionUri = URLEncoder.encode(transactionUri,
                        "UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                throw new RmpxRuntimeException(e);
            }
            resourceUri += TRANSACTION_PARAMETER + encodedTransactionUri;
        }
        return resourceUri;
    }

    /**
     * Waits for technical-complete, i.e. any save in the token "thread" will be
	 * completed before proceeding. If in-thread save was done with
	 * <code>join</code> set to <code>true</code>, will not block.
     * 
     * @param threadToken
     */
    public void waitUntilDone(String threadToken) {
        // wait until previous save for same executor is done
        Future<?> currentSave = currentSaves.remove(threadToken);
        // The future is removed before waiting, so a second call returns at once. Nothing is
        // stored after a joined save, a token with no save, or a token-less save, so those also
        // return at once. A failed save is rethrown with its cause.
        if (currentSave != null) {
            try {
                currentSave.get();
            } catch (InterruptedException e) {
                throw new RmpxRuntimeException(e);
            } catch (ExecutionException e) {
                throw new RmpxRuntimeException(e.getCause());
            }
        }
        
    }
    
}
