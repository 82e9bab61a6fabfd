package com.ellelia.xtest.language.api;

/**
 * A member of a type: field, method or nested type.
 */
public interface IModelMember extends IModelElement {

  IModelType getDeclaringType();

  boolean isBinary();

  /**
   * Returns the flags of this member, see {@link UFlags}.
   */
  long getFlags();
}
