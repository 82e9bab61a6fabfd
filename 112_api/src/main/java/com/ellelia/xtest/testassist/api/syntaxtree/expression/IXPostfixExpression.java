package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXPostfixExpression.
 * 
 * 
 */
public interface IXPostfixExpression
  extends IXExpression
{

  /**
   * Gets the expression which evaluates to the operand to the left of the
   * operator in the postfix expression.
   * 
   * @return the operand
   */
  IXExpression getOperand();

  /**
   * Gets the operator associated with this postfix expression.
   * 
   * @return the operator
   */
  Operator getOperator();

}
