package com.ellelia.xtest.logging.log4j;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Pattern layout which appends the stack trace of logged throwables, each line prefixed.
 *
 */
public class ParasoftLayout extends PatternLayout
{
  /**
   * Each stack trace line is written as this prefix, then the line, then the line separator, so a
   * throwable adds one prefixed line per trace element.
   */
  public static final String LINE_PREFIX = "[";

  /*
   * @see org.apache.log4j.Layout#format(org.apache.log4j.spi.LoggingEvent)
   */
  @Override
  public String format( LoggingEvent loggingEvent )
  {
    //produce layout using org.apache.log4j.PatternLayout.format method
    StringBuffer sbResult = new StringBuffer( super.format( loggingEvent ) );
    //append stack trace if exist
    String[] asStackTrace = loggingEvent.getThrowableStrRep();
    // Events without a throwable give null here and get no stack trace lines.
    if ( asStackTrace != null ) {
      for ( int i = 0; i < asStackTrace.length; i++ ) {
        appendStactTrace( sbResult, asStackTrace[i] );
      }
    }
    return sbResult.toString();
  }

  /*
   * @see org.apache.log4j.Layout#ignoresThrowable()
   */
  public boolean ignoresThrowable()
  {
    // Returning false tells log4j this layout already writes the throwable, so appenders do not
    // print it a second time.
    return false;
  }

  private static void appendStactTrace( StringBuffer buffer, String sStackTrace )
  {
    buffer.append( LINE_PREFIX );
    buffer.append( sStackTrace );
    buffer.append( ParasoftLogger.LINE_SEPARATOR );
  }
}
