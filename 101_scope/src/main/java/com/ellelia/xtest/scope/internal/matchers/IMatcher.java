package com.ellelia.xtest.scope.internal.matchers;

/**
 * Generic interface for path/name matchers.
 */
public interface IMatcher {
  /**
   * Checks whether the given path match.
   * 
   * @param sPath the path to match against
   */
  boolean matches( String sPath );
}
