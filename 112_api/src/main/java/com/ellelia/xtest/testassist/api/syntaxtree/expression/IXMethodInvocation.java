package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.model.IModelMethod;

import java.util.List;

/**
 * The Interface IXMethodInvocation.
 * 
 * 
 */
public interface IXMethodInvocation
  extends IXExpression
{

  /**
   * Gets the neutral method being invoked.
   * 
   * @return the neutral method
   */
  IModelMethod getModelMethodInvoked();

  /**
   * Gets the expression for the expression which evaluates to the object
   * upon which the methods is to be invoked. If this has value <code>null</code>,
   * that means that the method is being invoked on <code>this</code>. Otherwise,
   * this represents the expression to the left of the '.' for {@link #getName()} For
   * example, in <code>myObject.foo()</code>, the value for this property is
   * <code>myObject</code> and the object value for {@link #getName()} is <code>foo</code>.
   * 
   * @return the expression identifying the object being invoked.
   */
  IXExpression getExpression();

  /**
   * Gets the simple name identifying the method being invoked. If on getExpression
   * returns <code>null</code> this represents the name of the method being invoked.
   * Otherwise, this represents the field (for example, an instance method on an
   * object.)
   * 
   * @return the simple name identifying the method being invoked
   */
  IXSimpleName getName();

  /**
   * Gets an (unmodifiable) list of expressions which represent the arguments
   * passed into the method invocation.
   * @return the arguments
   */
  List<IXExpression> getArguments();

}
