/*
 * Boolean literal expression node; its value comes back as a primitive boolean.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.expression.literal;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

public interface IXBooleanLiteral extends IXExpression {

  boolean getValue();

}
