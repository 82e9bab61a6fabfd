package com.ellelia.xtest.scope.internal.matchers;

/**
 * Generic interface for path/name matcher containers.
 */
public interface IMatcherContainer extends IMatcher {
  /**
   * Returns a count of the child elements
   * 
   * @return a count of child elements
   */
  int getChildCount();
}
