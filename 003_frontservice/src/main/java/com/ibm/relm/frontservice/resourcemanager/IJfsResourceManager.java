package com.ibm.relm.frontservice.resourcemanager;

import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.common.resourcemanager.IInputStreamProcessor;
import com.ibm.xtools.rmpx.common.exceptions.RmpxRuntimeException;
import com.ibm.xtools.rmpx.common.resourceid.RmpxId;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Storage calls against the JFS server. Each operation comes as overloads that add context URI,
 * transaction URI, etag, headers or MIME type, and deprecated forms sit beside their replacements.
 */
public interface IJfsResourceManager {

    /**
     * Get a new base URI for constructing storage locations at the server
     * 
     * @return Base URI for the storage
     */
    public String getTransactionUri();

    /**
     * Signal to the server that this client is finished in the current transaction and the data is safe to be written into long term
     * storage
     * 
     * @param transactionUri
     *            The URI for the current JFS transaction
     * @param commit
     *            rollback changes?
     */
    public void finishTransaction(String transactionUri, boolean commit);

    /**
     * Delete the associated resource
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @return <code>true</code> if the resource was available to be deleted, <code>false</code> otherwise.
     */
    public boolean deleteResource(String resourceUri);

    /**
     * Delete the associated resource
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @return <code>true</code> if the resource was available to be deleted, <code>false</code> otherwise.
     */
    public boolean deleteResource(String resourceUri, String contextUri);

    /**
     * Delete the associated resource
     * 
     * @param resourceUri
     *            The directory to save the file in
     * 
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param eTag
     *            The etag of the resource that is expected at the server
     * 
     * @return <code>true</code> if the resource was available to be deleted, <code>false</code> otherwise.
     */
    public boolean deleteResource(String resourceUri, String contextUri, String eTag);

    /**
     * Delete the associated resource
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param etag
     *            The etag of the resource that is expected at the server
     * @param transactionUri
     *            The URI of the transaction the delete is a part of
     * 
     * @return <code>true</code> if the resource was available to be deleted, <code>false</code> otherwise.
     */
    public boolean deleteResource(String resourceUri, String contextUri, String etag, String transactionUri);

    /**
     * Delete the resources related to the artifact and the sub resources related to the sub artifacts
     * 
     * @param resourceUris
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param transactionUri
     *            The URI of the transaction the delete is a part of
     */
    public void deleteResources(String[] resourceUris, String contextUri, String transactionUri);

    /**
     * Delete the resources related to the artifact and the sub resources related to the sub artifacts
     * 
     * @param resourceUris
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param transactionUri
     *            The URI of the transaction the delete is a part of
     * @param isCommit
     *            Are we commiting or not?
     */
    public void deleteResources(String[] resourceUris, String contextUri, String transactionUri, boolean isCommit);

    /**
     * Check if the request resource already exists at the server (and is accessible to the caller)
     * 
     * @param resourceUri
     *            The directory to save the file in
     * 
     * @return The etag for the resource (or null if the resource does not exist for the user)
     */
    @Deprecated
    public String resourceExists(String resourceUri, String contextUri);

    /**
     * Check if the request resource already exists at the server (and is accessible to the caller)
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * 
     * @return The etag for the resource (or null if the resource does not exist for the user, no Etag )
     */
    public String resourceExists(String resourceUri, String contextUri, String transactionUri);

    /**
     * Check if the request resource already exists at the server (and is accessible to the caller)
     * 
     * @param resourceUri
     *            The directory to save the file in
     * 
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @return The etag for the resource (or null if the resource does not exist for the user , etag)
     */
    public String resourceExists(String resourceUri, String contextUri, String transactionUri, String etag);

    /**
     * Check if the request resource already exists at the server (and is accessible to the caller)
     * 
     * @param resourceUri
     *            The directory to save the file in
     * 
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param etag
     *            Expected
     * @param transactionUri
     *            The URI of the transaction the delete is a part of
     * 
     * @return The etag for the resource (or null if the resource does not exist for the user)
     */
    public String resourceExists(String resourceUri, String contextUri, String transactionUri, String etag, String headers);

