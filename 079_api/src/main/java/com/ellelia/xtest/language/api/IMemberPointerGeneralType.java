package com.ellelia.xtest.language.api;

/**
 * A pointer to a member (field or method) of a class.
 */
public interface IMemberPointerGeneralType extends IModelGeneralType {

  /**
   * Returns the member pointed to, when it is known.
   */
  IModelMember getPointedMember();
}
