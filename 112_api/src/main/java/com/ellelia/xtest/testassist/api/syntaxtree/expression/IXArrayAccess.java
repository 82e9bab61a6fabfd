package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXArrayAccess.
 * 
 * 
 */
public interface IXArrayAccess
  extends IXExpression
{

  /**
   * Returns the expression which evaluates to the array.
   * 
   * @return The expression which evaluates to the array. This expression is
   *         never <code>null</code>.
   */
  IXExpression getArray();

  /**
   * Gets the index.
   * 
   * @return The expression which evaluates to the array index. This expression
   *         is never <code>null</code>.
   */
  IXExpression getIndex();

}
