package com.ellelia.jtest.parser.api.java;

/**
 * A method invocation.
 */
public interface IXMethodInvocation extends IXExpression {

  /**
   * The receiver before the dot; an unqualified call such as foo() has none.
   */
  IXExpression getExpression();
}
