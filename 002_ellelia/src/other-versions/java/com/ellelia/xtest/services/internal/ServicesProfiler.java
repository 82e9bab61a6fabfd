/*
 * Times service-provider calls and sums them per method and class name. Each call makes its own
 * PerformanceMeter, and start must come before stop, or the start stays 0 and the elapsed time
 * becomes the whole epoch time. stop adds the invocation and its elapsed milliseconds to a shared
 * summary for its key. log reports every key invoked more than once, sorted by total time, then
 * clears all summaries.
 */
package com.ellelia.xtest.services.internal;

import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides simple profiling utilities for executed services.
 */
public final class ServicesProfiler {

  private ServicesProfiler() {

  }

  /**
   * A new meter per call keeps concurrent calls from overwriting each other's start and stop
   * times.
   */
  public static PerformanceMeter getMeter(String sServiceClassName, String sMethodName) {
    String sKey = getKey(sServiceClassName, sMethodName);
    return  new PerformanceMeter(sKey);
  }

  public static void log() {
    List<Map.Entry<String,MeterSummary>> entries = new ArrayList<Map.Entry<String, MeterSummary>>();
    // Snapshot and reset under one lock, so each report covers only the calls since the last log.
    synchronized(METER_SUMMARIES) {
      entries.addAll(METER_SUMMARIES.entrySet());
      METER_SUMMARIES.clear(); // cleaning
    }
    long total = 0;
    List<TableFormatter.ITableRow> rows = new ArrayList<TableFormatter.ITableRow>();
    for (Map.Entry<String,MeterSummary> entry: entries) {
      MeterSummary value = entry.getValue();
      // Keys invoked only once are dropped from the table and also left out of TOTAL.
      if (value._invCount.get() == 1) {
        continue; // skipping single calls
      }
      long millis = value._totalTime.get();
      total += millis;
      String sec = toSec(millis);
      String[] data = new String[] { entry.getKey(), value._invCount.toString(), sec };
      rows.add(TableFormatter.getRow(data));
    }
    TableFormatter formatter = new TableFormatter(TableFormatter.getRow(PROFILER_HEADER), null, PROFILER_ROWS_COMPARATOR);
    StringBuilder sb = new StringBuilder();

    sb.append("Services provider profiler (COUNT > 1):");
    sb.append(formatter.format(rows)).append(LS);
    sb.append("TOTAL: ").append(toSec(total)).append(LS);
    ServiceDiagnosticCollector.appendMessage("SERVICES PROFILER", sb.toString());
  }

  /**
   * The lock covers only finding or creating the summary. The atomic counters let threads add to
   * it afterwards without holding the lock.
   */
  private static void updateStatistics(PerformanceMeter meter) {
    MeterSummary summary = null;
    synchronized(METER_SUMMARIES) {
      summary = METER_SUMMARIES.get(meter.getKey());
      if(summary == null) {
        summary = new MeterSummary();
        METER_SUMMARIES.put(meter.getKey(), summary);
      }
    }
    summary._invCount.incrementAndGet();
    summary._totalTime.addAndGet(meter.getTime());
  }

  /**
   * Keeps only the simple class name. "a.b.FooService" with "getService" gives
   * "getService(FooService)". A name with no dot, or a dot only at index 0, is used whole.
   */
  private static String getKey(String sServiceClassName, String sMethodName) {
    final int index = sServiceClassName.lastIndexOf('.');
    if (index > 0) {
      sServiceClassName = sServiceClassName.substring(index + 1);
    }
    return MessageFormat.format("{0}({1})", sMethodName, sServiceClassName); //$NON-NLS-1$
  }

  /**
   * Converts milliseconds to seconds as a float string, so 1500 becomes "1.5".
   */
  private static String toSec(long millis) {
   float result = millis / 1000.0F;
   return Float.toString(result);
  }


  public static final class PerformanceMeter {
    private PerformanceMeter(String sKey) {
      _sKey = sKey;
    }

    public void start() {
      _start = System.currentTimeMillis();
    }

    /**
     * Stopping records the measurement right away, so a meter should be stopped only once per
     * start.
     */
    public void stop() {
      _stop = System.currentTimeMillis();
      updateStatistics(this);
    }

    private long getTime() {
      return _stop - _start;
    }

    private String getKey() {
      return _sKey;
    }

    private final String _sKey;
    private long _start = 0L;
    private long _stop = 0L;
  }

  /**
   * Atomic fields allow updates from many threads without locking the summary.
   */
  private static final class MeterSummary {
    private final AtomicInteger _invCount = new AtomicInteger(0);
    private final AtomicLong _totalTime = new AtomicLong(0L);
  }

  /**
   * A plain HashMap, so every access goes through synchronized blocks on this map.
   */
  private static final Map<String,MeterSummary> METER_SUMMARIES = new HashMap<String,MeterSummary>();
  private final static String LS = System.getProperty("line.separator"); //$NON-NLS-1$
  private final static String[] PROFILER_HEADER = new String[] { "NAME", "COUNT", "TOTAL [s]"};

  /**
   * Parses the seconds string back into milliseconds, so "1.5" becomes 1500, and orders rows by
   * ascending total time.
   */
  private static final Comparator<TableFormatter.ITableRow> PROFILER_ROWS_COMPARATOR =  new Comparator<TableFormatter.ITableRow>() {
    public int compare(TableFormatter.ITableRow o1, TableFormatter.ITableRow o2) {
      String sValue1 = o1.getData(2);
      String sValue2 = o2.getData(2);

      final long value1 = (long) (Float.valueOf(sValue1) * 1000);
      final long value2 = (long) (Float.valueOf(sValue2) * 1000);
      return value1 > value2 ? 1 :
             value1 == value2 ? 0 : -1;
    }
  };

}
