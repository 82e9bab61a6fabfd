/*
 * Classic for loop node: the initializer and updater expressions come as lists, alongside one
 * condition expression and a body statement.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

import java.util.List;

public interface IXForStatement extends IXStatement {
  List<IXExpression> getInitializers();

  IXExpression getExpression();

  List<IXExpression> getUpdaters();

  IXStatement getBody();
}
