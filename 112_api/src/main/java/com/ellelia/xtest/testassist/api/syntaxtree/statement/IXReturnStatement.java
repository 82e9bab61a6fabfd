/*
 * Return statement node that exposes the returned expression through a single accessor.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXReturnStatement extends IXStatement {

  IXExpression getExpression();

}
