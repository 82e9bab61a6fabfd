package com.ellelia.xtest.common.xml;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An error handler for SAX error events that can also write them to the log.
 */
public class LoggingSaxErrorHandler extends StatusSaxErrorHandler
{
  /** A flag that indicates the errors should be written to the log. */
  private boolean _bPrintErrors = false;

  /**
   * Errors are always recorded by the superclass; the flag only controls whether they are also
   * logged.
   */
  public LoggingSaxErrorHandler( boolean bPrintErrors ) {
    _bPrintErrors = bPrintErrors;
  }

  @Override
  public void error( SAXParseException exception ) throws SAXException {
    // The superclass records the error first, so the status is set even if logging fails.
    super.error( exception );
    conditionallyLogError( exception );
  }

  @Override
  public void fatalError( SAXParseException exception ) throws SAXException {
    super.fatalError( exception );
    conditionallyLogError( exception );
  }

  @Override
  public void warning( SAXParseException exception ) throws SAXException {
    // Warnings are also logged at error level.
    super.warning( exception );
    conditionallyLogError( exception );
  }

  private void conditionallyLogError( SAXParseException exception ) {
    if ( _bPrintErrors ) {
      Logger.getLogger().error( exception );
    }
  }
}
