package com.ellelia.jtest.controller.internal.rankfilters;

import com.ellelia.jtest.context.api.IExcludeFilter;
import com.ellelia.jtest.context.api.IFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the input filter conditions (<code>jtest.input.filter.files</code>), e.g.
 * <code>totalPerPackage:84</code>, <code>sort=date</code>, <code>size&lt;10000</code>,
 * <code>date&gt;2020-01-31</code>, and creates the filters of the file conditions.
 */
public final class FilteringByFactory {

  /**
   * Groups are the name, the operator and the trimmed value. The two-character operators come
   * first, so "size <= 100 " gives "size", "<=", "100" and not "<" with value "= 100".
   */
  private static final Pattern _STATEMENT = Pattern.compile( "^\\s*(\\w+)\\s*(<=|>=|=|<|>|:)\\s*(\\S.*?)\\s*$" ); //$NON-NLS-1$

  private static final String _DATE_FORMAT = "yyyy-MM-dd"; //$NON-NLS-1$

  private FilteringByFactory() {}

  /**
   * One condition: statement, inequality and value.
   */
  public static final class FilterCondition {
    private final String _sStatement;
    private final String _sInequality;
    private final String _sValue;

    FilterCondition( String sStatement, String sInequality, String sValue ) {
      _sStatement = sStatement;
      _sInequality = sInequality;
      _sValue = sValue;
    }

    public String getStatement() {
      return _sStatement;
    }

    public String getInequality() {
      return _sInequality;
    }

    public String getValue() {
      return _sValue;
    }
  }

  /**
   * @return the condition or <code>null</code> if the text is not a condition
   */
  public static FilterCondition parseStatement( String sStatement ) {
    if( sStatement == null ) {
      return null;
    }
    Matcher matcher = _STATEMENT.matcher( sStatement );
    if( !matcher.matches() ) {
      return null;
    }
    return new FilterCondition( matcher.group( 1 ), matcher.group( 2 ), matcher.group( 3 ) );
  }

  /**
   * Creates the filter of a file condition: <code>size</code> (bytes) or <code>date</code>
   * (last modification, yyyy-MM-dd) compared with <code>&lt; &lt;= = &gt;= &gt;</code>.
   *
   * @return the filter or <code>null</code> for an unknown statement or a wrong value
   */
  public static IExcludeFilter<IFile> createFilteringBy( FilterCondition condition ) {
    // A ":" condition, such as totalPerPackage:84, is not a file filter.
    if( ":".equals( condition.getInequality() ) ) { //$NON-NLS-1$
      return null;
    }
    try {
      if( "size".equalsIgnoreCase( condition.getStatement() ) ) { //$NON-NLS-1$
        // The size is in bytes. A value such as "10k" fails here, logs a warning and gives null.
        long lSize = Long.parseLong( condition.getValue() );
        return new ComparingFilter( condition.getInequality(), lSize, false );
      }
      if( "date".equalsIgnoreCase( condition.getStatement() ) ) { //$NON-NLS-1$
        SimpleDateFormat format = new SimpleDateFormat( _DATE_FORMAT );
        // Not lenient, so a date such as 2020-02-30 is rejected instead of rolling over to March.
        format.setLenient( false );
        // The date is parsed at midnight in the default time zone.
        long lDate = format.parse( condition.getValue() ).getTime();
        return new ComparingFilter( condition.getInequality(), lDate, true );
      }
    } catch( NumberFormatException | ParseException exc ) {
      Logger.getLogger().warn( "Wrong filter value: " + condition.getValue() ); //$NON-NLS-1$
    }
    // An unknown statement also gives null, without a warning.
    return null;
  }

  /**
   * Keeps the files whose size or modification date satisfies the condition.
   */
  private static final class ComparingFilter implements IExcludeFilter<IFile> {
    private final String _sInequality;
    private final long _lValue;
    private final boolean _bDate;
    private int _excluded = 0;

    ComparingFilter( String sInequality, long lValue, boolean bDate ) {
      _sInequality = sInequality;
      _lValue = lValue;
      _bDate = bDate;
    }

    @Override
    public boolean isScoped( IFile file ) {
      long lActual = _bDate ? file.getResource().lastModified() : file.getResource().length();
      int cmp = Long.compare( lActual, _lValue );
      boolean bScoped;
      switch( _sInequality ) {
        case "<": bScoped = cmp < 0; break; //$NON-NLS-1$
        case "<=": bScoped = cmp <= 0; break; //$NON-NLS-1$
        case ">": bScoped = cmp > 0; break; //$NON-NLS-1$
        case ">=": bScoped = cmp >= 0; break; //$NON-NLS-1$
        // The default branch handles "=". For dates, the file time is cut to local midnight, so a
        // file modified at 15:00 on 2020-01-31 matches date=2020-01-31. "<" and ">" compare the
        // full timestamp against that midnight.
        default:
          if( _bDate ) {
            cmp = Long.compare( startOfDay( lActual ), _lValue );
          }
          bScoped = cmp == 0;
          break;
      }
      if( !bScoped ) {
        // Counts every rejected call, so a file checked twice is counted twice.
        _excluded++;
      }
      return bScoped;
    }

    private static long startOfDay( long lTime ) {
      // Uses the default time zone, like the parse of the condition value.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis( lTime );
      cal.set( Calendar.HOUR_OF_DAY, 0 );
      cal.set( Calendar.MINUTE, 0 );
      cal.set( Calendar.SECOND, 0 );
      cal.set( Calendar.MILLISECOND, 0 );
      return cal.getTimeInMillis();
    }

    @Override
    public int getNumberOfExcluded() {
      return _excluded;
    }

    @Override
    public boolean isEnabled() {
      return true;
    }
  }
}
