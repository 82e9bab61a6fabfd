/*
 * Type literal expression node whose single accessor returns the referenced type as a syntax tree
 * type node.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.expression.literal;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;

public interface IXTypeLiteral extends IXExpression {

  IXType getType();

}
