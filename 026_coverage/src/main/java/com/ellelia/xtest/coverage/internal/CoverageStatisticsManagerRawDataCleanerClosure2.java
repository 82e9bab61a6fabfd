/*
 * A Runnable that empties a coverage statistics manager's _locationsLoader while holding that
 * manager's loaded-coverage mutex.
 */
package com.ellelia.xtest.coverage.internal;

/**
 * Clears the files loaded by the given coverage statistics manager.
 */
class CoverageStatisticsManagerRawDataCleanerClosure2 implements Runnable {
  
  final CoverageStatisticsManager.RawDataCleaner _cleaner;
  private final CoverageStatisticsManager _cvgStatsManager;

  CoverageStatisticsManagerRawDataCleanerClosure2( final CoverageStatisticsManager.RawDataCleaner cleaner_, final CoverageStatisticsManager cvgStatsManager_ ) {
    _cleaner = cleaner_;
    _cvgStatsManager = cvgStatsManager_;
  }

  public void run() {
    // Holding _loadedCvgMutex means the clear cannot interleave with any other code that
    // synchronizes on the same mutex.
    synchronized( _cvgStatsManager._loadedCvgMutex ) {
      _cvgStatsManager._locationsLoader.clear();
    }      
  }
  
}
