/*
 * Comparator provider whose full binary and regular binary comparators are both
 * IObjectComparator.DEFAULT_COMPARATOR, so the two kinds of comparison never differ here.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.common.collections.IObjectComparator;

public final class DefaultComparatorProvider implements ILanguageElementsComparatorProvider
{

  @Override
  public IObjectComparator<Object> createFullBinaryComparator()
  {
    return IObjectComparator.DEFAULT_COMPARATOR;
  }

  @Override
  public IObjectComparator<Object> createBinaryComparator()
  {
    return IObjectComparator.DEFAULT_COMPARATOR;
  }
  
}
