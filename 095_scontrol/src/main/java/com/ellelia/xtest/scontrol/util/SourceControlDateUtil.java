package com.ellelia.xtest.scontrol.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Provides necessary date-time utility methods. Mixture of methods extracted from various classes.
 */
public final class SourceControlDateUtil {
  private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May",
    "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

  private SourceControlDateUtil() {
    // prevent instantiation
  }

  /**
   * Formats date in format used by source control commands.
   * Expected date format by source control is "dd-MMM-yy".
   * 
   * @param date The date to be converted to <code>DD-MON-YY</code> format.
   *          Date formatting is based on the {@code Locale.US} notation.
   *          If 0 or negative, the current date is used.
   * @return the converted date.
   */
  public static String formatDate( long date ) {
    Calendar cal = new GregorianCalendar( Locale.US );
    // Zero or negative leaves the calendar at the current time.
    if (date > 0) {
      cal.setTime( new Date( date ) );
    }
    // Day is not zero-padded, e.g. 5 March 2009 gives "5-Mar-09".
    return cal.get( Calendar.DAY_OF_MONTH ) + "-"
    + MONTHS[cal.get( Calendar.MONTH )] + "-"
    + pad( cal.get( Calendar.YEAR ) % 100 );
  }

  /**
   * Formats date in format used by source control commands.
   * Input format is expected to be "yyyy/MM/dd".
   * Expected date format by source control is "dd-MMM-yy".
   * 
   * @param logDate date in format "yyyy/MM/dd".
   * @return formatted date.
   */
  public static String formatDate( String logDate ) {
    // Both '/' and '-' separate fields, so "2009/03/05" and "2009-03-05" both give "5-Mar-09".
    StringTokenizer toke = new StringTokenizer( logDate, "/-" );
    if (!toke.hasMoreTokens()) {
      throw new NumberFormatException( "Wrong input date format " + logDate );
    }
    int year = Integer.parseInt( toke.nextToken() );
    if (!toke.hasMoreTokens()) {
      throw new NumberFormatException( "Wrong input date format " + logDate );
    }
    int month = Integer.parseInt( toke.nextToken() );
    if (!toke.hasMoreTokens()) {
      throw new NumberFormatException( "Wrong input date format " + logDate );
    }
    int day = Integer.parseInt( toke.nextToken() );
    // A month outside 1 to 12 throws ArrayIndexOutOfBoundsException, not NumberFormatException.
    return day + "-"
    + MONTHS[month - 1] + "-"
    + pad( year % 100 );
  }

  private static String pad( int i ) {
    String s = Integer.toString( i );
    // Pads single digits to two, e.g. year 2005 gives "05".
    if (i < 10) {
      s = '0' + s;
    }
    return s;
  }

}
