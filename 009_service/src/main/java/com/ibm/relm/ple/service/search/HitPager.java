package com.ibm.relm.ple.service.search;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.ple.service.ArtifactType;
import com.ibm.relm.ple.service.helper.search.Page;
import com.ibm.relm.ple.service.helper.search.PageInfo;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rqm.BaselinedTestPlansCache;
import com.ibm.relm.util.New;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Loads hits with {@link HitLoader} as necessary in order to return enough
 * search results to fill a page while also minimizing the number queries
 * made to LQE.
 */
class HitPager {

	private static final Logger log = Logger.getLogger(HitPager.class);
	/**
	 * Property loads run outside lock, so a slow LQE query does not block readers of loaded
	 * results.
	 */
	private final HitLoader loader;
	/**
	 * Our pattern: 1) lock {@link #lock} (not this, to prevent deadlocking
	 * others outside of the class). 2) get the pre-requisite values 3) unlock
	 * 4) if we need property data, acquire {@link #propertyLoadSemaphore}
	 * (and load the values from LQE) 5) relock 6) update any other
	 * information that needs to be synchronized.
	 * 
	 * Synchronization on the lock must be released before loading hit
	 * properties with {@link #loader}.
	 */
	private final List<Hit> unloadedHits;
	private final Object lock = new Object(); 
	private int unloadedPosition;
	/**
	 * Allows only one thread at a time to load hit properties.
	 */
	private final Semaphore propertyLoadSemaphore = new Semaphore(1);
	private final List<HitProperties> loadedHits = New.arrayList();
	private final Map<ArtifactType, ArtifactTypeSummary> allArtifactTypesToInfos = New
			.hashMap();
	private final BaselinedTestPlansCache testPlanBaselineCache;
	private final boolean removeDuplicates;

	public HitPager(
			List<Hit> allHits, HitLoader loader,
			BaselinedTestPlansCache testPlanBaselineCache, boolean removeDuplicates) {
		this.loader = loader;
		this.testPlanBaselineCache = testPlanBaselineCache;
		this.removeDuplicates = removeDuplicates;
		// The pager keeps its own copy of the hit list and never modifies it. That keeps the
		// subList views taken under lock usable after the lock is released.
		this.unloadedHits = New.arrayList(allHits);
		this.unloadedPosition = 0;
	}

	public Page<HitProperties> getPage(PageInfo pageInfo, LqeSparqlService lqe, SearchArgs searchArgs) throws JfsException {
		int pageSize = pageInfo.getPageSize();
		// Capping the page size keeps pageNumber * pageSize + 1 below from overflowing int.
		if (pageSize == Integer.MAX_VALUE) {
			/* Special "show me everything" performance tweak */
			pageSize = 10000;
		}
		// Example: page number 2, size 25 → at least 51 filtered hits, with a first load limit of
		// 76, capped at the hit count.
		int minRequiredFilteredHits = pageInfo.getPageNumber() * pageSize + 1;
		int unloadedLimit = safeLimit((int) (minRequiredFilteredHits * 1.5));	// Load a few more to account for filters of search results.

		// The loop only exits with a page. getPageIfLoaded returns one at the latest once every
		// hit is loaded.
		while (true) {
			final int oldUnloadedPosition;
			final int oldLoadedPosition;
			final List<Hit> hitsToLoad;
			synchronized(lock) {
				Page<HitProperties> page = getPageIfLoaded(pageInfo,
						minRequiredFilteredHits);
				if (page != null) {
					return page;
				}
				oldUnloadedPosition = unloadedPosition;
				oldLoadedPosition = loadedHits.size();
				unloadedLimit = Math.max(unloadedLimit, safeLimit((int) (unloadedPosition + pageSize * 1.5)));
				hitsToLoad = unloadedHits.subList(unloadedPosition, unloadedLimit);
			} // lock sync block

			// Runs without lock. propertyLoadSemaphore serializes concurrent loads.
			SearchResults searchResults = loadHitProperties(lqe, searchArgs, hitsToLoad);
			/*
			 * Search results have been loaded outside of lock synchronization.
			 * Now lock again and see if we are done.
			 */
			Page<HitProperties> page;
			synchronized(lock) {
				/*
				 * Another thread added loaded hits in the meantime; drop them
				 * and replace them with this load.
				 */
				if (oldLoadedPosition != loadedHits.size()) {
					log.debug("Two LQE queries loaded search results at the same time. This should be OK, but may indicate very slow queries since one must had waited too long.");
					loadedHits.subList(oldLoadedPosition, loadedHits.size()).clear();
				}
				/*
				 * Add the indices in the loaded positions before adding loaded
				 * hits to the complete list
				 */
				unloadedPosition = oldUnloadedPosition + hitsToLoad.size();
				// Next limit is the position plus 1.5 pages, e.g. 76 + 37.5 → 113 after
				// truncation.
				unloadedLimit = safeLimit((int) (unloadedPosition + pageSize * 1.5));
				loadedHits.addAll(searchResults.getHitProperties());
				mergeTypes(searchResults);
				
				page = getPageIfLoaded(pageInfo, minRequiredFilteredHits);
				
				if (page != null) {
					return page;
				}
			} // sync block
		} // always true
		
	}

