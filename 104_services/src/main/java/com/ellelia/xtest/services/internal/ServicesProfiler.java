/*
 * Times service-provider calls and reports the totals to the service diagnostic collector.
 * getMeter creates a fresh PerformanceMeter for each call, and start followed by stop measures
 * wall-clock milliseconds. stop folds the elapsed time into a shared MeterSummary keyed by method
 * and simple class name. log takes and clears all summaries, then appends a table of keys invoked
 * more than once, plus a total, as one diagnostic message.
 */
package com.ellelia.xtest.services.internal;

import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter.ITableRow;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Profiles services.
 */
public final class ServicesProfiler {

  /**
   * A plain HashMap, so every access to it synchronizes on the map.
   */
  private static final Map<String, MeterSummary> METER_SUMMARIES = new HashMap<>();

  public static PerformanceMeter getMeter( String sServiceClassName, String sMethodName ) {
    final String sKey = getKey( sServiceClassName, sMethodName );
    return new PerformanceMeter( sKey );
  }

  public static void log() {
    List<Entry<String, MeterSummary>> entries = new ArrayList<>();
    synchronized( METER_SUMMARIES ) {
      entries.addAll( METER_SUMMARIES.entrySet() );
      METER_SUMMARIES.clear();
    }

    // The total sums only the listed rows, e.g. a key called once for 300 ms and another called 4
    // times for 500 ms in all give TOTAL 0.5.
    long total = 0;
    final List<ITableRow> rows = new ArrayList<>();
    for( Entry<String, MeterSummary> entry : entries ) {
      MeterSummary value = entry.getValue();
      if( value._invCount.get() == 1 ) { // Only multiple invocation method calls are logged
        continue;
      }

      final long millis = value._totalTime.get();
      total += millis;
      final String sec = toSec( millis );
      final String[] data = { entry.getKey(), value._invCount.toString(), sec };
      rows.add( TableFormatter.getRow( data ) );
    }

    final TableFormatter formatter = new TableFormatter( TableFormatter.getRow( PROFILER_HEADER ), null,
        PROFILER_ROWS_COMPARATOR );

    final StringBuilder sb = new StringBuilder();
    sb.append( "Services provider profiler (COUNT > 1):" );
    sb.append( formatter.format( rows ) );
    sb.append( LS );
    sb.append( "TOTAL: " ).append( toSec( total ) );
    sb.append( LS );
    ServiceDiagnosticCollector.appendMessage( "SERVICES PROFILER", sb.toString() );
  }

  /**
   * The lock covers only the get-or-create; the atomic counters let concurrent stop calls add
   * their time without it.
   */
  private static void updateStatistics( PerformanceMeter meter ) {
    MeterSummary summary;
    synchronized( METER_SUMMARIES ) {
      summary = METER_SUMMARIES.get( meter.getKey() );
      if( summary == null ) {
        summary = new MeterSummary();
        METER_SUMMARIES.put( meter.getKey(), summary );
      }
    }

    summary._invCount.incrementAndGet();
    summary._totalTime.addAndGet( meter.getTime() );
  }

  /**
   * For example, "com.x.ILicenseService" with "getService" gives "getService(ILicenseService)"; a
   * name with no dot, or with only a leading dot, is used whole.
   */
  private static String getKey( String sServiceClassName, String sMethodName ) {
    final int index = sServiceClassName.lastIndexOf( '.' );
    if( index > 0 ) {
      sServiceClassName = sServiceClassName.substring( index + 1 );
    }
    return MessageFormat.format( "{0}({1})", sMethodName, sServiceClassName );
  }

  /**
   * For example, 1500 ms gives "1.5".
   */
  private static String toSec( long millis ) {
    float result = millis / 1000.0f;
    return Float.toString( result );
  }

  private ServicesProfiler() {}

  /**
   * Records its elapsed time when stop is called; each further stop on the same meter adds another
   * invocation to its key.
   */
  public static final class PerformanceMeter {

    private final String _sKey;
    private long _start = 0;
    private long _stop = 0;

    private PerformanceMeter( String sKey ) {
      _sKey = sKey;
    }

    public void start() {
      _start = System.currentTimeMillis();
    }

    public void stop() {
      _stop = System.currentTimeMillis();
      updateStatistics( this );
    }

    private long getTime() {
      return _stop - _start;
    }

    private String getKey() {
      return _sKey;
    }
  }

  private static final class MeterSummary {

    private final AtomicInteger _invCount = new AtomicInteger( 0 );
    private final AtomicLong _totalTime = new AtomicLong( 0 );
  }

  private static final Comparator<ITableRow> PROFILER_ROWS_COMPARATOR = new Comparator<ITableRow>() {

    // Orders rows by the seconds column converted back to milliseconds, smallest total first.
    @Override
    public int compare( ITableRow o1, ITableRow o2 ) {
      final String sValue1 = o1.getData( 2 );
      final String sValue2 = o2.getData( 2 );
      long value1 = (long)(Float.valueOf( sValue1 ) * 1000.0f);
      long value2 = (long)(Float.valueOf( sValue2 ) * 1000.0f);
      return (value1 > value2) ? 1 : ((value1 == value2) ? 0 : -1);
    }
  };

  private final static String LS = System.getProperty( "line.separator" );
  private final static String[] PROFILER_HEADER = new String[] { "NAME", "COUNT", "TOTAL [s]" };
}
