package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import java.util.List;

/**
 * The Interface IXInfixExpression.
 * 
 * 
 */
public interface IXInfixExpression
  extends IXExpression
{

  /**
   * Gets the first operand.
   * 
   * @return the first operand
   */
  IXExpression getLeftOperand();

  /**
   * Gets the second operand.
   * 
   * @return the second operand
   */
  IXExpression getRightOperand();

  /**
   * Gets the extended operands.
   * 
   * @return the extended operands
   */
  List<IXExpression> getExtendedOperands();

  /**
   * Gets the operator.
   * 
   * @return the operator
   */
  InfixOperator getOperator();

}
