package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import java.util.List;

/**
 * The Interface IXArrayInitializer.
 * 
 * 
 */
public interface IXArrayInitializer
  extends IXExpression
{
  /**
   * Gets the expressions.
   * 
   * @return the expressions
   */
  List<IXExpression> getExpressions();
}
