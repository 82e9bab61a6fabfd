/*
 * Character literal node that exposes its source token as a String rather than a char.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.expression.literal;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXCharacterLiteral extends IXExpression {

  String getToken();

}
