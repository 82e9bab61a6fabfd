/*
 * Null literal expression node; it adds no members to the expression contract.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.expression.literal;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXNullLiteral extends IXExpression {
}
