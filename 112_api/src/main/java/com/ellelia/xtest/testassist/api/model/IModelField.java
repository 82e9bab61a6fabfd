package com.ellelia.xtest.testassist.api.model;

/**
 * Represents a single instance or static field declared in a type.
 */
public interface IModelField extends IModelMember, IModelVariable {

  /**
   * Returns <code>true</code> if this field represents an enum constant.
   */
  boolean isEnumConstant();

}
