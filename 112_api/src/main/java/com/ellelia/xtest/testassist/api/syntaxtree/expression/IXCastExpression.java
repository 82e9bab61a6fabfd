package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;

/**
 * The Interface IXCastExpression.
 * 
 * 
 */
public interface IXCastExpression
  extends IXExpression
{

  /**
   * Gets the type to which the expression is being cast.
   * 
   * @return the type
   */
  IXType getType();

  /**
   * Gets the expression being cast.
   * 
   * @return the expression
   */
  IXExpression getExpression();

}
