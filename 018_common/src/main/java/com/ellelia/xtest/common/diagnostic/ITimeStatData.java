package com.ellelia.xtest.common.diagnostic;

/**
 * Holds histogram information in the form of the time an action consumes.
 * It is supposed that the data is updated asynchronously by other thread.
 * But, because actual performance and correctness is not critical,
 * the realization might omit the synchronization issues. 
 */
public interface ITimeStatData
  {
  
  /**
   * Gets provider which has created this data.
   * @return The provider.
   */
  ITimeStatProvider getProvider();

  /**
   * Gets the time the action being watched consumes.
   * @return The time in milliseconds.
   */
  long getTime();
  
  }

// EOF
