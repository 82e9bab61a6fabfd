package com.ellelia.xtest.language.api;

/**
 * The method of a method reference type: calling it calls the referenced method, on the bound
 * target object when there is one.
 */
public interface IModelReferenceMethod extends IModelMethod {

  /**
   * Returns the method called through this reference.
   */
  IModelMethod getCalledMethod();

  /**
   * Returns the bound target object (as its field in the reference type), or null.
   */
  IModelField getTargetObject();
}
