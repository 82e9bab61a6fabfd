/*
 * Statement node that wraps a single expression used as a statement.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXExpressionStatement extends IXStatement {

  IXExpression getExpression();

}
