package com.ellelia.xtest.logging.log4j;

import org.apache.log4j.spi.LoggingEvent;

/**
 *
 * The class IAppenderHandler interface is an API for extension of
 * {@link IDEAppender} and can be used to extend Parasoft logging.
 *
 */
public interface IAppenderHandler {

  /**
   * Handles event 
   * @param event event to process
   */
  void append(LoggingEvent event);
    
  /**
   * Handles close of output resources
   */
  void close();
}
