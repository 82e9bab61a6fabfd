package com.ellelia.xtest.language.api;

/**
 * The type created for a method reference (a lambda-like type implementing a functional interface
 * by referring to an existing method).
 */
public interface IModelMethodReferenceType extends IModelType {

  /**
   * Returns the method the reference refers to.
   */
  IModelMethod getReferencedMethod();
}
