package com.ellelia.xtest.common.filters;

/**
 * General filter interface. Implementing classes should implement filter logic
 * by defining which objects are accepted and which are rejected.
 */
public interface IFilter {

  /**
   * Tells if this filter accepts object for further use.
   * @param obj Object to be matched.
   * @return <code>true</code> if this accepts filtered object, <code>false</code> otherwise.
   */
  boolean accepts( Object obj );

}
