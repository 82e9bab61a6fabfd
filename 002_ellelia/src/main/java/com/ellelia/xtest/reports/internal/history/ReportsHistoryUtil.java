/*
 * Static helpers for the reports history. They join per-category Y values and deltas into
 * comma-terminated strings, and sum such a string back into a total. They also map history
 * category names to execution category numbers, and parse, format and compare history dates. The
 * string builders read values through an IReportsHistoryInfo, so their output depends on that
 * object's defaults and delta rule. The date helpers return null rather than throwing when input
 * is null or unparsable, and parseHistoryDate relies on this by trying parseDate with two patterns
 * in turn.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.common.math.UInteger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public final class ReportsHistoryUtil {

  /**
   * Fixed table from execution category numbers to history category names, filled once in the
   * static block; getExecutionCategoryForHistory searches it by value.
   */
  private static final Map  _EXECUTION_CATEGORY_TO_HISTORY_CATEGORY_MAP = new HashMap();

  static {
    _EXECUTION_CATEGORY_TO_HISTORY_CATEGORY_MAP.put( UInteger.get( 0), "problems");
    _EXECUTION_CATEGORY_TO_HISTORY_CATEGORY_MAP.put( UInteger.get( 1), "unver_exceptions");
    _EXECUTION_CATEGORY_TO_HISTORY_CATEGORY_MAP.put( UInteger.get( 2), "unver_failures");
    _EXECUTION_CATEGORY_TO_HISTORY_CATEGORY_MAP.put( UInteger.get( 3), "automatic_asserts");
    _EXECUTION_CATEGORY_TO_HISTORY_CATEGORY_MAP.put( UInteger.get( 5), "insure_problems");
    _EXECUTION_CATEGORY_TO_HISTORY_CATEGORY_MAP.put( UInteger.get( 4), "func_problems");
  }

  private ReportsHistoryUtil() {}

  /**
   * Sums a comma-separated list of ints. StringTokenizer drops empty tokens, so the trailing comma
   * left by toStringList or getDeltas does no harm. A token that is not an int is logged and
   * counts as 0. Example: "3,-1,x," gives 3 + -1 + 0 = "2", and the sum wraps on int overflow.
   */
  public static String calculateDeltaTotal( final String sDeltas) {
    final StringTokenizer stDeltas = new StringTokenizer( sDeltas, ",");
    int deltaTotal = 0;
    while( stDeltas.hasMoreTokens()) {
      final String sDelta = stDeltas.nextToken();
      int delta = 0;

      try {
        if( sDelta != null && sDelta.length() > 0) {
          delta = Integer.parseInt( sDelta);
        }
      } catch( NumberFormatException e) {
        Logger.getLogger().error( "Expected string with int values: " + sDelta);
      }
      deltaTotal += delta;
    }
    return String.valueOf( deltaTotal);
  }

  /**
   * Joins the values with a comma after each one, including the last: {"a","b"} gives "a,b,". Null
   * or empty input gives the empty string.
   */
  public static String toStringList( final String[] aValues) {
    if( aValues != null && aValues.length > 0) {
      final StringBuffer sbBuffer = new StringBuffer();
      for (final String value : aValues) {
        sbBuffer.append( value);
        sbBuffer.append( ",");
      }
      return sbBuffer.toString();
    } else {
      return "";
    }
  }

  /**
   * Emits one Y value per category and X value pair, category-major, each followed by a comma,
   * asking info for the default when no value is stored. Example: categories {A,B} and X values
   * {x1,x2} give A@x1,A@x2,B@x1,B@x2, in that order. Either array null or empty gives the empty
   * string.
   */
  public static String getYValues( final String[] asCategories, final String[] aXValues, 
                                   final IReportsHistoryInfo info) 
  {
    if( asCategories != null && asCategories.length > 0) {
      if( aXValues != null && aXValues.length > 0) {
        final StringBuffer sbBuffer = new StringBuffer();
        for (final String category : asCategories) {
          String sCategory = category;
          for (final String xValue : aXValues) {
            String sXValue = xValue;
            final String sValue = info.getYValue( sCategory, sXValue, true);
            sbBuffer.append( sValue);
            sbBuffer.append( ",");
          }
        }
        return sbBuffer.toString();
      } else {
        return "";
      }
    } else {
      return "";
    }
  }

  /**
   * Emits one delta per category between the Y values at sXValue1 and sXValue2, each followed by a
   * comma, in the form calculateDeltaTotal reads. Unlike getYValues, it returns null, not the
   * empty string, when there are no categories or sXValue2 is null or empty; sXValue1 is passed
   * through unchecked.
   */
  public static String getDeltas( final String[] asCategories, final String sXValue1, final String sXValue2,
                                  IReportsHistoryInfo historyInfo) 
  {
    if( asCategories != null && asCategories.length > 0) {
      if( sXValue2 != null && sXValue2.length() > 0) {
        final StringBuffer sbBuffer = new StringBuffer();
        for (final String asCategorie : asCategories) {
          String sCategory = asCategorie;
          String sDelta = historyInfo.getYValuesDelta( sCategory, sXValue1, sXValue2);
          sbBuffer.append( sDelta);
          sbBuffer.append( ",");
        }
        return sbBuffer.toString();
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Linear search of the table's values for the given name; the first entry whose value equals it
   * supplies its key as an int. An unknown name is logged with a trace and gives -1.
   */
  public static int getExecutionCategoryForHistory( final String sHistoryCategory) {
    Map.Entry entry;
    for( final Iterator itEntries = _EXECUTION_CATEGORY_TO_HISTORY_CATEGORY_MAP.entrySet().iterator(); itEntries
      .hasNext();) 
    {
      entry = (Map.Entry)itEntries.next();
      if( sHistoryCategory.equals( entry.getValue()))
        return ((Integer)entry.getKey()).intValue();
    }

    Logger.getLogger().errorTrace( ("Undefined execution category for history category: " + sHistoryCategory));

    return -1;
  }

  /**
   * A new SimpleDateFormat per call keeps formatter state out of shared use. A parse failure is
   * swallowed and gives null, as does a null date string.
   */
  public static Date parseDate(String sDate, String sDateFormat) {
    if(sDate == null) {
      return null;
    }
    
    Date date = null;
     try
     {
        SimpleDateFormat df = new SimpleDateFormat(sDateFormat);

        date = df.parse(sDate);
     }
     catch ( ParseException e ) {}
     
     return date;
  }


  public static Date parseHistoryDate(String sHistoryDate) {
    if (sHistoryDate == null) {
      return null;
    }
    
    // History dates carry a zone offset only when written with one. The offset pattern is tried
    // first, since the plain pattern's lenient prefix parsing would accept and ignore an offset.
    Date date = parseDate(sHistoryDate,"yy-MM-dd(HH-mm-ss)Z");
    if (date == null) {
      date = parseDate(sHistoryDate,"yy-MM-dd(HH-mm-ss)");
    }
    return date;
  }
  
  /**
   * Formats with the given pattern, or returns null for a null date, so it can take
   * parseHistoryDate's null result directly.
   */
  public static String formatTime(Date time, String sDateFormat )
  {
    if(time == null) {
      return null;
    }
    SimpleDateFormat df = new SimpleDateFormat();
    df.applyPattern(sDateFormat);
    return df.format( time );
 }

  /**
   * True only when both dates fall on the same year and day of year in the default time zone and
   * calendar, so two instants only hours apart can differ across midnight. Either date null gives
   * false, as does a caught ArrayIndexOutOfBoundsException.
   */
  public static boolean isTheSameDate(Date date1, Date date2) {
    if (date1 == null || date2 == null) {
      return false;
    }
    
    boolean bResult = false;
    try {
      Calendar cal1 = Calendar.getInstance();
      cal1.setTime( date1 );
      int y1 = cal1.get(Calendar.YEAR);
      int d1 = cal1.get(Calendar.DAY_OF_YEAR);    
      
      Calendar cal2 = Calendar.getInstance();
      cal2.setTime( date2 );
      int y2 = cal2.get(Calendar.YEAR);
      int d2 = cal2.get(Calendar.DAY_OF_YEAR);

      bResult = (y1 == y2) && (d1 == d2);      
    } catch (ArrayIndexOutOfBoundsException aExc) {
      // ignore exceptions 
    }

    return bResult;
  }
}
