package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;

/**
 * The body of an anonymous class.
 */
public interface IXAnonymousClassDeclaration extends IXASTNode {

  /**
   * A null result gives a null id in UniqueIdBuilder.getAnonymousId.
   */
  IXTypeBinding resolveBinding();
}
