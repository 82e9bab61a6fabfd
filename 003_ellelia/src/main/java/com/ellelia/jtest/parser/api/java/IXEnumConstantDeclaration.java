package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;

/**
 * An enum constant declaration.
 */
public interface IXEnumConstantDeclaration extends IXASTNode {

  /**
   * The constant's identifier, without the enum's name.
   */
  IXName getName();
}
