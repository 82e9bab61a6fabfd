package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXName.
 * 
 * 
 */
public interface IXName
  extends IXExpression
{
}
