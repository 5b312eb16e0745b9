package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Manages updates using a JFS change set. Maintains
 * a mapping of resources and ETags for use during the transaction.  
 * Intended to be used as follows:
 * <ol><li>{@link ResourceTransaction#ResourceTransaction(String) Create a new resource transaction}.</li>
 * <li>Read, update or create resources using the resource transaction.</li>
 * <li>Call {@link #commit()}.</li>
 * <li>Either rollback on exception, by calling {@link #rollback()}, or call {@link #close()}.</li>
 * </ol>
 * {@link #close()} is synchronized to avoid multiple threads attempting a rollback.
 */
public class ResourceTransaction {

    /**
     * Description of the change that this transaction is performing.
     */
    private final String name;
    
    /**
     * The URI of the change set associated with the transaction. Not final since
     * a new change set is created on rollback.
     */
    private String changeSetUri;
    
    /**
     * Whether the transaction has been committed.
     */
    private boolean isCommitted = false;

    /**
     * Whether the transaction is closed. Set after a successful commit or a final rollback.
     */
    private boolean closed = false;
    
    /**
     * Maps the resource being used with the transaction to its ETags.
     */
    private final Map<AbstractResource, TransactionEtags> etagsForTransaction =
            new HashMap<AbstractResource, TransactionEtags>();
    
    /** Time at which this transaction was started */
    private final long startTimeMillis;
    /** Time at which this transaction was ended (either committed or rolledback) */
    private long endTimeMillis;

    /** Accumulated time for committing */
    private long commitTimeMills = 0;
    /** Number of times commit is attempted */
    private int numberOfCommits = 0;
    /** Number of resource updates in this transaction */
    private int numberOfResourceOperations = 0;
    
    /**
     * Trigger right before commiting this transaction. This set may be empty
     * if there are no pre-commit listeners for the transaction.
     */
    private final Set<ResourceTransaction.PreCommitListener> preCommitListeners =
            new HashSet<ResourceTransaction.PreCommitListener>();

    /**
     * Which commit listeners are used for this transaction. This set may be
     * empty if there are no commit listeners for the transaction.
     */
    private final Set<ResourceTransaction.CommitListener> commitListeners =
            new HashSet<ResourceTransaction.CommitListener>();
    
    /**
     * Which rollback and abort listeners are used for this transaction. This set may be
     * empty if there are no abort listeners for the transaction.
     */
    private final Set<ResourceTransaction.RollbackAndAbortListener> rollbackAndAbortListeners =
            new HashSet<ResourceTransaction.RollbackAndAbortListener>();
    
    /**
     * List of resources that are associated with the transaction. For
     * each resource, there is a unique snapshot for each running transaction
     */
    private final List<AbstractResource> registeredResources = new ArrayList<AbstractResource>();
    
    /**
     * Creates the resource transaction in JFS
     * @param name the name of this resource transaction.
     * @throws ProductDefinitionException if the transaction could not be created.
     * See subclasses of ProductDefinitionException for possible exceptions.
     */
    ResourceTransaction(String name) throws ProductDefinitionException {
        // The transaction is registered with the API monitor before the change set request. A
        // constructor that throws from createChangeSet has therefore already been registered.
        this.name = name;
        
        //check time for transaction and commit
        this.startTimeMillis = System.currentTimeMillis();
        // The end time starts equal to the start time, so getTransactionTimeMillis reports 0 until
        // a commit or rollback finishes.
        this.endTimeMillis = this.startTimeMillis;
        
        ProductDefinitionUtils.getApiMonitor().addResourceTransaction(this);
        
        createChangeSet();
    }
    
    /**
     * Creates the change set for the transaction.
     * @throws ProductDefinitionException if the transaction could not be created.
     * See subclasses of ProductDefinitionException for possible exceptions.
     */
    private void createChangeSet() throws ProductDefinitionException {
        // Make the create request to JFS
        HttpPost postRequest = new HttpPost(ProductDefinitionUtils.getJfsServices().
                getStorageChangeServiceUrl());
        // Create, commit and rollback all record their usage under this same name.
        final String usageName = "JFS storage change";
        ApiServiceUsageEntry usageEntry =
                ProductDefinitionUtils.getApiMonitor().getUsageEntry(usageName);
        usageEntry.setServiceRequest(postRequest);        
        usageEntry.start();
        
        HttpResponse postResponse = null;
        try {
            postResponse = ProductDefinitionUtils.executeJfsRequest(postRequest);        
            int statusCode = postResponse.getStatusLine().getStatusCode();
            // Only 201 Created counts as success. Any other status leaves changeSetUri unset by
            // this call.
            if (statusCode != HttpStatus.SC_CREATED) {
                throw new ProductDefinitionInternalException(
                        Arrays.asList(new PdError[] {
                            new PdError(ErrorDefinition.JTS_REQUEST_FAILED),
                            new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "Could not create changeset", 
                                    postRequest, postResponse)
                }));
            }
            
            // Grab the change set URI
            Header responseHeader = postResponse.getFirstHeader(HttpHeaders.LOCATION);
            // The change set URI comes only from the Location header. Commit, rollback and the
            // query string all post to or embed this URI.
            if (responseHeader == null) {
                throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, 
                        "Missing location header on response from creating changeset"));
            }
            //Save the change set URI
            changeSetUri = responseHeader.getValue();
        } catch (IOException ioException) {
            throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
                new PdError(ErrorDefinition.JTS_REQUEST_FAILED),
                new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, 
                        ProductDefinitionUtils.getStackTrace(ioException))
            }));
        } finally {
            // This runs on success and on failure alike. postResponse is still null here when
            // executeJfsRequest itself threw.
            ProductDefinitionUtils.consumeEntity(postResponse);
            usageEntry.end(postResponse);
        }
    }
    
    /**
     * Gets the name
     * @return the name of the change
     */
    String getName() {
        return name;
    }
    
    /**
     * Gets whether the transaction has been committed
     * @return true if the transaction has been committed. false if it hasn't.
     */
    boolean isCommitted() {
        return isCommitted;
    }
    
    /**
     * Gets the query string to be used for reading the specified URI in the context of this
     * transaction.
     * @return the query string to be used to query a storage URI (serverside or frontside). The format of the block is "change=<URI>"
     * where the <URI> has been encoded with {@link URLEncoder#encode(String, String)}
     * with code page = "UTF-8".
     * @throws ProductDefinitionException if the UTF-8 code page is not available. 
     */
    String getStorageUriQueryString() throws ProductDefinitionException {
        try{
            // The URI is form-encoded. For example, a change set URI "cs/1 a" gives
            // "change=cs%2F1+a".
            return new StringBuilder("change=").
                    append(URLEncoder.encode(changeSetUri, "UTF-8")).
                    toString();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this branch is only a
            // formality.
            throw new ProductDefinitionInternalException(e);
        }
    }

    Uri getUri() {
        // Builds a new Uri from the current change set on every call. The value changes after each
        // rollback() that starts a new change set.
        return new Uri(changeSetUri);
    }
    
    /**
     * Sets the ETag used for this transaction.
     * @param resource the resource whose ETag is being set
     * @param etagWithinTransaction the ETag to use for read, update and delete operations
     * within the transaction. May not be null.
     * @param etagForCommit the ETag that should be used in the resource's
     * state after the transaction is committed. May be null. If this is
     * set, it overrides the etag that is used in the transaction.
     * @throws NullPointerException if etagWithinTransaction is null.
     */
    void setEtags(AbstractResource resource,
            String etagWithinTransaction,
            String etagForCommit) {
        // A later call for the same resource replaces its earlier ETags. The operation counter
        // still counts every call, so two sets for one resource count as 2.
        etagsForTransaction.put(resource, new TransactionEtags(etagWithinTransaction, etagForCommit));
        ++numberOfResourceOperations;
    }
    
    /**
     * Gets the ETag for use within this transaction. Used by resources.
     * @param resource the resource whose ETag is being queried.
     * @return the ETag for the resource within the transaction. May be null.
     * @throws NullPointerException if resource is null.
     */
    String getEtagWithinTransaction(AbstractResource resource) {
        // Falls back to the resource's own ETag when none was set in this transaction. A null
        // resource throws here.
        if (etagsForTransaction.containsKey(resource)) {
            return etagsForTransaction.get(resource).getEtagWithinTransaction();
        } else {
            return resource.getEtag();
        }
    }
    
    /**
     * Tries to rollback the transaction. See {@link #rollback()}.
     * Synchronized with respect to the transaction's lock to avoid multiple threads
     * attempting a rollback.
     */
    synchronized void close() {
        // The check and the update happen under the same lock, so a second close() sees closed and
        // does nothing. After a successful commit, closed is already true.
        if (!closed) {
            try {
                // This performs a final rollback, which starts no new change set and drops the
                // snapshots. closed is then set regardless. Rollback failures are only logged at debug level.
                rollback(false);
            } catch (ProductDefinitionException exception) {
                ProductDefinitionUtils.getLogger().debug("ResourceTransaction.close, rollback reported: " + exception.getMessage());
            }
            
            // Only mark as closed once the rollback attempt has finished
            closed = true;
        }
    }
    
    /**
     * Commits the transaction.
     * @throws ProductDefinitionException if commit fails. See subclasses of ProductDefinitionException
     * for possible exceptions.
     * @throws CommitFailedException the commit failed, but can be retried.
     * @throws IllegalStateException if the transaction was previously committed or closed.
     */
    void commit() throws ProductDefinitionException, CommitFailedException {
        // The state is checked before any listener runs, so a committed or closed transaction
        // never notifies pre-commit listeners.
        if (isCommitted) {
            throw new IllegalStateException("Transaction has already been committed");
        }
        if (closed) {
            throw new IllegalStateException("Transaction has already been closed");
        }
    
        //Notify change going to be committed
        for (ResourceTransaction.PreCommitListener preCommitListener : this.preCommitListeners) {
            // Listeners run before the attempt is counted and before any request is sent, and they
            // run in no defined order. An exception from a listener ends the commit there.
            preCommitListener.notifyPreCommit(this);
        }

        // Add number of commit attemps
        ++numberOfCommits;

        // Build the commit request
        HttpPost commitRequest = new HttpPost(changeSetUri);
        final String usageName = "JFS storage change";
        ApiServiceUsageEntry usageEntry =
                ProductDefinitionUtils.getApiMonitor().getUsageEntry(usageName);
        usageEntry.setServiceRequest(commitRequest);
        usageEntry.start();
        
        HttpResponse commitResponse = null;
        try {
            // JFS is told to commit by posting the plain-text body "COMMIT" to the change set URI.
            commitRequest.setEntity(new StringEntity("COMMIT"));
            commitRequest.addHeader(HttpHeaders.CONTENT_TYPE, "text/plain");
            
            //Send the commit request to JFS
            long startCommitTimeMillis = System.currentTimeMillis();
            commitResponse = ProductDefinitionUtils.executeJfsRequest(commitRequest);
            // Only the HTTP call is timed. The time accumulates across retried commits, so two
            // attempts of 40 ms and 60 ms give 100.
            commitTimeMills += System.currentTimeMillis() - startCommitTimeMillis;
            
            //Catch any errors during the commit
            int statusCode = commitResponse.getStatusLine().getStatusCode();
            // Any status other than 200 throws CommitFailedException before any state changes.
            // ETags, snapshots and flags stay as they were, so the caller can roll back and retry.
            if (statusCode != HttpStatus.SC_OK) {
                Logger logger = ProductDefinitionUtils.getLogger();
                logger.trace(
                        new StringBuilder("Transaction \"").
                            append(name).
                            append("\" using changeset ").
                            append(changeSetUri).
                            append(" reported failure on commit: ").
                            append(EntityUtils.toString(commitResponse.getEntity())).
                            toString());
                // Let the application handle the failure. This might throw an exception
                // to indicate a problem with the request or it might attempt to retry
                // the request.
                throw new CommitFailedException(statusCode);
            }
            
            // Track the modified headers for JFSIndexerDate
            Header responseHeader = commitResponse.getFirstHeader(HttpHeaders.LAST_MODIFIED);            
            // The Last-Modified header is passed on even when it is absent, in which case
            // responseHeader is null.
            ProductDefinitionUtils.getJfsIndexerDate().processLastModifiedHeader(responseHeader);
            
            // Update all the ETags
            for (Map.Entry<AbstractResource, TransactionEtags> transEtags : etagsForTransaction.entrySet()) {
                AbstractResource resource = transEtags.getKey();
                TransactionEtags etags = transEtags.getValue();
                String etagForCommit = etags.getEtagForCommit();
                // When a commit ETag was given, it replaces the ETag used within the transaction
                // as the resource's ETag after the commit.
                if (etagForCommit != null) {
                    resource.setEtag(etagForCommit);
                } else {
                    resource.setEtag(etags.getEtagWithinTransaction());
                }
            }
            //clean up
            etagsForTransaction.clear();
            // The flags are set after the ETags are applied and before the listeners run, so
            // listeners see a committed, closed transaction.
            isCommitted = true;
            closed = true;
            
            Logger logger = ProductDefinitionUtils.getLogger();
            logger.trace(
                    new StringBuilder("Transaction \"").
                        append(name).
                        append("\" using changeset ").
                        append(changeSetUri).
                        append(" was successfully committed.").
                        toString());

            //Fire commit listeners
            for (ResourceTransaction.CommitListener commitListener : commitListeners) {
                commitListener.notifyCommitted(this);
            }
            // Snapshots are dropped only after a successful commit. A failed commit keeps them so
            // that a rollback can still restore the resources.
            removeSnapshotsForRegisteredResources();
        } catch (IOException ioException) {
            throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
                new PdError(ErrorDefinition.JTS_REQUEST_FAILED),
                new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, 
                        ProductDefinitionUtils.getStackTrace(ioException))
            }));
        } finally {
            ProductDefinitionUtils.consumeEntity(commitResponse);
            usageEntry.end(commitResponse);
            // The end time is updated on every attempt, whether it succeeded or failed.
            endTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Private implementation for rollback.
     * @param startChangeDuringRollback true to create a new change set after the rollback so
     * the transaction can be reused. If this is false, the transaction is closed.
     * @throws ProductDefinitionException if rollback fails.
     * See subclasses of ProductDefinitionException for possible cause exceptions.
     * @throws IllegalStateException if the transaction was previously committed or closed.
     */
    private void rollback(boolean startChangeDuringRollback) throws ProductDefinitionException {
        // Rolling back after a commit or a final close is rejected before any request is sent.
        if (isCommitted) {
            throw new IllegalStateException("Transaction has already been committed");
        }
        if (closed) {
            throw new IllegalStateException("Transaction has already been closed");
        }
        //Change State to invalid to rollback
        HttpPost rollbackRequest = new HttpPost(changeSetUri);
        final String usageName = "JFS storage change";
        ApiServiceUsageEntry usageEntry =
                ProductDefinitionUtils.getApiMonitor().getUsageEntry(usageName);
        usageEntry.setServiceRequest(rollbackRequest);
        usageEntry.start();
        
        HttpResponse rollbackResponse = null;
        try {
            // JFS is told to roll back by posting "ROLLBACK" to the same change set URI that
            // commit uses.
            rollbackRequest.setEntity(new StringEntity("ROLLBACK"));
            rollbackRequest.addHeader(HttpHeaders.CONTENT_TYPE, "text/plain");
            // Send the rollback request
            rollbackResponse = ProductDefinitionUtils.executeJfsRequest(rollbackRequest);

            // Handle errors            
            int statusCode = rollbackResponse.getStatusLine().getStatusCode();
            // A non-200 status throws before the ETags are cleared and before the resources are
            // restored.
            if (statusCode != HttpStatus.SC_OK) {
                throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
                    new PdError(ErrorDefinition.JTS_REQUEST_FAILED),
                    new PdError(ErrorDefinition.TRANSACTION_ROLLBACK_FAILED, 
                            Arrays.asList(new String[] { name, changeSetUri }),
                            rollbackRequest,
                            rollbackResponse)
                }));
            }
            
            Logger logger = ProductDefinitionUtils.getLogger();
            logger.trace(
                    new StringBuilder("Transaction \"").
                        append(name).
                        append("\" using changeset ").
                        append(changeSetUri).
                        append(" was successfully rolled back.").
                        toString());
            
            // Clean up
            etagsForTransaction.clear();
            
            // Restore the registered resources from their snapshots
            restoreRegisteredResourcesToSnapshotState();
            
            // We have to create a new change set because this one was 
            // cleared and is no longer valid.
            if (startChangeDuringRollback) {
                // Resources stay registered with their snapshots, so a later rollback on the
                // reused transaction restores them to the same snapshot state.
                createChangeSet();
            }
        } catch (IOException ioException) {
            throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
                new PdError(ErrorDefinition.JTS_REQUEST_FAILED),
                new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, 
                        ProductDefinitionUtils.getStackTrace(ioException)),
                new PdError(ErrorDefinition.TRANSACTION_ROLLBACK_FAILED, 
                        Arrays.asList(new String[] { name, changeSetUri }))
            }));
        } finally {
            // Placing this in finally means a final rollback closes the transaction and drops the
            // snapshots even when the rollback request failed.
            if (!startChangeDuringRollback) {
                // Only do this if this is the end of the transaction lifecycle.
                closed = true;
                removeSnapshotsForRegisteredResources();
            }
            endTimeMillis = System.currentTimeMillis();
            ProductDefinitionUtils.consumeEntity(rollbackResponse);
            usageEntry.end(rollbackResponse);
        }
    }
    
    /**
     * Rolls back this transaction and starts a new change set for it.
     * @throws ProductDefinitionException if rollback fails. See subclasses
     * of {@link ProductDefinitionException} for possible exceptions.
     * @throws IllegalStateException if the transaction was previously committed or closed.
     */
    void rollback() throws ProductDefinitionException {
        rollback(true);
    }

    /**
     * Rollback the transaction and terminate without retrying.
     * This sets closed = true and does not create a new change set.
     * Rollback errors are added to the given exception.
     * @param exception the exception that caused the rollback.
     * @return the exception, with any rollback errors added.
     */
    ProductDefinitionException rollbackAndAbort(ProductDefinitionException exception) {
        try {
            // This rollback never starts a new change set. It throws IllegalStateException, which
            // is not caught here, if the transaction is already committed or closed.
            rollback(false);
        } catch (ProductDefinitionException rollbackException) {
            // Rollback errors are appended to the caller's exception rather than replacing it, so
            // the original cause is reported first.
            exception.addErrors(rollbackException);
        } finally {
            // Listeners are notified whether or not the rollback succeeded.
            for (ResourceTransaction.RollbackAndAbortListener rollbackAndAbortListener : rollbackAndAbortListeners) {
                rollbackAndAbortListener.notifyRolledBackAndAborted(this);
            }
        }
        return exception;
    }

    /**
     * Rollback the transaction and terminate without retrying.
     * This sets closed = true and does not create a new change set.
     * @param commitFailedException the commit failed exception, which
     * contains the HTTP status code.
     * @param retryCount the number of times used for the commit
     * operation before it gave up. Used for the error message.
     * @return an exception that should be notified to the caller.
     */
    ProductDefinitionException rollbackAndAbort(CommitFailedException commitFailedException, int retryCount) {
        // The exception is built before the rollback so that rollback errors can be appended after
        // the contention and commit-failure errors.
        ProductDefinitionException exception = new ProductDefinitionInternalException(
                Arrays.asList(new PdError[] {
                        new PdError(ErrorDefinition.RESOURCE_CONTENTION),
                        commitFailedException.getError(retryCount)
                }));
        try {
            rollback(false);
        } catch (ProductDefinitionException rollbackException) {
            exception.addErrors(rollbackException);
        } finally {
            for (ResourceTransaction.RollbackAndAbortListener rollbackAndAbortListener : rollbackAndAbortListeners) {
                rollbackAndAbortListener.notifyRolledBackAndAborted(this);
            }
        }
        return exception;
    }
    
    /**
     * Get the time between the start of this transaction and its last commit or rollback
     */
    public long getTransactionTimeMillis() {
        // For example, a transaction started at 1000 ms whose last commit ended at 1250 ms reports
        // 250.
        return this.endTimeMillis - this.startTimeMillis;
    }

    /**
     * Get accumulated time spent for committing
     */
    public long getCommitTimeMillis() {
        return this.commitTimeMills;
    }
    
    /**
     * Get number of times commit is attempted
     */
    public int getNumberOfCommits() {
        return this.numberOfCommits;
    }

    /**
     * Get number of resource operations for this transaction
     */
    public int getNumberOfResourceOperations() {
        return this.numberOfResourceOperations;
    }

    /**
     * Add an listener to be notified just before commiting
     * @param preCommitListener
     */
    void addPreCommitListener(ResourceTransaction.PreCommitListener preCommitListener) {
        // Listeners are kept in a set, so adding an equal listener twice notifies it only once per
        // event.
        this.preCommitListeners.add(preCommitListener);
    }

    /**
     * Add an listener to be notified after committing
     * @param commitListener
     */
    void addCommitListener(ResourceTransaction.CommitListener commitListener) {
        this.commitListeners.add(commitListener);
    }

    /**
     * Add an listener to be notified after rolling back and aborting
     * @param rollbackAndAbortListener
     */
    void addRollbackAndAbortListener(ResourceTransaction.RollbackAndAbortListener rollbackAndAbortListener) {
        this.rollbackAndAbortListeners.add(rollbackAndAbortListener);
    }

    /**
     * Register a resource with this transaction so that we can associate a snapshot
     * with it and be able to restore it for the rollback
     * @param resource
     */
    void registerResource(AbstractResource resource) {
    	//Check if resource already registered
        for (AbstractResource registeredResource : registeredResources) {
            // Resources are compared by identity, not equals, so each object instance is
            // snapshotted once, at its first registration.
            if (resource == registeredResource) {
                return;
            }
        }
        //If not, add it to list
        registeredResources.add(resource);
        //Snapshot its state
        resource.snapshotState(this);
    }
    
    /**
     * Restore the states of the registered resources from their
     * snapshot
     */
    private void restoreRegisteredResourcesToSnapshotState() {
        for (AbstractResource resource : this.registeredResources) {
            // Resources are restored in the order they were registered.
            resource.restoreStateFromSnapshot(this);
        }
    }

    /**
     * Remove snapshot from the registered resources after commit or rollback
     */
    private void removeSnapshotsForRegisteredResources() {
        for (AbstractResource resource : this.registeredResources) {
            resource.removeSnapshotState(this);
        }
    }
    
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.
            append("ResourceTransaction(\"").
            append(name).
            append("\")");
        return stringBuilder.toString();
    }
    
    /**
     * Notified right before committing.
     */
    interface PreCommitListener {
        
        /**
         * Notifies that the transaction is about to be committed.
         * @param watchedTransaction the transaction that is committing
         */
        void notifyPreCommit(ResourceTransaction watchedTransaction);
    }

    /**
     * Notified when the transaction has been committed.
     */
    interface CommitListener {
        
        /**
         * Notifies that the transaction has been committed.
         * @param watchedTransaction the transaction that was committed
         */
        void notifyCommitted(ResourceTransaction watchedTransaction);
    }
    
    /**
     * Notified only by the rollbackAndAbort methods. Neither rollback() nor close() notifies these
     * listeners.
     */
    interface RollbackAndAbortListener {
        
        /**
         * Notifies that the transaction has been rolled back and aborted.
         * @param watchedTransaction the transaction that was rolled back
         * and aborted (closed).
         */
        void notifyRolledBackAndAborted(ResourceTransaction watchedTransaction);
    }
    
    
    /**
     * ETags to use with a resource transaction. Implemented as
     * a simple class to reduce the number of required mappings in
     * {@link ResourceTransaction}. Immutable.
     * <p>The ETag within the transaction should be used in read, update and delete
     * operations.
     * <p>The commit ETag should be used as the ETag of the resource for read,
     * update and delete operations when the transaction is committed. It is
     * optional.
     */
    private static class TransactionEtags {

        /**
         * ETag to be used for operations within the transaction (eg between 
         * {@link ResourceTransaction#ResourceTransaction(String)} and
         * {@link ResourceTransaction#close()}). May not be null.
         */
        private final String eTagWithinTransaction;

        /**
         * ETag to assign to the component after the
         * {@link ResourceTransaction#commit()} has succeeded. May be null.
         */
        private final String eTagForCommit;

        /**
         * Creates ETags
         * @param rollbackAndAbortEtag ETag to store within the transaction.
         * May not be null.
         * @param commitEtag ETag to use after the transaction is committed.
         * May be null.
         * @throws NullPointerException if rollbackAndAbortEtag is null.
         */
        TransactionEtags(String rollbackAndAbortEtag, String commitEtag) {
            // Only the within-transaction ETag is required, because the commit ETag is optional.
            if (rollbackAndAbortEtag == null) {
                throw new NullPointerException("null eTagWithinTransaction");
            }
            this.eTagWithinTransaction = rollbackAndAbortEtag;
            this.eTagForCommit = commitEtag;
        }
        
        /**
         * Gets the ETag to use within the transaction.
         * @return the ETag to use within the transaction. May not be null.
         */
        String getEtagWithinTransaction() {
            return this.eTagWithinTransaction;
        }

        /**
         * Gets the ETag to use after commit.
         * @return the ETag to use after commit. May be null. If this is set,
         * then it replaces any etag used during the transaction <i>after</i>
         * the transaction has successfully committed.
         */
        String getEtagForCommit() {
            return this.eTagForCommit;
        }
    }
    
    /**
     * Thrown if a commit failed. The caller may choose to rollback and retry.
     * <p>Note: The error that an application would produce is available with {@link #getError(int)}.
     */
    class CommitFailedException extends Exception {
    
        private static final long serialVersionUID = 1L;
        
        /**
         * The status code that was returned on commit. Will not be 200.
         */
        private final int httpStatusCode;
    
        /**
         * Creates the commit exception
         * @param httpStatusCode the http status code returned by jfs on commit. Should not be 200.
         */
        CommitFailedException(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }
        
        /**
         * Gets the status code returned on commit.
         * @return the status code returned on commit. Not 200.
         */
        int getHttpStatusCode() {
            return this.httpStatusCode;
        }
        
        /**
         * Gets a product definition error that can be used to report the failed commit.
         * @param commitCount number of times a retry was attempted.
         * @return the error. May not be null.
         */
        PdError getError(int commitCount) {
            // Reads the enclosing transaction's name and current change set URI when called, not
            // when thrown. After a rollback() that started a new change set, the URI reported is
            // the new one.
            return new PdError(ErrorDefinition.TRANSACTION_COMMIT_FAILED,
                    Arrays.asList(new Object[] { name, changeSetUri, commitCount }));
        }

    }
    
}
