package com.ellelia.xtest.common.cache;

/**
 * An interface specifying that objects must be uniquely identified by an identifier that implements hashCode().
 */
public interface IUnique {
  /**
   * Returns an object which can have a hashCode() method called on it.
   */
  public Object getHashEntity();
}
