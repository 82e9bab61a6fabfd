package com.ellelia.xtest.cpp.util.filters;

/**
 * Filter provides steering logic used to differentiation between different set of data objects.
 * 
 * @param <T>
 *          data object type
 */
public interface IFilter<T>{
  /**
   * Evaluates if given object should be classified to one or other group made by implementing object.
   * 
   * @param item item to be verified by this <code>IFilter</code>.
   * @return boolean {@code true} if given object should be classified to one or other group made by this object., {@code false} otherwise
   */
  public boolean accept( T item );
}
