/*
 * If statement node with the condition expression plus separate then-branch and else-branch
 * statements.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXIfStatement extends IXStatement {

  IXExpression getExpression();

  IXStatement getThenStatement();

  IXStatement getElseStatement();
}
