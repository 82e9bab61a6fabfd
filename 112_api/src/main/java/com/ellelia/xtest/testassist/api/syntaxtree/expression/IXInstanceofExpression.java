package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;

/**
 * The Interface IXInstanceofExpression.
 * 
 * 
 */
public interface IXInstanceofExpression
  extends IXExpression
{

  /**
   * Gets the expression to the left of the instanceof keyword.
   * 
   * @return the left operand
   */
  IXExpression getLeftOperand();

  /**
   * Gets the type to the right of the instanceof operator.
   * 
   * @return the right operand
   */
  IXType getRightOperand();

}
