/*
 * Labeled statement node that pairs a simple name label with the statement it labels.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.statement;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXSimpleName;

public interface IXLabeledStatement extends IXStatement {

  IXSimpleName getLabel();

  IXStatement getBody();
}