	/**
	 * Must run under lock. Counts of types seen before are combined through addToCount, and the
	 * result replaces the stored summary.
	 */
	private void mergeTypes(SearchResults searchResults) {
		assert Thread.holdsLock(lock);

		Map<ArtifactType, ArtifactTypeSummary> foundArtifactTypes = searchResults
				.getFoundArtifactTypesToSummaries();
		for (Map.Entry<ArtifactType, ArtifactTypeSummary> entry : foundArtifactTypes
				.entrySet()) {
			ArtifactType type = entry.getKey();
			ArtifactTypeSummary newInfo = entry.getValue();
			ArtifactTypeSummary oldInfo = allArtifactTypesToInfos.get(type);
			if (oldInfo == null) {
				allArtifactTypesToInfos.put(type, newInfo);
			} else {
				allArtifactTypesToInfos.put(type, oldInfo.addToCount(newInfo));
			}
		}
	}

	private SearchResults loadHitProperties(LqeSparqlService lqe, SearchArgs searchArgs,
			List<Hit> hitsToLoad) throws JfsException {
		/* To reduce load on LQE, do not issue all queries simultaneously */
		try {
			// Waits at most two minutes for the running load, then reports the search as too slow.
			if (!propertyLoadSemaphore.tryAcquire(2, TimeUnit.MINUTES)) {
				throw new MessageBoxException(MessageBoxException.Type.WARNING,
						Messages.getClientString("HitPager.SearchTooSlow"))
						.setExplanation(
								Messages.getClientString("HitPager.SearchTooSlow$explanation"))
						.setUserAction(
								Messages.getClientString("HitPager.SearchTooSlow$useraction"));
			}
		} catch (InterruptedException e) {
			/* Threads must know about their interrupted status */
			Thread.currentThread().interrupt();
			throw new MessageBoxException(MessageBoxException.Type.WARNING,
					Messages.getClientString("HitPager.SearchInterrupted"))
					.setExplanation(
							Messages.getClientString("HitPager.SearchInterrupted$explanation"))
					.setUserAction(
							Messages.getClientString("HitPager.SearchInterrupted$useraction"));
		}
		
		try {
			SearchResults hitProperties = null;
			int attemptCount = 0;
			/* Reload while the results name RQM servers that were not cached yet,
			   at most three more times */
			do {
				Map<String, Set<String>> baselinedTestPlans = testPlanBaselineCache.getCachedBaselinedTestPlans();
				hitProperties = loader.loadAndFilterHitProperties(lqe,
						hitsToLoad, searchArgs, baselinedTestPlans, removeDuplicates);
				
			} while (testPlanBaselineCache.addServersToBeCached(hitProperties.getRqmServers()) &&
					attemptCount++ < 3);
			
			return hitProperties;
		} finally {
			// Only reached after the permit was acquired. The failure paths above throw before
			// this try.
			propertyLoadSemaphore.release();
		}
	}
	
	public Map<ArtifactType, ArtifactTypeSummary> getEncounteredArtifactTypes() {
		synchronized (lock) {
			// Returns a new map so callers can iterate it without holding lock.
			return New.hashMap(allArtifactTypesToInfos);
		}
	}
	
	/**
	 * Checks to see if there are enough encountered hits to return a page
	 * of hits. Important assumption: filtered hits are added to this list
	 * in order that they would be returned by LQE. Filters are applied
	 * after results are loaded/retrieved from LQE. Note that the combination
	 * of {@link PageInfo} and this logic requires that the {@link HitPager#loadedHits}
	 * list is memory-consistent and correctly ordered.
	 * <p>
	 * Must be called while holding {@link #lock}.
	 * 
	 * @return the page, or null if there are not enough hits loaded.
	 */
	private Page<HitProperties> getPageIfLoaded(PageInfo pageInfo, int minRequiredFilteredHits) {
		assert Thread.holdsLock(lock);
		
		// The total is only an estimate while some hits remain unloaded.
		boolean isFuzzyTotal = unloadedPosition < unloadedHits.size();
		int estimatedTotal = loadedHits.size();
		if (isFuzzyTotal && unloadedPosition > 0) { /* Never divide by zero */
			/*
			 * Extrapolate the total from the share of hits loaded so far,
			 * assuming the unloaded hits are filtered in the same ratio as
			 * the loaded ones.
			 */
			
			float percentageLoaded = (float)unloadedPosition / (float)unloadedHits.size();
			// Example: 40 of 100 hits loaded with 30 kept → 30 / 0.4 = 75 estimated.
			estimatedTotal = (int) Math.floor(loadedHits.size() / percentageLoaded);
		}
		
		if (loadedHits.size() >= minRequiredFilteredHits) {
			/*
			 * Enough filtered hits are loaded to fill the requested page.
			 */
			return pageInfo.extractFuzzyPage(loadedHits, estimatedTotal, isFuzzyTotal);
		} else if (unloadedPosition >= unloadedHits.size()) {
			/*
			 * If we haven't loaded enough data for a fuzzy page, but we've loaded
			 * everything, then there's no reason to retry this method.
			 * 
			 * This stops the pager from looping infinitely when viewing the last page of
			 * search results (which may have a lower number of hits than the user expects)
			 */
			return pageInfo.extractFuzzyPage(loadedHits, estimatedTotal, isFuzzyTotal);
		} else {
			return null;
		}
		
	}

	/**
	 * @param desiredLimit
	 * @return unloadedPosition if desiredLimit < unloadedPosition. Otherwise
	 * 		the lesser of desiredLimit and the number of unloaded hits
	 */
	private int safeLimit(int desiredLimit) {
		/*
		 * Guard against a limit below the current unloadedPosition.
		 */
		if (desiredLimit < unloadedPosition) {
			return unloadedPosition;
		}
		return Math.min(desiredLimit, unloadedHits.size());
	}

	
}
