package com.ellelia.xtest.flowanalysis.common;

/**
 * Null-safe helpers for arrays.
 */
public final class UArrays {

  private UArrays() {
    // nothing to do
  }

  /**
   * @return true for null or zero-length array
   */
  public static boolean isEmpty(Object[] array) {
    // Only the reference and the length are checked, so an array holding only nulls is not empty.
    return (array == null) || (array.length == 0);
  }

  /**
   * @return true for null or zero-length array
   */
  public static boolean isEmpty(int[] array) {
    return (array == null) || (array.length == 0);
  }
}
