package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXConditionalExpression.
 * 
 * 
 */
public interface IXConditionalExpression
  extends IXExpression
{

  /**
   * Gets the expression which evaluates to the 'then' part of the conditional.
   * 
   * @return the then expression
   */
  IXExpression getThenExpression();

  /**
   * Gets the expression which evaluates to the 'else' part of the conditional.
   * 
   * @return the else expression
   */
  IXExpression getElseExpression();

}
