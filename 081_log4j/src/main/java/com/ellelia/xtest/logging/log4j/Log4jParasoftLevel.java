package com.ellelia.xtest.logging.log4j;

import com.ellelia.xtest.logging.api.ParasoftLevel;

import org.apache.log4j.Level;

/**
 * Log4j levels of the {@link ParasoftLevel}s; adds the TIME level, between TRACE and DEBUG.
 * Configuration files name it as <code>TIME#com.ellelia.xtest.logging.log4j.Log4jParasoftLevel</code>.
 */
public class Log4jParasoftLevel extends Level
{
  private static final long serialVersionUID = 1L;

  /**
   * Syslog severity 7 is debug, the value log4j gives DEBUG, the level just above TIME.
   */
  private static final int TIME_SYSLOG_EQUIVALENT = 7;

  /** The TIME level. */
  public static final Log4jParasoftLevel TIME =
    new Log4jParasoftLevel( ParasoftLevel.TIME_INT, ParasoftLevel.TIME.getName(), TIME_SYSLOG_EQUIVALENT );

  /**
   * Protected so subclasses can define further levels with their own int, name and syslog value.
   */
  protected Log4jParasoftLevel( int iLevel, String sLevel, int iSyslogEquivalent )
  {
    super( iLevel, sLevel, iSyslogEquivalent );
  }

  /**
   * @return the Log4j level matching the given level
   */
  public static Level toLevel( ParasoftLevel level )
  {
    // A null level throws NullPointerException here. Any value not listed below maps to DEBUG.
    switch( level.getLevel() ) {
      case ParasoftLevel.OFF_INT:
        return Level.OFF;
      case ParasoftLevel.FATAL_INT:
        return Level.FATAL;
      case ParasoftLevel.ERROR_INT:
        return Level.ERROR;
      case ParasoftLevel.WARN_INT:
        return Level.WARN;
      case ParasoftLevel.INFO_INT:
        return Level.INFO;
      case ParasoftLevel.TIME_INT:
        return TIME;
      case ParasoftLevel.TRACE_INT:
        return Level.TRACE;
      default:
        return Level.DEBUG;
    }
  }

  /**
   * Used by the Log4j configurators for levels given with this class name.
   */
  public static Level toLevel( String sLevel )
  {
    return toLevel( sLevel, Level.DEBUG );
  }

  /**
   * Used by the Log4j configurators for levels given with this class name.
   */
  public static Level toLevel( String sLevel, Level defaultLevel )
  {
    // Compared ignoring case and surrounding blanks, so " time " gives TIME. This check comes
    // first because log4j's own parser does not know this name.
    if( sLevel != null && TIME.toString().equalsIgnoreCase( sLevel.trim() ) ) {
      return TIME;
    }
    return Level.toLevel( sLevel, defaultLevel );
  }

  /**
   * Used by the Log4j configurators for levels given with this class name.
   */
  public static Level toLevel( int iLevel, Level defaultLevel )
  {
    // Checked first because log4j's int lookup returns the default for a value it does not know.
    if( iLevel == ParasoftLevel.TIME_INT ) {
      return TIME;
    }
    return Level.toLevel( iLevel, defaultLevel );
  }
}
