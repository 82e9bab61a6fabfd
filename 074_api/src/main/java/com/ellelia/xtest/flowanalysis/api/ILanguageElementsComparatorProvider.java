package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.common.collections.IObjectComparator;

/**
 * Both methods return raw IObjectComparator types, so implementations may narrow the type
 * argument, as DefaultComparatorProvider does with Object.
 */
public interface ILanguageElementsComparatorProvider
{
  
  /**
   * Provides the full binary comparator of language elements.
   * @return the full binary comparator
   */
  @SuppressWarnings("rawtypes")
  public IObjectComparator createFullBinaryComparator();
  
  /**
   * Provides the regular binary comparator of language elements.
   * @return the regular binary comparator
   */
  @SuppressWarnings("rawtypes")
  public IObjectComparator createBinaryComparator();
}
