package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.model.IModelVariable;

/**
 * The Interface IXSimpleName.
 *
 */
public interface IXSimpleName extends IXName
{
  /**
   * Gets the identifier for this name.
   * @return the identifier
   */
  String getIdentifier();

  /**
   * Get the neutral model representation of the variable referred to by this simple
   * name object. If this value is <code>null</code>, then this means that this
   * simple name does not refer to a variable. If <code>null</code> is returned,
   * it is likely that the class does not exist in the current stream of input or
   * it does not exist in a referred jar either.
   * @return the model variable
   */
  IModelVariable getModelVariable();
}
