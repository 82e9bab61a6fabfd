/*
 * Watches a storage directory with a FileMonitor and, on a file change or deletion, clears the
 * statistics manager's loaded locations on a single daemon worker thread. The manager is held only
 * weakly. Once it is collected, the next file event stops the cleaner, and isValid lets
 * RawDataCleanerMonitor find and stop it. A new clean task is submitted only while
 * _bCleanScheduled is false. The task resets the flag after clearing under the manager's
 * loaded-coverage mutex. stop shuts down the executor and stops the file monitor on a separate
 * thread.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.vfs.FileMonitor;
import com.ellelia.xtest.common.vfs.FileMonitorUtil;
import com.ellelia.xtest.common.vfs.IFileChangeEvent;
import com.ellelia.xtest.common.vfs.IFileListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Clears the loaded raw coverage data when files in the monitored storage directory are changed
 * or deleted.
 */
public class RawDataCleaner implements IFileListener
{
  /**
   * Weak, so the cleaner does not keep the statistics manager reachable.
   */
  private final WeakReference<CoverageStatisticsManager> _managerReference;
  /**
   * Set to null by stop, which makes later stop calls do nothing.
   */
  private FileMonitor _monitor = null;
  private boolean _bCleanScheduled = false;
  private final ExecutorService _singleThreadPoolExecutor;

  /**
   * 10 * 1000 = 10000, passed to the file monitor as its delay between runs.
   */
  public static final long DELAY_BETWEEN_MONITOR_RUNS = 10 * 1000;

  protected RawDataCleaner( CoverageStatisticsManager manager, File storageDir )
  {
    _managerReference = new WeakReference<CoverageStatisticsManager>( manager );
    _monitor = new FileMonitor( RawDataCleaner.this, storageDir );
    _monitor.setDelay( DELAY_BETWEEN_MONITOR_RUNS );

    PerformanceMeter meter = CoverageProfiler.getMeter( RawDataCleaner.class, "setupRawDataCleaner(CoverageStatisticsManager, File)" );
    meter.start();
    try {
      // RawDataCleanerMonitor keeps the cleaner only when periodic checking is enabled.
      RawDataCleanerMonitor.getInstance().registerCleaner( this );
      // single daemon thread running the cleaning tasks
      _singleThreadPoolExecutor = Executors.newSingleThreadExecutor( new ThreadFactory()
      {
        public Thread newThread( Runnable r )
        {
          Thread thread = Executors.defaultThreadFactory().newThread( r );
          thread.setName( getClass().getName() + " poolead thread" );
          // Daemon, so this worker does not keep the JVM running.
          thread.setDaemon( true );
          return thread;
        }
      } );
      // Started last, once the executor exists, because file events submit tasks to it.
      _monitor.start();
    }
    finally {
      meter.stop();
    }
  }

  /**
   * @see IFileListener#fileChanged(IFileChangeEvent)
   */
  public void fileChanged( IFileChangeEvent event )
  {
    clearRawDataInSeparateThread();
  }

  /**
   * @see IFileListener#fileCreated(IFileChangeEvent)
   */
  public void fileCreated( IFileChangeEvent event )
  {
    //do nothing
  }

  /**
   * @see IFileListener#fileDeleted(IFileChangeEvent)
   */
  public void fileDeleted( IFileChangeEvent event )
  {
    clearRawDataInSeparateThread();
  }

  public void stop()
  {
    final FileMonitor monitor = _monitor;
    // Only the first call does work. monitor.stop runs on its own thread, so the caller, such as a
    // file event or the periodic check, does not wait for it.
    if( monitor != null ) {
      _monitor = null;
      // shutdown lets an already queued clean task finish but refuses new ones.
      _singleThreadPoolExecutor.shutdown();
      Thread cleanerThread = new Thread( new Runnable()
      {
        @Override
        public void run()
        {
          PerformanceMeter meter1 = CoverageProfiler.getMeter( RawDataCleaner.class, "stopRawDataCleaner()" );
          meter1.start();
          try {
            monitor.stop();
          }
          finally {
            meter1.stop();
          }
        }
      } );
      cleanerThread.setName( getClass().getName() + " monitor cleaner thread" );
      cleanerThread.start();
    }
  }

  boolean isValid()
  {
    final CoverageStatisticsManager manager = _managerReference.get();
    if( manager != null ) {
      return true;
    }
    return false;
  }

  private void clearRawDataInSeparateThread()
  {
    final CoverageStatisticsManager manager = _managerReference.get();
    // The manager has been garbage collected, so there is nothing left to clean for.
    if( manager == null ) {
      stop();
      return;
    }
    if( _bCleanScheduled ) {
      return;
    }
    // Nothing is loaded, so no task is scheduled.
    if( manager._locationsLoader.isEmpty() ) {
      return;
    }
    clearRawDataInSeparateThread( manager );
  }

  private void clearRawDataInSeparateThread( final CoverageStatisticsManager cvgStatsManager )
  {
    _bCleanScheduled = true;
    Runnable cleanTask = new Runnable()
    {
      @Override
      public void run()
      {
        PerformanceMeter meter = CoverageProfiler.getMeter( RawDataCleaner.class, "clearRawData(CoverageStatisticsManager)" );
        meter.start();
        try {
          synchronized( cvgStatsManager._loadedCvgMutex ) {
            try {
              cvgStatsManager._locationsLoader.clear();
            }
            finally {
              // Reset in finally, so a failing clear does not block later cleaning.
              _bCleanScheduled = false;
            }
          }
        }
        finally {
          meter.stop();
        }
      }
    };

    _singleThreadPoolExecutor.execute( cleanTask );
  }

  /**
   * Returns 'true' if the 'parasoft.vfs.clean.period' is greater than 0.
   */
  public static boolean isFileMonitoringEnabled()
  {
    // The period defaults to 3600 seconds, also for an unparsable value, so this is false only
    // when the property is set to 0 or less.
    if( RawDataCleanerMonitor.getVfsCleanPeriod() > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Checks if all conditions are satisfied to make file monitoring possible.
   *
   * @return 'true' if file monitoring is available
   */
  public static boolean isFileMonitoringAvailable()
  {
    return FileMonitorUtil.isVFSRuntimeAvailable();
  }
}
