package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.profiler.IProfiler;
import com.ellelia.xtest.common.api.profiler.IProfilerService;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.logging.api.ILoggerHandlerFactory;
import com.ellelia.xtest.logging.api.IReconfigurableFactory;
import com.ellelia.xtest.logging.api.ParasoftLogger;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IProfilerStatisticsService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class for logging interesting method invocation times for object lifetime.
 */
public class Profiler implements IProfiler {

  /**
   * Guarded by this profiler's monitor; every accessor that touches it is synchronized.
   */
  protected final Map<PerformanceMeterId,PerformanceMeter> _meters = new HashMap<PerformanceMeterId,PerformanceMeter>();
  /**
   * Null until set, and passed as is to each newly created meter.
   */
  private Boolean _bStoreMaxTimeObj = null;
  protected Boolean _bProfilingEnabled = false;

  // Metered-related reports.
  public static final String FLOWANALYSIS_PROFILER_ID = "Flow Analysis Profiler";

  /**
   * Creates a profiler that points to the default {@link IProfilerService
   * profiler service} and provides profile data to the profiler {@link IProfilerStatisticsService
   * statistics service} in order to log the statistics.
   */
  protected Profiler( boolean bProfilingEnabled ) {
    // The flag only enables profiling when the system property does not disable it; see
    // isProfilingEnabled.
    _bProfilingEnabled = bProfilingEnabled;
    /*
     * Make sure the profiler statistics and profiler services are loaded.
     */
    ServiceUtil.getService( IProfilerStatisticsService.class );
    ServiceUtil.getService( IProfilerService.class, new RawServiceContext() );

  }

  public void setStoreMaxTimeObj( boolean bStoreMaxTimeObj ) {
    _bStoreMaxTimeObj = bStoreMaxTimeObj;
  }

  /**
   * Creates a meter, adds it to the contents of the profiler and returns it.
   */
  protected PerformanceMeter createMeter( PerformanceMeterId id ) {
    // Meters created earlier keep the max-time-object setting they were built with.
    PerformanceMeter meter = new MultiThreadPerformanceMeter( id, _bStoreMaxTimeObj );
    addMeter( id, meter );
    return meter;
  }

  /**
   * {@inheritDoc}
   */
  public PerformanceMeter getMeter( Class<?> clazz, String sName ) {
    // When disabled, returns the shared empty meter without registering it, so nothing is
    // recorded.
    if( !isProfilingEnabled() ) {
      return EMPTY_METER;
    }
    return getMeterImpl( clazz, sName );
  }

  public PerformanceMeter getMeterImpl( Class<?> clazz, String sName ) {
    return getMeterImpl( PerformanceMeterId.createId( clazz, sName ) );
  }

  public PerformanceMeter getMeter( String className, String sName ) {
    if( !isProfilingEnabled() ) {
      return EMPTY_METER;
    }
    return getMeterImpl( className, sName );
  }

  public PerformanceMeter getMeterImpl( String className, String sName ) {
    return getMeterImpl( PerformanceMeterId.createId( className, sName ) );
  }

  /**
   * {@inheritDoc}
   */
  public synchronized PerformanceMeter getMeter( PerformanceMeterId id ) {
    if( !isProfilingEnabled() ) {
      return EMPTY_METER;
    }
    return getMeterImpl( id );
  }

  /**
   * Creates and registers a meter on first request, even when profiling is disabled.
   */
  public synchronized PerformanceMeter getMeterImpl( PerformanceMeterId id ) {
    PerformanceMeter meter = _meters.get( id );
    if( meter == null ) {
      return createMeter( id );
    }
    return meter;
  }

  /**
   * Returns true if the {@link PerformanceMeter} with the given id has been
   * requested. If it hasn't, then calling
   * {@link #getMeter(com.ellelia.xtest.common.profiler.PerformanceMeterId)}
   * with the same value will result in creation of a new {@link PerformanceMeter}.
   * Note that it has nothing to do with whether or not the
   * {@link PerformanceMeter} was ever used in a measurement.
   */
  public synchronized boolean hasMeter( PerformanceMeterId id ) {
    return _meters.containsKey( id );
  }

  /**
   * Adds a performance meter to the profiler, replacing any meter registered
   * under the same id.
   */
  public synchronized void addMeter( PerformanceMeterId id, PerformanceMeter meter ) {
    _meters.put( id, meter );
  }

  /**
   * @return A copy of all performance meter instances.
   */
  public synchronized Collection<PerformanceMeter> getAllMeters() {
    List<PerformanceMeter> meters = new ArrayList<PerformanceMeter>();
    meters.addAll( _meters.values() );
    return meters;
  }

  /**
   * @return A collection of performance meter instances related to a given
   *         class.
   */
  public synchronized Collection<PerformanceMeter> getAllClassMeters( Class<?> clazz ) {
    List<PerformanceMeter> resultMeters = new ArrayList<PerformanceMeter>();
    for( PerformanceMeter performanceMeter:_meters.values() ) {
      PerformanceMeterId id = performanceMeter.getId();
      if( id.appliesToClass( clazz ) ) {
        resultMeters.add( performanceMeter );
      }
    }
    return resultMeters;
  }

  /**
   * Merges the given performance meters with this profile's meters.
   */
  public final synchronized void mergeMeters( Collection<PerformanceMeter> meters ) {
    for( PerformanceMeter performanceMeter:meters ) {
      // Goes through getMeter, so with profiling disabled the merge goes into the shared empty
      // meter.
      PerformanceMeter actualMeter = getMeter( performanceMeter.getId() );
      actualMeter.merge( performanceMeter );
    }

  }

