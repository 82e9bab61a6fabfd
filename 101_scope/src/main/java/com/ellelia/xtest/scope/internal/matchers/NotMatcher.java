package com.ellelia.xtest.scope.internal.matchers;

/**
 * Matches when a given matcher does not match
 */
public class NotMatcher implements IMatcher {
  /**
   * The expression matcher being negated
   */
  private final IMatcher _matcher;

  /**
   * Creates a new NotMatcher for the given child matcher
   * 
   * @param matcher the matcher to negate
   */
  public NotMatcher( IMatcher matcher ) {
    _matcher = matcher;
  }

  /**
   * {@inheritDoc}
   */
  public boolean matches( String sPath ) {
    // This is a plain negation, so a null child matcher throws here on the first call, not at
    // construction.
    return !_matcher.matches( sPath );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "[NOT " + _matcher + ']'; //$NON-NLS-1$
  }
}
