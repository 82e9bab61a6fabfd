package com.ellelia.xtest.testassist.api.syntaxtree.expression.literal;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

/**
 * Syntax tree node for a string literal, exposed through its literal value.
 */
public interface IXStringLiteral extends IXExpression {

  /**
   * Get getLiteralValue of String literal
   *
   * @return literal Value
   */
  String getLiteralValue();

}
