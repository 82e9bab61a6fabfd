/*
 * Exposes a yield statement node through the one expression it carries.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

/**
 * A yield statement.
 */
public interface IXYieldStatement extends IXStatement {
public IXExpression getExpression();
}
