package com.ellelia.xtest.common.collections.intc;

import java.util.NoSuchElementException;

/**
 * Interface defines a specialized iterator for primitive integers.
 */
public interface IntIterator
{
  boolean hasNext();

  /**
   * Throws NoSuchElementException once hasNext() has returned false.
   */
  int next() throws NoSuchElementException;

  void remove();
}
