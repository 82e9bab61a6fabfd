package com.ellelia.xtest.common.api.profiler;

/**
 * Group of performance meters.
 */
public interface IProfiler
{
  /** @return the meter of given name for the class, created if needed */
  IPerformanceMeter getMeter( Class<?> clazz, String sName );
}
