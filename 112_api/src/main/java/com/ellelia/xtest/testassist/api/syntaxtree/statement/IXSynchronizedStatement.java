/*
 * Synchronized statement node that combines the lock expression with its body, typed as a block
 * rather than as any statement.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXSynchronizedStatement extends IXStatement {

  IXBlock getBody();

  IXExpression getExpression();

}
