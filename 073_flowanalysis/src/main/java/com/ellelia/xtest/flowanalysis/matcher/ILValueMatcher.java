package com.ellelia.xtest.flowanalysis.matcher;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;

/**
 * Interface for Flow Analysis L-Values matcher.
 */
public interface ILValueMatcher {

  /**
   * Matches an L-values.
   *
   * @param lVar L-value to match
   * @return <code>true</code> when L-value match to this matcher
   */
  boolean match( ILValue lVar );
}
