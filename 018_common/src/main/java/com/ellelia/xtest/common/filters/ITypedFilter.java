package com.ellelia.xtest.common.filters;

/**
 * General filter interface taking into account generics.
 */
public interface ITypedFilter<T> {

  /**
   * Tells if this filter accepts object for further use.
   * @param element Element to be matched.
   * @return <code>true</code> if this accepts filtered object, <code>false</code> otherwise.
   */
  boolean accepts( T element );

}
