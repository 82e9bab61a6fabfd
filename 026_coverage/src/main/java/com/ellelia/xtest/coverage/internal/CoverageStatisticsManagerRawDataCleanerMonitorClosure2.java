/*
 * A ThreadFactory that takes each thread from the default executor thread factory and lowers it to
 * minimum priority.
 */
package com.ellelia.xtest.coverage.internal;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class CoverageStatisticsManagerRawDataCleanerMonitorClosure2 implements ThreadFactory {
  
  final CoverageStatisticsManager.RawDataCleanerMonitor _monitor;

  CoverageStatisticsManagerRawDataCleanerMonitorClosure2( final CoverageStatisticsManager.RawDataCleanerMonitor monitor_ ) {
    _monitor = monitor_;
  }

  public Thread newThread(Runnable r) {
    final Thread t = Executors.defaultThreadFactory().newThread(r);
    // Only the priority changes; the name, group and daemon status stay as the default factory set
    // them.
    t.setPriority(Thread.MIN_PRIORITY);
    return t;
  }

}
