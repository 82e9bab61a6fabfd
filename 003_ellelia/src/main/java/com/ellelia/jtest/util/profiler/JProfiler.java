package com.ellelia.jtest.util.profiler;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Map;
import java.util.TreeMap;

/**
 * Measures the time spent in the parts of a run (e.g. each analyzer), by category and name.
 */
public final class JProfiler {

  /**
   * The key is "category:name" and the value is {call count, total nanoseconds}. TreeMap keeps the
   * summary sorted by key. Every access locks on this map.
   */
  private static final Map<String, long[]> _TIMES = new TreeMap<String, long[]>();

  private JProfiler() {}

  /**
   * Measurement started by {@link JProfiler#begin(String, String)}.
   */
  public static final class Token {
    private final String _sKey;
    /**
     * The start time is taken when the token is created, which happens inside begin.
     */
    private final long _lStart = System.nanoTime();
    private boolean _bFinished = false;

    private Token( String sKey ) {
      _sKey = sKey;
    }

    /**
     * Ends the measurement; later calls do nothing.
     */
    public void finished() {
      if( _bFinished ) {
        return;
      }
      _bFinished = true;
      add( _sKey, System.nanoTime() - _lStart );
    }
  }

  /**
   * Starts a new measurement of a run: clears the data of the previous one.
   */
  public static void configure( IParasoftServiceContext context ) {
    synchronized( _TIMES ) {
      _TIMES.clear();
    }
  }

  public static Token begin( String sCategory, String sName ) {
    // For example begin("a", "b:c") and begin("a:b", "c") both give "a:b:c" and are counted as one
    // entry.
    return new Token( sCategory + ':' + sName );
  }

  private static void add( String sKey, long lNanos ) {
    synchronized( _TIMES ) {
      long[] data = _TIMES.get( sKey );
      if( data == null ) {
        data = new long[2];
        _TIMES.put( sKey, data );
      }
      data[0]++;
      data[1] += lNanos;
    }
  }

  /**
   * Logs the time spent per category and name.
   *
   * @param bReset <code>true</code> to clear the data after logging
   */
  public static void logSummary( boolean bReset ) {
    synchronized( _TIMES ) {
      for( Map.Entry<String, long[]> entry : _TIMES.entrySet() ) {
        long[] data = entry.getValue();
        // The division truncates, so 2,500,000 ns logs as 2 ms.
        Logger.getLogger().debug( entry.getKey() + ": calls=" + data[0] + ", time[ms]=" + data[1] / 1000000L ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if( bReset ) {
        _TIMES.clear();
      }
    }
  }
}
