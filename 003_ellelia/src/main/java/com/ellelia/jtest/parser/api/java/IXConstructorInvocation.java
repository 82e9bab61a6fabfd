package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;

/**
 * An alternate constructor invocation (<code>this(...)</code>).
 */
public interface IXConstructorInvocation extends IXASTNode {

  /**
   * Target constructor of this(...), always in the same class.
   */
  IXMethodBinding resolveConstructorBinding();
}
