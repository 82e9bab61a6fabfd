package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXAssignment.
 * 
 * 
 */
public interface IXAssignment
  extends IXExpression
{

  /**
   * Gets the right hand side.
   * 
   * @return the right hand side
   */
  IXExpression getRightHandSide();

  /**
   * Gets the left hand side.
   * 
   * @return the left hand side
   */
  IXExpression getLeftHandSide();

  /**
   * Gets the operator.
   * 
   * @return the operator
   */
  AssignmentOperator getOperator();
}
