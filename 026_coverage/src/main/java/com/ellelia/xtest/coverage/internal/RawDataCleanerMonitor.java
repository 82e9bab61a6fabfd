package com.ellelia.xtest.coverage.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * {@link RawDataCleanerMonitor} helps to monitor running Raw data cleaners.
 * <p>
 * The main responsibility of the {@link RawDataCleanerMonitor} is looking for the invalid
 * {@link RawDataCleaner}s and call their {@link RawDataCleaner#stop()} action.
 *
 * @see RawDataCleaner
 */
final class RawDataCleanerMonitor
{
  private static class SingletonHelper
  {
    private static final RawDataCleanerMonitor _INSTANCE = new RawDataCleanerMonitor();
  }

  private final List<RawDataCleaner> _cleaners = new ArrayList<RawDataCleaner>();

  private Runnable _cleanersMonitor = null;
  private ScheduledExecutorService _executor = null;

  private RawDataCleanerMonitor()
  {
    // The monitoring thread starts when the singleton is first accessed, with the clean period
    // read at that time.
    startMonitoring();
  }

  static RawDataCleanerMonitor getInstance()
  {
    return SingletonHelper._INSTANCE;
  }

  /**
   * Initialize {@link #_cleanersMonitor} Runnable job.
   * <p>
   * The next step is to create a scheduled thread pool with a single thread as {@link #_executor}
   * which runs the {@link #_cleanersMonitor} job periodically.
   */
  private void startMonitoring()
  {
    final long cleanPeriod = getVfsCleanPeriod();
    if( cleanPeriod <= 0 ) {
      // The cleaning is disabled when parasoft.vfs.clean.period is set to 0 or less.
      Logger.getLogger().warn( "VFS cleaning is disabled." );
      return;
    }
    _cleanersMonitor = new Runnable()
    {
      @Override
      public void run()
      {
        // Invalid cleaners are collected under the lock but stopped outside it, so stop() never
        // runs while _cleaners is held.
        List<RawDataCleaner> toStop = new ArrayList<>();
        synchronized( _cleaners ) {
          for( final Iterator<RawDataCleaner> cleanersIterator = _cleaners.iterator(); cleanersIterator.hasNext(); ) {
            final RawDataCleaner cleaner = cleanersIterator.next();
            if( cleaner.isValid() == false ) {
              toStop.add( cleaner );
              cleanersIterator.remove();
            }
          }
        }
        for( RawDataCleaner cleaner : toStop ) {
          cleaner.stop();
        }
      }
    };

    Logger.getLogger().warn( "Setting VFS clean period to " + cleanPeriod + " seconds." );
    _executor = Executors.newScheduledThreadPool( 1, new ThreadFactory()
    {
      @Override
      public Thread newThread( Runnable r )
      {
        Thread t = Executors.defaultThreadFactory().newThread( r );
        t.setPriority( Thread.MIN_PRIORITY );
        t.setDaemon( true );
        return t;
      }
    } );
    // Runs first after one period and then every period, in seconds, e.g. 3600 by default.
    _executor.scheduleAtFixedRate( _cleanersMonitor, cleanPeriod, cleanPeriod, TimeUnit.SECONDS );
  }

  /**
   * Force cleaning operation.
   * <p>
   * Invalid {@link RawDataCleaner} will be immediately stopped.
   */
  void forceClean()
  {
    if( _cleanersMonitor != null ) {
      _cleanersMonitor.run();
    }
  }

  /**
   * Reset this monitor.
   * <p>
   * Stops all registered {@link RawDataCleaner}s, clears their list and resets
   * {@link #_cleanersMonitor} Runnable. Moreover, shutdown current {@link #_executor}. And then
   * start monitoring process from the beginning.
   */
  void reset()
  {
    // Stops all cleaners and starts over, reading the clean period again; a changed system
    // property takes effect only here.
    synchronized( _cleaners ) {
      _cleaners.forEach( cleaner -> cleaner.stop() );
      _cleaners.clear();
      _cleanersMonitor = null;
      if( _executor != null ) {
        _executor.shutdown();
      }
      _executor = null;
      startMonitoring();
    }
  }

  /**
   * Register new {@link RawDataCleaner} to this monitor.
   *
   * @param cleaner Raw Data Cleaner
   */
  void registerCleaner( RawDataCleaner cleaner )
  {
    synchronized( _cleaners ) {
      // Do register the data cleaner just if it was not disabled in startMonitoring() procedure.
      if( _cleanersMonitor != null ) {
        _cleaners.add( cleaner );
      }
    }
  }

  /**
   * Return the VFS clean period.
   *
   * @return the time value in seconds
   */
  static long getVfsCleanPeriod()
  {
    // Default of 3600 seconds, one hour. A value that is not a number logs a warning and keeps the
    // default; a value of 0 or less disables cleaning.
    long cleanPeriod = 3600;
    String sCleanPeriod = System.getProperty( "parasoft.vfs.clean.period" );
    if( sCleanPeriod != null && sCleanPeriod.trim().length() > 0 ) {
      try {
        // The raw string is parsed, so leading or trailing spaces make it invalid even though the
        // emptiness check trims.
        cleanPeriod = Long.parseLong( sCleanPeriod );
      }
      catch( NumberFormatException nfe ) {
        Logger.getLogger().warn( "Invalid VFS clean period value: \"" + (sCleanPeriod) + "\". Time in seconds expected." );
      }
    }
    return cleanPeriod;
  }

}
