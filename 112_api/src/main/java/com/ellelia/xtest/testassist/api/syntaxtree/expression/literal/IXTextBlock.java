package com.ellelia.xtest.testassist.api.syntaxtree.expression.literal;

/**
 * A TextBlock literal.
 */
public interface IXTextBlock extends IXStringLiteral {
}
