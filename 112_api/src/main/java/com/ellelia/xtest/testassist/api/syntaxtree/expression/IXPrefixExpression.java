package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXPrefixExpression.
 * 
 * 
 */
public interface IXPrefixExpression
  extends IXExpression
{

  /**
   * Gets the expression which evaluates to the operand to the right of the
   * operator in the prefix expression.
   * 
   * @return the expression which evaluates to the operand of the prefix
   *         expression
   */
  IXExpression getOperand();

  /**
   * Gets the operator associated with this prefix expression.
   * 
   * @return the operator
   */
  Operator getOperator();

}
