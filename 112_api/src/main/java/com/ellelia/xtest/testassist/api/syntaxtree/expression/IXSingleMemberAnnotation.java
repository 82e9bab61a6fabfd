package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXSingleMemberAnnotation.
 * 
 * 
 */
public interface IXSingleMemberAnnotation
  extends IXAnnotation
{

  /**
   * Gets the value associated with the annotation.
   * 
   * @return the value
   */
  IXExpression getValue();
}
