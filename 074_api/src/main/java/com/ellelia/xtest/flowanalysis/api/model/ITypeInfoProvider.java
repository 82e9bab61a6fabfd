package com.ellelia.xtest.flowanalysis.api.model;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.LanguageModelException;

/**
 * Interface for keeping all language specific methods and tools in one place needed by the
 * flowanalysis API.
 */
public interface ITypeInfoProvider {
  /**
   * Specifies whether the given type is immutable i.e. an instance of such types cannot be changed.
   * 
   * @param type type to check
   * @return <code>true</code> if the given type is immutable
   */
  boolean isImmutable(IModelGeneralType type);

  /**
   * Specifies whether the search for overriding methods should be suppressed for the given type.
   */
  boolean shouldSuppressOverridingMethodsSearch(IModelType modelType);

  /**
   * Specifies whether the search for overriding methods should be suppressed for the given
   * modifiers.
   */
  boolean shouldSuppressOverridingMethodsSearch(long modifiers);

  /**
   * Returns type of this reference
   * 
   * @param modelType type of enclosing context, usually concrete class
   * 
   * @return type of this reference or null if not supported
   */
  IModelGeneralType getThisReferenceType(IModelType modelType)
    throws LanguageModelException;
}
