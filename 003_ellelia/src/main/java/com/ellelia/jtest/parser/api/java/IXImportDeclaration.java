package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * An import declaration.
 */
public interface IXImportDeclaration extends IXASTNode {

  /**
   * The whole imported name, e.g. java.util.List for import java.util.List.
   */
  IXName getName();
}
