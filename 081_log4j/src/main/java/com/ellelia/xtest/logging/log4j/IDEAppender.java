package com.ellelia.xtest.logging.log4j;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender forwarding logging events to the registered {@link IAppenderHandler}.
 *
 */
public class IDEAppender extends AppenderSkeleton
{
  /**
   * Static, so one registration feeds every instance of this appender; with no handler registered,
   * events and close are dropped.
   */
  private static IAppenderHandler _handler = null;

  /*
   * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
   */
  protected void append( LoggingEvent event )
  {
    if ( null != _handler ) {
      _handler.append( event );
    }
  }

  /*
   * @see org.apache.log4j.Appender#close()
   */
  public void close()
  {
    if ( null != _handler ) {
      _handler.close();
    }
  }

  /*
   * @see org.apache.log4j.Appender#requiresLayout()
   */
  public boolean requiresLayout()
  {
    // Events go straight to the handler, so no layout is applied here.
    return false;
  }

  /**
   * Registers the handler shared by all instances of this appender.
   * @param handler handler to receive events, may be <code>null</code>
   */
  public static void registerHandler( IAppenderHandler handler )
  {
    _handler = handler;
  }
}
