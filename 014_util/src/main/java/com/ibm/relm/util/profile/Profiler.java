/*
 * Collects per-name timing statistics for code sections, usually through a profiler bound to the
 * current thread. before or tryBefore starts a timer, and calling after on the returned Work folds
 * its duration into a shared name-to-Stats map guarded by lock. print snapshots that map and
 * writes one line per name to standard output. With no profiler on the thread, tryBefore returns a
 * no-op Work, so callers can time code unconditionally.
 */
package com.ibm.relm.util.profile;

import com.ibm.relm.util.New;

import java.util.Map;

/**
 * A class that can be used to profile your code quickly.
 */
public class Profiler
{
   /**
    * Running totals for one work name, changed only inside updateStats while lock is held.
    */
   private static class Stats
   {
      private final String workName;
      private long totalDuration;
      private long maxDurationMillis;
      public Stats(String workName)
      {
         this.workName = workName;
      }

      /**
       * Starts at the largest long, so the first recorded duration always becomes the minimum.
       */
      private long minDurationMillis = Long.MAX_VALUE;
      private long timesPerformed;

      void update(RealWork work)
      {
         assert work.name.equals(workName);

         this.timesPerformed++;
         this.totalDuration += work.durationMillis;
         maxDurationMillis = Math.max(maxDurationMillis, work.durationMillis);
         minDurationMillis = Math.min(minDurationMillis, work.durationMillis);
      }

   }

   private final Object lock = new Object();
   /**
    * Entries are created only in updateStats and updated at once, so each has timesPerformed of at
    * least one.
    */
   private final Map<String, Stats> allStats = New.hashMap();

   public Work before(String name)
   {
      return new RealWork(name);
   }

   //---------------------------------------------------------------------------------------------
   // Static methods for easily using this across the project.
   //---------------------------------------------------------------------------------------------

   private static ThreadLocal<Profiler> threadLocal = new ThreadLocal<Profiler>();

   public static void enable()
   {
      threadLocal.set(new Profiler());
   }

   public static Profiler get()
   {
      return threadLocal.get();
   }

   /**
    * Sets the current profiler for this thread.
    */
   public static void set(Profiler p)
   {
      threadLocal.set(p);
   }

   public static void disable()
   {
      threadLocal.remove();
   }

   /**
    * Prints the thread's profiler if one is set, then unbinds it either way.
    */
   public static void disableAndPrin()
   {
      Profiler profiler = threadLocal.get();

      if (profiler != null) {
         profiler.print();
      }

      threadLocal.remove();
   }

   public static Work tryBefore(String workName)
   {
      Profiler profiler = threadLocal.get();

      if (profiler == null) {
         return NULL_WORK;
      }
      else {
         return profiler.before(workName);
      }
   }

   //---------------------------------------------------------------------------------------------

   public void print()
   {
      Map<String, Stats> all;

      synchronized (lock) {
         all = New.hashMap(allStats);
      }

      System.out.println("----------");
      for (Stats stats : all.values()) {
         long max = stats.maxDurationMillis;
         long min = stats.minDurationMillis;
         long times = stats.timesPerformed;
         // timesPerformed is never zero here; durations of 10 and 30 ms print an average of 20
         // with [-10,+30] (2).
         long average = stats.totalDuration / times;

         String line = String.format("Profiler: %32s %6d [-%d,+%d] (%d)", stats.workName, average, min, max, times);

         System.out.println(line);
      }
   }

   private Stats statsFor(String workName)
   {
      assert Thread.holdsLock(lock);

      Stats stats = allStats.get(workName);
      if (stats == null) {
         stats = new Stats(workName);
         allStats.put(workName, stats);
      }

      return stats;
   }

   private void updateStats(RealWork work)
   {
      synchronized (lock) {
         Stats stat = statsFor(work.name);
         stat.update(work);
      }
   }

   /**
    * Shared no-op handle returned by tryBefore when the thread has no profiler.
    */
   static final Work NULL_WORK = new Work()
   {
      @Override
      public void after()
      {
         // Nothing.
      }
   };

   /**
    * As an inner class, its after reports to the profiler that created it, even if the thread's
    * profiler has changed since.
    */
   public class RealWork implements Work
   {
      private final String name;
      private final long startTime = System.currentTimeMillis();
      private long durationMillis = -1;

      public RealWork(String name)
      {
         this.name = name;
      }

      @Override
      public void after()
      {
         // -1 marks an unfinished timing, so a second call throws instead of counting the work
         // twice.
         if (durationMillis != -1) {
            throw new IllegalStateException("Can only stop work once.");
         }

         durationMillis = System.currentTimeMillis() - startTime;
         updateStats(this);
      }
   }
}
