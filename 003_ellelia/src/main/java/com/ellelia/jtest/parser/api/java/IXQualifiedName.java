package com.ellelia.jtest.parser.api.java;

/**
 * A qualified name (<code>a.b.c</code>).
 */
public interface IXQualifiedName extends IXName {

  /**
   * For a.b.c the qualifier is a.b, and getXSimpleName gives c.
   */
  IXName getQualifier();
}
