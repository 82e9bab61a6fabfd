/*
 * Throw statement node that exposes the thrown expression.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXThrowStatement extends IXStatement {

  IXExpression getExpression();

}
