package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.common.text.UString;

import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Graph period.
 */
public class GraphPeriod {
  /**
   * Matches a whole token such as "3m" or "3 m": digits, optional spaces, the suffix, bounded by
   * start, end or whitespace; %s is replaced by the suffix.
   */
  private static final String _REGEXP_PATTERN = "(^|\\s)(\\d+)\\s*(%s)(\\s|$)"; //$NON-NLS-1$
  /** Day suffix */
  public static final String DAY_SUFFIX = "d"; //$NON-NLS-1$
  /** Month suffix */
  public static final String MONTH_SUFFIX = "m"; //$NON-NLS-1$
  /** Year suffix */
  public static final String YEAR_SUFFIX = "y"; //$NON-NLS-1$
  /** Space between values */
  public static final String SPACE_SEPARATOR = " "; //$NON-NLS-1$
  /**
   * Boxed values; the three-argument constructor may store null, but the setters never overwrite
   * with null.
   */
  private Integer _days;
  private Integer _months;
  private Integer _years;

  /**
   * Construct instance with zero values. 
   */
  public GraphPeriod() {
    _days = 0;
    _months = 0;
    _years = 0;
  }

  /**
   * Construct instance.
   * @param days number of days period consists of
   * @param months number of months period consists of
   * @param years number of years period consists of
   */
  public GraphPeriod( Integer days, Integer months, Integer years ) {
    _days = days;
    _months = months;
    _years = years;
  }

  /**
   * <p>
   * Parse a given period string to get an appropriate GraphPeriod instance.
   * <p>
   * This method parses a given string to corresponding number of days, months or years.
   * If {@code sPeriod} is empty or no numeric values are found an empty period is returned 
   * (zero values for days, months and years).
   * It tries to find days, months and years (respectively <b>d</b>, <b>m</b> and <b>y</b>) patterns.
   * If none of them is found, the first numeric value is treated as number of days.
   *
   * @param sPeriod a string to parse
   * @return an instance of corresponding GraphPeriod, zero values for periods that could not be parsed
   */
  public static GraphPeriod parse( String sPeriod ) {
    GraphPeriod result = new GraphPeriod();
    if( UString.isEmpty(sPeriod) ) {
      return result;
    }
    // Each unit is read independently, so "2y 3m" gives years 2 and months 3 while days stay 0.
    Integer days = parseSingle(sPeriod, DAY_SUFFIX);
    Integer months = parseSingle(sPeriod, MONTH_SUFFIX);
    Integer years = parseSingle(sPeriod, YEAR_SUFFIX);
    if( days == null && months == null && years == null ) { // try to parse string using default format
      Logger.getLogger().info("Default period format not met. Using first numeric value as days"); //$NON-NLS-1$
      // An empty suffix makes the pattern match a bare number, e.g. "30" gives 30 days; "30x"
      // still matches nothing.
      days = parseSingle(sPeriod, ""); //$NON-NLS-1$
      if( days == null ) {
        Logger.getLogger().warn("Result of GraphPeriod parse is null. Empty period used"); //$NON-NLS-1$
      }
    }
    // Null results are ignored by the setters, so unparsed units keep the constructor's zero.
    result.setDays(days);
    result.setMonths(months);
    result.setYears(years);
    return result;
  }

  /**
   * Get number of days period consists of.
   * @return number of days 
   */
  public Integer getDays() {
    return _days;
  }

  /**
   * Get number of months period consists of.
   * @return number of months 
   */
  public Integer getMonths() {
    return _months;
  }

  /**
   * Get number of years period consists of.
   * @return number of years 
   */
  public Integer getYears() {
    return _years;
  }

  /**
   * Set number of days period consists of.
   * @param days if not null the days value is updated
   */
  public void setDays( Integer days ) {
    if( days != null ) {
      _days = days;
    }
  }

  /**
   * Set number of months period consists of.
   * @param months if not null the months value is updated
   */
  public void setMonths( Integer months ) {
    if( months != null ) {
      _months = months;
    }
  }

  /**
   * Set number of years period consists of.
   * @param years if not null the years value is updated
   */
  public void setYears( Integer years ) {
    if( years != null ) {
      _years = years;
    }
  }

  /**
   * Returns the first match that fits in an int; a digit run too large for int is skipped and the
   * next match is tried.
   */
  private static Integer parseSingle( String value, String type ) {
    String stringPattern = formatString(_REGEXP_PATTERN, type);
    // Case-insensitive, so "5D" is read as 5 days.
    Pattern pattern = Pattern.compile(stringPattern, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(value);
    while( matcher.find() ) {
      String idAsString = matcher.group(2);
      if( !UString.isEmpty(idAsString) ) {
        try {
          return Integer.parseInt(idAsString);
        }
        catch( NumberFormatException e ) {
        }
      }
    }
    return null;
  }

  /**
   * Format given string.
   * <p>
   * A <i>format string</i> is a string that contains special placeholders (<b>%s</b>), for example <i>"Hello %s"</i>.
   * The method replaces all occurrences of <b>%s</b> ('place holder') with the values
   * from {@code args} argument. In this example the string is formatted to <i>"Hello World"</i>
   * if {@code args} would be "World".
   * <p>
   * Each place holder is replaced with the corresponding object from the argument list.
   * However the results strings may vary based on used local or time zone.
   * 
   * @see String#format(String, Object...)
   * @see Formatter#format(String, Object...)
   *
   * @param sPattern the format string
   * @param args arguments referenced by place holders
   * @throws NullPointerException if {@code sPattern} is <b>null</b>
   */
  public static String formatString( String sPattern, Object... args ) {
    Formatter formatter = null;
    try {
      formatter = new Formatter();
      formatter.format(sPattern, args);
      return formatter.toString();
    }
    finally {
      // Formatter is assigned before anything can throw, so it is never null here.
      formatter.close();
    }
  }
}
