package com.ellelia.xtest.common.profiler;

/**
 * Operation whose run a {@link PerformanceMeter} measures.
 */
public interface IMeasurable {

  /**
   * Runs the measured operation.
   */
  void run() throws Exception;
}
