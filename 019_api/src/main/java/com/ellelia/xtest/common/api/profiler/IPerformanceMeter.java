package com.ellelia.xtest.common.api.profiler;

/**
 * Measures the time of repeated invocations of a piece of code.
 */
public interface IPerformanceMeter
{
  /** Starts measuring an invocation. */
  void start();

  /** Stops measuring the invocation. */
  void stop();
}
