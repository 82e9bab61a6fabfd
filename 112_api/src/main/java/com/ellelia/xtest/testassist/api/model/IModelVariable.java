package com.ellelia.xtest.testassist.api.model;

/**
 * Represents a declaration of a variable.  This could be a field in a
 * class or interface, or a formal parameter, or a local variable declaration
 * in a block.
 */
public interface IModelVariable extends IModelElement {

  /**
   * Gets the declared type of the variable.
   *
   * @return the declared type of the variable.
   */
  IModelType getType() throws ModelException;

}
