/*
 * Sweeps a cleaner monitor's collection. Each cleaner whose manager reference returns null is
 * taken out under the collection's lock and then stopped after the lock is released.
 */
package com.ellelia.xtest.coverage.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stops and removes cleaners whose manager has been garbage collected.
 */
class CoverageStatisticsManagerRawDataCleanerMonitorClosure implements Runnable {
  
  final CoverageStatisticsManager.RawDataCleanerMonitor _monitor;

  CoverageStatisticsManagerRawDataCleanerMonitorClosure( final CoverageStatisticsManager.RawDataCleanerMonitor monitor_ ) {
    _monitor = monitor_;
  }

  public void run() {
    // Cleaners are gathered here first so that their stop calls run outside the synchronized
    // block.
    final List<CoverageStatisticsManager.RawDataCleaner> toStop = new ArrayList<CoverageStatisticsManager.RawDataCleaner>();
    synchronized( _monitor._cleaners ) {
      Iterator<CoverageStatisticsManager.RawDataCleaner> cleanersIterator = _monitor._cleaners.iterator();
      while( cleanersIterator.hasNext() ) {
        CoverageStatisticsManager.RawDataCleaner cleaner = cleanersIterator.next();
        if( cleaner._managerReference.get() == null ) {
          toStop.add( cleaner );
          // Removing through the iterator avoids the ConcurrentModificationException that a direct
          // remove during iteration would raise.
          cleanersIterator.remove();
        }
      }
    }
    for( CoverageStatisticsManager.RawDataCleaner cleaner : toStop ) {
      cleaner.stop();
    }
  }
  
}
