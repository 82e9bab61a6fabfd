/*
 * Data computer for history whose X values are dates and whose Y values are int counts that
 * accumulate. computeYValue adds a new count to the stored one, computeDifference subtracts two
 * counts, and getFormattedXValue re-renders a history date in the destination format. The
 * comparator orders X values by that same format. Bad numbers are absorbed rather than thrown:
 * they become null, zero or a reset, as each method states.
 */
package com.ellelia.xtest.reports.internal.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class AccumulativeDateToIntDataComputer implements IReportsHistoryDataComputer {
  private Comparator _dateCompartor;
  private String _sDateFormat;
  private static final String ZERO_CHAR = "0";

  public AccumulativeDateToIntDataComputer() {
    this( "MM-dd-yy");
  }

  /**
   * The one format string serves both for formatting X values and for parsing them in the
   * comparator.
   */
  public AccumulativeDateToIntDataComputer( final String sDateDestinationFormat) {
    super();
    _dateCompartor = new DateComparator( sDateDestinationFormat);
    _sDateFormat = sDateDestinationFormat;
  }

  /**
   * Adds sAddedYValue to sOldYValue as ints. A missing or non-int added value gives null, which
   * leaves the stored value unchanged in ReportsHistoryInfo. A missing old value counts as none,
   * and a non-int old value is replaced by the added one. Examples: "4" and "3" give "7"; "abc"
   * and "3" give "3". The sum wraps on int overflow.
   */
  public String computeYValue( final String sOldYValue, final String sAddedYValue) {
    if( sAddedYValue != null && sAddedYValue.length() > 0) {
      int addedYValue = 0;

      try {
        addedYValue = Integer.parseInt( sAddedYValue);
      } catch( NumberFormatException e) {
        return null;
      }

      if( sOldYValue != null && sOldYValue.length() > 0) {
        int oldYValue = 0;
        try {
          oldYValue = Integer.parseInt( sOldYValue);
        }

        catch( NumberFormatException e) {
          // Resetting old value because of wrong format parsing
          return String.valueOf( addedYValue);
        }

        return String.valueOf( addedYValue + oldYValue);
      } else {
        return String.valueOf( addedYValue);
      }
    } else {
      return null;
    }
  }

  public String getDefaultYValue() {
    return ZERO_CHAR;
  }
  /**
   * Parses the history date, with or without a zone offset, and renders it in the destination
   * format; an unparsable value gives null.
   */
  public String getFormattedXValue( final String sXValue) {
    if( sXValue == null)
      return null;
    
    return ReportsHistoryUtil.formatTime( ReportsHistoryUtil.parseHistoryDate( sXValue), _sDateFormat);
  }

  /**
   * Returns sYValue2 minus sYValue1, with null treated as 0: "5" then "8" gives "3". If either is
   * not an int, the error is logged and "0" is returned.
   */
  public String computeDifference( final String sYValue1, final String sYValue2) {
    int delta = 0;
    try {
      int prevValue = 0;
      if( sYValue1 != null) {
        prevValue = Integer.parseInt( sYValue1);
      }

      int currValue = 0;
      if( sYValue2 != null) {
        currValue = Integer.parseInt( sYValue2);
      }
      int nDiff = currValue - prevValue;
      delta = nDiff;
    } catch( NumberFormatException e) {
      Logger.getLogger().error( "Expected string with int values: "
                                + sYValue1
                                + ", "
                                + sYValue2);
    }
    return String.valueOf( delta);
  }

  public Comparator getXValuesComaparator() {
    return _dateCompartor;
  }

  /**
   * Orders X value strings by the date they denote in the given format. Non-strings, or text that
   * fails to parse, compare as equal (0), so a sorted set built with this comparator keeps only
   * one of such values.
   */
  private static final class DateComparator implements Comparator {

    private String _sComparatorDateFormat = null;

    private DateComparator( final String sDateFormat) {
      super();
      _sComparatorDateFormat = sDateFormat;
    }

    public int compare( final Object o1, final Object o2) {
      int retval = 0;
      if( (o1 instanceof String) && (o2 instanceof String)) {
        final String sInfo1 = (String)o1;
        final String sInfo2 = (String)o2;
        final SimpleDateFormat sdf = new SimpleDateFormat( _sComparatorDateFormat);
        try {
          final Date date1 = sdf.parse( sInfo1);
          final Date date2 = sdf.parse( sInfo2);
          retval = date1.compareTo( date2);
        } catch( final ParseException pExc) {
          Logger.getLogger().error( pExc);
        }
      }
      return retval;
    }

  }

}
