package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.common.USystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class containing useful functions related to accounting statistics.
 */
public final class UStatistics {

  /**
   * Private constructor to prevent instantiation.
   */
  private UStatistics() {
  }

  private static boolean INITIALIZED = false;

  private static final Runtime RUNTIME = Runtime.getRuntime();
  private static long _lastFreeMemory;
  private static long _lastTotalMemory;

  private static long _maxMemoryUsage;
  private static long _maxMemoryUsageShown;

  /**
   * Provides a way to turn off statistics gathering when 
   * it's not required.
   * <p>
   * Default is On: false.
   */
  public static final boolean OFF = USystem.isPropOrEnv( "com.ellelia.xtest.stats.disable" );

  /**
   * Provides a way to turn on display of peak memory usage info 
   * when its value increases.
   */
  static final boolean SHOW_ON_THE_FLY = USystem.isPropOrEnv( "com.ellelia.xtest.stats.onthefly" );

  private static final int DEFAULT_MEM_STATS_INTERVAL = 2000;

  /**
   * Customized interval for probing memory statistics. In ms.
   */
  private static final int MEM_STATS_INTERVAL = Integer.getInteger( "MEM_STATS_INTERVAL",
      DEFAULT_MEM_STATS_INTERVAL ).intValue();

  private static MemoryUsageThread MEM_USAGE_THREAD = null;

  private static ITimeStatProvider[] TIME_STAT_PROVIDERS = null;

  private static final TimeStats TOTAL = new TimeStats( "Total", false );

  private static final List<IMemoryUsageListener> MEM_USAGE_LISTENERS = new CopyOnWriteArrayList<IMemoryUsageListener>();

  /** Identifier for the Analyzers profiler events. */
  public static final String ANALYZERS_PROFILER_ID = "Analyzers Profiler";
  /** Identifier for the Result Processors profiler events. */
  public static final String RESULT_PROCESSORS_PROFILER_ID = "Result Processors Profiler";
  /** Identifier for the Scope Filters profiler events. */
  public static final String SCOPE_FILTER_PROFILER_ID = "Scope Filters Profiler";
  /** Identifier for the Reports profiler events. */
  public static final String REPORTS_PROFILER_ID = "Reports Profiler";
  
  /**
   * Initialize statistics when the class is loaded.
   */
  static {
    init();
  }

  public static void load() {
    // For class loading
  }

  /**
   * Check if statistics are turned off.
   * 
   * @see #OFF
   */
  public static boolean isOff() {
    return OFF;
  }

  /**
   * Method returns the memory usage at this moment of execution. Used memory
   * is calculated as <i>total memory</i> minus the <i>free memory</i>.
   * Cumulated memory is retrieved by this method as each one of it's call is
   * updating <code>_maxMemoryUsage</code>.
   * 
   * @param bPerformGC
   *          <code>true</code> to perform garbage collection.
   * 
   * @return Memory usage in bytes.
   */
  public static long memoryUsage( boolean bPerformGC ) {
    long usage;

    if( bPerformGC ) {
      RUNTIME.gc();
    }

    usage = getCurrentUsedMemory();

    if( _maxMemoryUsage < usage ) {
      // A warning is logged only when usage passes a new whole megabyte (of 1000000 bytes) above
      // the last shown peak, e.g. from 512 to 513 MB.
      if( SHOW_ON_THE_FLY && usage / 1000000 > _maxMemoryUsageShown / 1000000 ) {
        Logger.getLogger().warn( new StringBuilder( "New memory maximum: " )
            .append( _maxMemoryUsageShown / 1000000 ).append( " -> " ).append( usage / 1000000 )
            .append( " MB" ).toString() );
        _maxMemoryUsageShown = usage;
      }

      _maxMemoryUsage = usage;
    }

    return usage;
  }

  /**
   * Returns the currently used memory, without any collection made. It is
   * equal to <code>RUNTIME.totalMemory() - RUNTIME.freeMemory()</code>. Also
   * updates internal statistics <code>UStatistics._lastFreeMemory</code> and
   * <code> _lastTotalMemory</code>.
   * 
   * @return used memory
   */
  public static long getCurrentUsedMemory() {
    // Total and free memory are read in separate calls, so the difference is an approximation.
    _lastTotalMemory = RUNTIME.totalMemory();
    _lastFreeMemory = RUNTIME.freeMemory();

    return _lastTotalMemory - _lastFreeMemory;
  }

  public static long getLastFreeMemory() {
    return _lastFreeMemory;
  }

