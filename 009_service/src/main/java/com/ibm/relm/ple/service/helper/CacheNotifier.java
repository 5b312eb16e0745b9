package com.ibm.relm.ple.service.helper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The PLE service constructs caches to speed up the UI experience. Some of these caches may get
 * invalidated when the underlying assumptions are changed by targeted operations, e.g. setting the
 * configuration assignment or adding or removing a context. Registered listeners are asked to
 * purge their caches when that happens.
 */
public class CacheNotifier {
  private static final Logger log = Logger.getLogger(CacheNotifier.class);
  
  public interface Listener {
    public void purgeCache();
  }
  
  private static final CacheNotifier INSTANCE = new CacheNotifier();

  /**
   * Copy-on-write lets listeners be added while purgeAll iterates over a snapshot. Listeners are
   * never removed, and one added twice is purged twice.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  
  public static CacheNotifier instance() {
    return INSTANCE;
  }
  
  public void addListener(Listener listener) {
    listeners.add(listener);
  }
  
  public void purgeAll() {
    log.debug("Clearing caches.");
    for (Listener listener : listeners) {
      // A failing listener is logged and skipped so the rest still purge.
      try {
        listener.purgeCache();
      }
      catch (Exception e) {
        log.warn("Failed to clear the cache for " + listener + ". It was skipped.", e);
      }
    }
  }
}
