/*
 * Renders a NestedProfiler as a text table by walking its ordered contents depth first. Each
 * nested profiler's meters appear where that profiler was placed, indented one step deeper per
 * nesting level. All rows are collected into one flat list and passed to the inherited table
 * formatting.
 */
package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Supports nested profiling data formatted as a table.
 */
public class NestedProfilerTableFormatter extends DefaultProfileTableFormatter {

  public NestedProfilerTableFormatter() {
    super( ROW_HEADER );
  }

  /**
   * Prints table-formatted performance statistics.
   */
  public static synchronized boolean printStatistics( Writer out, NestedProfiler profiler ) throws IOException {
    NestedProfilerTableFormatter formatter = new NestedProfilerTableFormatter();
    String text = formatter.format( profiler );

    // An empty rendering writes nothing and returns false, which NestedProfiler.format turns into
    // an empty string.
    if( UString.isEmpty( text ) ) {
      return false;
    }

    out.write( text + IStringConstants.LINE_SEPARATOR );
    return true;
  }

  public String format( NestedProfiler profiler ) {
    List<TableFormatter.ITableRow> meteredRows = new ArrayList<TableFormatter.ITableRow>();

    format( profiler, 0, meteredRows );

    return format( meteredRows );
  }

  /**
   * Appends rows in content order and recurses into nested profilers with the level raised by one;
   * a nested profiler adds no row of its own, only the rows of its meters.
   */
  public void format( NestedProfiler profiler, int nestingLevel, List<TableFormatter.ITableRow> meteredRows ) {
    List<Object> nestedMeters = profiler.getContents();
    for( Object o : nestedMeters ) {
      if( o instanceof PerformanceMeter ) {
        PerformanceMeter meter = (PerformanceMeter)o;
        // Meters never invoked are left out unless the meter asks to show zero invocations.
        if( meter.showZeroInvocations() || ( meter.getInvocationCount() > 0 ) ) {
          meteredRows.add( new NestedPerformanceMeterRow( meter, nestingLevel ) );
        }
      } else if( o instanceof NestedProfiler ) {
        NestedProfiler np = (NestedProfiler)o;
        format( np, nestingLevel + 1, meteredRows );
      }
    }
  }

  protected static final class NestedPerformanceMeterRow implements TableFormatter.ITableRow {

    private static final String PREFIX = "    ";

    private PerformanceMeter _meter = null;
    private int _nestingLevel = 0;

    public NestedPerformanceMeterRow( PerformanceMeter meter, int nestingLevel ) {
      _meter = meter;
      _nestingLevel = nestingLevel;
    }

    @Override
    public String getData( int index ) {
      // Columns are name, invocation count, then total, minimum, maximum and average time; any
      // other index throws.
      switch( index ) {
        case 0:
          return getPrefix() + _meter.getId().getSubId();
        case 1:
          return Integer.toString( _meter.getInvocationCount() );
        case 2:
          return UProfilingDumper.timeToString( _meter.getTotalTime() );
        case 3:
          return UProfilingDumper.timeToString( _meter.getMinTime() );
        case 4:
          return UProfilingDumper.timeToString( _meter.getMaxTime() );
        case 5:
          return UProfilingDumper.timeToString( _meter.getAvgTime() );
      }
      throw new IllegalArgumentException( "Column index is not supported" );
    }

    /**
     * Level 2 gives eight spaces before the sub-id, four per level; level 0 gives none.
     */
    private String getPrefix() {
      StringBuffer prefix = new StringBuffer();
      for( int i = 0; i < _nestingLevel; i++ ) {
        prefix.append( PREFIX );
      }
      return prefix.toString();
    }

    @Override
    public int getColumnsCount() {
      return 5;
    }

  }

}
