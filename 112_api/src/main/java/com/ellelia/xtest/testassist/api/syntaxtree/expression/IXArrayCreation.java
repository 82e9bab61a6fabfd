package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXArrayCreation.
 * 
 * 
 */
public interface IXArrayCreation
  extends IXExpression
{

  /**
   * Gets the initializer.
   * 
   * @return the initializer
   */
  IXArrayInitializer getInitializer();

}
