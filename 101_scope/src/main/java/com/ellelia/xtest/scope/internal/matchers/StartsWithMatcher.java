package com.ellelia.xtest.scope.internal.matchers;

/**
 * Matches when the path starts with a given prefix
 */
public class StartsWithMatcher implements IMatcher {
  /**
   * The prefix to match
   */
  private final String _sPrefix;

  /**
   * Create a new StartsWithMatcher
   * 
   * @param sPrefix the prefix to match
   */
  public StartsWithMatcher( String sPrefix ) {
    _sPrefix = sPrefix;
  }

  /**
   * {@inheritDoc}
   */
  public boolean matches( String sPath ) {
    // This is a literal, case-sensitive prefix check, and a null path throws.
    return sPath.startsWith( _sPrefix );
  }
}
