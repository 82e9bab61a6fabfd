package com.ellelia.xtest.flowanalysis.cfg.expression.comparator;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

/**
 * Interface of comparator of two expressions.
 */
public interface IExpressionComparator {
  /**
   * Compares two expressions.
   * 
   * @return True if expressions is equals, False otherwise.
   */
  boolean compare(IExpression expression1, IExpression expression2);

  /**
   * Compares two arrays of simple expressions.
   * 
   * @return True if arrays is equals, False otherwise.
   */
  boolean compare(ISimpleExpression[] expressions1, ISimpleExpression[] expressions2);

  /**
   * Compares two simple expressions.
   * 
   * @return True if simple expressions is equals, False otherwise.
   */
  boolean compare(ISimpleExpression expression1, ISimpleExpression expression2);
}
