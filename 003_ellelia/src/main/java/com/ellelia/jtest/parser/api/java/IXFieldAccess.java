package com.ellelia.jtest.parser.api.java;

/**
 * A field access expression.
 */
public interface IXFieldAccess extends IXExpression {

  /**
   * The object the field is read from, the part before the dot.
   */
  IXExpression getExpression();
}
