package com.ellelia.jtest.parser.api.java;

/**
 * A simple or qualified name.
 */
public interface IXName extends IXExpression {

  /**
   * For a.b.c this is "a.b.c"; for a simple name it is just the identifier.
   */
  String getFullyQualifiedName();

  /** @return the simple name (the last segment) of this name */
  IXSimpleName getXSimpleName();
}
