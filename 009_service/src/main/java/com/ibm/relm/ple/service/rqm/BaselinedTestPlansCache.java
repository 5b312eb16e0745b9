package com.ibm.relm.ple.service.rqm;

import com.ibm.relm.ple.service.helper.CacheNotifier;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.RqmSettingsService.RqmSettings;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.util.nls.NLS;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class BaselinedTestPlansCache {
    private static final Logger log = Logger.getLogger(BaselinedTestPlansCache.class);

    public static final String TEST_PLAN_RDF_TYPE = "http://open-services.net/ns/qm#TestPlan";

    /**
     * Guards settings, baselinesUrisByServer, baselineStateIds, hasUncachedServers and updater. It
     * is reentrant so that purge can run from setBaselineSettings while the lock is held.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /** We add servers to the cache asynchronously. This field is true if there are servers in the baselinesUrisByServer map that we haven't cached yet.
     */
    private boolean hasUncachedServers = false;

    /** Signaled whenever hasUncachedServers is reset to false.
     */
    private final Condition allServersWereCached = lock.newCondition();

    /** UpdateBaselineCache sleeps while waiting for a new server to be added to be cached. lock should be acquired and the
     *  condition signaled whenever hasUncachedServers is set to true. This is signaled with lock momentarily acquired after
     *  `addServersToBeCached`.
     */
    private final Condition explicitUpdateWasRequested = lock.newCondition();

    /** A map whose keys are a list of RQM servers that we've attempted to download the baseline list from. Whenever a server is added that
     * wasn't in this list beforehand, the server is marked to get processed at the next update. The values are the URI of the baseline test plans
     * on the server. Note that if the list is empty, it is possible that there are no test plans on the server at all or it is possible that we
     * asked for a baselined test plan and failed to get the data we asked for or something else broke.
     * 
     * This list should never contain a URI that ends in '/'. 
     * 
     * This map is guarded by lock. Updates to the map should be made by creating a copy of the map, making the changes 
     * and then only updating in one atomic step.
     */
    private Map<String, Set<String>> baselinesUrisByServer = Collections.emptyMap();

    /** Background task that downloads the list of all baselined test plan URI's for the RQM servers in baselinesUrisByServer.
     * 
     * The task is only launched if the settings are enabled and a state group is set.
     * 
     * After updating, the task sleeps until an update is requested or a minute has passed.
     */
    private Future<?> updater;
    /**
     * A single worker thread, so at most one UpdateBaselineCache task runs at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            return new Thread(r, "RQM Baselined Test Plan cache");
        }
    });

    /** Baseline settings. Guarded by lock. @NotNull.
     */
    private RqmSettings settings;

    BaselinedTestPlansCache() {
        this.settings = new RqmSettings(false, "published");
    }
    
    /**
     * Factory method; the created cache is purged whenever the CacheNotifier purges caches.
     */
    public static BaselinedTestPlansCache create() {
        // The listener holds a reference to the cache, so a purge from CacheNotifier reaches this
        // instance.
        final BaselinedTestPlansCache cache = new BaselinedTestPlansCache();

        CacheNotifier.instance().addListener(new CacheNotifier.Listener() {
            @Override
            public void purgeCache() {
                cache.purge();
                log.debug("Purged cache of baselined test plans.");
            }
        });

        return cache;
    }

    /** if there is no thread running and there should be one, starts that thread.
     * Requires lock to be acquired.
     * @return true if setting are satisfied such that a thread should be running
     * @post if the settings are enabled and have a state group, updater is a running task.
     */
    private boolean startUpdateThread() {
        assert lock.isHeldByCurrentThread();

        // An unfinished task is reused, so calling this repeatedly never queues a second updater.
        if (this.updater != null && !this.updater.isDone()) {
            // The task is running in the background.
            return true;
        } else if (!this.settings.isEnabled() || this.settings.getStateGroupId() == null) {
            return false;
        } else {
            log.info(Messages.getServerString("BaselinedTestPlansCache.ThreadStartedForBaselinedTestPlans"));
            this.updater = this.executor.submit(new UpdateBaselineCache());
            return true;
        }
    }

    public void setBaselineSettings(RqmSettings settings) {
        this.lock.lock();

        try {
            log.debug("Setting new baseline state group for test plans to \"" + settings.getStateGroupId()
                + "\". Will refresh cache.");
            this.settings = settings;
            purge();
        } finally {
            this.lock.unlock();
        }
    }

    private void purge() {
        this.lock.lock();
        try {
            log.debug("Clearing baseline test plan cache.");
            // Clearing the state ids forces the next update to fetch them again under the current
            // settings.
            this.baselineStateIds = null;
            this.baselinesUrisByServer = Collections.emptyMap();
            this.hasUncachedServers = false;
            // Wakes callers waiting in getCachedBaselinedTestPlans so they return the now-empty
            // map instead of waiting out their timeout.
            this.allServersWereCached.signalAll();

            if (this.updater != null) {
                // Interrupts the updater's wait or network call. Its finally block sees the
                // interrupt and skips a second purge, so later additions are kept.
                this.updater.cancel(true);
                this.updater = null;
            }
        } finally {
            this.lock.unlock();
        }
    }

    private class UpdateBaselineCache implements Runnable {
        public void run() {
            try {
                // Runs until interrupted by purge's cancel or until one of the returning catch
                // branches is hit.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        updateCacheOnce();

                        lock.lock();
                        try {
                            // await releases the lock while waiting. An explicit request from
                            // addServersToBeCached ends the wait early; otherwise the cache
                            // refreshes once a minute.
                            explicitUpdateWasRequested.await(1, TimeUnit.MINUTES);
                        } finally {
                            lock.unlock();
                        }
                    } catch (OAuthInvalidTokenForServerException e) {
                        final String message =
                            NLS.bind(Messages.getServerString("BaselinedTestPlansCache.RqmNoFunctionalUser"),
                                e.getFriendServerUrl());
                        log.warn(message);
                        // A server without a usable token stops the whole updater. The finally
                        // block then purges the cache.
                        return;
                    } catch (InterruptedException e) {
                        // Someone asked us to stop.
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception e) {
                        // Any other exception is logged and the loop retries on its next cycle.
                        log.error(
                            Messages.getServerString("BaselinedTestPlansCache.UnknownErrorUpdatingBaselinedTestPlanCache"),
                            e);
                    } catch (Error e) {
                        log.error(
                            Messages.getServerString("BaselinedTestPlansCache.UnknownErrorUpdatingBaselinedTestPlanCache"),
                            e);
                        // Errors are logged and then propagated, which ends the task.
                        throw e;
                    }
                }
            } finally {
                // We exit if interrupted, if a server has no valid token, or on an Error.
                log.info(Messages.getServerString("BaselinedTestPlansCache.ThreadStoppedForBaselinedTestPlans"));
                lock.lock();
                try {
                    // An interrupt means purge already ran and may have queued a newer updater.
                    if (!Thread.currentThread().isInterrupted()) {
                        purge();
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /** An immutable set containing the test plan states that correspond to baselines. The null value means we don't know yet. */
    private Set<String> baselineStateIds = null;

    /** Return the set of URI's corresponding to test plan states marked as baselines. May be the empty list.
     * This might talk over the network.
     * @param baselineStateGroupId the id of the state group whose states count as baselines.
     * @param rqmServers a snapshot of the current RQM servers. @NotNull.
     * @throws OAuthInvalidOrExpiredTokenException if a server has no valid access token.
     * @post result is a valid value. @NotNull.
     */
    private Set<String> cacheBaselineStateIds(List<String> rqmServers, String baselineStateGroupId)
        throws OAuthInvalidOrExpiredTokenException {
        // Network calls run without the lock held. The result is published under the lock below.
        final Set<String> stateIds = New.hashSet();
        for (String rqmServer : rqmServers) {
            // A server whose lookup fails is logged and skipped, so its states are missing from
            // the result rather than failing the whole set.
            try {
                final List<String> groupUrls = RqmClient.getStateGroupUrisForId(rqmServer, baselineStateGroupId);
                stateIds.addAll(RqmClient.getStateIdsInStateGroups(rqmServer, groupUrls));
            } catch (TeamRepositoryException e) {
                String message =
                    NLS.bind(Messages.getServerString("BaselinedTestPlansCache.FailedToFindBaselinedTestPlansForServerX"),
                        rqmServer);
                log.error(message, e);
            }
        }

        log.debug("Will treat the following test plan states as baselines: " + stateIds);

        this.lock.lock();
        try {
            baselineStateIds = Collections.unmodifiableSet(stateIds);
            return baselineStateIds;
        } finally {
            this.lock.unlock();
        }

    }

    /** @post baselinesUrisByServer is set to the list of all baseline URI's for each of the cached RQM servers. The servers 
     *        are all cached and updated at the same time.
     * @throws OAuthInvalidOrExpiredTokenException If a server is missing from the current user's list of authorized servers.
     * This might block and talk over the network.
     */
    private void updateCacheOnce() throws OAuthInvalidOrExpiredTokenException {
        assert this.settings != null;

        // Try at most 10 times before giving up.
        for (int j = 0; j < 10; j++) {

            // Optimistic update. Take a snapshot under the lock, query the network without it,
            // then commit only if nothing changed meanwhile.
            final List<String> rqmServersToQuery;
            final Set<String> currentBaselineStateIds;
            final RqmSettings settings;
            this.lock.lock();
            try {
                if (!this.settings.isEnabled()) {
                    log.debug("RQM baseline cache is now disabled.");

                    this.hasUncachedServers = false;
                    allServersWereCached.signalAll();

                    return;
                }

                rqmServersToQuery = New.arrayList(this.baselinesUrisByServer.keySet());
                currentBaselineStateIds = baselineStateIds;
                settings = this.settings;
            } finally {
                this.lock.unlock();
            }
            
            if (!settings.isEnabled()) {
                return;
            }
            
            final Set<String> baselineStateIds;
            // State ids are fetched only when none are cached. Later retries reuse the value
            // stored by cacheBaselineStateIds.
            if (currentBaselineStateIds == null) {
                baselineStateIds = cacheBaselineStateIds(rqmServersToQuery, settings.getStateGroupId());
            } else {
                baselineStateIds = currentBaselineStateIds;
            }

            final Map<String, Set<String>> freshBaselineUrisByServer =
                findAllTestPlansInStateGroup(rqmServersToQuery, baselineStateIds);

            lock.lock();
            try {
                // This is also true if purge cleared the ids during the network calls, since the
                // stored value is then null.
                final boolean baselinesStatesChanged = !baselineStateIds.equals(this.baselineStateIds);
                final boolean rqmServersChanged =
                    !rqmServersToQuery.equals(New.arrayList(this.baselinesUrisByServer.keySet()));
                // Relies on RqmSettings.equals to detect a replacement set by setBaselineSettings.
                final boolean settingsChanged = !settings.equals(this.settings);

                if (baselinesStatesChanged || rqmServersChanged || settingsChanged) {
                    // While we were talking to the network, either the state group changed or we added more servers to the list.
                    // We'll try again up to ten times.
                    log.debug("Concurrent modification of cache. Will try again " + (10 - j - 1) + " more times...");
                    // With j counting from 0, the message reports 9 remaining tries after the
                    // first failure and 0 after the tenth.
                    continue;
                }

                // A server whose query failed is absent from the fresh map, so it drops out of the
                // keys. A later addServersToBeCached then treats it as new again.
                this.baselinesUrisByServer = Collections.unmodifiableMap(freshBaselineUrisByServer);
                this.hasUncachedServers = false;

                this.allServersWereCached.signalAll();

                return;
            } finally {
                this.lock.unlock();
            }
        }

        // This is where we get unlucky. Give up this time and try again at the next run of the update loop.
        log.warn("Too many concurrent modifications of the RQM server list. Gave up and moved on.");
    }

    /** @throws OAuthInvalidOrExpiredTokenException If a server is missing from the current user's list of authorized servers.
     *  @param baselineStateIds the test plan states that count as baselines.*/
    private Map<String, Set<String>> findAllTestPlansInStateGroup(List<String> rqmServersToQuery, Set<String> baselineStateIds)
        throws OAuthInvalidOrExpiredTokenException {
        // Only servers queried without a TeamRepositoryException get an entry.
        final Map<String, Set<String>> freshBaselineUrisByServer = New.hashMap();

        for (String rqmServer : rqmServersToQuery) {

            try {
                final Set<String> freshBaselineUris = New.hashSet();

                for (String stateId : baselineStateIds) {
                    final List<String> baselineUris = RqmClient.findTestPlansInState(rqmServer, stateId);
                    freshBaselineUris.addAll(baselineUris);
                }

                // Baseline URIs are merged across all baseline states of one server. Duplicates
                // collapse in the set.
                freshBaselineUrisByServer.put(rqmServer, Collections.unmodifiableSet(freshBaselineUris));
            } catch (TeamRepositoryException e) {
                String message = NLS.bind(Messages.getServerString("BaselinedTestPlansCache.FailedToFindBaselinedTestPlansForServerX"),rqmServer); //$NON-NLS-1$
                log.error(message, e);
            }
        }
        return freshBaselineUrisByServer;
    }

    /** 
     * adds these servers to the cache. The servers don't have to (and most likely will not) be immediately cached. Use getCachedBaselinedTestPlans to 
     * wait for the servers to be cached.
     * @param rqmServers @NotNull.
     * @return true iff at least one new server was added to the cache
     */
    public boolean addServersToBeCached(Collection<? extends String> rqmServers) {
        // An empty collection returns at once, without taking the lock.
        if (rqmServers.isEmpty())
            return false;

        // Copy-on-write. The published map is never mutated, so maps already returned to callers
        // stay unchanged.
        Map<String, Set<String>> mutableCopyOfBaselineUrisByServer = null;

        this.lock.lock();
        try {
            for (String rqmServer : rqmServers) {
                assert !rqmServer.endsWith("/");

                // We only add the server if we already have an Access Token.
                if (!FriendRequest.hasFriendForUri(rqmServer))
                    continue;

                // A server already present counts as old even if its value is still the empty
                // placeholder.
                boolean isNewServer = !this.baselinesUrisByServer.containsKey(rqmServer);

                if (isNewServer) {
                    // If we are adding a new server, then we launch the background thread that will find the list of URL's.
                    if (mutableCopyOfBaselineUrisByServer == null) {
                        // The copy is made only once, on the first new server. The updater is
                        // started at that same point.
                        mutableCopyOfBaselineUrisByServer = New.hashMap(this.baselinesUrisByServer);
                        startUpdateThread();
                    }

                    // Skip servers already added earlier in this call.
                    if (mutableCopyOfBaselineUrisByServer.containsKey(rqmServer))
                        continue;

                    log.info(NLS.bind(Messages.getServerString("BaselinedTestPlansCache.RqmServerAddedForBaselinedTestPlans"),rqmServer)); //$NON-NLS-1$

                    // Mark the server as not cached yet.
                    mutableCopyOfBaselineUrisByServer.put(rqmServer, Collections.<String> emptySet());
                }
            }

            if (mutableCopyOfBaselineUrisByServer == null) {
                return false;
            } else {
                this.baselinesUrisByServer = Collections.unmodifiableMap(mutableCopyOfBaselineUrisByServer);
                // The state ids must also be fetched from the new servers.
                this.baselineStateIds = null;
                // Tells getCachedBaselinedTestPlans to wait until the updater commits a fresh map.
                this.hasUncachedServers = true;

                // The UpdateBaselineCache thread is waiting for a new update request.
                this.explicitUpdateWasRequested.signalAll();

                return true;
            }

        } finally {
            this.lock.unlock();
        }
    }

    /** 
     * @return a map whose keys are a list of RQM servers that we've attempted to download the baseline list from. The values are the URI of
             the baseline test plans on the server. Note that if the list is empty, it is possible that there are no test plans on the server
             at all or it is possible that we asked for a baselined test plan and failed to get the data we asked for or something else went
             wrong and we need to give up.
             
        This method may block for a while as it attempts to ensure that things are up-to-date.
        
        If the cache is disabled, the lock cannot be acquired or the thread is interrupted, an empty map is returned.
     */
    public Map<String, Set<String>> getCachedBaselinedTestPlans() {
        try {
            // Waits at most a minute for the lock and returns an empty map if it is not acquired.
            final boolean locked = this.lock.tryLock(1, TimeUnit.MINUTES); // it won't always be true.
            if (!locked) {
                return Collections.emptyMap();
            }

            try {
                if (!this.settings.isEnabled()) {
                    // We don't wait if the cache is disabled.
                    return Collections.emptyMap();
                }

                while (hasUncachedServers) {                    
                    if (!startUpdateThread()) {
                        // No update thread can run with the current settings.
                        break;
                    }

                    log.debug("Baselined test plan cache is not up-to-date. Waiting at most 15 secs.");
                    // await releases the lock so the updater can commit. If it times out, the
                    // current map is returned, and new servers in it may still map to empty sets.
                    boolean timedOut = !allServersWereCached.await(15, TimeUnit.SECONDS);
                    log.debug("Done waiting for baseline test plan cache.");
                    if (timedOut)
                        break;
                }

                // Returns the current unmodifiable map. Later updates replace the field rather
                // than change this map.
                return baselinesUrisByServer;
            } finally {
                this.lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            // return an empty list.
            return Collections.emptyMap();
        }
    }
}
