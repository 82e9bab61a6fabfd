package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXThisExpression.
 * 
 * 
 */
public interface IXThisExpression
  extends IXExpression
{
}
