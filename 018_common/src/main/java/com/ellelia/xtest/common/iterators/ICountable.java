package com.ellelia.xtest.common.iterators;

/**
 * Provides the total number of elements.
 */
public interface ICountable {
  
  /**
   * Returns the total number of elements which can be provided.
   * 
   * @return the total count of elements.
   */
  public long getCount();
}
