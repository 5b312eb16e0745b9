/*
 * Serializes updates to stream products with an in-memory map from product URI to owner name and
 * acquisition time. The map is guarded by one monitor object. tryAcquireStream waits on that
 * monitor until the URI's entry disappears or its deadline passes, then records the caller as
 * owner or throws a MessageBoxException naming the current holder. releaseStream removes the entry
 * and wakes all waiters. Locks exist only within one instance, and callers must pair each
 * successful acquire with a release in a finally block, as the connect and disconnect services do.
 */
package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Use to prevent multiple people from modifying a stream.
 */
public class RelmStreamLocks {

    private static final Logger log = Logger.getLogger(RelmStreamLocks.class);

    /**
     * This is the monitor for both the map and wait/notifyAll. Every read or write of
     * acquiredStreams happens while holding it.
     */
    private final Object lock = new Object();

    /**
     * Map of streamProductUri to the user who grabbed the lock.
     */
    private final Map<Uri, LockInfo> acquiredStreams = New.hashMap();

    public void tryAcquireStreamFor30Seconds(HttpClient client, Uri streamProductUri) {
        // A 30-second timeout becomes a deadline 30000 ms after the call starts.
        tryAcquireStream(client, streamProductUri, 30, TimeUnit.SECONDS);
    }

    /**
     * @param streamProductUri - the uri of the stream product to lock
     * @param timeout - how long to try and acquire the lock for
     * @param unit - and the units to use for the timeout period
     * @throws MessageBoxException if the stream is already acquired and times out.
     */
    public void tryAcquireStream(HttpClient client, Uri streamProductUri, long timeout,
            TimeUnit unit) {

        long startTime = System.currentTimeMillis();
        // The deadline is computed once, so repeated wakeups shorten each later wait instead of
        // restarting the full timeout.
        long timeoutTime = startTime + unit.toMillis(timeout);

        LockInfo existingLock = null;

        synchronized (lock) {
            // The loop re-checks the map after every wakeup. notifyAll is sent for any released
            // URI, and wait can also return spuriously.
            while (true) {
                existingLock = acquiredStreams.get(streamProductUri);
                // A missing entry is the only free state. The lock is not reentrant, so a second
                // acquire for the same URI waits even from the same user.
                if (existingLock == null) {
                    // we got the lock!

                    String userName = SecurityContext.get().getUserDisplayName();
                    // Records when the lock was finally obtained, after any waiting.
                    LockInfo newLock = new LockInfo(userName, new Date());
                    // The owner name and the post-wait date stored here are what a later failing
                    // caller shows in its error explanation.
                    acquiredStreams.put(streamProductUri, newLock);

                    // The stream title is only fetched for logging when debug is enabled.
                    if (log.isDebugEnabled()) {
                        log.debug(new StringBuilder("Acquired lock for for \"") //$NON-NLS-1$
                                .append(streamTitle(client, streamProductUri))
                                .append("\" stream product.").toString()); //$NON-NLS-1$
                    }
                    return;
                }

                long remainingMillis = timeoutTime - System.currentTimeMillis();
                // This check is required because wait(0) would block indefinitely. For example,
                // after 29,990 ms of a 30 s timeout the loop waits 10 ms, but once 30,000 ms have
                // passed it stops.
                if (remainingMillis <= 0) {
                    break;
                }

                try {
                    // wait releases the monitor, which lets releaseStream run and notify this
                    // thread.
                    lock.wait(remainingMillis);
                } catch (InterruptedException e) {
                    // On interruption, the interrupt flag is restored and the method gives up,
                    // reporting the same error as a timeout.
                    Thread.currentThread().interrupt();
                    break;
                }
            } // loop
        }

        // existingLock is non-null here because both exits from the loop follow a read that found
        // an entry. The acquisition time is formatted as a medium date-time in the JVM's default
        // locale.
        String lastAcquisitionDateString = DateFormat
                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                .format(existingLock.acquisitionDate);

        // The holder's display name and acquisition time fill the explanation text, while the
        // stream title fills the main message.
        @SuppressWarnings("hiding")
        String username = existingLock.ownerName;

        // throw a MessageBoxException
        throw new MessageBoxException(MessageBoxException.Type.ERROR, NLS.bind(
                Messages.getServerString("RelmStreamLocks.StreamAlreadyBeingUpdated"), //$NON-NLS-1$
                streamTitle(client, streamProductUri)))
                        .setExplanation(NLS.bind(
                                Messages.getServerString(
                                        "RelmStreamLocks.StreamAlreadyBeingUpdated$explanation"), //$NON-NLS-1$
                                username,
                                lastAcquisitionDateString))
                        .setUserAction(Messages.getServerString(
                                "RelmStreamLocks.StreamAlreadyBeingUpdated$useraction")); //$NON-NLS-1$
    }

    /**
     * Looks up the stream's display title for messages. On a ProductDefinitionException it falls
     * back to the URI string, so error and debug text can still be built.
     */
    private static String streamTitle(HttpClient client, Uri streamProductUri) {
        try {
            ItemVersionResource stream = ApiFactory.productDefinitionApi().getResource(client,
                    streamProductUri, ItemVersionResource.class);
            return PdUtil.title(stream);
        } catch (ProductDefinitionException e) {
            return streamProductUri.asUriString();
        }
    }

    /**
     * Release the lock on this stream. You'd better be the one who acquired it!
     */
    public void releaseStream(HttpClient client, Uri streamProductUri) {
        // Removal and notification happen under the same monitor. All waiters are woken because
        // they may be waiting on different URIs, and each one re-checks its own entry.
        synchronized (lock) {
            LockInfo lockInfo = acquiredStreams.remove(streamProductUri);
            lock.notifyAll();

            // The entry is already removed before these checks run. With assertions disabled, any
            // caller frees the lock whether or not it owns it.
            assert lockInfo != null;
            assert SecurityContext.get().getUserDisplayName().equals(lockInfo.ownerName);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("Released lock for \"") //$NON-NLS-1$
                        .append(streamTitle(client, streamProductUri))
                        .append("\" stream product.").toString()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Immutable record of who holds a stream lock and since when, read only when building the
     * timeout error.
     */
    private static class LockInfo {
        private final String ownerName;
        private final Date acquisitionDate;

        public LockInfo(String userDisplayName, Date acquisitionDate) {
            super();
            this.ownerName = userDisplayName;
            this.acquisitionDate = acquisitionDate;
        }
    }
}
