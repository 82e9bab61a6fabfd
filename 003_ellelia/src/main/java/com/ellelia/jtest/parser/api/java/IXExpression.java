package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;

/**
 * An expression.
 */
public interface IXExpression extends IXASTNode {

  /**
   * Static type of the expression as written, not the type of its runtime value.
   */
  IXTypeBinding resolveTypeBinding();
}
