package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;

/**
 * A class, interface, enum or annotation type declaration.
 */
public interface IXAbstractTypeDeclaration extends IXASTNode {

  IXName getName();

  /** @return the qualified name built from the source (no binding needed) */
  String getSimplyQualifiedName();

  String getFilePath();

  /**
   * May be null; UniqueIdBuilder then throws UnrecognizedQNameException.
   */
  IXTypeBinding resolveBinding();
}
