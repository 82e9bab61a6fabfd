package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

import java.math.BigInteger;

/**
 * Extracts the known value of the index of a bounds checking rule from the expression (or the
 * constant value) of the index.
 */
public interface IConstantExtractor {

  /**
   * @return the value of the index, or <code>null</code> when the expression tells none
   */
  BigInteger extract( BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state, ISimpleExpression expression );
}
