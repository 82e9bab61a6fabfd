package com.ellelia.xtest.cpp.filter.violationmessagedecorator;

import com.ellelia.xtest.cpp.util.ObjectPool;

/**
 * Shared helpers for this package.
 */
public class ViolationMessageDecoratorUtil {

  /**
   * String pool
   * Contains unique immutable (read-only) objects.
   * Use to reduce amount of elements stored in memory during long analysis. E.g. file names.
   */
  public static final ObjectPool<String> STRING_POOL = new ObjectPool<>();

}
