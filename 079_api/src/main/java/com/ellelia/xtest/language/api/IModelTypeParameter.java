package com.ellelia.xtest.language.api;

/**
 * A type parameter of a type or method.
 */
public interface IModelTypeParameter {

  String getName();

  /**
   * Computing bounds may need the model, so this can throw.
   */
  IModelGeneralType[] getBounds() throws LanguageModelException;

  IModelParameterizableMember getDeclaringMember();
}
