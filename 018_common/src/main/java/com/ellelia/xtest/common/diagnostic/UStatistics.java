package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.common.USystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility statistics class
 */
public final class UStatistics
  {

  private UStatistics()
    {
    }

  //------------------------------------------------------------------------------------------------------------------
  // Private static members
  //------------------------------------------------------------------------------------------------------------------

  private static boolean INITIALIZED = false;

  private static final Runtime RUNTIME = Runtime.getRuntime();
  private static long _lastFreeMemory;
  private static long _lastTotalMemory;
  private static long _maxMemoryUsage;
  private static long _maxMemoryUsageShown;

  //------------------------------------------------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------------------------------------------------

  public static final boolean OFF = USystem.isPropOrEnv( "com.ellelia.xtest.stats.disable" );
  /**
   * Read once when the class loads, so setting the property later has no effect.
   */
  final static boolean SHOW_ON_THE_FLY = USystem.isPropOrEnv( "com.ellelia.xtest.stats.onthefly" );

  //------------------------------------------------------------------------------------------------------------------

  private static final int DEFAULT_MEM_STATS_INTERVAL = 2000;
  /**
   * Interval in milliseconds for MemoryUsageThread, overridable by a system property and
   * defaulting to 2000.
   */
  private static final int MEM_STATS_INTERVAL = Integer.getInteger( "MEM_STATS_INTERVAL", DEFAULT_MEM_STATS_INTERVAL );

  private static MemoryUsageThread MEM_USAGE_THREAD = null;

  private static ITimeStatProvider[] TIME_STAT_PROVIDERS = null;
  /**
   * Times the whole JVM run, from class initialization to the shutdown hook, and is reported by
   * getMemoryLog.
   */
  private static final TimeStats TOTAL = new TimeStats( "Total", false );
  private static final List<IMemoryUsageListener> MEM_USAGE_LISTENERS = new CopyOnWriteArrayList<IMemoryUsageListener>();

  static
    {
    // Static initialization starts the sampling thread as soon as this class is first used; load()
    // exists only to trigger this.
    init();
    }

  /**
   * Just initializes class (or do nothing if already initialized).
   */
  public static void load()
    {
    // loading itself initializes it during the initialization
    }

  public static boolean isOff()
    {
    return OFF;
    }

  /**
   * Gets the identifier that represents analyzers profiler
   * @see com.ellelia.xtest.common.profiler.Profiler
   */
  public static final String ANALYZERS_PROFILER_ID = "Analyzers Profiler";

  /**
   * Gets the identifier that represents result processors profiler
   * @see com.ellelia.xtest.common.profiler.Profiler
   */
  public static final String RESULT_PROCESSORS_PROFILER_ID = "Result Processors Profiler";
  
  /**
   * Gets the identifier that represents scope filters profiler
   * @see com.ellelia.xtest.common.profiler.Profiler
   */
  public static final String SCOPE_FILTER_PROFILER_ID = "Scope Filters Profiler";  
  
  /**
   * Gets the identifier that represents reports profiler
   * @see com.ellelia.xtest.common.profiler.Profiler
   */  
  public static final String REPORTS_PROFILER_ID = "Reports Profiler";
  
  /**
   * Obtain current memory usage.
   *
   * @param bPerformGC <code>true</code> to perform GC before memory measurement.
   */
  public static long memoryUsage( boolean bPerformGC )
    {
    if( bPerformGC )
      {
      RUNTIME.gc();
      }
    
    final long memoryUsage = getCurrentUsedMemory();
    
    // Tracks the peak used memory without synchronization, so concurrent callers can overwrite
    // each other's peak.
    if( _maxMemoryUsage < memoryUsage )
      {
      // Logs only when the peak crosses a whole decimal megabyte above the last shown value, which
      // limits log volume.
      if( SHOW_ON_THE_FLY && memoryUsage / 1000000 > _maxMemoryUsageShown / 1000000 )
        {
        Logger.getLogger().warn( "New memory maximum: " + _maxMemoryUsageShown / 1000000 + " -> " + memoryUsage / 1000000 + " MB" );
        _maxMemoryUsageShown = memoryUsage;        
        }
        
      _maxMemoryUsage = memoryUsage;
      }
    return memoryUsage;
    }

  /**
   * Gets the amount of memory JVM considers to be used for this application.
   * <p>
   * The calculation is done like
   * <pre>
   * totalMemory - freeMemory
   * </pre>
   * where <code>totalMemory</code> and <code>freeMemory</code> have the same values as returned
   * by methods of the same name from {@link java.lang.Runtime} class.
   * </p>
   * @return the amount of memory that is currently used for application expressed in bytes.
   * @see #getLastFreeMemory()
   * @see #getLastTotalMemory()
   */
  public static long getCurrentUsedMemory()
    {
    // Both values are cached so getLastFreeMemory and getLastTotalMemory match this reading. The
    // guard clamps to 0 if the two reads are inconsistent.
    _lastTotalMemory = RUNTIME.totalMemory();
    _lastFreeMemory = RUNTIME.freeMemory();
    if( _lastTotalMemory >= _lastFreeMemory )
      {
      return _lastTotalMemory - _lastFreeMemory;
      }
    return 0;
    }

  public static long getLastFreeMemory()
    {
    return _lastFreeMemory;
    }
  
  public static long getLastTotalMemory()
    {
    return _lastTotalMemory;
    }

  public static long getMaxUsedMemory()
    {
    return _maxMemoryUsage;
    }

  /**
   * Gets the total amount of memory in the Java virtual machine.
   * <br/>
   * The calculation is done same way as returned
   * by the method of the same name from {@link java.lang.Runtime} class.
   *
   * @return the amount of memory that has been allocated for application expressed in bytes.
   * @see java.lang.Runtime#totalMemory()
   */
  public static long getTotalMemory()
    {
    return RUNTIME.totalMemory();
    }

  /**
   * Gets the maximum amount of memory that the Java virtual machine will attempt to use.
   * <br/>
   * The calculation is done same way as returned
   * by the method of the same name from {@link java.lang.Runtime} class.
   *
   * @return the amount of memory that has been allocated for application expressed in bytes.
   * @see java.lang.Runtime#maxMemory()
   */
  public static long getMaxMemory()
    {
    return RUNTIME.maxMemory();
    }
  
  /**
   * Adds new listener to be notified about memory usage.
   * @param memUsageListener listener.
   */
  public static void addMemoryUsageListener( IMemoryUsageListener memUsageListener )
    {
    // Duplicates are rejected by equals. The check and the add are separate steps, so concurrent
    // adds of the same listener can both succeed.
    if( MEM_USAGE_LISTENERS.contains( memUsageListener ) )
      {
      Logger.getLogger().warn( "Memory usage listener already added." );
      return;
      }
    MEM_USAGE_LISTENERS.add( memUsageListener );
    // Pushes a fresh snapshot to the thread; while statistics are off there is no thread and
    // listeners are only stored.
    updateMemoryListeners();
    }
  
  /**
   * Gets all listeners added to be notified about memory usage.
   * @return all memory usage listeners.
   */
  public static IMemoryUsageListener[] getMemoryUsageListeners()
    {
    IMemoryUsageListener[] aListeners = new IMemoryUsageListener[MEM_USAGE_LISTENERS.size()];
    return MEM_USAGE_LISTENERS.toArray( aListeners );
    }
  
  private static void updateMemoryListeners()
    {
    if( MEM_USAGE_THREAD == null ) return;
    IMemoryUsageListener[] aMemUsageListeners = getMemoryUsageListeners();
    MEM_USAGE_THREAD.setListeners( aMemUsageListeners );
    }
  
  /**
   * Gets the memory usage statistics manager if it is used anywhere.
   * @return the statistics manager, or <code>null</code> if there's no statistics manager registered.
   */
  public static MemoryUsageCountersManager getMemoryUsageCountersManager()
    {
    // With statistics off it returns null, even if a manager was registered.
    if( UStatistics.isOff() ) return null;
    for( IMemoryUsageListener aListener : MEM_USAGE_LISTENERS )
      {
      if( aListener instanceof MemoryUsageCountersManager )
        {
        return (MemoryUsageCountersManager)aListener;
        }
      }
    return null;
    }

  public static synchronized String getMemoryLog()
    {
    // Returns the empty string before init runs. The message uses TOTAL.getMessage, which closes
    // TOTAL's interval the first time it is called.
    if( !INITIALIZED )
      {
      return "";
      }
    return TOTAL.getMessage();
    }
  
  private static synchronized void init()
    {
    // Guards against repeated initialization; INITIALIZED is set before the work, so a failure
    // part way is not retried.
    if( INITIALIZED ) return; // do not initialize twice per JVM
    INITIALIZED = true;
    if( !isOff() )
      {
      TOTAL.start();
      USystem.addShutdownHook( new Runnable()
        {
        public void run()
          {
          TOTAL.end();
          }
        } );
      
      MEM_USAGE_THREAD = new MemoryUsageThread( MEM_STATS_INTERVAL );
      // Listeners added before the thread exists are handed to it here, before it starts.
      updateMemoryListeners();
      MEM_USAGE_THREAD.start();
      }
    }
  
  /**
   * Gets all addititional time statisticss providers available.
   * Nowadays it returns values of profilers with the following identifiers:
   * <ul>
   * <li>{@link UStatistics#ANALYZERS_PROFILER_ID}</li>
   * <li>{@link UStatistics#SCOPE_FILTER_PROFILER_ID}</li>
   * <li>{@link UStatistics#RESULT_PROCESSORS_PROFILER_ID}</li>
   * <li>{@link UStatistics#REPORTS_PROFILER_ID}</li>
   * </ul>
   * @return The array of time statistic providers.
   * The users of this method are supposed to treat returned providers array as the set of constants. 
   * They should not modify them.
   */
  public static synchronized ITimeStatProvider[] getTimeStatisticProviders()
    {
    if( TIME_STAT_PROVIDERS == null )
      {
      // Created lazily once under the class lock; the same array is returned to every caller and
      // is not copied.
      TIME_STAT_PROVIDERS = new ITimeStatProvider[]
        {
         new ProfileStatisticProvider( "results.processors", "Processors", RESULT_PROCESSORS_PROFILER_ID ),
         new ProfileStatisticProvider( "scope.filters", "Scope", SCOPE_FILTER_PROFILER_ID ),
         new ProfileStatisticProvider( "reports", "Reporting", REPORTS_PROFILER_ID ),
         new ProfileStatisticProvider( "analyzers", "Analysis", ANALYZERS_PROFILER_ID )
        };
      }
    return TIME_STAT_PROVIDERS;
    }

  }
