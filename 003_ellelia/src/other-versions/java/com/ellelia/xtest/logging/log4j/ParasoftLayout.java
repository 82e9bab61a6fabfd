/*
 * Log4j layout that formats each event with the inherited pattern, then appends every line of the
 * event's throwable text, each prefixed with LINE_PREFIX and ended by the logger's line separator.
 */
package com.ellelia.xtest.logging.log4j;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Parasoft Common Layout.
 */
public class ParasoftLayout extends PatternLayout {
  public static final String LINE_PREFIX = "[";

  @Override
  public String format( LoggingEvent loggingEvent ) {
    StringBuffer sbResult = new StringBuffer( super.format( loggingEvent ) );

    String asStackTrace[] = loggingEvent.getThrowableStrRep();

    // Null when the event has no throwable, leaving only the pattern output.
    if( asStackTrace != null ) {

      for( String s : asStackTrace ) {
        appendStactTrace( sbResult, s );
      }
    }

    return sbResult.toString();
  }

  /**
   * False tells log4j appenders this layout already writes the throwable, so they skip printing it
   * again.
   */
  public boolean ignoresThrowable() {
    return false;
  }

  private static void appendStactTrace( StringBuffer buffer, String sStackTrace ) {
    buffer.append( LINE_PREFIX );
    buffer.append( sStackTrace );
    buffer.append( ParasoftLogger.LINE_SEPARATOR );
  }

}
