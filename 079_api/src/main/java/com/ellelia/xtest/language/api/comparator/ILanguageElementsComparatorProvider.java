package com.ellelia.xtest.language.api.comparator;

import com.ellelia.xtest.common.collections.IObjectComparator;

/**
 * Creates comparators of language elements, used when elements of two analysis runs (or two
 * processes) are matched.
 */
public interface ILanguageElementsComparatorProvider {

  /**
   * Returns a comparator comparing elements with all their binary details.
   */
  @SuppressWarnings( "rawtypes" )
  IObjectComparator createFullBinaryComparator();
}
