/*
 * Switch node with a selector expression and one flat statement list, which can hold case labels
 * because those are statements too.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

import java.util.List;

public interface IXSwitchStatement extends IXStatement {

  IXExpression getExpression();

  List<IXStatement> getStatements();
}
