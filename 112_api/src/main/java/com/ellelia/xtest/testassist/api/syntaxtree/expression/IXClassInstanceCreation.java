package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXAnonymousClassDeclaration;

import java.util.List;

/**
 * The Interface IXClassInstanceCreation.
 * 
 * 
 */
public interface IXClassInstanceCreation
  extends IXExpression
{

  /**
   * Gets the associated neutral class constructor.
   * 
   * @return the neutral class constructor
   */
  IModelMethod getModelMethod();

  /**
   * Get the type of the object that's being instantiated.
   * 
   * @return the type
   */
  IXType getType();

  /**
   * Gets the anonymous class declaration. This may be null if this is not an
   * anonymous class instantiation
   * 
   * @return the anonymous class declaration
   */
  IXAnonymousClassDeclaration getAnonymousClassDeclaration();

  /**
   * Gets an unmodifiable list containing the arguments passed to the
   * constructor. This is never null.
   * 
   * @return the arguments
   */
  List<IXExpression> getArguments();
}
