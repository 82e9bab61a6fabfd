/*
 * Exposes a switch expression node through two parts: a list of statements and a single
 * expression.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXStatement;

import java.util.List;

/**
 * A switch expression.
 */
public interface IXSwitchExpression extends IXExpression {
public List<IXStatement> getStatements();
public IXExpression getExpression();
}
