package com.ellelia.xtest.common.containers;

/**
 * Pair of values of any two types.
 */
public class GenericPair<T, S> extends Pair<T, S> {

  /**
   * Pair.equals compares classes, so a GenericPair never equals a plain Pair with the same values.
   */
  public GenericPair(T first, S second) {
    super(first, second);
  }
}
