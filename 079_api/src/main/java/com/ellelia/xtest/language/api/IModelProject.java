package com.ellelia.xtest.language.api;

/**
 * A project: the root of the language model elements.
 */
public interface IModelProject extends IModelElement {

  /**
   * Lookups throw LanguageModelException when the model cannot answer.
   */
  IModelType findType( String sFullyQualifiedName ) throws LanguageModelException;

  IModelGeneralType findGeneralType( String sName ) throws LanguageModelException;

  IModelType getRootType() throws LanguageModelException;
}
