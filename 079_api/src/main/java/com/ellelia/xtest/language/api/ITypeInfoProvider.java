package com.ellelia.xtest.language.api;

/**
 * Language specific knowledge about types.
 */
public interface ITypeInfoProvider {

  /**
   * Tells whether objects of the type never change once created.
   */
  boolean isImmutable( IModelGeneralType type );

  /**
   * Tells whether no overriding methods need to be searched for calls on the type.
   */
  boolean shouldSuppressOverridingMethodsSearch( IModelType modelType );

  /**
   * Returns the type of the implicit receiver ("this") inside methods of the type.
   */
  IModelGeneralType getThisReferenceType( IModelType modelType ) throws LanguageModelException;
}
