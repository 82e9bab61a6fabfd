package com.ellelia.jtest.context.api;

/**
 * Filter of the testing scope.
 *
 * @param <T> type of the filtered elements
 */
public interface IExcludeFilter<T> {

  /**
   * @return <code>true</code> if the element stays in the scope
   */
  boolean isScoped( T element );

  /**
   * @return number of the elements excluded so far
   */
  int getNumberOfExcluded();

  boolean isEnabled();
}
