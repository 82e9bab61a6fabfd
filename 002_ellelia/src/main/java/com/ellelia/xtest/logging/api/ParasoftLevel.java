package com.ellelia.xtest.logging.api;

/**
 * Logging levels of the {@link ParasoftLogger}, ordered by their integer value.
 */
public final class ParasoftLevel
{
  /**
   * A higher value means more severe. OFF is Integer.MAX_VALUE, so it ranks above every other
   * level.
   */
  public static final int OFF_INT = Integer.MAX_VALUE;
  public static final int FATAL_INT = 50000;
  public static final int ERROR_INT = 40000;
  public static final int WARN_INT = 30000;
  public static final int INFO_INT = 20000;
  public static final int DEBUG_INT = 10000;
  /**
   * TIME falls between TRACE and DEBUG: 5000 < 7500 < 10000.
   */
  public static final int TIME_INT = 7500;
  public static final int TRACE_INT = 5000;

  public static final ParasoftLevel OFF = new ParasoftLevel( OFF_INT, "OFF" ); //$NON-NLS-1$
  public static final ParasoftLevel FATAL = new ParasoftLevel( FATAL_INT, "FATAL" ); //$NON-NLS-1$
  public static final ParasoftLevel ERROR = new ParasoftLevel( ERROR_INT, "ERROR" ); //$NON-NLS-1$
  public static final ParasoftLevel WARN = new ParasoftLevel( WARN_INT, "WARN" ); //$NON-NLS-1$
  public static final ParasoftLevel INFO = new ParasoftLevel( INFO_INT, "INFO" ); //$NON-NLS-1$
  public static final ParasoftLevel DEBUG = new ParasoftLevel( DEBUG_INT, "DEBUG" ); //$NON-NLS-1$
  public static final ParasoftLevel TIME = new ParasoftLevel( TIME_INT, "TIME" ); //$NON-NLS-1$
  public static final ParasoftLevel TRACE = new ParasoftLevel( TRACE_INT, "TRACE" ); //$NON-NLS-1$

  /**
   * Ordered from most to least severe. getLevels and toLevel both rely on this order.
   */
  private static final ParasoftLevel[] ALL_LEVELS = { OFF, FATAL, ERROR, WARN, INFO, DEBUG, TIME, TRACE };

  private final int _iLevel;
  private final String _sName;

  private ParasoftLevel( int iLevel, String sName )
  {
    _iLevel = iLevel;
    _sName = sName;
  }

  /** @return integer value of this level, a higher value means a more severe level */
  public int getLevel()
  {
    return _iLevel;
  }

  /** @return name of this level */
  public String getName()
  {
    return _sName;
  }

  /** @return all levels, from the most severe one */
  public static ParasoftLevel[] getLevels()
  {
    // Returns a copy, so callers cannot reorder or replace the shared array.
    return ALL_LEVELS.clone();
  }

  /**
   * Converts the level name (case insensitive) to a level.
   * @return the level of given name or DEBUG when the name is not known
   */
  public static ParasoftLevel toLevel( String sName )
  {
    // A null or unknown name gives DEBUG. For example, "verbose" gives DEBUG.
    return toLevel( sName, DEBUG );
  }

  /**
   * Converts the level name (case insensitive, surrounding blanks ignored) to a level.
   * @return the level of given name or <code>defaultLevel</code> when the name is not known
   */
  public static ParasoftLevel toLevel( String sName, ParasoftLevel defaultLevel )
  {
    if( sName == null ) {
      return defaultLevel;
    }
    // Trimmed so that " warn " matches WARN.
    String sTrimmed = sName.trim();
    for( ParasoftLevel level : ALL_LEVELS ) {
      if( level._sName.equalsIgnoreCase( sTrimmed ) ) {
        return level;
      }
    }
    return defaultLevel;
  }

  @Override
  public boolean equals( Object o )
  {
    // Equality uses only the integer value; the name is ignored.
    return ( o instanceof ParasoftLevel ) && ( (ParasoftLevel)o )._iLevel == _iLevel;
  }

  @Override
  public int hashCode()
  {
    // Consistent with equals, which compares only the value.
    return _iLevel;
  }

  @Override
  public String toString()
  {
    return _sName;
  }
}
