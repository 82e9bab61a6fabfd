package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXParenthesizedExpression.
 * 
 * 
 */
public interface IXParenthesizedExpression
  extends IXExpression
{

  /**
   * Gets the expression inside the parentheses.
   * 
   * @return the expression
   */
  IXExpression getExpression();
}
