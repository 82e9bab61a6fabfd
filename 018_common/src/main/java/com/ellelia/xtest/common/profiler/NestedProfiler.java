package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profiler whose contents keep insertion order and may include child NestedProfilers, so output
 * can be printed as a tree.
 */
public class NestedProfiler extends Profiler {

  private static final int NOT_FOUND = -1;
  static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( NestedProfiler.class );

  /**
   * Registry of nested profilers by id, separate from the plain profiler registry.
   */
  protected static final Map<String,Profiler> _NESTED_PROFILERS = new ConcurrentHashMap<String,Profiler>();
  /**
   * Holds PerformanceMeter and NestedProfiler objects in display order; guarded by this profiler's
   * monitor, like the meter map.
   */
  private List<Object> _ordered = new ArrayList<Object>();

  protected NestedProfiler( boolean bProfilingEnabled ) {
    super( bProfilingEnabled );
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ellelia.xtest.common.profiler.Profiler#getMeter(java.lang.Class,
   * java.lang.String)
   */
  public synchronized PerformanceMeter getMeter( Class<?> clazz, String sName ) {
    // When profiling is disabled this is the shared empty meter, which then also gets listed once.
    PerformanceMeter meter = super.getMeter( clazz, sName );
    if( !_ordered.contains( meter ) ) {
      _ordered.add( meter );
    }
    return meter;
  }

  /**
   * Adds the given performance meter only.
   */
  public synchronized void addMeter( PerformanceMeter meter ) {
    // Only adds a meter whose id is not yet registered; an existing meter is kept and the new one
    // ignored.
    if( _meters.get( meter.getId() ) == null ) {
      super.addMeter( meter.getId(), meter );
      _ordered.add( meter );
    }
  }

  /**
   * Returns a List of Objects for which performance has been calculated. Could
   * be PerformanceMeter or NestedProfiler instances.
   */
  public synchronized List<Object> getContents() {
    return new ArrayList<Object>( _ordered );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.profiler.Profiler#clear()
   */
  public synchronized void clear() {
    super.clear();
    _ordered.clear();
  }

  /**
   * Nests the specified profiler after the performance meter identified by the
   * given PerformanceMeterId. If the PerformanceMeterId cannot be found, orders
   * the given profiler first.
   */
  public synchronized void addProfiler( NestedProfiler profiler, PerformanceMeterId afterMeterId ) {
    // A profiler already present is never moved or added twice.
    if( !_ordered.contains( profiler ) ) {
      int addAfter = getIndex( afterMeterId );
      // NOT_FOUND is -1, so an unknown id inserts at index 0.
      _ordered.add( addAfter + 1, profiler );
    }
  }

  /**
   * Returns the position of the first meter with the given id, or NOT_FOUND.
   */
  private int getIndex( PerformanceMeterId meterId ) {
    for( int i = 0; i < _ordered.size(); i++ ) {
      Object o = _ordered.get( i );
      if( o instanceof PerformanceMeter ) {
        PerformanceMeter pm = (PerformanceMeter)o;
        if( pm.getId().equals( meterId ) ) {
          return i;
        }
      }
    }
    return NOT_FOUND;
  }

  public static NestedProfiler getProfiler( String sId ) {
    return getProfiler( sId, false );
  }

  @Override
  public boolean isProfilingEnabled() {
    return super.isProfilingEnabled();
  }

  public synchronized static NestedProfiler getProfiler( String sId, boolean bEnabled ) {
    NestedProfiler profiler = null;
    Profiler p = _NESTED_PROFILERS.get( sId );
    // An entry of another Profiler type under the same id is replaced by a new NestedProfiler.
    if( p instanceof NestedProfiler ) {
      profiler = (NestedProfiler)p;
    }
    // The enabled flag applies only when the profiler is created here; an existing one keeps its
    // own setting.
    if( profiler == null ) {
      profiler = new NestedProfiler( bEnabled );
      _NESTED_PROFILERS.put( sId, profiler );
    }
    return profiler;
  }

  /**
   * Returns an empty string when the formatter prints nothing, so empty profilers add no header.
   */
  public static String format( String sKey, NestedProfiler profiler ) {
    StringWriter writer = new StringWriter();
    writer.write( IStringConstants.LINE_SEPARATOR );
    writer.write( sKey );
    try {
      if( !NestedProfilerTableFormatter.printStatistics( writer, profiler ) ) {
        return "";
      }
    } catch( IOException e ) {
      LOGGER.warn( e );
    }
    return writer.toString();
  }

}
