package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * A static or instance initializer block.
 */
public interface IXInitializer extends IXASTNode {

  /**
   * true for static blocks, false for instance initializer blocks.
   */
  boolean isStaticInitializer();
}