    /**
     * Check if the request resource already exists at the server (and is accessible to the caller)
     * 
     * @param resourceUri
     *            The directory to save the file in
     * 
     * @return The etag for the resource (or null if the resource does not exist for the user)
     */
    @Deprecated
    public String timeStampOfResource(String resourceUri, String contextUri);

    /**
     * Check if the request resource already exists at the server (and is accessible to the caller)
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @return The etag for the resource (or null if the resource does not exist for the user)
     */
    public String timeStampOfResource(String resourceUri, String contextUri, String transactionUri);

    /**
     * Check if the request resource already exists at the server (and is accessible to the caller)
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param transactionUri
     *            The transaction URI this read is a part of
     * @return The etag for the resource (or null if the resource does not exist for the user)
     */
    public String timeStampOfResource(String resourceUri, String contextUri, String transactionUri, String eTag, String etagType);

    /**
     * Read from a binary resource from the server
     * 
     * @param callback
     *            The input stream processor to read the contents of the file
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The uri of the resource instance (can be null)
     * @return The etag of the resource if it needs to be updated on the client side in the future
     */
    @Deprecated
    public Object readBinaryResource(IInputStreamProcessor callback, String resourceUri, String contextUri, String transactionUri);

    /**
     * Read from a binary resource from the server
     * 
     * @param callback
     *            The input stream processor to read the contents of the file
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The uri of the resource instance (can be null)
     * @param ifNoneMatch
     *            none match
     * @return The etag of the resource if it needs to be updated on the client side in the future
     */
    public Object readBinaryResource(IInputStreamProcessor callback, String resourceUri, String contextUri, String transactionUri, String ifNoneMatch);

    /**
     * Read from a binary resource from the server
     * 
     * @param callback
     *            The input stream processor to read the contents of the file
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The uri of the resource instance (can be null)
     * @param ifNoneMatch
     *            none match
     * @param mimeType
     *            The Mime type of the resource
     * @return The etag of the resource if it needs to be updated on the client side in the future
     */
    public Object readBinaryResource(IInputStreamProcessor callback, String resourceUri, String contextUri, String transactionUri, String ifNoneMatch,
            String mimeType);

    /**
     * Read from a binary resource from the server
     * 
     * @param callback
     *            The stream processor for the resource
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param headers
     *            HTTP Headers
     * @return The etag of the resource if it needs to be updated on the client side in the future
     */
    public Object readBinaryResource(IInputStreamProcessor callback, String resourceUri, String contextUri, String transactionUri, Map<String, String> headers);

    /**
     * Read from a binary resource from the server
     * 
     * @param callback
     *            The stream processor for the resource
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param headers
     *            HTTP Headers
     * @param mimeType
     *            The Mime Type of the resource
     * @return The etag of the resource if it needs to be updated on the client side in the future
     */
    public Object readBinaryResource(IInputStreamProcessor callback, String resourceUri, String contextUri, String transactionUri, Map<String, String> headers,
            String mimeType);

    /**
     * Read several binary resources from the server
     */
    public Map<RmpxId, ResourceInfo> readBinaryResources(List<RmpxId> resourceIds, List<IInputStreamProcessor> callbacks, List<String> getPrefixes,
            String mimeType);

    /**
     * Read from a String resource from the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @return The contents of the resource
     */
    @Deprecated
    public byte[] readStringResource(String resourceUri, String contextUri, String transactionUri);

    /**
     * Read from a String resource from the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @return The contents of the resource
     */
    public byte[] readStringResource(String resourceUri, String contextUri, String transactionUri, String mimeType);

    /**
     * Read from a String resource from the server
     * 
     * @param resourceUri
     * @param contextUri
     * @param transactionUri
     * @param whitelist
     */
    @Deprecated
    public byte[] readStringResource(String resourceUri, String contextUri, String transactionUri, String[] whitelist);

    /**
     * Read from a String resource from the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param whitelist
     *            Non standard headers that should be read
     * @return The contents of the resource
     */
    public byte[] readStringResource(String resourceUri, String contextUri, String transactionUri, String mimeType, String[] whitelist);

