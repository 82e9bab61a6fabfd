package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;

/**
 * A super constructor invocation (<code>super(...)</code>).
 */
public interface IXSuperConstructorInvocation extends IXASTNode {

  /**
   * Target constructor in the direct superclass, called by super(...).
   */
  IXMethodBinding resolveConstructorBinding();
}
