package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProgressEvent;
import com.ibm.relm.productdefapi.ProgressListener;

/**
 * Tracks progress going forward and reports things to a progress listener
 */
class ProgressReporter {

  /**
   * Interface for reporting long-running tasks progress back
   * to the client.
   */
  private ProgressListener progressListener;

  /**
   * Highest percent of progress reported to the progress listener. 
   */
  private int lastReportedPercentComplete = 0;

  /**
   * Number of objects to be processed.
   */
  private long numberOfObjectsToBeProcessed;

  /**
   * With the default range 0 to 100, processed objects fill the whole progress scale until bounds
   * are set.
   */
  private long minimumPercentComplete = 0;
  private long maximumPercentComplete = 100;

  /**
   * Constructor for API-internal use.
   * @param progressListener the object to get reports about how much of the
   * long-running task is completed so far
   */
  ProgressReporter(ProgressListener progressListener) {

      this.progressListener = progressListener;
  }

  /**
   * Reports progress to the progress listener, if progress has been
   * made. Progress is only reported if it is higher than the last
   * reported progress.
   * @param percentComplete 0-100 
   */
  void reportProgress(int percentComplete) {

      // Progress only ever increases. A phase whose range starts below the last reported value
      // reports nothing until it passes that value.
      if (percentComplete > lastReportedPercentComplete) {
          if (progressListener != null) {
              progressListener.notifyProgress(new ProgressEvent(percentComplete));
          }
          // This is recorded even with no listener, so the increase-only rule still holds.
          lastReportedPercentComplete = percentComplete;
      }
  }

  /**
   * This must be set to a nonzero count before reportProgressForProcessedObjects is called, or its
   * division throws ArithmeticException.
   */
  void setNumberOfObjectsToBeProcessed(long numberOfObjectsToBeProcessed) {
      this.numberOfObjectsToBeProcessed = numberOfObjectsToBeProcessed;
  }

  /**
   * Gets the minimum percent complete for processed objects.
   * @return the minimum percent complete for objects
   */
  long getMinimumPercentForObjects() {
      return minimumPercentComplete;
  }

  long getMaximumPercentForObjects() {
      return maximumPercentComplete;
  }

  /**
   * Sets minimum and maximum progress %s to be applied to a particular phase of long-running processing.
   * Progress reported by reportProgressForProcessedObjects() is scaled into the range between
   * minimum % and maximum %.
   * The range is not applied to the reportProgress() call.
   * @param minimumPercentComplete the minimum percent complete of the range
   * @param maximumPercentComplete the maximum percent complete of the range
   */
  void setPercentageBoundsForObjects(long minimumPercentComplete, long maximumPercentComplete) {
      this.minimumPercentComplete = minimumPercentComplete;
      this.maximumPercentComplete = maximumPercentComplete;
  }

  /**
   * Sets only the minimum of the range used by reportProgressForProcessedObjects().
   * @param minimumPercentComplete the minimum percent complete of the range that will be filled by
   * reportProgressForProcessedObjects()
   */
  void setMinimumPercentageForObjects(long minimumPercentComplete) {
      this.minimumPercentComplete = minimumPercentComplete;
  }

  /**
   * Sets only the maximum of the range used by reportProgressForProcessedObjects().
   * @param maximumPercentComplete the maximum percent complete of the range that will be filled by
   * reportProgressForProcessedObjects()
   */
  void setMaximumPercentageForObjects(long maximumPercentComplete) {
      this.maximumPercentComplete = maximumPercentComplete;
  }

  /**
   * Continues progress that will fill the range between minimum % and maximum %.
   * @param numberOfObjectsProcessed the number of objects processed so far, relative
   * to the number of objects to be processed
   */
  void reportProgressForProcessedObjects(long numberOfObjectsProcessed) {

      long percentageForPhase = maximumPercentComplete - minimumPercentComplete;
      // Integer division truncates. With bounds 20 to 60 and 200 objects, 50 processed gives 20 +
      // 50*40/200 = 30.
      long percentComplete = minimumPercentComplete + (numberOfObjectsProcessed * percentageForPhase)/numberOfObjectsToBeProcessed;
      reportProgress((int)percentComplete);
  }
}
