/*
 * Switch case label, modeled as a statement, with its case expression and a flag marking the
 * default case.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXSwitchCase extends IXStatement {

  IXExpression getExpression();

  boolean isDefault();

}