    /**
     * Read from a String resource from the server as a response
     * 
     * @param resourceUri
     * @param contextUri
     * @param transactionUri
     * @param whitelist
     */
    public JfsResponse readStringResourceAsStream(String resourceUri, String contextUri, String transactionUri, String mimeType, String[] whitelist);

    /**
     * Read from a String resource from the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param transactionUri
     *            Transaction we are reading
     * @param receivedHeaders
     *            Map of headers.
     * @return The contents of the resource
     */
    public byte[] readStringResource(String resourceUri, String contextUri, String transactionUri, String mimeType, String[] whitelist,
            Map<String, String> receivedHeaders);

    /**
     * Read from a String resource from the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param transactionUri
     *            Transaction we are reading
     * @param etag
     *            The etag
     * @return The contents of the resource
     */
    public byte[] readStringResource(String resourceUri, String contextUri, String transactionUri, String mimeType, String[] whitelist, String etag);

    /**
     * Read from several String resources from the server
     * 
     * @param resourceIds
     *            The resources to read
     * @param getPrefixes
     *            The prefixes to read with
     * @return The map contains header and body of the request
     */
    public Map<RmpxId, ResourceInfo> readStringResources(List<RmpxId> resourceIds, List<String> getPrefixes, String type);

    /**
     * Read from a String resource from the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param transactionUri
     *            Transaction we are reading
     * @param headers
     *            Map of headers to send.
     * @param etag
     *            The etag
     * @return The contents of the resource
     */
    public byte[] readStringResource(String resourceUri, String contextUri, String transactionUri, String mimeType, String[] whitelist, Map<String, String> headers,
            String flag, String etag);

    /**
     * Write out a string resource to the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param data
     *            The data to write into long term storage
     * @return The etag of the resource
     */
    public String saveStringResource(String resourceUri, String contextUri, byte[] data, String ifMatch, String transactionUri) throws RmpxRuntimeException, JfsException;

    /**
     * Same as the overload above, plus an explicit MIME type. Both declare RmpxRuntimeException
     * and the checked JfsException.
     */
    public String saveStringResource(String resourceUri, String contextUri, byte[] data, String ifMatch, String transactionUri, String mimeType) throws RmpxRuntimeException, JfsException;

    /**
     * Write out a binary resource to the server (same as virtual put except the parts and manifest files are read from a zip file)
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param data
     *            The data to write into long term storage
     * @return The etag of the resource
     */
    public String saveStringResource(String resourceUri, String contextUri, String targetContextUri, byte[] data, String ifMatch, String transactionUri) throws RmpxRuntimeException, JfsException;

    /**
     * Write out a binary resource to the server (same as virtual put except the parts and manifest files are read from a zip file)
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param data
     *            The data to write into long term storage
     * @return The etag of the resource
     */
    public String saveStringResource(String resourceUri, String contextUri, String targetContextUri, byte[] data, String ifMatch, String transactionUri, String mimeType)
            throws RmpxRuntimeException, JfsException;

    /**
     * Write out array of string resources to the server
     */
    public void saveStringResources(List<String> resourceUri, String contextUri, List<byte[]> payload, List<String> transactionUri, List<String> etag,
            List<Boolean> flags, String mimeType, boolean include, String targetContextUri) throws RmpxRuntimeException, JfsException;

    /**
     * Write out array of string resources to the server
     */
    public void saveStringResources(List<String> resourceUris, String contextUri, List<byte[]> payloads, List<String> transactionUri, List<String> etag,
            List<Boolean> flags, List<Map<String, String>> Headers, String mimeType, boolean include, String targetContextUri) throws RmpxRuntimeException, JfsException;

    /**
     * Write out string resources to the server
     */
    public void saveStringResources(List<String> resourceUri, String contextUri, List<byte[]> payload, String transactionUri, List<String> etag, List<Boolean> flags,
            String mimeType, boolean include, String targetContextUri) throws RmpxRuntimeException, JfsException;

    /**
     * Byte-array form of saveBinaryResource. ifMatch is the etag from a previous read, as in the
     * File and stream overloads.
     */
    public String saveBinaryResource(String resourceUri, String contextUri, byte[] payload, String ifMatch, String transactionUri) throws RmpxRuntimeException, JfsException;

