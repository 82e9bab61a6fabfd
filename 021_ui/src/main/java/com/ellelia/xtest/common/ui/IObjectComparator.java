package com.ellelia.xtest.common.ui;

/**
 * Interface to determine if two object are equal.
 */
public interface IObjectComparator {
  /**
   * Method to compare two object.
   * 
   * @param first - object to compare.
   * @param second - object to compare.
   * @return true if objects are equal, fale otherwise.
   */
  public boolean equals( Object first, Object second );
}
