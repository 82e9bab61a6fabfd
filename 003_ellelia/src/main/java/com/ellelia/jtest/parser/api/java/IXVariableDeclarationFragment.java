package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.java.binding.IXVariableBinding;

/**
 * One variable of a field or local variable declaration.
 */
public interface IXVariableDeclarationFragment extends IXVariableDeclaration {

  /**
   * In int a, b; each of a and b is its own fragment with its own binding.
   */
  IXSimpleName getName();

  IXVariableBinding resolveBinding();
}
