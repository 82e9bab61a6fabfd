/*
 * Number literal node that exposes its token as text rather than as a parsed number.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.expression.literal;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXNumberLiteral extends IXExpression {

  String getToken();
}