    /**
     * Same as the overload above, plus an explicit MIME type.
     */
    public String saveBinaryResource(String resourceUri, String contextUri, byte[] payload, String ifMatch, String transactionUri, String mimeType) throws RmpxRuntimeException,
            JfsException;

    /**
     * Write out the multipart binary resource to the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param file
     *            The file which is to be written into long term storage
     * @param ifMatch
     *            the Etag for this resource from the previous read
     * @return The etag of the resource
     */
    public String saveBinaryResource(String resourceUri, String contextUri, File file, String ifMatch, String oid) throws RmpxRuntimeException, JfsException;

    /**
     * Write out the binary resource to the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param file
     *            The file which is to be written into long term storage
     * @param ifMatch
     *            the Etag for this resource from the previous read
     * @return The etag of the resource
     */
    public String saveBinaryResource(String resourceUri, String contextUri, File file, String ifMatch, String oid, String transactionUri) throws RmpxRuntimeException,
            JfsException;

    /**
     * Write out the binary resource to the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param is
     *            The stream which is to be written into long term storage
     * @param ifMatch
     *            the Etag for this resource from the previous read
     * @return The etag of the resource
     */
    public String saveBinaryResource(String resourceUri, String contextUri, InputStream is, int length, String ifMatch, String oid) throws RmpxRuntimeException,
            JfsException;

    /**
     * Write out the binary resource to the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param mimeType
     *            The Mime Type of the resource
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param is
     *            The stream which is to be written into long term storage
     * @param ifMatch
     *            the Etag for this resource from the previous read
     * @return The etag of the resource
     */
    public String saveBinaryResource(String resourceUri, String contextUri, InputStream is, int length, String ifMatch, String oid, String mimeType)
            throws RmpxRuntimeException, JfsException;

    /**
     * Write out array of binary resources to the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param resource
     *            The resource which is to be written into long term storage
     * @param ifMatch
     *            the Etag for this resource from the previous read
     */
    public void saveBinaryResource(Object resource, String resourceUri, String contextUri, String ifMatch);

    /**
     * Write out array of binary resources to the server
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI of the resource instance (can be null)
     * @param resource
     *            The resource which is to be written into long term storage
     * @param ifMatch
     *            the Etag for this resource from the previous read
     */
    public void saveBinaryResource(Object resource, String resourceUri, String contextUri, String ifMatch, String mimeType);

    /**
     * Get the resourceContext URI associated to the given resource URI.
     * 
     * @param sourceUri
     *            The resource param.
     * @return The resource context URI
     */
    public String getResourceContextOfResource(String sourceUri);

    /**
     * Read from a binary resource from the server and return its headers
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI representing the context of the resource (can be null)
     * @param transactionUri
     *            transaction URI
     * @return The headers of the resource
     */
    public Map<String, String> headersOfResource(String resourceUri, String contextUri, String transactionUri);

    /**
     * Read from a binary resource from the server and return its headers
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI representing the context of the resource (can be null)
     * @param transactionUri
     *            transaction URI
     * @param etag
     *            The Etag of the resource
     * @return The headers of the resource
     */
    public Map<String, String> headersOfResource(String resourceUri, String contextUri, String transactionUri, String etag);

    /**
     * Read from a binary resource from the server and return its headers
     * 
     * @param resourceUri
     *            The directory to save the file in
     * @param contextUri
     *            The URI representing the context of the resource (can be null)
     * @param transactionUri
     *            transaction URI
     * @param mimeType
     *            the mime type
     * @param etag
     *            The Etag of the resource
     * @return The headers of the resource
     */
    public Map<String, String> headersOfResource(String resourceUri, String contextUri, String transactionUri, String mimeType, String etag);

    /**
     * Deduce the storage URI for data identified with a resource and context uri.
     * 
     * @param resourceUri
     *            The resource uri.
     * @param contextUri
     *            The resource contextUri.
     * @return uri of the storage folder.
     */
    public String getStorageUri(String resourceUri, String contextUri, String tag);

    /**
     * Takes a transaction URI of the kind finishTransaction and the transactionUri parameters
     * above use.
     */
    public void waitUntilDone(String transactionUri);

}