  /**
   * Resets all the performance meters contained in this profiler.
   */
  public synchronized void reset() {
    for( PerformanceMeter meter:_meters.values() ) {
      meter.reset();
    }
  }

  /**
   * Resets all profilers in the system.
   */
  public static synchronized void resetAll() {
    // The default profiler is only reset, never cleared, and is not in the registry.
    _DEFAULT.reset();
    for( Profiler profiler:_PROFILERS.values() ) {
      profiler.reset();
      profiler.clear();
    }
    // Clearing the registry means the next getProfiler for any id creates a new profiler.
    _PROFILERS.clear();
  }

  public synchronized void clear() {
    _meters.clear();
  }

  /**
   * Returns true if profiling is not disabled by the system property and is
   * enabled by verbose logging, diagnostics collection or this profiler's own
   * setting.
   */
  protected boolean isProfilingEnabled() {
    if( isProfilingDisabled() ) {
      return false;
    }
    // Profiling is on when any of verbose logging, diagnostic collection or this profiler's own
    // flag is set.
    if( !isVerboseEnabled() && !ServiceDiagnosticCollector.isEnabled() && !_bProfilingEnabled ) {
      return false;
    }
    return true;
  }

  static boolean isProfilingDisabled() {
    String disableProperty = System.getProperty( PROFILER_DISABLE );
    // Only the text "true", in any case, disables profiling; a missing property leaves it on.
    return Boolean.valueOf( disableProperty );
  }

  /**
   * Returns the singleton default profiler.
   */
  public synchronized static Profiler getDefault() {
    return _DEFAULT;
  }

  /**
   * Retrieves a profiler or creates it, if no profiler with specified ID
   * exists.
   * 
   * @param sId
   *          A unique ID of the Profiler to be retrieved or created.
   * @return Either existing or new profiler.
   */
  public static Profiler getProfiler( String sId ) {
    return getProfiler( sId, false );
  }

  /**
   * Retrieves a profiler or creates it, if no profiler with specified ID
   * exists.
   * <P>
   * Achtung! the profiler will be created with specified enabled value if it's
   * newly created. If profiler already exists then specified enabled
   * value is ignored.
   * 
   * @param sId
   *          A unique ID of the Profiler to be retrieved or created.
   * @param bEnabled
   *          The enabled value to be used with the profiling (but only if the
   *          profiler was created).
   * @return Either existing or new profiler.
   */
  public synchronized static Profiler getProfiler( String sId, boolean bEnabled ) {
    // Two threads asking for the same id get one instance, since creation is under the class lock.
    Profiler profiler = _PROFILERS.get( sId );
    if( profiler == null ) {
      profiler = new Profiler( bEnabled );
      _PROFILERS.put( sId, profiler );
    }
    return profiler;
  }

  /**
   * Returns a string containing all of the metered/profiler information.
   */
  static synchronized String getProfilerLog() {
    StringBuilder sb = new StringBuilder();
    Set<Entry<String,Profiler>> entries = _PROFILERS.entrySet();
    for( Entry<String,Profiler> entry:entries ) {
      String sKey = entry.getKey();
      Profiler profiler = entry.getValue();
      sb.append( format( sKey, profiler ) );
    }

    sb.append( format( "Default Profiler", _DEFAULT ) );
    return sb.toString();
  }

  /**
   * Returns a string containing the given key followed by the formatted profiling data.
   * 
   * @param sKey
   *          The label written before the profiling data
   * @param profiler
   *          The profiler for which the string should be created
   * @return a string containing the formatted profiling data, or an empty string if no profiling
   *         data exists for the given profiler
   */
  public static String format( String sKey, Profiler profiler ) {
    StringWriter writer = new StringWriter();
    writer.write( IStringConstants.LINE_SEPARATOR );
    writer.write( sKey );
    try {
      // An empty formatting result drops the key header as well, returning an empty string.
      if( !DefaultProfileTableFormatter.printStatistics( writer, profiler ) ) {
        return "";
      }
    } catch( IOException e ) {
      LOGGER.warn( e );
    }
    return writer.toString();
  }

  static ParasoftLogger getProfilerLogger() {
    return LOGGER;
  }

  /**
   * These static notifications do nothing here, so no activity reaches the multithreaded
   * calculator through them.
   */
  public static void notifyActivityStarted( PerformanceMeter meter, long startTime ) {}

  public static void notifyActivityEnded( PerformanceMeter meter, long endTime ) {}

  static public boolean isVerboseEnabled() {
    ILoggerHandlerFactory loggingFactory = ParasoftLogger.getCurrentFactory();
    // A factory that cannot be reconfigured always counts as verbose.
    if( loggingFactory instanceof IReconfigurableFactory ) {
      // Turn on metering only if the logger is turned on to verbose mode.
      if( ((IReconfigurableFactory)loggingFactory).isEnabled() ||
          (((IReconfigurableFactory)loggingFactory).isCustomConfigured()) ) {
        return true;
      }
    } else {
      return true;
    }
    return false;

  }

  /**
   * Declared before _DEFAULT so the shared empty meter exists before any profiler instance is
   * built.
   */
  public static final PerformanceMeter EMPTY_METER = new DummyPerformanceMeter();

  private static final Profiler _DEFAULT = new Profiler( false );
  protected static final Map<String,Profiler> _PROFILERS = new ConcurrentHashMap<String,Profiler>();

  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( Profiler.class );
  private static final String PROFILER_DISABLE = "parasoft.profiler.disable";

}
