package com.ellelia.xtest.flowanalysis.common.matchers;

/**
 * Three-valued API switch: on, off, or undecided (null). Callers must handle null.
 */
public interface ICompositeApiMatcher {
  
  /**
   * Checks if {@code value} matches any criteria of this matcher
   * @param value string value to be checked
   * @return {@code Boolean.TRUE} if an API is turned on and method signature should be checked;
   * {@code Boolean.FALSE} if an API is turned off and method signature should be checked;
   * {@code null} if a whole API should be turned off if it isn't defined in any matcher
   */
  Boolean isMatch( String value );

}
