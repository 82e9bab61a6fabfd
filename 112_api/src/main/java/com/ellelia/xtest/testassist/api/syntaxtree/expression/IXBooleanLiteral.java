package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * A boolean literal.
 */
public interface IXBooleanLiteral extends IXExpression {

}
