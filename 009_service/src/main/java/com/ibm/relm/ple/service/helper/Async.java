package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.util.New;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Helper to perform blocking operations in parallel or in series.
 * Exceptions are rethrown as RuntimeException or ProductDefinitionException.
 */
public class Async {

  private static final Logger log = Logger.getLogger(Async.class);
  
  // Shared thread pool for the parallel calls.
  private static final ExecutorService threadPool = Executors.newCachedThreadPool();

  /**
   * Submits the rest of the Callables to the thread pool, calls the first one on
   * the current thread and then waits for the others to complete. Returns the
   * result of the first Callable; the results of the others are discarded.
   */
  public static <T> T parallel(Callable<T> first, 
                               @SuppressWarnings("rawtypes") Callable<?>... rest) 
      throws ProductDefinitionException
  {
    // The rest are submitted before first runs, so they overlap with it.
    List<Future<?>> futures = New.arrayList(rest.length);
    for (Callable<?> callable : rest) {
      Future<?> f = threadPool.submit(callable);
      futures.add(f);
    }

    T result;
    try {
      // If first fails, this throws without waiting for the submitted callables; they keep
      // running.
      result = first.call();
    } catch (RuntimeException e) {
      throw e;
    }
    catch (ProductDefinitionException e) {
      throw e;
    }
    catch (Exception e) {
      // Wrap any other checked exception.
      throw new RuntimeException(e);
    }
    
    // Each future gets up to one minute, so three slow callables can hold the caller for up to
    // three minutes.
    awaitAll(futures, 1, TimeUnit.MINUTES);
    
    return result;
  }
  
  /**
   * Calls the given Callables one after another. Returns the result of the
   * first Callable; the results of the others are discarded.
   */
  @SuppressWarnings("rawtypes")
  public static <T> T series(Callable<T> first, Callable<?>... rest) 
      throws ProductDefinitionException 
  {
    try {
      T result = first.call();
      // Stops at the first failure; later callables are not called.
      for (Callable<?> callable: rest) {
        callable.call();
      }
      return result;
    }
    catch (Exception e) {
      castAndThrow(e);
      // Never reached, since castAndThrow always throws.
      return null;
    }
  }

  /**
   * Waits for the futures to complete, waiting a maximum of timeout time-units
   * per future. Rethrows the last failure of the futures as RuntimeException or
   * ProductDefinitionException. Stops waiting on interruption (restoring the
   * interrupt flag) or on timeout.
   */
  private static void awaitAll(List<Future<?>> futures, long timeout, TimeUnit unit) 
      throws ProductDefinitionException 
  {
    Throwable lastException = null;
    for (Future<?> f : futures) {
      try {
        f.get(timeout, unit);
      }
      catch(InterruptedException e) {
        Thread.currentThread().interrupt();
        // Interruption and timeout both stop waiting on the remaining futures, but any failure
        // already collected is still rethrown.
        break;
      }
      catch (ExecutionException e) {
        lastException = e.getCause();
      } catch (TimeoutException e) {
        log.warn("Waited too long for an operation.", e);
        break;
      }
    }
    if(lastException != null) {
      castAndThrow(lastException);
    }
  }
  
  private static void castAndThrow(Throwable t) throws ProductDefinitionException {
    if (t instanceof RuntimeException)
      throw (RuntimeException) t;
    if (t instanceof ProductDefinitionException)
      throw (ProductDefinitionException) t;
    // Errors and checked exceptions other than ProductDefinitionException end up wrapped in
    // RuntimeException.
    throw new RuntimeException(t);
  }
}