  public static long getLastTotalMemory() {
    return _lastTotalMemory;
  }

  public static long getMaxUsedMemory() {
    return _maxMemoryUsage;
  }

  public static long getTotalMemory() {
    return RUNTIME.totalMemory();
  }

  public static long getMaxMemory() {
    return RUNTIME.maxMemory();
  }

  /**
   * Add memory usage listener.
   * 
   * @param memUsageListener The memory usage listener.
   */
  public static void addMemoryUsageListener( IMemoryUsageListener memUsageListener ) {
    // Duplicate listeners are rejected by equals comparison; a new listener is pushed to the
    // running thread right away.
    if( MEM_USAGE_LISTENERS.contains( memUsageListener ) ) {
      Logger.getLogger().warn( "Memory usage listener already added." );
      return;
    }
    MEM_USAGE_LISTENERS.add( memUsageListener );

    updateMemoryListeners();
  }

  /**
   * Return memory usage listeners. Returned array reflects changes on the
   * moment of the call and shouldn't be stored (the state may change).
   * 
   * @return Memory usage listeners.
   */
  public static IMemoryUsageListener[] getMemoryUsageListeners() {
    // The array is a snapshot taken from the copy-on-write list, so it can become stale but is
    // never changed afterwards.
    IMemoryUsageListener[] aListeners = new IMemoryUsageListener[MEM_USAGE_LISTENERS.size()];
    return MEM_USAGE_LISTENERS.toArray( aListeners );
  }

  private static void updateMemoryListeners() {
    // Before init creates the thread, or when statistics are off, listeners are only stored.
    if( null == MEM_USAGE_THREAD ) {
      return;
    }

    IMemoryUsageListener[] aMemUsageListeners = getMemoryUsageListeners();
    MEM_USAGE_THREAD.setListeners( aMemUsageListeners );
  }

  /**
   * Return memory usage counters manager.
   * 
   * @return Memory usage counters manager or null if not available.
   */
  public static MemoryUsageCountersManager getMemoryUsageCountersManager() {
    if( isOff() ) {
      return null;
    }

    // Returns the first listener that is a MemoryUsageCountersManager, or null when none has been
    // added.
    for( IMemoryUsageListener aListener : MEM_USAGE_LISTENERS ) {
      if( aListener instanceof MemoryUsageCountersManager ) {
        return (MemoryUsageCountersManager)aListener;
      }
    }
    return null;
  }

  /**
   * Return the String timing log of the global total time statistics.
   * 
   * @see TimeStats
   */
  public static synchronized String getMemoryLog() {
    // Returns an empty string before init has completed; getMessage also closes the open TOTAL
    // interval.
    if( !INITIALIZED ) {
      return "";
    }
    return TOTAL.getMessage();
  }

  /**
   * The static initializer calls this on class load, so load() only has to touch the class. The
   * flag makes any later calls do nothing.
   */
  private static synchronized void init() {
    if( INITIALIZED ) {
      return;
    }
    INITIALIZED = true;

    if( !isOff() ) {
      TOTAL.start();
      // The shutdown hook closes TOTAL so that total run time is recorded at JVM exit.
      USystem.addShutdownHook( new Runnable() {
        @Override
        public void run() {
          TOTAL.end();
        }
      } );

      /*
       * Installing the memory usage thread will ensure the proper calculation
       * of peak memory usage.
       */
      MEM_USAGE_THREAD = new MemoryUsageThread( MEM_STATS_INTERVAL );
      // Listeners added earlier are handed to the thread before it starts.
      updateMemoryListeners();

      MEM_USAGE_THREAD.start();
    }
  }

  /**
   * Return time statistics providers.
   * @return time statistics providers.
   */
  public static synchronized ITimeStatProvider[] getTimeStatisticProviders() {
    // Created lazily once and the same array is shared with every caller, so changes made to it
    // are seen by all.
    if( TIME_STAT_PROVIDERS == null ) {
      TIME_STAT_PROVIDERS = new ITimeStatProvider[ ] { 
          new ProfileStatisticProvider( "results.processors", "Processors", RESULT_PROCESSORS_PROFILER_ID ),
          new ProfileStatisticProvider( "scope.filters", "Scope", SCOPE_FILTER_PROFILER_ID ),
          new ProfileStatisticProvider( "reports", "Reporting", REPORTS_PROFILER_ID ),
          new ProfileStatisticProvider( "analyzers", "Analysis", ANALYZERS_PROFILER_ID ) };
    }
    return TIME_STAT_PROVIDERS;
  }
}
