/*
 * Wraps a logger obtained for the calling class and forwards debug, warn and error messages to it.
 * The pattern-based overloads do not format their text at call time. They wrap the pattern and
 * arguments in LogStringBuilder subclasses whose build() produces the text through NLS.bind. The
 * exception variant lays out the exception text, then the formatted message, then the stack trace.
 */
package com.ellelia.xtest.common.logging;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The logger which provides some usable methods.
 */
public final class EnhancedLogger
{
  /**
   * Level names handed to each LogStringBuilder; WARN serves both warnFreeFormat and the exception
   * overload of warn.
   */
  private static final String DEBUG = "debug";
  private static final String WARN = "warn";
  private final ParasoftLogger _logger;

  public EnhancedLogger( Class caller )
  {
    _logger = ParasoftLogger.getLogger( caller );
    _logger.setWrapperClassName( EnhancedLogger.class.getName() );
  }

  public void debug( String message )
  {
    _logger.debug( message );
  }

  public void debug( Object object )
  {
    _logger.debug( object );
  }

  /**
   * Takes the pattern path even with one argument, since debug(String) and debug(Object) take only
   * one parameter each.
   */
  public void debug( String pattern, Object... params )
  {
    _logger.debug( new PatternBasedLog( DEBUG, pattern, params ) );
  }

  public void warn( Object object )
  {
    _logger.warn( object );
  }

  public void warn( Throwable exception, String pattern, Object... params )
  {
    _logger.warn( new ExceptionLogStringBuilder( WARN, exception, pattern, params ) );
  }

  /**
   * Unlike the other warn overloads, this takes no pattern; the category message and extra info go
   * to CategorizedLogStringBuilder unformatted.
   */
  public void warn( String categoryMessage, Object additionalInfo )
  {
    _logger.warn( new CategorizedLogStringBuilder( categoryMessage, additionalInfo ) );
  }

  /**
   * Needs its own name because warn("text {0}", value) would bind to warn(String, Object): Java
   * prefers a fixed-arity overload over a varargs one.
   */
  public void warnFreeFormat( String pattern, Object... params )
  {
    _logger.warn( new PatternBasedLog( WARN, pattern, params ) );
  }

  public void error( Object object )
  {
    _logger.error( object );
  }

  /**
   * Get the logger which is enhanced by.
   */
  public ParasoftLogger getParasoftLogger()
  {
    return _logger;
  }

  /**
   * Generate string messages of build in the format like new {@link NLS#bind(String, Object...)}
   * delay to {@link #toString()}.
   * This would improve the performance if the log message is unnecessary.
   */
  private static class PatternBasedLog extends LogStringBuilder
  {

    /**
     * Kept unformatted until build() runs, so unused messages cost no formatting.
     */
    private final String _pattern;
    private final Object[] _params;

    private PatternBasedLog( String logLevel, String pattern, Object[] params )
    {
      super( logLevel );
      _pattern = pattern;
      _params = params;
    }

    @Override
    protected String build()
    {
      return NLS.bind( _pattern, _params );
    }
  }

  /**
   * Same as {@link PatternBasedLog},
   * but the exception is printed in the position aligned with stack trace.
   */
  private final static class ExceptionLogStringBuilder extends PatternBasedLog
  {
    private final Throwable _exception;

    private ExceptionLogStringBuilder( String logLevel, Throwable exception, String pattern, Object[] params )
    {
      super( logLevel, pattern, params );
      _exception = exception;
    }

    @Override
    protected String build()
    {
      StringWriter writer = new StringWriter();
      // A Throwable subclass can override toString to return blank text; the class name is then
      // written after a marker so the entry still identifies the exception.
      final String sException = _exception.toString();
      if( UString.isEmptyTrimmed( sException ) )
      {
        writer.write( "!!! NULL EXCEPTION STRING FOR: " );//$NON-NLS-1$
        writer.write( _exception.getClass().getName() );
      }
      else
      {
        writer.write( sException );
      }

      // Line separators keep the exception line, the formatted message and the stack trace on
      // separate lines.
      writer.write( IStringConstants.LINE_SEPARATOR );
      writer.write( super.build() );
      writer.write( IStringConstants.LINE_SEPARATOR );
      _exception.printStackTrace( new PrintWriter( writer ) );
      return writer.toString();
    }
  }
}
