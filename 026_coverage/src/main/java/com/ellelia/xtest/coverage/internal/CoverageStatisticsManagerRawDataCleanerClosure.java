/*
 * Wraps a stop request for one file monitor in a Runnable, so code that runs tasks later can stop
 * that monitor.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.vfs.FileMonitor;

/**
 * Stops the given file monitor.
 */
class CoverageStatisticsManagerRawDataCleanerClosure implements Runnable {

  private final CoverageStatisticsManager.RawDataCleaner _cleaner;
  private final FileMonitor _monitor;

  CoverageStatisticsManagerRawDataCleanerClosure( final CoverageStatisticsManager.RawDataCleaner cleaner_, final FileMonitor monitor_ ) {
    _cleaner = cleaner_;
    _monitor = monitor_;
  }

  public void run() {
    _monitor.stop();
  }

}
