/*
 * While loop node with its condition expression and the body statement it repeats.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXWhileStatement extends IXStatement {

  IXExpression getExpression();

  IXStatement getBody();
}
