package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.IStringConstants;

/**
 * Profiling pretty formatting capabilities.
 * 
 *
 */
public final class UProfilingDumper
{

  private UProfilingDumper()
  {
    // utility class, only static methods
  }

  /**
   * Dumps the most time consuming operation of each registered performance meter.
   * 
   * @param profiler
   *          the profiler with registered meters
   * @return string with formatted dump or null if there is no tasks in provided
   *         profiler
   */
  public static String dumpMostTimeConsumingOperations( Profiler profiler )
  {
    StringBuilder result = new StringBuilder();
    for( PerformanceMeter meter : profiler.getAllMeters() ) {
      Object maxTimeObject = meter.getMaxTimeObject();
      if( maxTimeObject != null ) {
        // Only meters that stored a max time object are listed; getMaxTime is in milliseconds,
        // shown as seconds.
        result.append( IStringConstants.LINE_SEPARATOR ).append( meter.getId().getSubId() ).append( ": " )
          .append( timeToString( meter.getMaxTime() ) ).append( 's' ).append( IStringConstants.LINE_SEPARATOR )
          .append( "consumed when processing:" ).append( IStringConstants.LINE_SEPARATOR );
        // A failing toString must not abort the whole dump, so it is replaced by a marker.
        try {
          result.append( maxTimeObject.toString() );
        }
        catch( Throwable thr ) {
          Logger.getLogger().warn( thr );
          result.append( "<problem occurred during dumping the object>" );
        }
        result.append( IStringConstants.LINE_SEPARATOR ).append( IStringConstants.LINE_SEPARATOR );
      }
    }
    // Returns null, not an empty string, when no meter has a max time object.
    return ( result.length() == 0 ) ? null : result.toString();
  }

  public static String timeToString( long time )
  {
    final int MS_IN_S = 1000;
    // 1500 ms gives "1.5".
    float result = ( (float)time ) / MS_IN_S;
    return Float.toString( result );
  }

}
