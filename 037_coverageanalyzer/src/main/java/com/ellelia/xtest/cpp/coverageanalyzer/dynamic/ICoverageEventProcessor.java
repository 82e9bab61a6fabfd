package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

/**
 * Receives every event the reader produces, in file order, between initialize and finalize.
 */
public interface ICoverageEventProcessor {

  /**
   * Prepares data structures for a coverage data parsing
   */
  void initializeCoverageEventProcessing();

  /**
   * Processes coverage data event
   */
  void processEvent(Event event);

  /**
   * Finalizes coverage data parsing and saves gathered data
   */
  void finalizeCoverageEventProcessing();
}
