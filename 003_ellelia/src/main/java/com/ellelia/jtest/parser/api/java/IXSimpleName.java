package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.java.binding.IXBinding;

/**
 * A simple name (an identifier).
 */
public interface IXSimpleName extends IXName {

  IXBinding resolveBinding();

  /**
   * true where the name is declared, false where it is used.
   */
  boolean isDeclaration();

  boolean isVariable();

  boolean isField();

  boolean isEnumConstant();

  boolean isMethod();

  boolean isInJavadoc();

  /** @return <code>true</code> if the named variable is read here */
  boolean isVariableReadAccess();
}
