package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Formats the meters of a profiler as a table: name, invocations, total, min, max and average
 * time in seconds, the most time consuming meters first.
 */
public class DefaultProfileTableFormatter extends TableFormatter {

  protected static final TableFormatter.ITableRow ROW_HEADER =
    TableFormatter.getRow( new String[] { "Name", "Invocations", "Total [s]", "Min [s]", "Max [s]", "Avg [s]" } );

  public DefaultProfileTableFormatter() {
    // Compares row2 against row1, so the rows are ordered by total time, largest first. The casts
    // hold because format(Profiler) creates only PerformanceMeterRow rows.
    super( ROW_HEADER, null, new Comparator<TableFormatter.ITableRow>() {
      @Override
      public int compare( TableFormatter.ITableRow row1, TableFormatter.ITableRow row2 ) {
        return Long.compare( ((PerformanceMeterRow)row2)._meter.getTotalTime(),
                             ((PerformanceMeterRow)row1)._meter.getTotalTime() );
      }
    } );
  }

  /**
   * A subclass using this constructor gets no comparator, so the largest-total-first ordering does
   * not apply.
   */
  protected DefaultProfileTableFormatter( TableFormatter.ITableRow header ) {
    super( header );
  }

  /**
   * Prints the table of the meters of the profiler that were used.
   * @return <code>false</code> if there was nothing to print
   */
  public static synchronized boolean printStatistics( Writer out, Profiler profiler ) throws IOException {
    String text = new DefaultProfileTableFormatter().format( profiler );
    // When there is no text, nothing is written and false is returned.
    if( UString.isEmpty( text ) ) {
      return false;
    }
    out.write( text + IStringConstants.LINE_SEPARATOR );
    return true;
  }

  public String format( Profiler profiler ) {
    List<TableFormatter.ITableRow> rows = new ArrayList<TableFormatter.ITableRow>();
    for( PerformanceMeter meter : profiler.getAllMeters() ) {
      // Meters never invoked are left out unless they ask to be shown.
      if( meter.showZeroInvocations() || (meter.getInvocationCount() > 0) ) {
        rows.add( new PerformanceMeterRow( meter ) );
      }
    }
    return format( rows );
  }

  private static final class PerformanceMeterRow implements TableFormatter.ITableRow {

    private final PerformanceMeter _meter;

    PerformanceMeterRow( PerformanceMeter meter ) {
      _meter = meter;
    }

    @Override
    public String getData( int index ) {
      // The cases must match the six header columns, in order.
      switch( index ) {
        case 0:
          return _meter.getId().getSubId();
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
        default:
          // Any index outside 0 to 5 is rejected.
          throw new IllegalArgumentException( "Column index is not supported" );
      }
    }

    @Override
    public int getColumnsCount() {
      // Must equal the number of header columns and switch cases.
      return 6;
    }
  }
}
