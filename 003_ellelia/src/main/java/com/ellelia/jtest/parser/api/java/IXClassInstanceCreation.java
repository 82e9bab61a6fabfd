package com.ellelia.jtest.parser.api.java;

import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;

/**
 * A class instance creation (<code>new</code>).
 */
public interface IXClassInstanceCreation extends IXExpression {

  /**
   * Present only when the creation declares a class body.
   */
  IXAnonymousClassDeclaration getAnonymousClassDeclaration();

  IXExpression getExpression();

  IXType getType();

  IXMethodBinding resolveConstructorBinding();
}
