package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;

/**
 * The Interface IXLambdaExpression.
 *
 */
public interface IXLambdaExpression
  extends IXExpression
{

  /**
   * Returns the body of the lambda expression, either a block or an
   * expression.
   *
   * @return the lambda's body.
   */
  IXSyntaxTreeNode getBody();

}
