package com.ellelia.xtest.common.diagnostic;

/**
 * To be notified about memory usage.
 * <p>
 * Use {@link UStatistics#addMemoryUsageListener} for the listener being called.
 */
public interface IMemoryUsageListener
  {
  /**
   * Called when memory usage is reported.
   */
  public void reportMemoryUsage();
  }
