package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;

/**
 * A method or constructor declaration.
 */
public interface IXMethodDeclaration extends IXASTNode {

  IXName getName();

  /**
   * Constructors are declarations too; check this before treating the name as a method name.
   */
  boolean isConstructor();

  IXMethodBinding resolveBinding();
}
