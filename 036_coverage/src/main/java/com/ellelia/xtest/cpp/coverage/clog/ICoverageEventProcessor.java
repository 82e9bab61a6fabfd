package com.ellelia.xtest.cpp.coverage.clog;

/**
 * To process events the user should implement this interface.
 *
 * 
 */
public interface ICoverageEventProcessor {

  /**
   * Implementation should do initialization when subsequent events will arrive.
   */
  public void initializeCoverageEventProcessing();
  
  /**
   * Implementation of this method should process each coverage-related event.
   * 
   * @param event the event to process
   * @param warningListener container where warnings should be passed
   * @throws LogReaderException if an error was encountered while parsing or processing
   */
  public void processEvent(Event event, IWarningListener warningListener) throws LogReaderException;
  /**
   * Implementation should do the cleanup after actual event processing is done.
   */
  public void finalizeCoverageEventProcessing();
}
